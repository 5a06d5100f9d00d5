/*
 * Represents a style length as a float and a unit, built either directly or by parsing a string.
 * Named math spaces become fractions of an em. A trailing '%' gives a percentage, and a two-letter
 * unit suffix gives that unit. A bare number is read as a fraction and scaled to a percentage.
 */
package us.evveno.android.layout.style;

import java.util.HashMap;
import java.util.Map;

/**
 * Length specifier from a style.
 */
public class Length {

    public static enum LengthUnit {
        em, ex, px, in, cm, mm, pt, pc, percent, dp, sp
    }
    public static final Length ZERO = new Length(0f, LengthUnit.px);

    /**
     * Keyed by enum name. Since parsing reads only the last two characters, percent is reached
     * only through '%'.
     */
    private static final Map<String, LengthUnit> unitsByName;

    static {
        unitsByName = new HashMap<>();
        for (LengthUnit u : LengthUnit.values()) {
            unitsByName.put(u.name(), u);
        }
    }

    /**
     * Values are in em; for example, thinmathspace is 1/6 em, and "infinity" gives positive
     * infinity.
     */
    private static final Map<String, Float> namedValues;

    static {
        namedValues = new HashMap<>();

        namedValues.put("veryverythinmathspace", 1/18f);
        namedValues.put("verythinmathspace", 1/9f);
        namedValues.put("thinmathspace", 1/6f);
        namedValues.put("mediummathspace", 2/9f);
        namedValues.put("thickmathspace", 5/18f);
        namedValues.put("verythickmathspace", 1/3f);
        namedValues.put("veryverythickmathspace", 7/18f);

        namedValues.put("negativeveryverythinmathspace", -1/18f);
        namedValues.put("negativeverythinmathspace", -1/9f);
        namedValues.put("negativethinmathspace", -1/6f);
        namedValues.put("negativemediummathspace", -2/9f);
        namedValues.put("negativethickmathspace", -5/18f);
        namedValues.put("negativeverythickmathspace", -1/3f);
        namedValues.put("negativeveryverythickmathspace", -7/18f);

        namedValues.put("infinity", Float.POSITIVE_INFINITY);
    }

    final float value;
    final Length.LengthUnit unit;

    public Length(float value, LengthUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * A number part that cannot be parsed throws NumberFormatException from parseFloat.
     */
    public Length(String spec) {
        if (namedValues.containsKey(spec)) {
            this.unit = Length.LengthUnit.em;
            this.value = namedValues.get(spec);
       } else if (spec.endsWith("%")) {
            this.unit = Length.LengthUnit.percent;
            this.value = Float.parseFloat(spec.substring(0, spec.length() - 1));
        } else {
            Length.LengthUnit u = null;
            // For example, "12px" yields the suffix "px" and so 12 px, while "2.5" yields ".5",
            // which matches no unit.
            if (spec.length() >= 2) {
                String lastChars = spec.substring(spec.length() - 2);
                u = unitsByName.get(lastChars);
            }
            if (u != null) {
                this.unit = u;
                this.value = Float.parseFloat(spec.substring(0, spec.length() - 2));
            } else {
                this.unit = Length.LengthUnit.percent;
                // A plain number counts as a fraction; for example, "0.5" becomes 50 percent.
                this.value = Float.parseFloat(spec) * 100;
            }
        }
    }

    public LengthUnit getUnit() {
        return unit;
    }

    public float getValue() {
        return value;
    }
}
