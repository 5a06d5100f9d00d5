/*
 * Attributes with a direction and a set of strike marks that Data and Number draw across their
 * content.
 */
package us.evveno.android.layout;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Style extends Attributes {

    public enum Direction {
        W, NW, N, NE, E, SE, S, SW
    }

    public enum Strike {
        None,
        UpDiagonalStrike, // /
        DownDiagonalStrike, // \
        VerticalStrike, // |
        HorizontalStrike; // -
        /**
         * Keys are lowercased with Locale.US, so they don't depend on the device locale; for
         * example, "verticalstrike" maps to VerticalStrike.
         */
        public static Map<String, Strike> byName = new HashMap<String, Strike>();
        static {
            for (Strike s : Strike.values()) {
                byName.put(s.name().toLowerCase(Locale.US), s);
            }
        }
    }

    public Direction direction;
    public EnumSet<Strike> strikes;

}
