/*
 * Wraps one row of content as a table cell and forwards scope and collection to it. layout lays
 * out the content and takes its box, padded by padBox, as the cell box. setContent must be called
 * before use, and layout must run before draw. Placement within a column is done by the row's
 * layoutCells.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * MathML mtd element
 */
public class TableCell extends LayoutNode {

    protected static Paint debugPaint;

    /**
     * Debug switch: when true, draw outlines the cell box with debugPaint, which is created on
     * first use.
     */
    protected static boolean drawBounds = false;

    protected CellAttributes cellAttributes;

    protected RowBox content;

    public TableCell(CellAttributes attributes) {
        super(attributes);
        cellAttributes = attributes;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (drawBounds) {
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setStrokeWidth(1);
                debugPaint.setColor(0xff8080ff);
            }
            canvas.drawRect(box, debugPaint);
        }
        canvas.translate(content.offsetX, content.offsetY);
        content.draw(canvas);
        canvas.translate(-content.offsetX, -content.offsetY);
    }

    @Override
    public void collect(List<LayoutNode> collector) {
        content.collect(collector);
    }

    @Override
    public void applyScope(TextStyle parentScope) {
        super.applyScope(parentScope);
        // The content receives the same scope as the cell, so cell boundaries never change the
        // level.
        content.applyScope(parentScope);
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);

        paint = new Paint(context.getPaint());
        paint.setTextSize(scope.fontSize);
        baseline = context.getAxisOffset(paint);

        content.layout(context, this);
        // A new RectF is built, so padding changes this cell's box and not the rectangle that
        // content.getBox() returned.
        box = new RectF(content.getBox());
        padBox(context, box, scope.bold);
    }

    protected void setContent(RowBox content) {
        this.content = content;
    }

    public CellAttributes getCellAttributes() {
        return cellAttributes;
    }

    public RowBox getContent() {
        return content;
    }

    @Override
    public Attributes getAtom() {
        return getCellAttributes();
    }

    @Override
    public String toString() {
        return "MTData [row=" + content + "]";
    }

}
