/*
 * Fraction settings: rule thickness, numerator and denominator alignment (centred by default), and
 * an offset for deriving the children's style.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.LineStyle;

public class FractionStyle extends Attributes {

    public LineStyle rule = LineStyle.MEDIUM;
    public Alignment numeratorAlign = Alignment.Center;
    public Alignment denominatorAlign = Alignment.Center;
    public boolean showBorder = false;
    public int offset = 0;

}
