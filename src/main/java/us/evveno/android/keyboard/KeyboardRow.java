package us.evveno.android.keyboard;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

/**
 * Container for keys in the keyboard. All keys in a row are at the same Y-coordinate.
 * Some of the key size defaults can be overridden per row from what the {@link KeyboardPanel}
 * defines.
 *
 */
public class KeyboardRow {
	/**
	 * Default key width
	 */
	public int keyWidth;
	/**
	 * Default key height
	 */
	public int keyHeight;
	/**
	 * Default horizontal gap
	 */
	public int horizontalGap;
	/**
	 * Vertical gap following this row.
	 */
	public int verticalGap;
	/**
	 * Edge flags for this row of keys.
	 */
	public int rowEdgeFlags;

	/**
	 * Index of this row in the keyboard
	 */
	public int rowIndex;

	KeyboardPanel keyboard;

	/**
	 * Each attribute the Row leaves out falls back to the keyboard's current value, so overrides
	 * from an earlier Panel carry into its rows.
	 */
	public KeyboardRow(Resources res, KeyboardPanel keyboard, XmlResourceParser parser) {
		this.keyboard = keyboard;
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
				KeyboardIds.StyleableIds.Keyboard_Row);
		keyWidth = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Row_keyWidth,
				keyboard.displayWidth, keyboard.defaultPanelWidth, keyboard.keyWidth);
		keyHeight = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Row_keyHeight,
				keyboard.displayHeight, keyboard.defaultPanelHeight, keyboard.keyHeight);
		horizontalGap = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Row_horizontalGap,
				keyboard.displayWidth, keyboard.defaultPanelWidth, keyboard.horizontalGap);
		verticalGap = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Row_verticalGap,
				keyboard.displayHeight, keyboard.defaultPanelHeight, keyboard.verticalGap);
		// No edge flags unless the row sets them.
		rowEdgeFlags = a.getInt(KeyboardIds.StyleableIds.Keyboard_Row_android_rowEdgeFlags, 0);
		// All attributes are read before recycling, and the array must not be used afterwards.
		a.recycle();
	}
}
