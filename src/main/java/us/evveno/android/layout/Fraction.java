/*
 * Lays out and draws a fraction: a numerator stacked over a denominator, split by a horizontal
 * rule on the math axis. applyScope hands both children a derived style. layout works out the rule
 * thickness, lays out each child, builds the combined box and stores each child's offset. draw
 * then translates the canvas by those offsets to paint each child. Both children must be set
 * before applyScope, layout, draw or collect. When the node has an editable range, layout adds a
 * gap on each side, and hitTest maps taps inside that gap to the range ends.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import us.evveno.android.layout.style.LineStyle;
import us.evveno.android.layout.style.Length;

public class Fraction extends LayoutNode {

    protected static boolean debugBounds = false;
    protected static Paint boxPaint;

    private LayoutNode numerator;
    private LayoutNode denominator;
    private float lineWidth;
    private float gap;
    private FractionStyle style;

    public Fraction(FractionStyle attrs) {
        super(attrs);

        style = attrs;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);

        // debugBounds is a static switch shared by all fractions, and boxPaint is created once on
        // first use.
        if (debugBounds) {
            if (boxPaint == null) {
                boxPaint = new Paint();
                boxPaint.setStyle(Paint.Style.STROKE);
                boxPaint.setStrokeWidth(0.0f);
                boxPaint.setColor(0xFF808000);
            }
            c.drawRect(box, boxPaint);
        }

        // The rule runs along the axis line and is shortened by gap at each end so the selection
        // margins stay blank; a zero or negative width draws no rule.
        if (lineWidth > 0) {
            paint.setColor(style.color.getArgb());
            c.drawLine(box.left + gap, baseline, box.right - gap, baseline, paint);
        }

        // Each translate is undone right after the child draws, so the denominator and any later
        // drawing use the fraction's own coordinates again.
        c.translate(numerator.offsetX, numerator.offsetY);
        numerator.draw(c);
        c.translate(-numerator.offsetX, -numerator.offsetY);

        c.translate(denominator.offsetX, denominator.offsetY);
        denominator.draw(c);
        c.translate(-denominator.offsetX, -denominator.offsetY);
    }

    @Override
    public void collect(List<LayoutNode> list) {
        // The order is: the fraction, the numerator's nodes, a null separator, the denominator's
        // nodes, then the fraction again. Readers of the list can use the null to tell the two
        // halves apart.
        list.add(this);
        numerator.collect(list);
        list.add(null);
        denominator.collect(list);
        list.add(this);
    }

    @Override
    public void applyScope(TextStyle style) {
        super.applyScope(style);

        // derive numerator and denominator scope.
        TextStyle caseStyle;
        // An italic scope derives the children's style with the style's offset as it is; any other
        // scope uses one more than the offset.
        if (style.italic) {
            caseStyle = style.derive(false, this.style.offset);
        } else {
            caseStyle = style.derive(false, this.style.offset + 1);
        }

        numerator.applyScope(caseStyle);
        denominator.applyScope(caseStyle);
    }

    /**
     * @param numerator the numerator to set
     */
    public void setNumerator(LayoutNode numerator) {
        this.numerator = numerator;
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);

        // Keyword widths are in dp: Medium and any unlisted keyword give 1.75, Thick gives 2.625
        // and Thin gives about 1.167. At density 2, Thin becomes about 2.33 px.
        LineStyle.LineWidth width = style.rule.width;
        if (width != null) {
            switch (width) {
                case Medium:
                    lineWidth = 1.75f;
                    break;
                case Thick:
                    lineWidth = 2.625f;
                    break;
                case Thin:
                    lineWidth = 1.75f * 2 / 3f;
                    break;
                default:
                    lineWidth = 1.75f;
                    break;
            }
            lineWidth = context.scaleDp(lineWidth);
        } else {
            // With no keyword the explicit length is used. A percentage is taken of the 1.75 dp
            // medium width, so 200% gives 3.5 dp. Other units go through toPixels with a paint at
            // the scope's font size, so em and ex follow this fraction's font.
            Length length = style.rule.length;
            if (length.getUnit() == Length.LengthUnit.percent) {
                // percentage of the medium line width
                lineWidth = 1.75f * length.getValue() / 100f;
                lineWidth = context.scaleDp(lineWidth);
            } else {
                paint = new Paint(context.getPaint());
                paint.setTextSize(scope.fontSize);
                lineWidth = context.toPixels(length, paint);
            }
        }

        // A fresh copy replaces any paint made above, carrying the rule's stroke width and the
        // font size that getAxisOffset measures with.
        paint = new Paint(context.getPaint());
        paint.setStrokeWidth(lineWidth);
        paint.setTextSize(scope.fontSize);
        baseline = context.getAxisOffset(paint) - 0.75f;

        // layout numerator
        numerator.layout(context, this);
        RectF numeratorBox = numerator.getBox();

        // layout denominator
        denominator.layout(context, this);
        RectF denominatorBox = denominator.getBox();

        // position numerator and denominator
        box = new RectF();
        box.top = -numeratorBox.height();
        box.bottom = denominatorBox.height();
        box.right = Math.max(numeratorBox.width(), denominatorBox.width());
        box.offset(0, baseline);
        box.inset(0, -lineWidth / 2);

        float dx1 = 0;
        // dx moves the child so its centre or chosen edge matches the fraction box; an alignment
        // not listed here leaves dx at 0.
        switch (style.numeratorAlign) {
            case Center:
                dx1 = (box.centerX() - numeratorBox.centerX());
                break;
            case Left:
                dx1 = (box.left - numeratorBox.left);
                break;
            case Right:
                dx1 = (box.right - numeratorBox.right);
                break;
        }
        numerator.offsetX = dx1;
        // This puts the numerator's bottom edge at baseline - lineWidth / 2, just above the rule.
        numerator.offsetY = -numeratorBox.bottom + baseline - lineWidth / 2;

        float dx2 = 0;
        switch (style.denominatorAlign) {
            case Center:
                dx2 = (box.centerX() - denominatorBox.centerX());
                break;
            case Left:
                dx2 = (box.left - denominatorBox.left);
                break;
            case Right:
                dx2 = (box.right - denominatorBox.right);
                break;
        }
        denominator.offsetX = dx2;
        // This puts the denominator's top edge at baseline + lineWidth / 2, just below the rule.
        denominator.offsetY = -denominatorBox.top + baseline + lineWidth / 2;

        // add a margin on both sides for selection
        if (bounds != null && bounds.range) {
            gap = context.scaleDp(3);
            numerator.offsetX += gap;
            denominator.offsetX += gap;
            box.right += 2 * gap;
        }
    }

    /**
     * @return the style
     */
    public FractionStyle getStyle() {
        return style;
    }

    /**
     * @param denominator the denominator to set
     */
    public void setDenominator(LayoutNode denominator) {
        this.denominator = denominator;
    }

    /**
     * Both index lookups defer to hitTest, so their results carry its flag bits, or -1 outside the
     * edge gaps.
     */
    @Override
    public int indexAtLeft(float x) {
        return hitTest(x);
    }

    /**
     * @return the numerator
     */
    public LayoutNode getNumerator() {
        return numerator;
    }

    @Override
    public int indexAtRight(float x) {
        return hitTest(x);
    }

    /**
     * @return the denominator
     */
    public LayoutNode getDenominator() {
        return denominator;
    }

    @Override
    public float xForIndex(int index) {
        if (bounds != null) {
            // Only the low 12 bits of index are compared. A position at or before start maps to
            // the left edge and one at or after end maps to the right edge. Positions in between,
            // and nodes without bounds, give Float.MIN_VALUE.
            int pos = index & 0xfff;
            if (pos <= bounds.start) return box.left;
            if (pos >= bounds.end) return box.right;
        }
        return Float.MIN_VALUE;
    }

    @Override
    public int hitTest(float x) {
        if (bounds != null) {
            // Inside either edge gap, the tapped end goes in the low 12 bits and the other end is
            // shifted up 12 bits, with flag bits added. Anywhere else gives -1.
            if (x < gap) {
                return 0x1000000 | 0x4000000 | (bounds.end << 12) | bounds.start;
            }
            if (x > box.right - gap) {
                return 0x2000000 | 0x8000000 | (bounds.start << 12) | bounds.end;
            }
        }
        return -1;
    }

    @Override
    public Attributes getAtom() {
        return getStyle();
    }

    @Override
    public String toString() {
        return "MFrac [numerator=" + numerator + ", denominator=" + denominator + "]";
    }

}
