/*
 * Holds the public, mutable attributes that layout elements share. copy() returns a shallow
 * Object.clone, so color, editInfo and other referenced objects stay shared with the original.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.decor.CopyInfo;
import us.evveno.android.layout.decor.EditInfo;
import us.evveno.android.layout.style.Color2;

public class Attributes implements Cloneable {

	public EditInfo editInfo;
	public CopyInfo copyInfo;

	public enum Alignment {
		Left,
		Center,
		Right
	}

	public String id = null;
	public String name = null;
	public Color2 color = null;
	public Color2 background = Color2.TRANSPARENT;

	public Attributes copy() {
		Attributes dolly = null;
		try {
			dolly = (Attributes) clone();
		} catch (CloneNotSupportedException e) {
		}
		// Null only if cloning fails.
		return dolly;
	}
}
