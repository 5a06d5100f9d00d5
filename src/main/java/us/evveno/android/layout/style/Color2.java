/*
 * Parses colour specs into a packed ARGB int. A spec is either a hex form starting with '#' or one
 * of seventeen basic names, looked up case-insensitively. Each instance keeps its original spec
 * for toString next to the computed value.
 */
package us.evveno.android.layout.style;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Color2 {

    public static final Color2 TRANSPARENT  = new Color2("#00000000");
    public static final Color2 BLACK        = new Color2("#000000");
    public static final Color2 SILVER       = new Color2("#C0C0C0");
    public static final Color2 GRAY         = new Color2("#808080");
    public static final Color2 WHITE        = new Color2("#FFFFFF");
    public static final Color2 MAROON       = new Color2("#800000");
    public static final Color2 RED          = new Color2("#FF0000");
    public static final Color2 PURPLE       = new Color2("#800080");
    public static final Color2 FUCHSIA      = new Color2("#FF00FF");
    public static final Color2 GREEN        = new Color2("#008000");
    public static final Color2 LIME         = new Color2("#00FF00");
    public static final Color2 OLIVE        = new Color2("#808000");
    public static final Color2 YELLOW       = new Color2("#FFFF00");
    public static final Color2 NAVY         = new Color2("#000080");
    public static final Color2 BLUE         = new Color2("#0000FF");
    public static final Color2 TEAL         = new Color2("#008080");
    public static final Color2 AQUA         = new Color2("#00FFFF");

    /**
     * Keys are uppercase to match the Locale.US uppercasing in the String constructor. The
     * constants above all use '#' specs, so building them never reads this map, which is still
     * null at that point.
     */
    private static final Map<String, Color2> NAMED_COLORS = new HashMap<>();

    static {
        NAMED_COLORS.put("TRANSPARENT", TRANSPARENT);
        NAMED_COLORS.put("BLACK", BLACK);
        NAMED_COLORS.put("SILVER", SILVER);
        NAMED_COLORS.put("GRAY", GRAY);
        NAMED_COLORS.put("WHITE", WHITE);
        NAMED_COLORS.put("MAROON", MAROON);
        NAMED_COLORS.put("RED", RED);
        NAMED_COLORS.put("PURPLE", PURPLE);
        NAMED_COLORS.put("FUCHSIA", FUCHSIA);
        NAMED_COLORS.put("GREEN", GREEN);
        NAMED_COLORS.put("LIME", LIME);
        NAMED_COLORS.put("OLIVE", OLIVE);
        NAMED_COLORS.put("YELLOW", YELLOW);
        NAMED_COLORS.put("NAVY", NAVY);
        NAMED_COLORS.put("BLUE", BLUE);
        NAMED_COLORS.put("TEAL", TEAL);
        NAMED_COLORS.put("AQUA", AQUA);
    }

    private String spec;
    private int argb;

    /**
     * The spec comes from Integer.toHexString, which is lowercase and drops leading zeros; for
     * example, 0xFF0000FF gives "#ff0000ff".
     */
    public Color2(int argb) {
        this.argb = argb;
        this.spec = "#" + Integer.toHexString(argb);
    }

    public Color2(String spec) {
        this.spec = spec;
        // An empty spec throws StringIndexOutOfBoundsException here.
        if (spec.charAt(0) == '#') {
            // Short form: multiplying each digit by 17 repeats the nibble. So "#F80" gives F→0xFF,
            // 8→0x88, 0→0x00, which is 0xFFFF8800 with alpha forced opaque.
            if (spec.length() == 4) {
                argb = 0xFF000000 |
                        (Character.digit(spec.charAt(1), 16) * 17) << 16 |
                        (Character.digit(spec.charAt(2), 16) * 17) << 8 |
                        (Character.digit(spec.charAt(3), 16) * 17);
            } else if (spec.length() == 7) {
                // Six digits get opaque alpha ORed in; for example, "#C0C0C0" becomes 0xFFC0C0C0.
                argb = Integer.parseInt(spec.substring(1), 16) | 0xFF000000;
            } else {
                // Other lengths, such as "#80FF0000", are parsed as a long so values above
                // 0x7FFFFFFF do not overflow, then narrowed to the low 32 bits.
                argb = (int) Long.parseLong(spec.substring(1), 16);
            }
        } else {
            // A name that is not in the map leaves argb at 0.
            Color2 c = NAMED_COLORS.get(spec.toUpperCase(Locale.US));
            if (c != null) {
                argb = c.argb;
            }
        }
    }

    public int getArgb() {
        return argb;
    }

    @Override
    public String toString() {
        return "MColor [color=" + spec + ", argb=" + argb + "]";
    }
}
