/*
 * Contract for a value that exposes a text label and an integer cursor position.
 */
package us.evveno.android.editor;

public interface LabeledValue {
	String getLabel();
	int getCursor();
}
