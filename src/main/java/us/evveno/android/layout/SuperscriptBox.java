/*
 * Lays out and draws a base with a superscript at its right edge, raised relative to the base.
 * setBase and setSuperscript must both be called before applyScope, layout or draw. layout must
 * run before draw, because draw translates by the offsets that layout sets. The vertical offset is
 * chosen from the base top, the axis and minShift, and the box is the union of both children.
 * collect and the hit-testing methods expose the pair to index lookups through packed integer
 * values.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * MathML msup element
 */
public class SuperscriptBox extends LayoutNode {

    private SuperscriptAttributes attributes;

    private LayoutNode base;

    private LayoutNode superscript;

    private float gap;

    public SuperscriptBox(SuperscriptAttributes attributes) {
        super(attributes);
        this.attributes = attributes;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.translate(base.offsetX, base.offsetY);
        base.draw(canvas);
        canvas.translate(-base.offsetX, -base.offsetY);
        canvas.translate(superscript.offsetX, superscript.offsetY);
        superscript.draw(canvas);
        canvas.translate(-superscript.offsetX, -superscript.offsetY);
    }

    @Override
    public void collect(List<LayoutNode> collector) {
        if (bounds == null)
            return;
        base.collect(collector);
        // The null separates the base's nodes from the superscript's, and this node is appended
        // last, after both.
        collector.add(null);
        superscript.collect(collector);
        collector.add(this);
    }

    @Override
    public void applyScope(TextStyle parentScope) {
        super.applyScope(parentScope);
        base.applyScope(parentScope);
        // The base keeps the parent scope unchanged, while the superscript gets a scope derived
        // with (false, 1) and forced bold.
        TextStyle subScope = parentScope.derive(false, 1);
        subScope.bold = true;
        superscript.applyScope(subScope);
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
        float rightEdge = baseBox.right;

        superscript.layout(context, this);
        float supAxis = context.getAxisOffset(superscript.paint);

        RectF oRect = new RectF(superscript.getBox());
        // Screen y grows downward, so the smaller value raises the superscript more. For example,
        // baseline -5 with superscript bottom 3 gives -8; axis -4 plus (base top -12 minus
        // superscript top -9) gives -7; -8 wins.
        float shift = Math.min(baseline - oRect.bottom, supAxis + (baseBox.top - oRect.top));
        // When minShift is set, its pixel value can only lift the superscript further, because min
        // keeps the smaller offset.
        if (attributes.minShift != null)
            shift = Math.min(shift, (float)context.toPixels(attributes.minShift, paint));
        superscript.offsetX = rightEdge;
        superscript.offsetY = shift;
        oRect.offset(rightEdge, shift);

        box = new RectF(baseBox);
        box.union(oRect);
    }

    public SuperscriptAttributes getAttributes() {
        return attributes;
    }

    public void setSuperscript(LayoutNode superscript) {
        this.superscript = superscript;
    }

    @Override
    public int indexAtLeft(float x) {
        if (bounds.range)
            return super.indexAtLeft(x);
        else
            return hitTest(x);
    }

    @Override
    public int indexAtRight(float x) {
        if (bounds.range)
            return super.indexAtRight(x);
        else
            return hitTest(x);
    }

    public LayoutNode getBase() {
        return base;
    }

    @Override
    public float xForIndex(int index) {
        if (bounds == null)
            return 0f;
        if (bounds.range)
            return super.xForIndex(index);
        // The low 12 bits of index hold the end position, matching the packing in hitTest.
        int endIndex = index & 0x000fff;
        if (endIndex >= bounds.end)
            return box.right;
        return 0;
    }

    @Override
    public int hitTest(float x) {
        if (bounds == null)
            return -1;
        if (bounds.range)
            return super.hitTest(x);
        // Only an x past the right edge minus gap counts as a hit. The result packs two flag bits,
        // start shifted left 12, and end in the low 12 bits, so end must stay below 4096.
        if (x > box.right - gap)
            return 0x8000000 | 0x2000000 | (bounds.start<<12) | bounds.end;
        return -1;
    }

    public LayoutNode getSuperscript() {
        return superscript;
    }

    @Override
    public Attributes getAtom() {
        return getAttributes();
    }

    @Override
    public String toString() {
        return "MSup [base=" + base + ", superscript=" + superscript + "]";
    }

}
