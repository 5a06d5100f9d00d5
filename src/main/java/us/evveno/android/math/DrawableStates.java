package us.evveno.android.math;

/**
 * Drawable state sets for the color state lists of edit backgrounds: a focused field is drawn in
 * the accent color, any other in gray. A list takes the first set that matches, so FOCUSED goes
 * before DEFAULT.
 */
public final class DrawableStates {
    public static final int[] FOCUSED = {android.R.attr.state_focused};
    /** Matches every state. */
    public static final int[] DEFAULT = {};

    private DrawableStates() {
    }
}
