/*
 * Optional lower bound, as a Length, on the downward shift of a MathSub subscript.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.Length;

public class SubAttrs extends Attributes {
	public Length minShift;
}
