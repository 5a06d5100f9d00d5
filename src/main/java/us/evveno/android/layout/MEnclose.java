/*
 * Lays out a single child node and draws enclosure decorations around it. layout must run before
 * draw. It lays out the child at zero offset, prepares a stroke paint from the context, and sets
 * box to a padded copy of the child's box. draw then uses that box for the shape of every
 * notation. Style scope and element collection pass straight through to the child.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import us.evveno.android.layout.EncloseOptions.EncloseNotation;
import us.evveno.android.layout.style.Length;

public class MEnclose extends LayoutNode {
    /**
     * Converted to pixels in layout, so the stroke width follows the context's conversion rather
     * than being a fixed pixel count.
     */
    public static final Length defaultStroke = new Length(1.5f, Length.LengthUnit.dp);
    protected EncloseOptions options;
    protected LayoutNode enclosed;
    protected float strokeWidth;

    public MEnclose(final EncloseOptions tagOptions) {
        super(tagOptions);
        this.options = tagOptions;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        if (options.notations != null) {
            // Every notation shares this paint and color, and the EnumSet is iterated in enum
            // declaration order.
            paint.setColor(options.color.getArgb());
            for (EncloseNotation notation: options.notations) {
                switch (notation) {
                case Bottom:
                    canvas.drawLine(box.left, box.bottom, box.right, box.bottom, paint);
                    break;
                case RoundedBox:
                    // Corner radii are a sixth of each side, so a 60 by 30 box gets radii 10 and
                    // 5.
                    canvas.drawRoundRect(box, box.width() / 6.0f, box.height() / 6.0f, paint);
                    break;
                case Box:
                    canvas.drawRect(box, paint);
                    break;
                case Circle:
                    // A full 360-degree arc without the center, so a box that is not square gives
                    // an ellipse touching its sides.
                    canvas.drawArc(box, 0, 360.0f, false, paint);
                    break;
                case DownDiagonalStrike:
                    canvas.drawLine(box.left, box.top, box.right, box.bottom, paint);
                    break;
                case HorizontalStrike:
                    canvas.drawLine(box.left, box.centerY(), box.right, box.centerY(), paint);
                    break;
                case Left:
                    canvas.drawLine(box.left, box.top, box.left, box.bottom, paint);
                    break;
                case Right:
                    canvas.drawLine(box.right, box.top, box.right, box.bottom, paint);
                    break;
                case Top:
                    canvas.drawLine(box.left, box.top, box.right, box.top, paint);
                    break;
                case UpDiagonalStrike:
                    canvas.drawLine(box.left, box.bottom, box.right, box.top, paint);
                    break;
                case VerticalStrike:
                    canvas.drawLine(box.centerX(), box.top, box.centerX(), box.bottom, paint);
                    break;
                default:
                    break;

                }
            }
        }

        // Shifts into the child's coordinates and back, so the canvas is left as it was for the
        // caller.
        canvas.translate(enclosed.offsetX, enclosed.offsetY);
        enclosed.draw(canvas);
        canvas.translate(-enclosed.offsetX, -enclosed.offsetY);
    }

    @Override
    public void collect(List<LayoutNode> elements) {
        enclosed.collect(elements);
    }

    @Override
    public void applyScope(final TextStyle style) {
        super.applyScope(style);
        enclosed.applyScope(style);
    }

    public void setEnclosed(final LayoutNode node) {
        this.enclosed = node;
    }

    @Override
    public void layout(final LayoutContext context, final LayoutNode parent) {
        super.layout(context, parent);

        // The child is laid out with this node as parent and then pinned at offset zero, so its
        // box and this node's box share an origin.
        enclosed.layout(context, this);
        enclosed.offsetX = 0;
        enclosed.offsetY = 0;

        // A copy of the context paint, so the stroke settings below do not change the shared
        // paint.
        paint = new Paint(context.getPaint());
        strokeWidth = context.toPixels(defaultStroke, paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Copied so that padding enlarges this node's box without altering the child's.
        box = new RectF(enclosed.getBox());

        padBox(context, box, scope.bold);
    }

    public EncloseOptions getOptions() {
        return options;
    }

    public LayoutNode getEnclosed() {
        return enclosed;
    }

    /**
     * @see us.evveno.android.layout.LayoutNode#getAtom()
     */
    @Override
    public Attributes getAtom() {
        return getOptions();
    }

    @Override
    public boolean isAtomic() {
        // Takes its atomicity from the child, so the parser treats an enclosure the same way as
        // what it encloses.
        return enclosed.isAtomic();
    }

    @Override
    public String toString() {
        return "MEnclose [enclosed=" + enclosed + "]";
    }

}
