/*
 * Row attributes holding a base column offset that MathRow.setBaseColumn adds to its argument.
 */
package us.evveno.android.layout;

public class MathRowContext extends Attributes {
	public int baseOffset = 0;
}
