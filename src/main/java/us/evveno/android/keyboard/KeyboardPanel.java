/*
 * Builds one keyboard panel's key layout from XML. The constructor copies the KeyboardLayout
 * defaults, then parseLayout walks the Row, Key and Panel tags, placing each key at a running x
 * within its row and a running y across rows. A Panel tag can reset the sizes and switch parsing
 * to another layout resource. Along the way it records the shift and other modifier keys, the
 * widest row and the most keys in one row, then works out the panel height.
 */
package us.evveno.android.keyboard;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for describing the layout of a keyboard panel. May contain multiple rows.
 *
 */
public class KeyboardPanel {
	/** Total height of the keyboard, including the keys and the gaps between rows */
	int height;

	/** Width of the widest row, including the keys and their gaps.
	 */
	int width;

	/** The dimensions of the display in pixels */
	int displayWidth;
	int displayHeight;

	/** Keyboard default parameters */
	int defaultPanelWidth;
	int defaultPanelHeight;
	int horizontalGap;
	int verticalGap;
	int keyWidth;
	int keyHeight;

	/** Keyboard loaded parameters */
	int panelWidth;
	String style;
	int extraCount;
	boolean focusable;

	/** Total number of rows in this keyboard */
	private int rowCount;

	private List<Key> keys;
	private List<Key> modifierKeys;

	/** Keyboard configuration */
	private KeyboardLayout config;

	int panelLayoutId;
	/** Index of the shift key in the keys array */
	private int shiftIndex = -1;
	/** The shift key */
	private Key shiftKey;
	/** Panel position */
	int position;

	boolean ready = true;

	float scale = 1.0f;

	/** Max number of keys in one row */
	int maxKeysPerRow;

	/** Layout flags */
	private int layoutFlags;

	/** Display metrics */
	private DisplayMetrics metrics;

	/**
	 * When the layout's target width or height is 0 or less, the display's pixel size is used
	 * instead. parseLayout runs last because it reads every field set before it.
	 */
	public KeyboardPanel(Resources res, KeyboardLayout config, XmlResourceParser xml) {
		this.config = config;
		this.metrics = res.getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		defaultPanelWidth = config.targetWidth > 0 ? config.targetWidth : metrics.widthPixels;
		defaultPanelHeight = config.targetHeight > 0 ? config.targetHeight : metrics.heightPixels;
		panelWidth = defaultPanelWidth;
		horizontalGap = config.horizontalGap; // gap between keys in a row
		verticalGap = config.verticalGap; // gap between rows
		keyWidth = config.keyWidth;
		keyHeight = config.keyHeight;
		keys = new ArrayList<Key>();
		modifierKeys = new ArrayList<Key>();

		layoutFlags = config.keyboardMode;
		focusable = config.focusable;
		style = config.style;

		parseLayout(res, xml);
	}

	private void skipRow(XmlResourceParser xml) throws IOException, XmlPullParserException {
		int event;
		do {
			event = xml.next();
			if (event == XmlResourceParser.END_DOCUMENT) {
				return;
			}
		} while (event != XmlResourceParser.END_TAG
				|| !xml.getName().equals("Row"));
	}


