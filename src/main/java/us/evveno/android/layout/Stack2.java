/*
 * Row context adding gap, the column step between successive stack children.
 */
package us.evveno.android.layout;

public class Stack2 extends MathRowContext {

	public int gap = 0;

}
