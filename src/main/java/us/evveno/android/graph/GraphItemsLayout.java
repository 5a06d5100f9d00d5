/*
 * Lays out and draws a list of formula rows, one Item per graph entry, each with a main formula
 * and an optional secondary formula. layout numbers the items and calls layoutItem for each, which
 * builds the FormulaLayouts and grows the shared box; unless stacked, each row starts at the
 * bottom of the rows before it. draw then paints each row's background, optional label icon and
 * text, selection icon and formulas at the offsets saved during layout. Selection lives in
 * selectedIndex and selectedKey: setSelectedIndex moves the active and editable flags between
 * rows, and the secondary formula shows when expanded or when the active row has a key selected.
 */
package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.LayoutNode;
import us.evveno.android.layout.PhantomBox;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.RowStyle;
import us.evveno.android.layout.TextAttributes;
import us.evveno.android.layout.TextNode;
import us.evveno.android.math.FormulaLayout;
import us.evveno.android.util.LogMessage;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Graph3DTask;
import us.evveno.graph.Page2DSet;
import us.evveno.graph.Page3DSet;
import us.evveno.graph.Variable;

class GraphItemsLayout extends LayoutNode {

    /**
     * bounds, mainMath, secondaryMath and index are written by layout and layoutItem; the other
     * fields are held here for other code.
     */
    public static class Item {

        RowBox mainNodeView, secondaryNodeView;
        FormulaLayout mainMath, secondaryMath;
        RectF bounds;
        LogMessage labelText;
        boolean selected, active;
        GraphItemsLayout owner;
        Variable cache;
        Graph2DTask valueCell;
        Graph2DLoader hint;
        Page2DSet rowStyle;
        Graph3DTask kind;
        MeshLoaderController graphic;
        Page3DSet tag;
        GraphItem model;
        int width, row, index, span, column;
        boolean wrapped, hidden, fixed;

        public Item(GraphItemsLayout owner) {
            this.owner = owner;
        }

        public int getModelIndex() {
            return model != null ? model.getStep() : 0;
        }

        /**
         * The index is stored as the model's step, so without a model it is ignored and read back
         * as 0.
         */
        public void setModelIndex(int index) {
            if (model != null) model.setStep(index);
        }

        /**
         * True only if a secondary formula exists and either the list is expanded with the row
         * unwrapped or active, or the row is active while a key is selected.
         */
        public boolean isActive() {
            return secondaryMath != null && (owner.expanded && (!wrapped || active) || active && owner.selectedKey != null);
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isExpanded() {
            return owner.expanded;
        }
    }

    List<Item> items = new ArrayList<Item>();
    private String selectedKey;
    private Paint labelPaint;
    private Drawable background, selectionIcon, divider, labelIcon;
    private boolean expanded;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;
    private Rect padding = new Rect();
    private int horizontalPadding;
    private int verticalPadding;
    private boolean stacked;
    private int columnGap;
    private int iconHeight, iconWidth;
    /**
     * Topmost and bottommost edges of the main formulas from the last layout; both start at 0.
     */
    float maxBottom, minTop;
    private int labelOffset;

    public GraphItemsLayout() {
        super(new Attributes());
    }

    public float getHeight() {
        return box == null ? 0 : box.height();
    }

    /**
     * Builds a placeholder row for items with no main node: a "0" text node inside a PhantomBox,
     * inside a single-child row, laid out at once.
     */
    protected RowBox createLabelView(LayoutContext ctx) {
        TextNode node = new TextNode(new TextAttributes());
        node.setText("0");
        PhantomBox phantom = new PhantomBox(new Attributes());
        phantom.setEnclosed(node);
        RowBox row = new RowBox(new RowStyle());
        row.setSingleChild(phantom);
        row.applyScope(this.scope);
        row.layout(ctx, this);
        return row;
    }

    /**
     * Adds nothing to the list.
     */
    @Override
    public void collect(List<LayoutNode> list) {
    }

