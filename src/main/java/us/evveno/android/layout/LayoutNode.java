package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import us.evveno.android.layout.decor.CopyInfo;
import us.evveno.android.layout.decor.EditInfo;
import us.evveno.android.layout.style.Color2;

/**
 * Base of the layout tree. The box is in the node's own coordinates, and offsetX/offsetY place the
 * node inside its parent.
 */
public abstract class LayoutNode implements Layoutable {

    public enum NodeState {
        Normal, Active, Inactive, Invisible

    }

    protected RectF box;
    protected String text;
    protected EditInfo bounds;
    protected CopyInfo annotation;
    protected Paint paint;
    protected TextStyle scope;
    protected float baseline;
    protected float offsetX;
    protected float offsetY;
    protected LayoutNode parent;
    protected NodeState state = NodeState.Normal;

    public LayoutNode(Attributes attrs) {
        text = attrs.id;
        bounds = attrs.editInfo;
        annotation = attrs.copyInfo;
    }

    /**
     * @return the bounding box for this node
     */
    public RectF getBox() {
        // All three box getters return the same live RectF, and layout replaces it. Changes a
        // caller makes to it alter this node's box.
        return box;
    }

    /**
     * @return the bounding rectangle of the display box
     */
    public RectF getBoundary() {
        return box;
    }

    /**
     * @return the bounding rectangle of the display box
     */
    public RectF getRect() {
        return box;
    }

    /**
     * @return the offsetX
     */
    public float getOffsetX() {
        return offsetX;
    }

    /**
     * @return the offsetY
     */
    public float getOffsetY() {
        return offsetY;
    }

    /**
     * @return the parent
     */
    public LayoutNode getParent() {
        return parent;
    }

    /**
     * @return absolute x coordinate for this node
     */
    public float getAbsoluteX() {
        // Sums the offsets of every ancestor. The parent is set during layout, so the result is
        // only complete after layout.
        float x = offsetX;
        LayoutNode node = parent;
        while (node != null) {
            x += node.offsetX;
            node = node.parent;
        }

        return x;
    }

    /**
     * @return absolute y coordinate for this node
     */
    public float getAbsoluteY() {
        float y = offsetY;
        LayoutNode node = parent;
        while (node != null) {
            y += node.offsetY;
            node = node.parent;
        }

        return y;
    }

    /**
     * @return true if there is restriction rule
     */
    public boolean hasBounds() {
        return bounds != null;
    }

    /**
     * @return true if padding should be applied
     */
    public boolean isPadded() {
        return bounds != null && bounds.field;
    }

    /**
     * @return true if container box should be applied
     */
    public boolean isFramed() {
        return bounds != null && bounds.group;
    }

    /**
     * @return true if the annotation is selectable
     */
    public boolean isAnnotated() {
        return annotation != null && annotation.selectable;
    }

