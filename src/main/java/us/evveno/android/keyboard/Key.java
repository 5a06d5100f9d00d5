/*
 * Models one key of an on-screen keyboard: its geometry, codes, label, hint, icons and its
 * pressed, sticky and checked state. The XML constructor first copies the row's defaults, then
 * overrides them from a key element's attributes. When no codes are given it derives them from the
 * label, and it can build a nested KeyboardLayout from the popup resource for multi-tap.
 * Horizontal position and width are stored unscaled within the owning panel, and getAbsoluteLeft
 * and getAbsoluteWidth turn them into screen values that isInside and distanceSquared use.
 */
package us.evveno.android.keyboard;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import java.util.List;
import java.util.StringTokenizer;

public class Key {

    /**
     * Drawable state sets handed out by getCurrentState; they are shared static arrays, so a
     * caller that changed one would change it for every key.
     */
    private static final int[] STATE_CHECKABLE_CHECKED = { android.R.attr.state_checkable, android.R.attr.state_checked };
    private static final int[] STATE_PRESSED_CHECKABLE_CHECKED = { android.R.attr.state_pressed,
            android.R.attr.state_checkable, android.R.attr.state_checked };
    private static final int[] STATE_CHECKABLE = { android.R.attr.state_checkable };
    private static final int[] STATE_PRESSED_CHECKABLE = { android.R.attr.state_pressed, android.R.attr.state_checkable };
    private static final int[] STATE_NONE = new int[0];
    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
    private static final int[] STATE_PRESSED_FOCUSED = new int[] { android.R.attr.state_pressed, android.R.attr.state_focused };
    private static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_focused };

    /**
     * Row number copied from the parent row; KeyboardLayout.getKeysInRowOrder groups keys by
     * changes in this value.
     */
    public int rowIndex;
    public int width;
    public int height;
    public int gap;
    /**
     * Offset inside the owning panel before scaling; getAbsoluteLeft applies the panel's scale and
     * extraCount to it.
     */
    public int left;
    public int top;
    /**
     * Filled from the codes attribute, or else from the first label character; it stays null when
     * neither exists.
     */
    public int[] codes;
    public CharSequence label;
    public CharSequence hint;
    public Layout labelLayout;
    public Layout hintLayout;
    public float textSize;
    public CharSequence textStyle;
    public Drawable icon;
    public Drawable previewIcon;
    public CharSequence popupCharacters;
    public int popupKeyboardId;
    public boolean repeatable;
    public boolean modifier;
    public boolean sticky;
    public boolean checked;
    public boolean pressed;
    public boolean switchKey;
    /**
     * Bit flags that let isInside accept touches past the key's bounds; in the XML constructor the
     * key's own flags are ORed with the row's.
     */
    public int edgeFlags;
    public String outputText;
    public String afterText;
    public boolean scaled;
    /**
     * Keys of the popup keyboard in row order; set only when multiTap is true (its default) and a
     * popup keyboard id is present.
     */
    public List<Key> multiTapKeys;

    /**
     * Owning panel, taken from parent.keyboard; it supplies scale, extraCount, panelWidth,
     * defaultPanelHeight, style and the focusable flag.
     */
    private KeyboardPanel row;

    /**
     * Copies the row defaults; the XML constructor calls this first, so any attribute it does not
     * find keeps the row value.
     */
    public Key(KeyboardRow parent) {
        row = parent.keyboard;
        height = parent.keyHeight;
        width = parent.keyWidth;
        gap = parent.horizontalGap;
        edgeFlags = parent.rowEdgeFlags;
        rowIndex = parent.rowIndex;
    }

    public Key(Resources res, KeyboardRow parent, int x, int y, XmlResourceParser parser) {
        this(parent);

        left = x;
        top = y;

        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Key);

        // A dimension attribute gives pixels, and a fraction resolves against parent.keyWidth for
        // plain % or against the panel width for %p; e.g. 10%p with panelWidth 1080 gives 108.
        width = KeyboardLayout.readPixelAttr(a, R.styleable.Keyboard_Key_keyWidth, parent.keyWidth, row.panelWidth, parent.keyWidth);
        height = KeyboardLayout.readPixelAttr(a, R.styleable.Keyboard_Key_keyHeight, parent.keyHeight, row.defaultPanelHeight, parent.keyHeight);
        gap = KeyboardLayout.readPixelAttr(a, R.styleable.Keyboard_Key_horizontalGap, parent.horizontalGap, row.panelWidth, parent.horizontalGap);
        // Only a dimension or fraction value changes the text size; without the attribute it is 0,
        // and a fraction such as 80% gives 0.8.
        textSize = KeyboardLayout.readFloatAttr(a, R.styleable.Keyboard_Key_keyTextSize, 1.0F, 1.0F, 0);
        textStyle = a.getText(R.styleable.Keyboard_Key_style);

        if (textStyle == null) {
            textStyle = parent.keyboard.style;
        }
        // The gap sits to the key's left: left moves by this key's gap while width loses the row's
        // gap, so a 100 px key at x=0 with a 10 px gap spans 10 to 100.
        this.left += gap;
        width -= parent.horizontalGap;

        TypedValue codesValue = new TypedValue();
        a.getValue(R.styleable.Keyboard_Key_android_codes, codesValue);
        // A single numeric value becomes a one-element array and a string is split on commas by
        // parseCodes; any other type leaves codes null for the label fallback below.
        if (codesValue.type == TypedValue.TYPE_INT_DEC || codesValue.type == TypedValue.TYPE_INT_HEX) {
            codes = new int[] { codesValue.data };
        } else if (codesValue.type == TypedValue.TYPE_STRING) {
            codes = parseCodes(codesValue.string.toString());
        }

        previewIcon = a.getDrawable(R.styleable.Keyboard_Key_android_iconPreview);
        if (previewIcon != null) {
            // Bounds are set to the intrinsic size so the drawable renders at its natural size.
            previewIcon.setBounds(0, 0, previewIcon.getIntrinsicWidth(), previewIcon.getIntrinsicHeight());
        }
        popupCharacters = a.getText(R.styleable.Keyboard_Key_android_popupCharacters);
        popupKeyboardId = a.getResourceId(R.styleable.Keyboard_Key_android_popupKeyboard, 0);
        repeatable = a.getBoolean(R.styleable.Keyboard_Key_android_isRepeatable, false);
        modifier = a.getBoolean(R.styleable.Keyboard_Key_android_isModifier, false);
        sticky = a.getBoolean(R.styleable.Keyboard_Key_android_isSticky, false);
        switchKey = a.getBoolean(R.styleable.Keyboard_Key_isSwitch, false);
        edgeFlags = a.getInt(R.styleable.Keyboard_Key_android_keyEdgeFlags, 0);
        // Row flags are added to the key's own, so every key in an edge row carries that edge bit.
        edgeFlags |= parent.rowEdgeFlags;

        icon = a.getDrawable(R.styleable.Keyboard_Key_android_keyIcon);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        String labelValue = a.getString(R.styleable.Keyboard_Key_android_keyLabel);
        // Labels containing '<' are parsed as HTML so they can carry markup; the length check
        // keeps a lone "<" literal.
        if (labelValue != null && labelValue.indexOf('<') != -1 && labelValue.length() > 1) {
            label = Html.fromHtml(labelValue);
        } else {
            label = labelValue;
        }
        outputText = a.getString(R.styleable.Keyboard_Key_android_keyOutputText);
        afterText = a.getString(R.styleable.Keyboard_Key_keyAfterText);

        String txtValue = a.getString(R.styleable.Keyboard_Key_keyHint);
        // Unlike the label, the hint has no length check, so a hint of just "<" also goes through
        // Html.fromHtml.
        if (txtValue != null && txtValue.indexOf('<') != -1) {
            hint = Html.fromHtml(txtValue);
        } else {
            hint = txtValue;
        }

        // Without explicit codes, the first label character becomes the code and the whole label
        // becomes the output text unless keyOutputText was set; e.g. label "ab" gives codes {97}
        // and outputText "ab".
        if (codes == null && !TextUtils.isEmpty(label)) {
            codes = new int[] { label.charAt(0) };
            if (outputText == null) {
                outputText = label.toString();
            }
        }

        scaled = a.getBoolean(R.styleable.Keyboard_Key_scale, false);

        // Builds a whole KeyboardLayout from the popup resource, with its display metrics and
        // neighbor grid, once for each such key at construction time.
        if (a.getBoolean(R.styleable.Keyboard_Key_multiTap, true) && popupKeyboardId != 0) {
            multiTapKeys = new KeyboardLayout(res, popupKeyboardId).getKeysInRowOrder();
        }
        // The TypedArray is recycled only after every attribute above has been read.
        a.recycle();
    }

    public void press() {
        pressed = true;
    }

    /**
     * A sticky key flips checked on each release, so two taps turn it on and then off again.
     */
    public void release(boolean isOne) {
        pressed = false;
        if (sticky) {
            checked = !checked;
        }
    }

    /**
     * Tests a point against the scaled, offset horizontal span and the unscaled vertical span. On
     * a flagged edge side the matching lower or upper bound is dropped so touches past the
     * keyboard border still hit the edge key; e.g. with the left flag and span 0..100, x=-20
     * passes because x <= right.
     */
    public boolean isInside(int x, int y) {
        int left = getAbsoluteLeft();
        int right = left + getAbsoluteWidth();

        // edge flags: 1 left, 2 right, 4 top, 8 bottom
        boolean leftEdge = (edgeFlags & 1) > 0;
        boolean rightEdge = (edgeFlags & 2) > 0;
        boolean topEdge = (edgeFlags & 4) > 0;
        boolean bottomEdge = (edgeFlags & 8) > 0;
        if ((x >= left || (leftEdge && x <= right)) && (x < right || (rightEdge && x >= left))
                && (y >= top || (topEdge && y <= top + height)) && (y < top + height || (bottomEdge && y >= top))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts commas to size the array, then parses each comma-separated token as a decimal int,
     * and an empty string yields an empty array. A token that fails to parse is logged and its
     * slot stays 0, because index is incremented before parseInt throws; empty tokens such as in
     * "1,,2" are skipped by the tokenizer, so the last slot stays 0.
     */
    int[] parseCodes(String codesStr) {
        int count = 1;
        if (codesStr.length() > 0) {
            count = 0;
            int pos = 0;
            do {
                pos = codesStr.indexOf(",", ++pos);
                count++;
            } while (pos > 0);
        } else {
            count = 0;
        }
        int[] values = new int[count];
        StringTokenizer st = new StringTokenizer(codesStr, ",");
        int index = 0;
        while (st.hasMoreTokens()) {
            try {
                values[index++] = Integer.parseInt(st.nextToken());
            } catch (NumberFormatException nfe) {
                Log.e("Keyboard", "Error parsing keycodes " + codesStr);
            }
        }
        return values;
    }

    /**
     * Squared distance from the key's center, with x in screen coordinates and y unscaled; the
     * integer halving truncates, so a width of 91 puts the center 45 px past the left edge.
     */
    public int distanceSquared(int px, int py) {
        float vx = getAbsoluteLeft() + getAbsoluteWidth() / 2 - px;
        float vy = top + height / 2 - py;
        return (int) (vx * vx + vy * vy);
    }

    /**
     * Checked outranks sticky, and sticky outranks pressed. On a focusable panel, otherwise plain keys
     * report focused.
     */
    public int[] getCurrentState() {
        int[] states = row.focusable ? STATE_FOCUSED : STATE_NONE;
        // The checked and sticky states leave out the focused flag even on a focusable panel.
        if (checked) {
            states = pressed ? STATE_PRESSED_CHECKABLE_CHECKED : STATE_CHECKABLE_CHECKED;
        } else if (sticky) {
            states = pressed ? STATE_PRESSED_CHECKABLE : STATE_CHECKABLE;
        } else if (pressed) {
            states = row.focusable ? STATE_PRESSED_FOCUSED : STATE_PRESSED;
        }
        return states;
    }

    /**
     * Screen x is left scaled by the panel's scale and then shifted by its extraCount, then
     * rounded; e.g. left 100, scale 0.9 and extraCount 50 give 140.
     */
    public int getAbsoluteLeft() {
        return Math.round(left * row.scale + row.extraCount);
    }

    /**
     * Scaled the same way as getAbsoluteLeft, but without the offset.
     */
    public int getAbsoluteWidth() {
        return Math.round(width * row.scale);
    }

    @Override
    public String toString() {
        return "Key [text=" + outputText + ", x=" + left + ", y=" + top + "]";
    }

}
