/*
 * Describes a line thickness as one of three named widths or as an explicit Length. Each
 * constructor sets one field and leaves the other null.
 */
package us.evveno.android.layout.style;

public class LineStyle {

    public static enum LineWidth {
        Thin, Medium, Thick
    }

    public static final LineStyle THIN = new LineStyle(LineWidth.Thin);
    public static final LineStyle MEDIUM = new LineStyle(LineWidth.Medium);
    public static final LineStyle THICK = new LineStyle(LineWidth.Thick);

    public LineWidth width;
    public Length length;

    public LineStyle(LineWidth lineWidth) {
        this.width = lineWidth;
    }

    public LineStyle(Length length) {
        this.length = length;
    }
}
