/*
 * Stacks child nodes vertically while lining up their columns in one shared grid. Call setChildren
 * first. setBaseColumn then passes each child its column shift, and setColumnAlignment or
 * alignAtDecimal fixes columnIndex and columnCount. layout needs those counts, because it merges
 * the children's per-column widths into offsets through columnShift. layoutColumns finally places
 * each child in its columns, stacks the children with a 2dp gap and stretches full-width lines to
 * the group's width.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.layout.StackAttrs.ColumnAlign;
import us.evveno.android.layout.StackAttrs.HorizontalAlign;

import us.evveno.android.layout.style.Length;
import us.evveno.android.layout.style.Length.LengthUnit;

public class Group extends Node {
    
    protected static boolean debugDraw = false;
    
    protected static Paint debugPaint;

    protected Stack2 stack;

    protected List<Node> children;

    protected int columnIndex;

    protected int columnCount;

    protected float spacing;

    protected List<Float> offsets;

    protected ColumnAlign columnAlignment;

    protected float gap;

    protected HorizontalAlign alignment;

    public Group(Stack2 stack) {
        super(stack);
        this.stack = stack;
    }

    /**
     * Right-aligns column tails. Example: with columnCount 4 and columnIndex 1, a child with 2
     * columns at index 0 gets shift 4 - 1 - 2 = 1, so it occupies group columns 1 and 2.
     */
    protected int columnShift(Node child) {
        // shift that lines up the child's columns with the group's columns
        return columnCount - columnIndex - (child.getColumnCount() - child.getColumnIndex());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (debugDraw) {
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setStrokeWidth(1f);
                debugPaint.setColor(0xff80ff80);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            Node node = children.get(i);
            canvas.translate(node.offsetX, node.offsetY);
            node.draw(canvas);
            canvas.translate(-node.offsetX, -node.offsetY);
        }
    }

    @Override
    public void collect(List<LayoutNode> nodes) {
        for (Node node : children) {
            node.collect(nodes);
        }
    }

    @Override
    public void layoutColumns(List<Float> offsets, float spacing, HorizontalAlign alignment) {
        this.offsets = offsets;
        this.spacing = spacing;
        this.alignment = alignment;
        this.box = new RectF();
        float startOffset = 0f;
        for (int i = 0; i < children.size(); i++) {
            Node child = children.get(i);
            int shift = columnShift(child);
            // Hands the child the slice of group column widths it covers; shift plus the child's
            // column count must not exceed offsets.size().
            child.layoutColumns(offsets.subList(shift, shift + child.getColumnCount()), spacing, alignment);
            RectF childBox = child.getBox();
            // Example: offsets [10, 12, 8], spacing 2 and shift 2 give offsetX 2*2 + 10 + 12 = 26.
            child.offsetX = spacing * shift;
            for (int j = 0; j < shift; j++) {
                child.offsetX += offsets.get(j);
            }
            if (child instanceof Line
                    && ((Line) child).lineStyle.length == 0) {
                // full-width lines start at the group's left edge
                child.offsetX = 0f;
            }
            // Places the child's top at startOffset, which then grows by the child's height plus
            // gap.
            child.offsetY = startOffset - childBox.top;
            child.parent = this;
            startOffset += childBox.height() + gap;
            childBox = new RectF(childBox); // copy
            childBox.offset(child.offsetX, child.offsetY);
            // The copy keeps the child's own box in its local coordinates, while the group box
            // collects it in group coordinates.
            box.union(childBox);
        }
        // Second pass, run once every child is in the union. Full-width lines have offsetX 0, so
        // their x coordinates match the group's, and they are stretched to cover the group's left
        // and right edges.
        for (Node child : children) {
            if (child instanceof Line) {
                Line line = ((Line) child);
                if (line.lineStyle.length == 0) {
                    line.box.right = Math.max(line.box.right, box.right);
                    line.box.left = Math.min(line.box.left, box.left);
                }
            }
        }
        box.top = 0f;
    }

    @Override
    public void setColumnAlignment(ColumnAlign columnalign) {
        columnAlignment = columnalign;
        // columnIndex becomes the most columns any child has before its alignment column, and
        // start the longest tail from it. Their sum is the grid width; for example, children
        // (index 1, count 4) and (index 0, count 2) give 1 + 3 = 4.
        columnIndex = 0;
        int start = 0;
        for (Node child : children) {
            child.setColumnAlignment(columnalign);
            columnIndex = Math.max(columnIndex, child.getColumnIndex());
            start = Math.max(start, child.getColumnCount() - child.getColumnIndex());
        }
        columnCount = columnIndex + start;
    }

    @Override
    public void alignAtDecimal(ColumnAlign columnalign, int scheme, int position) {
        columnIndex = 0;
        int gapCount = 0;
        for (Node child : children) {
            child.alignAtDecimal(columnalign, scheme, position);
            columnIndex = Math.max(columnIndex, child.getColumnIndex());
            gapCount = Math.max(gapCount, child.getColumnCount() - child.getColumnIndex());
        }
        columnCount = columnIndex + gapCount;
    }

    @Override
    public void applyScope(TextStyle scope) {
        super.applyScope(scope);
        for (Node child : children) {
            child.applyScope(scope);
        }
    }

    /*
     * Layout
     */

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);
        paint = new Paint(context.getPaint());
        for (Node child : children) {
            child.layout(context, this);
        }
        this.box = new RectF();
        this.offsets = new ArrayList<Float>();
        gap = context.toPixels(new Length(2f, LengthUnit.dp), paint);
        for (Node child : children) {
            RectF childBox = new RectF(child.getBox()); // copy
            // Stacks the child boxes without any gap to form a preliminary box; layoutColumns
            // rebuilds it.
            childBox.offset(0f, box.bottom - childBox.top);
            box.union(childBox);
            int shift = columnShift(child);
            List<Float> childOffsets = child.getOffsets();
            for (int i = 0; i < childOffsets.size(); i++) {
                int j = i + shift;
                // Pads with zero-width columns when the child starts past the current end.
                while (j > offsets.size()) {
                    offsets.add(0f);
                }
                // Each column keeps the widest entry. For example, offsets [10, 12] merged with
                // child widths [9, 14] at shift 1 give [10, 12, 14].
                if (j < offsets.size()) {
                    offsets.set(j, Math.max(offsets.get(j), childOffsets.get(i)));
                } else {
                    offsets.add(childOffsets.get(i));
                }
            }
        }
        padBox(context, box, scope.bold);
    }

    /*
     * Setup
     */

    public void setChildren(List<Node> children) {
        this.children = children;
    }

    public List<Node> getChildren() {
        return children;
    }

    public Stack2 getStack() {
        return stack;
    }

    @Override
    public void setBaseColumn(int column) {
        // Each child gets a base column one stack.gap further than the previous one, starting at
        // stack.baseOffset plus the given column.
        int offset = stack.baseOffset + column;
        for (Node child : children) {
            child.setBaseColumn(offset);
            offset += stack.gap;
        }
    }

    @Override
    public void inheritCarries(CarryBox parent) {
        // Only the first child receives the caller's CarryBox. Each later child receives its
        // previous sibling when that sibling is a CarryBox, otherwise null.
        for (Node child : children) {
            child.inheritCarries(parent);
            if (child instanceof CarryBox) {
                parent = (CarryBox) child;
            } else {
                parent = null;
            }
        }
    }

    @Override
    public int getColumnIndex() {
        return columnIndex;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public List<Float> getOffsets() {
        return offsets;
    }

    @Override
    public Attributes getAtom() {
        return getStack();
    }
    
    @Override
    public boolean isAtomic() {
        for (Node child : children) {
            if (!child.isAtomic()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "MSGroup [children=" + children + "]";
    }
}
