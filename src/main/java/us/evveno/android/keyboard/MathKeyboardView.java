/*
 * A KeyboardView whose popup request for a key whose first code is -3 reports code -100 to the
 * action listener and returns true; every other key goes through the inherited popup behavior.
 */
package us.evveno.android.keyboard;

import android.content.Context;
import android.util.AttributeSet;

public class MathKeyboardView extends KeyboardView {

    public MathKeyboardView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MathKeyboardView(Context context, AttributeSet attr, int drawStyle) {
        super(context, attr, drawStyle);
    }

    @Override
    protected boolean showPopupKeyboard(Key key) {
        boolean result;
        // Reads codes[0] directly, so the key must have at least one code here.
        if (key.codes[0] == -3) {
            // the cancel key is reported to the listener as code -100
            getOnKeyboardActionListener().onKey(-100, null);
            result = true;
        } else {
            result = super.showPopupKeyboard(key);
        }
        return result;
    }
}
