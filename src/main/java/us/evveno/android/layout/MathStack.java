/*
 * Lays out a stacked calculation through an inner Group. The Group gets its own attributes
 * carrying only the row step and color. layout runs the Group's column steps in a fixed order:
 * base column 0, column alignment, decimal alignment (repeated if the column count changed),
 * carries, layout, and then column placement using the Group's widths. Finally it shifts the box
 * vertically for the requested alignment and sets the Group's offsets so draw paints it inside the
 * box.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class MathStack extends LayoutNode {
    protected StackAttrs attrs;
    protected Group group;
    protected float axisOffset;
    protected float lineHeight;
    protected List<Float> lineWidths;

    protected static boolean debugEnabled = false;
    protected static Paint debugPaint;

    public MathStack(StackAttrs attrs) {
        super(attrs);
        this.attrs = attrs;

        // The group gets its own attributes, carrying only the row step and color.
        Stack2 stack2 = new Stack2();
        stack2.gap = attrs.gap;
        stack2.color = attrs.color;
        group = new Group(stack2);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (debugEnabled && debugPaint == null) {
            debugPaint = new Paint();
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setStrokeWidth(0);
            debugPaint.setColor(-32640);
        }

        canvas.translate(group.offsetX, group.offsetY);
        group.draw(canvas);
        canvas.translate(-group.offsetX, -group.offsetY);
    }

    @Override
    public void collect(List<LayoutNode> searchNodes) {
        group.collect(searchNodes);
    }

    @Override
    public void applyScope(TextStyle scope) {
        super.applyScope(scope);
        group.applyScope(scope);
    }

    @Override
    public void layout(LayoutContext parentContext, LayoutNode parent) {

        super.layout(parentContext, parent);

        paint = new Paint(parentContext.getPaint());
        paint.setTextSize(scope.fontSize);
        // Read before the group is laid out, from this node's own paint and font size.
        axisOffset = parentContext.getAxisOffset(paint);

        group.setBaseColumn(0);
        group.setColumnAlignment(attrs.columnAlign);

        int totalLength = group.getColumnCount();
        int totalOffset = group.getColumnIndex();

        group.alignAtDecimal(attrs.columnAlign, totalLength, totalOffset);

        // after aligning the columns, the length may have changed.
        if (group.getColumnCount() != totalLength) {
            group.alignAtDecimal(attrs.columnAlign, group.getColumnCount(), totalOffset);
            group.getColumnCount();
        }

        group.inheritCarries(null);
        group.layout(parentContext, this);

        // The spacing length in pixels is passed to layoutColumns as the step between columns.
        lineHeight = parentContext.measureSpacing(attrs.spacing, paint);

        lineWidths = group.getOffsets();
        group.layoutColumns(lineWidths, lineHeight, attrs.horizontalAlign);
        box = new RectF(group.getBox());

        // Compute the offset for the requested baseline
        float center = box.centerY();

        if (attrs.alignment.alignment != null) {
            switch (attrs.alignment.alignment) {
                case baseline:
                    box.offset(0, -center);
                    break;
                case bottom:
                    box.offset(0, -box.bottom);
                    break;
                case center:
                    box.offset(0, -center);
                    break;
                case top:
                    box.offset(0, -box.top);
                    break;
                case axis:
                    box.offset(0, -center + axisOffset);
                    break;
            }
        }

        // The box is moved so its left is 0. The group is drawn shifted by the old -left so its
        // content lines up with the new box.
        group.offsetX = -box.left;
        group.offsetY = box.top;

        box.offset(-box.left, 0);
    }

    public StackAttrs getAttrs() {
        return attrs;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public Attributes getAtom() {
        return getAttrs();
    }

    @Override
    public boolean isAtomic() {
        return group.isAtomic();
    }

    @Override
    public String toString() {
        return "MStack [group=" + group + "]";
    }
}
