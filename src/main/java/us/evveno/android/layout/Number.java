/*
 * Lays out a digit string with one character per column, so digits line up across stacked rows.
 * layout measures the widths of "0" and ".", getOffsets reports one natural width per character,
 * and layoutColumns receives the final column widths and spacing. draw then paints each character
 * inside its cell, aligned left, center or right, and adds the per-digit strikes collected by
 * setCarry. xForIndex and hitTest map between character positions and x offsets over the same
 * cells.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import us.evveno.android.layout.StackAttrs.HorizontalAlign;

public class Number extends Data {

    protected TextNode textNode;

    protected int decimalIndex;

    protected int length;

    protected float spacing;

    protected List<Float> charWidths;

    protected List<EnumSet<Style.Strike>> strikeSets;

    protected float digitWidth;
    
    protected float decimalWidth;

    public Number(TextNode textNode) {
        super(textNode.style);
        this.textNode = textNode;
        this.textNode.bounds = null; // no hit test
        length = textNode.getValue().length();
        // Filled with one entry per setCarry call; the capacity is only a hint.
        strikeSets = new ArrayList<EnumSet<Style.Strike>>(length);
        // -1 when the text has no decimal point.
        decimalIndex = textNode.getValue().indexOf('.');
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (debugDraw) {
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setStrokeWidth(1f);
                debugPaint.setColor(0xff8080ff);
            }
        }
        paint.setColor(attributes.color.getArgb());
        canvas.save();
        String text = textNode.getValue();
        RectF textBox = textNode.getBox();
        // Each pass draws one character in its cell and then advances the canvas; the canvas is
        // restored as a whole afterwards.
        for (int i = 0; i < length; i++) {
            String digit = text.substring(i, i + 1);
            float width = charWidths.get(i);
            float translate = 0f;
            boolean isDecimal = i == decimalIndex;
            switch (alignment) {
                case center:
                    float offset = 0f;
                    if (isDecimal) {
                        // Example: a cell width of 14 and a digitWidth of 10 center the glyph 2
                        // pixels into the cell.
                        offset = (width - decimalWidth) / 2f;
                    } else {
                        offset = (width - digitWidth) / 2f;
                    }
                    translate += offset;
                    break;
                case left:
                    break;
                case right:
                    if (isDecimal) {
                        translate += width - decimalWidth;
                    } else {
                        translate += width - digitWidth;
                    }
                    break;
                default:
                    break;
            }
            canvas.translate(translate, 0);
            canvas.drawText(digit, 0, 0, paint);
            // strikeSets may be shorter than the text when fewer carries were set, and null
            // entries mark digits without a carry.
            if (i < strikeSets.size() && strikeSets.get(i) != null) {
                for (Style.Strike strike : strikeSets.get(i)) {
                    switch (strike) {
                        case DownDiagonalStrike:
                            // Each strike spans digitWidth from the glyph's drawing origin,
                            // including on the decimal point.
                            canvas.drawLine(0, textBox.top, digitWidth, textBox.bottom, paint);
                            break;
                        case HorizontalStrike:
                            canvas.drawLine(0, box.centerY(), digitWidth, box.centerY(), paint);
                            break;
                        case UpDiagonalStrike:
                            canvas.drawLine(0, textBox.bottom, digitWidth, textBox.top, paint);
                            break;
                        case VerticalStrike:
                            canvas.drawLine(digitWidth / 2, textBox.top, digitWidth / 2, textBox.bottom, paint);
                            break;
                        default:
                            break;
                    }

                }
            }
            // Undoing translate makes the net step spacing plus the cell width, e.g. 2 + 14 = 16.
            canvas.translate(spacing + charWidths.get(i) - translate, 0);
        }
        canvas.restore();
    }

    @Override
    public void collect(List<LayoutNode> nodes) {
        // Adds only itself, and only when hit-test bounds are set; the text node is never
        // collected.
        if (bounds != null) {
            nodes.add(this);
        }
    }

    /*
     * Carry
     */
    @Override
    public void setCarry(Carry carry, int position) {
        if (carry != null) {
            // Calls must come in character order, since each one appends at the next index.
            strikeSets.add(carry.style.strikes);
        } else {
            strikeSets.add(null);
        }
    }

    @Override
    public void applyScope(TextStyle scope) {
        super.applyScope(scope);
        textNode.applyScope(scope);
    }

    @Override
    public void layoutColumns(List<Float> offsets, float spacing, HorizontalAlign alignment) {
        // Keeps the given list of widths, which must hold at least length entries.
        this.charWidths = offsets;
        this.spacing = spacing;
        this.alignment = alignment;
        // Example: 3 characters in columns of 10 with spacing 2 give 2*2 + 30 = 34. With a natural
        // text width of 27, the box grows by 7.
        float widths = spacing * (length - 1);
        for (int i = 0; i < length; i++) {
            widths += offsets.get(i);
        }
        box.right += widths - textNode.getBox().right;
    }

    /*
     * Layout
     */

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        // Data.layout creates the paint at the scope's font size; the box it builds is replaced
        // below.
        super.layout(context, parent);
        paint.setStrokeWidth(1f);
        baseline = context.getAxisOffset(paint);
        textNode.layout(context, this); // add to box
        textNode.offsetX = 0;
        textNode.offsetY = 0;

        float widths[] = new float[1];
        // Every character except the decimal point is measured as a "0".
        paint.getTextWidths("0", widths);
        digitWidth = widths[0];
        if (decimalIndex != -1) {
            paint.getTextWidths(".", widths);
            decimalWidth = widths[0];
        }

        box = new RectF(textNode.getBox());
        padBox(context, box, scope.bold);
    }

    @Override
    public float xForIndex(int position) {
        // Returned unchanged when there are no bounds.
        float offset = Float.MIN_VALUE;
        if (bounds != null) {
            int length = textNode.getValue().length();
            // The low 12 bits hold the position. It is made relative to the start of the bounds
            // and capped at the text length.
            int index = (position & 0xfff) - bounds.start;
            index = Math.min(index, length);
            int i = index - 1;
            // column widths may cover fewer characters than the text
            int carryLength = charWidths.size();
            // add up widths up to i - 1
            offset = 0f;
            for (int k = 0; k < Math.min(i, carryLength); k++) {
                offset += charWidths.get(k) + spacing;
            }
            // find i
            if (index > 0 && index <= carryLength) {
                float width = charWidths.get(i);
                float add = 0;
                switch (alignment) {
                    case center:
                        if (i == decimalIndex) {
                            add += (width + decimalWidth) / 2;
                        } else {
                            add += (width + digitWidth) / 2;
                        }
                        break;
                    case left:
                        if (i == decimalIndex) {
                            add = decimalWidth;
                        } else {
                            add = digitWidth;
                        }
                        break;
                    case right:
                        add = width;
                        break;
                    default:
                        break;
                }
                offset += add;
            }
        }
        return offset;
    }

    @Override
    public int hitTest(float x) {
        int index = -1;
        if (bounds != null) {
            int length = textNode.getValue().length();
            index = 0;
            // A character is passed once x reaches half of its width plus the preceding spacing.
            // Example: with cells of 10, spacing 2 and x = 14, the first character is passed (x
            // becomes 4) but the second is not, since 4 < 12 / 2, giving index 1.
            for (int i = 0; i < length; i++) {
                float width = charWidths.get(i);
                float midPoint = width;
                if (i > 0) {
                    midPoint += spacing;
                }
                if (x < midPoint / 2) {
                    break;
                }
                x -= midPoint;
                index = i + 1;
            }
            // flag positions at the start and at the end of the text
            if (index == 0) {
                index = 0x1000000;
            } else if (index == length) {
                index |= 0x2000000;
            }
            index += bounds.start;
        }
        return index;
    }

    // -- Accessors

    @Override
    public int getColumnCount() {
        return length;
    }

    @Override
    public List<Float> getOffsets() {
        List<Float> widths;
        // Widths are valid only after layout; without a decimal point, every character gets
        // digitWidth.
        if (decimalIndex == -1) {
            widths = Collections.nCopies(length, digitWidth);
        } else {
            widths = new ArrayList<Float>(length);
            for (int i = 0; i < length; i++) {
                if (i == decimalIndex) {
                    widths.add(decimalWidth);
                } else {
                    widths.add(digitWidth);
                }
            }
        }
        return widths;
    }

    @Override
    public boolean isAtomic() {
        return false;
    }

    @Override
    public String toString() {
        return "MSNumber [text=" + textNode.getValue() + "]";
    }

}
