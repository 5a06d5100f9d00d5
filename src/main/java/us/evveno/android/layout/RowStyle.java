/*
 * Row attributes with a stretchable flag that defaults to true.
 */
package us.evveno.android.layout;

public class RowStyle extends Attributes {

	public boolean stretchable = true;

}
