/*
 * Lays out and draws a run of text as one leaf node. layout measures each character's advance
 * using the scope's font size and the variant's typeface, then keeps those widths. The index and
 * hit-test methods use the widths to map x positions to the ends of the editable range or to
 * character offsets. setText must come before layout, and layout before draw or any index lookup.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class IdentifierNode extends LayoutNode {
    private TextAttributes style;

    private String value;
    private float[] charWidths;

    /**
     * @param attrs attributes
     */
    public IdentifierNode(TextAttributes attrs) {
        super(attrs);

        style = attrs;

        // Wrapped or read-only nodes without a colour get the default here so draw has one; other
        // nodes are filled from the scope by applyScope.
        if (bounds != null && (bounds.wrapped || bounds.readOnly)) {
            if (this.style.color == null) {
                this.style.color = TextStyle.defaultColor;
            }
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        paint.setColor(style.color.getArgb());
        c.drawText(value, 0, 0, paint);
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.value = text;
    }

    @Override
    public void collect(List<LayoutNode> list) {
        if (bounds != null) {
            list.add(this);
        }
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);

        paint = new Paint(context.getPaint());
        paint.setTextSize(scope.fontSize);
        context.applyFontStyle(style.variant, paint);
        int len = value.length();
        // Widths are measured on every layout, so they follow the current text, font size and
        // typeface.
        if (charWidths == null || charWidths.length != len) {
            charWidths = new float[len];
        }
        paint.getTextWidths(value, charWidths);
        float width = 0;
        for (int i = 0; i < len; i++) {
            width += charWidths[i];
        }

        // The top comes from the ascent (negative) and the bottom from the descent, so y = 0 is
        // the text baseline used by drawText at (0, 0).
        box = new RectF();
        box.top = paint.ascent();
        box.bottom = paint.descent();
        box.right = width;

        padBox(context, box, scope.bold);
    }

    /**
     * @return the style
     */
    public TextAttributes getStyle() {
        return style;
    }

    @Override
    public int indexAtLeft(float x) {
        // With widths [8, 10] and right edge 18, x = 14 passes 18 - 5 = 13 and gives bounds.end,
        // while x = 12 gives bounds.start. Single-character text falls back to hitTest.
        if (value.length() > 1) {
            int len = value.length();
            float last = charWidths[len - 1];
            return (x > box.right - last / 2) ? bounds.end : bounds.start;
        } else {
            return hitTest(x);
        }
    }

    @Override
    public int indexAtRight(float x) {
        if (value.length() > 1) {
            // Only a tap before the middle of the first character gives bounds.start; every other
            // x gives bounds.end.
            return (x < charWidths[0] / 2) ? bounds.start : bounds.end;
        } else {
            return hitTest(x);
        }
    }

    @Override
    public float xForIndex(int index) {
        if (bounds != null) {
            if (bounds.start == bounds.end) {
                return box.right;
            } else {
                final int len = value.length();
                // The offset into the text is the low 12 bits minus bounds.start, capped at the
                // text length, and the widths before it are summed. With start 5, index 7 and
                // widths [8, 10, 6] the result is 18. An index before start gives 0.
                final int pos = Math.min((index & 0xfff) - bounds.start, len);
                float x = 0;
                for (int i = 0; i < pos; i++) {
                    x += charWidths[i];
                }
                return x;
            }
        }
        return Float.MIN_VALUE;
    }

    @Override
    public int hitTest(float x) {
        // When columnCount passes end, the result holds end in the low bits, the difference
        // shifted up 12 bits, and fixed flag bits. Otherwise the base rules apply.
        if (bounds.columnCount > bounds.end) {
            return bounds.end | 0x10000000 | (bounds.columnCount - bounds.end) << 12 | 0x1000000 | 0x2000000;
        }
        return super.hitTest(x);
    }

    @Override
    public Attributes getAtom() {
        return getStyle();
    }

    @Override
    public boolean isSplittable() {
        // A single character cannot be split, even when the node has an editable range.
        return super.isSplittable() && value.length() > 1;
    }

    @Override
    public String toString() {
        return "MIdentifier [text=" + value + "]";
    }
}
