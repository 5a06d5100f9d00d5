/*
 * Supplies the measurements that layout nodes share: a base anti-aliased Paint that nodes copy and
 * adjust, unit conversions from the display metrics, the height of the math axis, spacing sizes,
 * typeface selection, and the padding and margin rectangles read by LayoutNode.padBox. A node
 * copies getPaint, sets its text size on the copy, then passes that copy to these helpers. The
 * helpers read or change only the Paint they are given.
 */
package us.evveno.android.layout;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import us.evveno.android.layout.style.Length;
import us.evveno.android.layout.style.Spacing;

public class LayoutContext {
    private Paint paint;
    private int flags;
    private DisplayMetrics metrics;
    private Rect padding;
    private Rect margin;

    /**
     * Padding and margin stay null until their setters are called, and padBox skips padding when
     * they are null.
     */
    public LayoutContext(DisplayMetrics metrics, int flags, float density) {
        paint = new Paint();
        paint.setAntiAlias(true);
        this.metrics = metrics;
        this.flags = flags;
    }

    /**
     * Scale value to current display density.<br>
     * This method is independent of font scaling setting.
     */
    public float scaleDp(float value) {
        // For example, 3 dp at density 2.0 gives 6 px.
        return value * metrics.density;
    }

    /**
     * Determine axis offset by measuring the minus sign
     *
     * @return offset
     */
    public float getAxisOffset(Paint paint) {
        // The integer bounds of the minus glyph lie above the baseline, so the centre is negative.
        // With a top of -9 and a bottom of -7, the centre -8 becomes -7.5 after the half-pixel
        // shift.
        final Rect box = new Rect();
        paint.getTextBounds("\u2212", 0, 1, box); // minus
        return box.exactCenterY() + 0.5f;
    }

    /**
     * Obtain spacing dimension based on 'spacing' parameter
     */
    public float measureSpacing(Spacing spacing, Paint paint) {
        // An explicit length wins. Otherwise the default spacing is measured by recursion, which
        // ends only if that default carries a length. Loose then scales by 1.5 and Tight divides
        // by 1.5, so a unit of 6 gives 9 or 4.
        if (spacing.length != null) {
            return toPixels(spacing.length, paint);
        } else {
            float unit = measureSpacing(Spacing.defaultSpacing, paint);
            switch (spacing.level) {
                case Loose:
                    return unit * 1.5f;
                case Tight:
                    return unit / 1.5f;
                default:
                    return unit;
            }
        }
    }

    public float toPixels(Length length, Paint paint) {
        // Physical units go through the horizontal dpi: an inch is xdpi, a point is 1/72 inch and
        // a pica 1/6 inch, so 12 pt at 320 dpi is about 53.3 px. em is the text size and ex is
        // half of it. Any unit not listed, including percent, gives 0, which is why Fraction
        // handles percent itself.
        switch (length.getUnit()) {
            case pc:
                return length.getValue() * metrics.xdpi / 6;
            case pt:
                return length.getValue() * metrics.xdpi / 72;
            case em:
                return length.getValue() * paint.getTextSize();
            case ex:
                return length.getValue() * paint.getTextSize() / 2;
            case cm:
                return length.getValue() * metrics.xdpi / 2.54f;
            case mm:
                return length.getValue() * metrics.xdpi / 25.4f;
            case in:
                return length.getValue() * metrics.xdpi;
            case px:
                return length.getValue();
            case dp:
                return length.getValue() * metrics.density;
            case sp:
                return length.getValue() * metrics.scaledDensity;
            default:
                return 0;
        }
    }

    /**
     * Returns the paint associated with the context.<br>
     * Paint is used to obtain font metrics.
     *
     * @return paint
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     * Sets paddings applied to text editing
     */
    public void setPadding(Rect padding) {
        this.padding = padding;
    }

    /**
     * Add styling to Paint
     */
    public void applyFontStyle(TextAttributes.FontVariant variant, Paint paint) {
        // Only Italic checks whether the created typeface really slants; if it does not, a -0.2
        // skew fakes the slant. A variant not matched leaves the typeface unchanged.
        boolean needsSkew = false;
        Typeface font = null;
        switch (variant) {
            case Bold:
                font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                break;
            case BoldItalic:
                font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                break;
            case BoldSansSerif:
                font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                break;
            case Italic:
                font = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                needsSkew = !font.isItalic();
                break;
            case Monospace:
                font = Typeface.MONOSPACE;
                break;
            case Normal:
                font = Typeface.DEFAULT;
                break;
            case SansSerif:
                font = Typeface.SANS_SERIF;
                break;
            case SansSerifBoldItalic:
                font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
                break;
            case SansSerifItalic:
                font = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
                break;
            case Script:
                font = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                break;
        }

        if (font != null) {
            paint.setTypeface(font);
        }
        // The skew is reset to 0 in every other case, so a paint reused across variants does not
        // keep an old slant.
        if (needsSkew) {
            paint.setTextSkewX(-0.2f);
        } else {
            paint.setTextSkewX(0);
        }

    }

    /**
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets margins applied to selectable nodes
     */
    public void setMargin(Rect margin) {
        this.margin = margin;
    }

    /**
     * @return the padding
     */
    public Rect getPadding() {
        return padding;
    }

    /**
     * @return the margin
     */
    public Rect getMargin() {
        return margin;
    }

}
