/*
 * Settings of a stack rule: column offset, column span (0 meaning full width), padding on each
 * side and the drawn line style.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.Length;

public class LineStyle extends Attributes {

	public int offset = 0;
	public int length = 0;
	public Length leftSpace = Length.ZERO;
	public Length rightSpace = Length.ZERO;
	public us.evveno.android.layout.style.LineStyle style
        = us.evveno.android.layout.style.LineStyle.MEDIUM;

}