	/**
	 * Parsing stops at the first end tag that closes neither a key nor a row. On an exception it
	 * is logged and whatever keys were read so far are kept.
	 */
	private void parseLayout(Resources res, XmlResourceParser xml) {
		KeyboardRow row = null;
		Key key = null;
		Key pendingKey = null;
		int x = 0;
		int y = 0;
		int event;
		int keyCount = 0;
		boolean inKey = false;
		boolean inRow = false;
		XmlResourceParser opened = null;
		rowCount = 0;
		try {
			event = xml.getEventType();
			while (event != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG) {
					String tag = xml.getName();
					if ("Row".equals(tag)) {
						inRow = true;
						x = 0;
						row = createRow(res, xml);
						row.rowIndex = rowCount;
						rowCount++;
					} else if ("Key".equals(tag)) {
						inKey = true;
						// The key starts at the x reached so far in its row and the y of the rows
						// above it.
						pendingKey = createKey(res, row, x, y, xml);
						keys.add(pendingKey);
						// A first code of -1 marks the shift key; if several appear, the last one
						// wins.
						if (pendingKey.codes[0] == -1) {
							// Remember the shift key and its position
							this.shiftKey = pendingKey;
							this.shiftIndex = keys.size() - 1;
							modifierKeys.add(pendingKey);
						} else if (pendingKey.codes[0] == -6) {
							modifierKeys.add(pendingKey);
						}
						key = pendingKey;
					} else if ("Panel".equals(tag)) {
						parsePanel(res, xml);
						// The new parser replaces xml for the rest of the loop. Together with the
						// loop's own next(), parser.next() moves past the new document's start and
						// its first start tag. panelLayoutId is reset to 0 so a later Panel
						// without its own layout does not reopen this one.
						if (panelLayoutId > 0) {
							// Continue parsing in the panel's own layout
							XmlResourceParser parser =
									res.getXml(panelLayoutId);
							if (opened != null) {
								opened.close();
							}
							opened = parser;
							parser.next();
							xml = parser;
							panelLayoutId = 0;
						}
					}
				} else if (event == XmlResourceParser.END_TAG) {
					// inKey is tested before inRow, so a key's end tag never closes its row.
					if (inKey) {
						inKey = false;
						x += key.gap + key.width;
						if (x > width) {
							width = x;
						}
						keyCount++;
					} else if (inRow) {
						inRow = false;
						y += row.verticalGap;
						y += row.keyHeight;
						if (keyCount > maxKeysPerRow) {
							maxKeysPerRow = keyCount;
						}
						keyCount = 0;
					} else {
						break;
					}
				}
				event = xml.next();
			}
		} catch (Exception e) {
			Log.e("KeyboardPanel", "Parse error:" + e, e);
		} finally {
			// Only a parser opened here is closed; the one passed in stays with the caller.
			if (opened != null) {
				opened.close();
			}
		}
		// With no key height set, the rows share the default panel height. For example, 400 px, a
		// 10 px gap and 3 rows give (400 - 20) / 3 = 126 px keys with tops at 0, 136 and 272, and
		// a height of 398.
		if (keyHeight == 0 && rowCount > 0) {
			// Spread the rows evenly over the panel height
			int keyHeight = (defaultPanelHeight - verticalGap * (rowCount - 1)) / rowCount;
			for (Key k : keys) {
				k.height = keyHeight;
				k.top = k.rowIndex * (keyHeight + verticalGap);
			}
			height = rowCount * keyHeight + verticalGap * (rowCount - 1);
		} else {
			// y holds every row's gap plus its height, so one verticalGap is taken off for the gap
			// counted after the last row.
			height = y - verticalGap;
		}
	}

	/**
	 * A missing attribute falls back to the layout's value, not to a value an earlier Panel set.
	 * position keeps its current value, and style changes only when the attribute is present.
	 */
	private void parsePanel(Resources res, XmlResourceParser xml) {
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(xml),
				KeyboardIds.StyleableIds.Keyboard_Panel);
		position = a.getInt(KeyboardIds.StyleableIds.Keyboard_Panel_position, position);
		panelLayoutId = a.getResourceId(KeyboardIds.StyleableIds.Keyboard_Panel_panelLayout, 0);
		panelWidth = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Panel_panelWidth, displayWidth, defaultPanelWidth, defaultPanelWidth);
		// keyWidth is read after panelWidth because it is measured against the new panel width.
		keyWidth = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Panel_keyWidth, displayWidth, panelWidth, config.keyWidth);
		keyHeight = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Panel_keyHeight, displayHeight, defaultPanelHeight, config.keyHeight);
		horizontalGap = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Panel_horizontalGap, displayWidth, defaultPanelWidth, config.horizontalGap);
		verticalGap = KeyboardLayout.readPixelAttr(a, KeyboardIds.StyleableIds.Keyboard_Panel_verticalGap, displayHeight, defaultPanelHeight, config.verticalGap);
		String str = a.getString(KeyboardIds.StyleableIds.Keyboard_Panel_style);
		if (str != null) {
			style = str;
		}
		a.recycle();
	}


	/**
	 * Callers get the live list that parsing filled, not a copy.
	 */
	public List<Key> getKeys() {
		return keys;
	}

	/**
	 * Subclasses can override these factories to build their own Key and KeyboardRow types.
	 */
	protected Key createKey(Resources res, KeyboardRow row, int x, int y, XmlResourceParser parser) {
		return new Key(res, row, x, y, parser);
	}

	protected KeyboardRow createRow(Resources res, XmlResourceParser parser) {
		return new KeyboardRow(res, this, parser);
	}

	public List<Key> getModifierKeys() {
		return modifierKeys;
	}

	public int getShiftIndex() {
		return shiftIndex;
	}

	public int getRowCount() {
		return rowCount;
	}

}
