/*
 * Style preset pointing north with an empty strike set.
 */
package us.evveno.android.layout;

import java.util.EnumSet;

public class Bracket extends Style {

    public int columnOffset = 0;
    public float scaleFactor = 0.6f;

    public Bracket() {
        direction = Direction.N;
        strikes = EnumSet.noneOf(Strike.class);
    }

}
