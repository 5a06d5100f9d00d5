/*
 * Layout node holding at most one child element. It lays the child out, places it inside a column
 * of a given width according to the horizontal alignment, and draws it with optional strike lines
 * across its box. The expected order is layout, then getOffsets for the natural width, then
 * layoutColumns to place the child; setCarry may copy a carry's strike set beforehand. With no
 * element, layout starts from an empty box and isAtomic is true.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import us.evveno.android.layout.StackAttrs.HorizontalAlign;

public class Data extends LayoutNode {
    
    protected static boolean debugDraw = false;
    
    protected static Paint debugPaint;

    protected Attributes attributes;

    /**
     * Set by layoutColumns; Number reads it when drawing.
     */
    protected HorizontalAlign alignment;
    
    protected boolean hideElement;

    /* Carry */
    private EnumSet<Style.Strike> strikes;

    private float width;

    private LayoutNode element;

    public Data(Attributes attributes) {
        super(attributes);
        this.attributes = attributes;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Nothing is drawn when there is no element, not even strikes.
        if (element != null) {
            if (debugDraw) {
                if (debugPaint == null) {
                    debugPaint = new Paint();
                    debugPaint.setStyle(Paint.Style.STROKE);
                    debugPaint.setStrokeWidth(1f);
                    debugPaint.setColor(0xff8080ff);
                }
            }
            // Strikes are drawn in the same translated space as the element, and the translation
            // is undone afterwards, so the canvas is returned unchanged.
            canvas.translate(element.offsetX, element.offsetY);
            if (!hideElement) {
                element.draw(canvas);
            }
            if (strikes != null) {
                // attributes.color must be set whenever strikes are present, since its default is
                // null.
                paint.setColor(attributes.color.getArgb());
                for (Style.Strike strike : strikes) {
                    switch (strike) {
                        case DownDiagonalStrike:
                            canvas.drawLine(box.left, box.top, box.right,
                                    box.bottom, paint);
                            break;
                        case HorizontalStrike:
                            canvas.drawLine(box.left, box.centerY(), box.right,
                                    box.centerY(), paint);
                            break;
                        case UpDiagonalStrike:
                            canvas.drawLine(box.left, box.bottom, box.right,
                                    box.top, paint);
                            break;
                        case VerticalStrike:
                            canvas.drawLine(box.centerX(), box.top,
                                    box.centerX(), box.bottom, paint);
                            break;
                        default:
                            break;
                    }
                }
            }
            canvas.translate(-element.offsetX, -element.offsetY);
        }
    }

    @Override
    public void collect(List<LayoutNode> nodes) {
        // Contributes only its element's nodes, never itself.
        if (element != null) {
            element.collect(nodes);
        }
    }

    public void layoutColumns(List<Float> offsets, float spacing, HorizontalAlign alignment) {
        // Only the first column width is used, matching getColumnCount of 1.
        this.width = offsets.get(0);
        this.alignment = alignment;
        box = new RectF();
        if (element != null) {
            RectF childBox = element.getBox();
            // Example: a width of 20 and a child right edge of 12 give extraSpace 8, so center
            // shifts the child by 4, right by 8 and left by 0.
            float extraSpace = width - childBox.right;
            float offset = 0f;
            switch (alignment) {
                case center:
                    offset += extraSpace / 2;
                    break;
                case left:
                    break;
                case right:
                    offset += extraSpace;
                    break;
                default:
                    break;
            }
            element.offsetX = offset;
            element.offsetY = 0;
            element.parent = this;
            // The box is rebuilt from the child's box shifted by the offset, without the padding
            // that layout added.
            box = new RectF(childBox);
            box.offset(element.offsetX, 0);
        }
    }

    /*
     * Carry
     */

    public void setCarry(Carry carry, int position) {
        if (carry != null) {
            // Shares the carry style's strike set rather than copying it.
            this.strikes = carry.style.strikes;
        }
    }

    @Override
    public void applyScope(TextStyle scope) {
        super.applyScope(scope);
        if (element != null) {
            element.applyScope(scope);
        }
    }

    /*
     * Setup
     */

    public void setElement(LayoutNode element) {
        this.element = element;
    }

    /*
     * Layout
     */

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);
        paint = new Paint(context.getPaint());
        paint.setTextSize(scope.fontSize);
        if (element != null) {
            // One-pixel stroke for the strike lines drawn in draw.
            paint.setStrokeWidth(1f);
            baseline = context.getAxisOffset(paint);
            element.layout(context, this); // add to box
            box = new RectF(element.getBox());
        } else {
            box = new RectF();
        }
        padBox(context, box, scope.bold);
    }

    public LayoutNode getElement() {
        return element;
    }

    public int getColumnCount() {
        return 1;
    }

    public List<Float> getOffsets() {
        // Natural width of the laid-out box, so call this after layout.
        return Collections.singletonList(box.width());
    }

    @Override
    public Attributes getAtom() {
        return attributes;
    }
    
    @Override
    public boolean isAtomic() {
        return element == null ? true : element.isAtomic();
    }

    @Override
    public String toString() {
        return "MSData [element=" + element + "]";
    }

}
