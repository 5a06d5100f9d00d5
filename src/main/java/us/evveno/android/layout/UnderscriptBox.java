/*
 * Places an underscript directly below a base, aligned to its left, centre or right, and draws
 * both at their offsets. setBase and setUnderscript must precede applyScope, layout and draw.
 * layout sets the offsets that draw uses. The box is the union of the base box and the moved
 * underscript box, then padded.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * MathML munder element
 */
public class UnderscriptBox extends LayoutNode {

    private UnderscriptAttributes attributes;

    private LayoutNode base;

    private LayoutNode underscript;

    public UnderscriptBox(UnderscriptAttributes attributes) {
        super(attributes);
        this.attributes = attributes;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.translate(base.offsetX, base.offsetY);
        base.draw(canvas);
        canvas.translate(-base.offsetX, -base.offsetY);
        canvas.translate(underscript.offsetX, underscript.offsetY);
        underscript.draw(canvas);
        canvas.translate(-underscript.offsetX, -underscript.offsetY);
    }

    @Override
    public void collect(List<LayoutNode> collector) {
        if (bounds == null)
            return;
        base.collect(collector);
        // The base's nodes and the underscript's nodes are each followed by a null separator;
        // unlike msup, this node itself is not added.
        collector.add(null);
        underscript.collect(collector);
        collector.add(null);
    }

    @Override
    public void applyScope(TextStyle parentScope) {
        super.applyScope(parentScope);
        base.applyScope(parentScope);
        // The underscript scope is derived with 0 when accentUnder is set and 1 otherwise, and is
        // then forced bold.
        TextStyle subScope = parentScope.derive(false, attributes.accentUnder ? 0 : 1);
        subScope.bold = true;
        underscript.applyScope(subScope);
    }

    public void setBase(LayoutNode base) {
        this.base = base;
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);

        paint = new Paint(context.getPaint());
        paint.setTextSize(scope.fontSize);
        baseline = context.getAxisOffset(paint);

        base.layout(context, this);
        RectF baseBox = base.getBox();

        underscript.layout(context, this);

        RectF underBox = new RectF(underscript.getBox());
        float symBase = baseBox.bottom;
        // Puts the underscript's top on the base's bottom with no gap: base bottom 4 and
        // underscript top -9 give an offset of 13.
        float gap = symBase - underBox.top;
        float xOfs = 0;
        switch (attributes.horizontalAlignment) {
            case Left:
                xOfs = baseBox.left - underBox.left;
                break;
            case Center:
                // For example, base 0..30 and underscript 0..10 give 15 - 5 = 10, which centres
                // the underscript under the base.
                xOfs = baseBox.centerX() - underBox.centerX();
                break;
            case Right:
                xOfs = baseBox.right - underBox.right;
                break;
        }
        underscript.offsetX = xOfs;
        underscript.offsetY = gap;
        underBox.offset(xOfs, gap);

        box = new RectF(baseBox);
        box.union(underBox);
        padBox(context, box, scope.bold);
    }

    public UnderscriptAttributes getAttributes() {
        return attributes;
    }

    public void setUnderscript(LayoutNode underscript) {
        this.underscript = underscript;
    }

    public LayoutNode getBase() {
        return base;
    }

    public LayoutNode getUnderscript() {
        return underscript;
    }

    @Override
    public Attributes getAtom() {
        return getAttributes();
    }

    @Override
    public String toString() {
        return "MUnder [base=" + base + ", underscript=" + underscript + "]";
    }

}
