/*
 * Options for an under-over layout: alignment starts at Center, and stretchy and accent start
 * false.
 */
package us.evveno.android.layout;

public class UnderOverOptions extends Attributes {
	public Alignment alignment = Alignment.Center;
	public boolean stretchy;
	public boolean accent;

}
