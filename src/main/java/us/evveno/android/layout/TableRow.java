/*
 * Holds one table row's cells and places them horizontally in two stages. layout lays out each
 * cell and packs the boxes edge to edge into the row's own box, which TableBox reads to size the
 * columns. layoutCells then re-places every cell inside the shared column widths by its column
 * alignment. setCells must precede other calls and fills each cell's missing alignments from the
 * row. TableBox may later refill the row's attributes and call inheritAttributes again.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * MathML mtr element
 */
public class TableRow extends LayoutNode {

    protected static boolean drawBounds = false;

    protected static Paint debugPaint;

    protected RowAttributes rowAttributes;

    protected List<TableCell> cells;

    protected List<Float> widths;

    protected float spacing;

    public TableRow(RowAttributes attributes) {
        super(attributes);
        rowAttributes = attributes;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (drawBounds) {
            RectF bounds = getBox();
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setStrokeWidth(1);
                debugPaint.setColor(0xff80ff80);
            }
            canvas.drawRect(bounds, debugPaint);
        }

        for (int i=0; i<cells.size(); i++) {
            TableCell cell = cells.get(i);
            if (drawBounds) {
            }
            canvas.translate(cell.offsetX, cell.offsetY);
            cell.draw(canvas);
            canvas.translate(-cell.offsetX, -cell.offsetY);
        }

        if (drawBounds) {
        }
    }

    @Override
    public void collect(List<LayoutNode> collector) {
        for (TableCell cell : cells) {
            // A null goes before every cell and one more after the last, so two cells give null,
            // cell 0, null, cell 1, null.
            collector.add(null);
            cell.collect(collector);
        }
        collector.add(null);
    }

    /**
     * Each column advances x by exactly its width plus spacing, because the second switch adds
     * back what the first subtracted. Each cell's columnAlign must be non-null, because a switch
     * on a null enum throws NullPointerException.
     */
    public void layoutCells(List<Float> widths, float spacing) {
        this.widths = widths;
        this.spacing = spacing;
        float x = 0f;
        for (int i=0; i<cells.size(); i++) {
            TableCell cell = cells.get(i);
            RectF cellBox = cell.getBox();
            // widths must have an entry for every cell index; TableBox builds it from the longest
            // row.
            float width = widths.get(i);
            switch (cell.cellAttributes.columnAlign) {
            case center:
                // Centring example: width 20 with cell box 0..8 gives offset 0 + 10 - 4 = 6, so
                // the cell spans 6..14 and x then moves on to 20.
                x += width / 2 - cellBox.centerX();
                break;
            case left:
                x += -cellBox.left;
                break;
            case right:
                x += width - cellBox.right;
                break;
            }
            cell.offsetX = x;

            switch (cell.cellAttributes.columnAlign) {
            case center:
                x += width / 2 + cellBox.centerX();
                break;
            case left:
                x += cellBox.left + width;
                break;
            case right:
                x += cellBox.right;
                break;
            }
            x += spacing;
        }
    }

    @Override
    public void applyScope(TextStyle parentScope) {
        super.applyScope(parentScope);
        for (TableCell cell : cells) {
            cell.applyScope(parentScope);
        }
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);
        paint = new Paint(context.getPaint());

        for (TableCell cell : cells)
            cell.layout(context, this);

        box = new RectF();
        float x = 0;
        for (LayoutNode cell : cells) {
            RectF cellBox = new RectF(cell.getBox());
            // The cell's left edge lands at the running x. The vertical offset stays 0, so all
            // cells share the row's origin and no vertical alignment is applied here.
            cell.offsetX = x - cellBox.left;
            cell.offsetY = 0;
            // The copied box is moved so its left meets the current right edge; union with the
            // initially empty box adopts the first cell's rect.
            cellBox.offset(box.right - cellBox.left, 0);
            box.union(cellBox);
            x += cellBox.width();
        }

        padBox(context, box, scope.bold);
    }

    public void setCells(List<TableCell> cells) {
        this.cells = cells;
        inheritAttributes();
    }

    public RowAttributes getRowAttributes() {
        return rowAttributes;
    }

    public List<TableCell> getCells() {
        return cells;
    }

    protected void inheritAttributes() {
        for (int i=0; i<cells.size(); i++) {
            CellAttributes cellAttributes = cells.get(i).cellAttributes;
            // Column alignment is taken from the row's list at the cell's index only when the row
            // has a list; otherwise a null columnAlign stays null.
            if (cellAttributes.columnAlign == null && rowAttributes.columnAligns != null)
                cellAttributes.columnAlign = rowAttributes.columnAligns.get(i);
            if (cellAttributes.verticalAlign == null)
                cellAttributes.verticalAlign = rowAttributes.verticalAlign;
        }
    }

    @Override
    public Attributes getAtom() {
        return getRowAttributes();
    }

    @Override
    public boolean isAtomic() {
        // True only when every cell is atomic, so an empty row counts as atomic.
        for (TableCell cell : cells)
            if (!cell.isAtomic())
                return false;
        return true;
    }

    @Override
    public String toString() {
        return "MTRow [rowAttrs=" + rowAttributes + "]";
    }

}
