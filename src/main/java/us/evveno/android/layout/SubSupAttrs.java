/*
 * Optional Lengths for MathSubSup: the subscript shift is at least subscriptShift, and the
 * superscript offset is at most superscriptShift.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.Length;

public class SubSupAttrs extends Attributes {
	public Length subscriptShift;
	public Length superscriptShift;
}
