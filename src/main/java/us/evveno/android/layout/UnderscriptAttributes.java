/*
 * Holds munder options: underscript horizontal alignment (default Center) and the accentUnder
 * flag.
 */
package us.evveno.android.layout;

public class UnderscriptAttributes extends Attributes {

    public Alignment horizontalAlignment = Alignment.Center;

    public boolean accentUnder;

}
