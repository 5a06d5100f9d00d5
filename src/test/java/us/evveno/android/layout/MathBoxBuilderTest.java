/*
 * Builds MathML into a box tree with MathBoxBuilder and an operator dictionary read from
 * resources. It then applies a black text scope at a chosen font size, lays the tree out, and
 * checks how the boxes are placed relative to each other. The layout helper always calls build,
 * applyScope and layout in that order, so every box is measured with that colour and size.
 */
package us.evveno.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import us.evveno.android.calc.base.R;
import us.evveno.android.layout.style.Color2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MathBoxBuilderTest {

    private RowBox layout(String mathml) {
        // The default size is whatever a fresh TextStyle holds.
        return layout(mathml, new TextStyle().fontSize);
    }

    private RowBox layout(String mathml, float fontSize) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        RowBox root = new MathBoxBuilder(mathml, new OperatorDictionary(res, res.getXml(R.xml.mdictionary)), null).build();
        TextStyle scope = new TextStyle();
        scope.color = Color2.BLACK;
        scope.fontSize = fontSize;
        root.applyScope(scope);
        root.layout(new LayoutContext(res.getDisplayMetrics(), 0, 1f), null);
        return root;
    }

    @Test
    public void laysOutScriptsFractionsRootsAndTables() {
        RowBox root = layout("<math><msup><mi>x</mi><mn>2</mn></msup><mo>+</mo>"
                + "<mfrac><mn>1</mn><msqrt><mi>y</mi></msqrt></mfrac><mo>-</mo>"
                + "<mroot><mi>z</mi><mn>3</mn></mroot><msub><mi>a</mi><mi>n</mi></msub>"
                + "<mtable><mtr><mtd><mn>1</mn></mtd><mtd><mn>2</mn></mtd></mtr>"
                + "<mtr><mtd><mn>3</mn></mtd><mtd><mn>4</mn></mtd></mtr></mtable></math>");
        // The root row's children match the top-level elements one to one: 0 msup, 1 "+", 2 mfrac,
        // 3 "-", 4 mroot, 5 msub and 6 mtable.
        LayoutNode sup = root.getChildren().get(0), plus = root.getChildren().get(1);
        Fraction frac = (Fraction) root.getChildren().get(2);
        RootBox mroot = (RootBox) root.getChildren().get(4);
        MathSub sub = (MathSub) root.getChildren().get(5);
        TableBox table = (TableBox) root.getChildren().get(6);

        // the operators take their form from their place: "+" between two operands is infix
        assertEquals("MOperator [text=+, form=Infix]", plus.toString());
        // a script is raised or lowered and a fraction stacks its parts
        SuperscriptBox msup = (SuperscriptBox) sup;
        // Android's y axis grows downward, so a negative offset raises the superscript and a
        // positive one lowers the subscript.
        assertTrue(msup.getSuperscript().getOffsetY() < 0);
        assertTrue(sub.getSubscript().getOffsetY() > 0);
        RectF num = frac.getNumerator().getBox(), den = frac.getDenominator().getBox();
        // The fraction must be at least as tall as its numerator and denominator stacked.
        assertTrue(frac.getBox().height() >= num.height() + den.height());
        // a root is wider than what is under it
        assertTrue(mroot.getBox().width() > mroot.getBase().getBox().width());
        // two rows of two cells
        assertEquals(2, table.getRows().size());
        // The table must be taller than two copies of one cell's content; the 1 px slack allows
        // for rounding.
        assertTrue(table.getBox().height() > 2 * table.getRows().get(0).getCells().get(0).getContent().getBox().height() - 1);
        // the row holds its children side by side
        float sum = 0;
        for (LayoutNode child : root.getChildren()) {
            sum += child.getBox().width();
        }
        // The widths of the children add up to the row's width within 1 px, so the row leaves no
        // net gap and no overlap between them.
        assertEquals(sum, root.getBox().width(), 1f);
    }

    @Test
    public void aTallRootIndexIsShrunkToStayBelowTheRadicalsTop() {
        // the index row takes a smaller scope and is laid out again, down to its children
        RowBox root = layout("<math><mroot><mi>z</mi><mrow><mfrac><mn>1</mn><mn>2</mn></mfrac></mrow></mroot>"
                + "<msqrt><mi>z</mi></msqrt></math>", 64);
        // At size 64, the root whose index is a fraction (child 0) keeps the same top as the plain
        // square root beside it (child 1). The index is shrunk instead of pushing the box higher.
        assertEquals(root.getChildren().get(1).getBox().top, root.getChildren().get(0).getBox().top, 1f);
    }

    @Test
    public void rejectsTextThatIsNotMathml() {
        // The unclosed mi makes the text malformed, and build returns null instead of throwing.
        assertNull(new MathBoxBuilder("<math><mi>x</math>", null, null).build());
    }
}