    public String getAnnotationText() {
        return annotation != null ? annotation.text : null;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    public EditInfo getBounds() {
        return bounds;
    }

    public CopyInfo getAnnotation() {
        return annotation;
    }

    /**
     * @return the scope
     */
    public TextStyle getScope() {
        return scope;
    }

    /**
     * @return the active state
     */
    public NodeState getState() {
        return state;
    }

    public void draw(Canvas c) {
        // The background must be non-null, which applyScope ensures. A fully transparent value of
        // 0 skips the fill.
        Color2 background = getAtom().background;
        if (background.getArgb() != 0) {
            paint.setColor(background.getArgb());
            c.drawRect(box, paint);
        }
    }

    /**
     * Adds nodes to the supplied list.
     *
     * @param list to collect nodes
     */
    public abstract void collect(List<LayoutNode> list);

    public void setColor(Color2 color) {
        // Writes into the shared attributes, so every node using the same atom changes.
        getAtom().background = color;
    }

    /**
     * Applies the scope and fills in unset colors from it.
     *
     * @param style derived style
     */
    @Override
    public void applyScope(TextStyle style) {
        // Only null colors are filled, and they are written into the atom. Colors that are already
        // set, including ones inherited earlier, win over later scopes.
        scope = style;
        // inherit unset colors from the scope
        Attributes atom = getAtom();
        if (atom != null) {
            if (atom.color == null) {
                atom.color = style.color;
            }
            if (atom.background == null) {
                atom.background = style.background;
            }
        }
    }

    public void setState(NodeState state) {
        this.state = state;
    }

    /**
     * Pads the box with the context's padding for fields, or with its margin
     * for selectable annotations.
     */
    protected void padBox(LayoutContext context, RectF b, boolean varText) {
        // Field padding takes precedence over the annotation margin. With varText the vertical
        // amount is halved by integer division, so a top of 5 adds 2.
        if (bounds != null && bounds.field) {
            Rect padding = context.getPadding();
            if (padding != null) {
                b.left -= padding.left;
                b.right += padding.right;
                if (varText) {
                    b.top -= padding.top / 2;
                    b.bottom += padding.bottom / 2;
                } else {
                    b.top -= padding.top;
                    b.bottom += padding.bottom;
                }
            }
        } else if (annotation != null && annotation.selectable) {
            Rect margin = context.getMargin();
            if (margin != null) {
                b.left -= margin.left;
                b.right += margin.right;
                if (varText) {
                    b.top -= margin.top / 2;
                    b.bottom += margin.bottom / 2;
                } else {
                    b.top -= margin.top;
                    b.bottom += margin.bottom;
                }
            }
        }
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        this.parent = parent;
    }

    /**
     * @param y the offsetY to set
     */
    public void setOffsetY(float y) {
        this.offsetY = y;
    }

    /**
     * @param x the offsetX to set
     */
    public void setOffsetX(float x) {
        this.offsetX = x;
    }

    /**
     * Returns index corresponding to character on the left of the x-destination
     *
     * @param x - destination
     * @return index
     */
    public int indexAtLeft(float x) {
        return (bounds != null) ? bounds.start : -1;
    }

    /**
     * Returns index corresponding to character at the right of the x-destination
     *
     * @param x - destination
     * @return index
     */
    public int indexAtRight(float x) {
        return bounds != null ? bounds.end : -1;
    }

    public float xForIndex(int index) {
        if (bounds != null) {
            if (bounds.start == bounds.end) {
                // For an empty range, modified puts the caret on the left edge; otherwise it goes
                // on the right.
                return bounds.modified ? box.left : box.right;
            } else {
                int pos = index & 0xfff;
                return (pos <= bounds.start) ? box.left : box.right;
            }
        }
        return Float.MIN_VALUE;
    }

    /**
     * Used in selection hit tests
     *
     * @param x horizontal position
     * @return index with hint flags, or -1
     */
    public int hitTest(float x) {
        if (bounds != null) {
            if (bounds.start == bounds.end) {
                // Empty range: the anchor applies only left of centre, then the caret, then
                // default flags, each OR'd with end. A non-empty range splits at the centre into
                // start or end.
                if (bounds.anchor != 0 && x < box.centerX()) {
                    return bounds.anchor | bounds.end;
                } else if (bounds.caret != 0) {
                    return bounds.caret | bounds.end;
                } else {
                    return 0x1000000 | 0x2000000 | bounds.end;
                }
            } else {
                return (x < box.centerX()) ? 0x1000000 | bounds.start : 0x2000000 | bounds.end;
            }
        }
        return -1;
    }

    public void setParent(LayoutNode parent) {
        this.parent = parent;
    }

    public float getBaseline() {
        return 0;
    }

    /**
     * @return the attributes of this node
     */
    public abstract Attributes getAtom();

    public boolean isAtomic() {
        return false;
    }

    /**
     * @return true if the node has an editable range
     */
    public boolean isSplittable() {
        // Only nodes with an editable range can split.
        return bounds != null && bounds.range;
    }

    /**
     * Returns start location
     *
     * @return start location
     */
    public int getStartIndex() {
        return bounds != null ? bounds.start : -1;
    }

    /**
     * Returns end location
     *
     * @return end location
     */
    public int getEndIndex() {
        return bounds != null ? bounds.end : -1;
    }

}