    @Override
    public void draw(Canvas canvas) {
        // Each translate below is undone right after its drawing, and save/restore brackets the
        // whole pass, so offsets stay relative to the layout origin.
        canvas.save();
        Drawable bgDrawable = background;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item == null) continue;
            RectF bounds = item.bounds;
            if (bounds == null) continue;
            FormulaLayout math = item.mainMath, expression = item.secondaryMath;
            // When the secondary formula is hidden, the background is cut short by its box's right
            // edge, so it covers only the main formula.
            boolean secondary = expression != null && (expanded || item.active && selectedKey != null);
            if (bgDrawable != null) {
                int right = (int) bounds.right;
                if (!secondary && expression != null) right -= expression.getBox().right;
                // The active row gets the focused state; every other row gets the plain active
                // state.
                if (item.active) bgDrawable.setState(FormulaLayout.STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                else bgDrawable.setState(FormulaLayout.STATE_ENABLED_ACTIVE_WINDOW_FOCUSED);
                bgDrawable.setBounds((int) bounds.left, (int) bounds.top, right, (int) bounds.bottom);
                bgDrawable.draw(canvas);
            }
            LogMessage text = math.getRenderer();
            if (labelIcon != null && text != null) {
                float offsetX = math.getOffsetX();
                float offsetY = math.getOffsetY() - iconHeight;
                canvas.translate(offsetX, offsetY);
                labelIcon.draw(canvas);
                // Centers the text in the icon's height; e.g. iconHeight 40, ascent -30 and
                // descent 8 give (40 + 30 - 8) / 2 = 31.
                float baseline = (iconHeight - labelPaint.ascent() - labelPaint.descent()) / 2;
                canvas.drawText(text.message, iconWidth, baseline, labelPaint);
                canvas.translate(-offsetX, -offsetY);
            }

            if (selectionIcon != null) {
                if (item.selected) {
                    selectionIcon.setState(FormulaLayout.STATE_ENABLED_CHECKED_WINDOW_FOCUSED);
                } else {
                    selectionIcon.setState(FormulaLayout.STATE_ENABLED_WINDOW_FOCUSED);
                }
                // The icon sits in the left padding, centered on the row height minus labelOffset.
                float offsetX = padding.left / 2;
                float offsetY = bounds.top + (bounds.height() - labelOffset) / 2;
                canvas.translate(offsetX, offsetY);
                selectionIcon.draw(canvas);
                canvas.translate(-offsetX, -offsetY);
            }
            canvas.translate(math.getOffsetX(), math.getOffsetY());
            math.draw(canvas);
            canvas.translate(-math.getOffsetX(), -math.getOffsetY());
            if (secondary) {
                canvas.translate(expression.getOffsetX(), expression.getOffsetY());
                expression.draw(canvas);
                canvas.translate(-expression.getOffsetX(), -expression.getOffsetY());
            }
        }
        canvas.restore();
    }

    public void setPaint(Paint paint) {
        labelPaint = paint;
    }

    /**
     * Caches the drawable's padding totals; a null background means zero padding. layoutItem reads
     * these values, so set the background before layout.
     */
    public void setBackground(Drawable background) {
        Rect padding = new Rect();
        if (background != null) background.getPadding(padding);
        horizontalPadding = padding.left + padding.right;
        verticalPadding = padding.top + padding.bottom;
        this.padding = padding;
        this.background = background;
    }

    public void setSelectedKey(String text) {
        this.selectedKey = text;
        Item item = getSelectedItem();
        if (item != null) {
            if (item.mainMath != null) {
                if (text == null) item.mainMath.setActiveLine(0);
                else if (text.startsWith("line")) item.mainMath.setActiveLine(text.charAt(4) - '0');
                else item.mainMath.setActiveLine(-1);
            }
            if (item.secondaryMath != null) item.secondaryMath.selectByKey(text);
        }
    }

