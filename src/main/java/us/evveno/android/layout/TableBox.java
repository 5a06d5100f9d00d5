/*
 * Lays out a table in stages. Each row is first laid out on its own. Each column's width is then
 * the largest right edge among its cells across all rows, and rows reposition their cells into
 * those shared widths. Rows are then stacked top to bottom with spacing between them, padded, and
 * the whole table is shifted vertically by its alignment. setRows must precede applyScope, layout
 * and draw, and it pushes table-level alignments into rows and cells that lack their own.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * MathML mtable element
 */
public class TableBox extends LayoutNode {

    /**
     * Debug switch: when true, draw outlines the table box and draws a vertical line at x = 0,
     * using debugPaint created on first use.
     */
    protected static boolean drawBounds = false;

    protected static Paint debugPaint;

    protected TableAttributes attributes;

    protected List<TableRow> rows;

    private float horizontalPadding;

    private float verticalPadding;

    public TableBox(TableAttributes attrs) {
        super(attrs);
        attributes = attrs;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        RectF bounds = getBox();
        if (drawBounds) {
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setStrokeWidth(0);
                debugPaint.setColor(0xffff8080);
            }
            canvas.drawRect(bounds, debugPaint);
        }

        for (TableRow row : rows) {
            if (drawBounds) {
            }
            canvas.translate(row.offsetX, row.offsetY);
            row.draw(canvas);
            canvas.translate(-row.offsetX, -row.offsetY);
        }

        if (drawBounds) {
            canvas.drawLine(0, bounds.bottom, 0, bounds.top, debugPaint);
        }
    }

    @Override
    public void collect(List<LayoutNode> collector) {
        for (TableRow row : rows)
            row.collect(collector);
    }

    @Override
    public void applyScope(TextStyle parentScope) {
        super.applyScope(parentScope);
        for (TableRow row : rows)
            row.applyScope(parentScope);
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);

        paint = new Paint(context.getPaint());
        paint.setTextSize(scope.fontSize);
        baseline = context.getAxisOffset(paint);

        for (TableRow row : rows)
            row.layout(context, this);

        List<Float> columnWidths = new ArrayList<>();
        // A single spacing, the first columnSpacings entry, is used between every pair of columns.
        float spacing = (float)context.toPixels(attributes.columnSpacings.get(0), paint);
        for (TableRow row : rows) {
            List<TableCell> cells = row.getCells();
            for (int i=0; i<cells.size(); i++) {
                RectF rect = cells.get(i).getBox();
                // Widths use each cell's right edge, so a cell's extent is measured from x = 0;
                // later columns are sized only by the rows long enough to reach them.
                if (columnWidths.size() <= i)
                    columnWidths.add(rect.right);
                else
                    columnWidths.set(i, Math.max(columnWidths.get(i), rect.right));
            }
        }
        // The total counts spacing only between columns: widths 10 and 20 with spacing 4 give 10 +
        // 20 + 4 = 34.
        float columnWidthSum = (columnWidths.size() - 1) * spacing;
        for (float width : columnWidths) {
            columnWidthSum += width;
        }

        horizontalPadding = (float)context.toPixels(attributes.horizontalPadding, paint);
        verticalPadding = (float)context.toPixels(attributes.verticalPadding, paint);

        box = new RectF();
        float y = 0;
        for (int i=0; i<rows.size(); i++) {
            // Looked up by row index, so the list must yield a value for every i; the default
            // DefaultingList repeats its last entry.
            float rowSpacing = (float)context.toPixels(attributes.rowSpacings.get(i), paint);
            TableRow row = rows.get(i);
            row.layoutCells(columnWidths, spacing);
            RectF rect = row.getBox();
            // Every row is given the full table width, whatever its own cells span.
            rect.right = columnWidthSum;
            row.offsetX = 0;
            // Places this row's top at y, which is the bottom of the previous row plus spacing.
            row.offsetY = y - rect.top;
            rect = new RectF(rect);
            // A copy is moved so its top sits at the current box bottom. RectF.union replaces an
            // empty rectangle, so the first row sets the initial bounds.
            rect.offset(0, box.bottom - rect.top);
            box.union(rect);
            // Spacing goes only between rows: heights 10 and 12 with spacing 3 put the rows at
            // 0..10 and 13..25.
            if (i < rows.size() - 1) {
                box.bottom += rowSpacing;
            }
            y = box.bottom;
        }

        box.left -= horizontalPadding;
        box.right += horizontalPadding;
        box.top -= verticalPadding;
        box.bottom += verticalPadding;

        // Only a keyword alignment shifts the table; a spec built from a line number has a null
        // alignment and leaves the table where it is.
        if (attributes.alignment.alignment != null) {
            float a = 0;
            float cy = box.centerY();
            switch (attributes.alignment.alignment) {
            case axis:
                // Axis centres the table on the axis offset: a box from -0.5 to 25.5 (centre 12.5)
                // with baseline -4 gives a = -16.5.
                a = -cy + baseline;
                break;
            // Baseline and center both centre the table on y = 0, while bottom and top put that
            // edge on y = 0.
            case baseline:
                a = -cy;
                break;
            case bottom:
                a = -box.bottom;
                break;
            case center:
                a = -cy;
                break;
            case top:
                a = -box.top;
                break;
            }
            for (int i=0; i<rows.size(); i++) {
                rows.get(i).offsetY += a;
            }
            // Rows and the box move by the same amount, so the drawn rows stay inside the reported
            // bounds.
            box.offset(0, a);
        }
    }

    public TableAttributes getTableAttributes() {
        return attributes;
    }

    public void setRows(List<TableRow> rows) {
        this.rows = rows;
        inheritRowAttributes();
    }

    public List<TableRow> getRows() {
        return rows;
    }

    protected void inheritRowAttributes() {
        for (int i=0; i<rows.size(); i++) {
            TableRow row = rows.get(i);
            RowAttributes rowAttributes = row.rowAttributes;
            // The row receives the table's list reference itself, and row i's vertical alignment
            // comes from rowAligns at index i. The row's attribute object is changed in place
            // before its cells inherit from it.
            if (rowAttributes.columnAligns == null)
                rowAttributes.columnAligns = attributes.columnAligns;
            if (rowAttributes.verticalAlign == null)
                rowAttributes.verticalAlign = attributes.rowAligns.get(i);
            row.inheritAttributes();
        }
    }

    @Override
    public Attributes getAtom() {
        return getTableAttributes();
    }

    @Override
    public boolean isAtomic() {
        // True only when every row is atomic, so a table with no rows counts as atomic.
        for (TableRow row : rows)
            if (!row.isAtomic())
                return false;
        return true;
    }

    @Override
    public String toString() {
        return "MTable [rows=" + rows + "]";
    }

}
