/*
 * Describes spacing as a named level or as an explicit Length. Each constructor sets one final
 * field and sets the other to null, so callers must check which one is present. defaultSpacing is
 * 0.4 em.
 */
package us.evveno.android.layout.style;

public class Spacing {

    public static enum SpacingLevel {
        Loose, Medium, Tight
    }

    public static final Spacing defaultSpacing = new Spacing(new Length("0.4em"));

    public static final Spacing LOOSE = new Spacing(
            SpacingLevel.Loose);
    public static final Spacing MEDIUM = new Spacing(
            SpacingLevel.Medium);
    public static final Spacing TIGHT = new Spacing(
            SpacingLevel.Tight);

    public final SpacingLevel level;
    public final Length length;

    public Spacing(SpacingLevel level) {
        this.level = level;
        this.length = null;
    }

    public Spacing(Length length) {
        this.level = null;
        this.length = length;
    }
}