    /**
     * Builds the row's formulas and bounds, then unions them into box. On entry box.bottom marks
     * where this row begins, so rows must be laid out in order.
     */
    protected void layoutItem(LayoutContext ctx, RectF box, Item item) {
        FormulaLayout math = new FormulaLayout();
        // ctx.getFlags() is used as the available width, less the horizontal padding.
        math.lineWidth = ctx.getFlags() - horizontalPadding;
        math.visible = item.fixed;
        math.setSelectorDrawable(divider, true);
        math.layoutGroup(item.mainNodeView, ctx);
        math.layout(ctx, this);
        item.mainMath = math;

        boolean label = labelIcon != null && item.labelText != null;

        RectF rect = math.getBox();
        // Stacked rows pass the first line's top to offsetLines and start at the padding corner.
        // Otherwise the offset puts the formula's top at box.bottom plus the top padding.
        if (stacked) {
            if (math.lines.size() > 0) {
                RectF range = math.lines.get(0).getBox();
                math.offsetLines(range.top);
            }
            math.setOffsetX(padding.left);
            math.setOffsetY(padding.top);
        } else {
            math.setOffsetX(padding.left);
            math.setOffsetY(box.bottom - rect.top + padding.top);
        }
        // Without a background, the vertical offset is forced to 0.
        if (background == null) {
            if (math.caretListener != null) {
                math.caretListener.setShiftX((float) item.model.getStep());
            }
            math.setOffsetY(0);
        }
        math.setParent(this);
        math.setRenderer(item.labelText);

        RectF bounds = new RectF(rect);
        // A selection icon adds a gap column on the left, widening the row and shifting the
        // formula right.
        if (selectionIcon != null) {
            bounds.right += columnGap;
            math.setOffsetX(math.getOffsetX() + columnGap);
        }
        if (item.secondaryNodeView != null) {
            FormulaLayout expressionBox = new FormulaLayout();
            expressionBox.lineWidth = ctx.getFlags() - horizontalPadding;
            expressionBox.setSelectorDrawable(divider, false);
            expressionBox.layoutGroup(item.secondaryNodeView, ctx);
            expressionBox.layout(ctx, this);
            expressionBox.setActiveLine(-1);
            item.secondaryMath = expressionBox;

            RectF textRect = expressionBox.getBox();
            float mainHeight = rect.height();
            float height = textRect.height();
            float mainYOffset;
            // A one-line main formula has the secondary aligned to its bottom; with more lines it
            // is centered. E.g. heights 60 and 20 give 40 for one line and 20 for several.
            if (math.lines.size() == 1) mainYOffset = (mainHeight - height);
            else mainYOffset = (mainHeight - height) / 2;
            if (!stacked && background != null) {
                expressionBox.setOffsetX(rect.right + math.getOffsetX());
                expressionBox.setOffsetY(math.getOffsetY() + mainYOffset - textRect.top);
            }
            expressionBox.setParent(this);
            bounds.right += textRect.right;

            if (background != null) {
                // if expression is higher we center
                if (height > mainHeight) {
                    bounds.bottom += (height - mainHeight);
                    math.setOffsetY(math.getOffsetY() - mainYOffset);
                    expressionBox.setOffsetY(expressionBox.getOffsetY() - mainYOffset);
                }
                if (stacked) {
                }
                if (label) expressionBox.setOffsetY(expressionBox.getOffsetY() + iconHeight);
            }
        }
        // The label icon takes iconHeight above the formula, and the row widens when the label
        // text runs past its right edge.
        if (label) {
            math.setOffsetY(math.getOffsetY() + iconHeight);
            bounds.bottom += iconHeight;
            float x = labelPaint.measureText(item.labelText.message) + iconWidth + math.getOffsetX() - horizontalPadding / 2;
            if (x > bounds.right) bounds.right = x;
        }
        bounds.right += horizontalPadding;
        bounds.bottom += verticalPadding;
        // Moves the bounds so the row begins at the current bottom of box.
        if (!stacked) {
            bounds.offset(0, box.bottom - bounds.top);
        }
        item.bounds = bounds;
        box.union(bounds);
    }

    @Override
    public void layout(LayoutContext ctx, LayoutNode parent) {
        // Starts from an empty box and lays items out in list order, creating placeholder main
        // views where they are missing.
        RectF dim = new RectF();
        float minY = 0, maxY = 0;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            item.index = i;
            if (item.mainNodeView == null) item.mainNodeView = createLabelView(ctx);
            layoutItem(ctx, dim, item);
            RectF rect = item.mainMath.getBox();
            minY = Math.min(minY, rect.top);
            maxY = Math.max(maxY, rect.bottom);
        }
        box = dim;
        minTop = minY;
        maxBottom = maxY;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    public Item getSelectedItem() {
        return getItem(selectedIndex);
    }

    /**
     * Deactivates the old row and activates the new one; the same index is ignored.
     */
    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            Item item = getSelectedItem();
            if (item != null) {
                item.active = false;
                if (item.mainMath != null) item.mainMath.setEditable(false);
                if (item.secondaryMath != null) item.secondaryMath.setEditable(false);
            }
            this.selectedIndex = index;
            item = getSelectedItem();
            if (item != null) {
                item.active = true;
                if (item.mainMath != null) item.mainMath.setEditable(true);
                if (item.secondaryMath != null) item.secondaryMath.setEditable(true);
            }
        }
    }

    /**
     * The bounds are set once to the intrinsic size at the origin, and draw translates the icon
     * into place. Null removes the icon but keeps the old sizes.
     */
    public void setLabelIcon(Drawable icon) {
        if (icon != null) {
            iconWidth = icon.getIntrinsicWidth();
            iconHeight = icon.getIntrinsicHeight();
            icon.setBounds(0, 0, iconWidth, iconHeight);
        }
        labelIcon = icon;
    }

    @Override
    public Attributes getAtom() {
        return null;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setDivider(Drawable divider) {
        this.divider = divider;
    }

    /**
     * For pos from 0 to size-1 this returns items.get(pos); pos at or beyond the size, or an empty
     * list, gives null.
     */
    public Item getItem(int pos) {
        Item item;
        int np = 0;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (pos < ++np) return item;
        }
        return null;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public int getPaddingRight() {
        return padding.right;
    }

    public int getPaddingTop() {
        return padding.top;
    }

    public int getPaddingHorizontal() {
        return horizontalPadding;
    }

    public int getPaddingVertical() {
        return verticalPadding;
    }
}
