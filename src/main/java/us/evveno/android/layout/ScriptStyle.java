/*
 * Script attributes: overscript alignment, Center by default, and a cramped flag.
 */
package us.evveno.android.layout;

public class ScriptStyle extends Attributes {

	public Alignment alignment = Alignment.Center;
	public boolean cramped;

}
