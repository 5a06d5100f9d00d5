/*
 * Attribute set for an enclosing node that records which border and strike decorations to draw;
 * the nested enum builds a name-to-notation map once, when the class loads.
 */
package us.evveno.android.layout;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EncloseOptions extends Attributes {
    public static enum EncloseNotation {
        Box,
        RoundedBox,
        Circle,
        Left,
        Right,
        Top,
        Bottom,
        UpDiagonalStrike,
        DownDiagonalStrike,
        VerticalStrike,
        HorizontalStrike;
        
        /**
         * Keys are the enum names lower-cased with Locale.US, so "roundedbox" finds RoundedBox
         * while "RoundedBox" finds nothing.
         */
        public static Map<String, EncloseNotation> notationsByName = new HashMap<String, EncloseNotation>();
        static {
            for (EncloseNotation notation : values()) {
                notationsByName.put(notation.name().toLowerCase(Locale.US), notation);
            }
        }
    }

    /**
     * When this is left null, MEnclose draws only its child, with no decoration.
     */
    public EnumSet<EncloseNotation> notations;

}
