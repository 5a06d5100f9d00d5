/*
 * Routes key and swipe events from a KeyboardView. onKey turns special negative codes into delete,
 * shift, buffer release or a panel switch, and commits every other code as one character through
 * the KeyActionHandler. keyCodes maps a position to a keyboard id, so swipes and onKeyRelease can
 * step through keyboards by position. keyIndex is the shared state that tracks the shown keyboard,
 * and setKeyboardId keeps it in step.
 */
package us.evveno.android.keyboard;

public class KeyboardActionHandler implements KeyboardView.KeyboardActionListener {
    protected KeyboardView view;
    protected KeyActionHandler listener;
    /**
     * Position in keyCodes of the shown keyboard, or -1 when no position matches it.
     */
    protected int keyIndex = -1;
    protected int[] keyCodes;
    protected KeyboardLayout keyboard;

    public KeyboardActionHandler(KeyboardView view, int[] idMap) {
        this.view = view;
        this.keyCodes = idMap;
        // Registers this handler, so the view sends its key and swipe events here from
        // construction on.
        view.setOnKeyboardActionListener(this);
    }

    private void commitCharacter(int primaryCode, String label) {
        int code = primaryCode;
        if (view.isShifted()) {
            code = Character.toUpperCase(code);
        }
        // The cast keeps only the low 16 bits of the code, and the text always goes out with
        // selStart 1 and multiline false.
        onText(String.valueOf((char)code), 1, false);
    }

    private void toggleShift() {
        boolean newShift = !view.isShifted();
        view.setShiftState(newShift);
    }

    private void closeKeyboard() {
        view.releaseBuffers();
    }

    @Override
    public void onKey(int primaryCode, String label) {
        // Despite the name, handleClose deletes through the listener.
        if (primaryCode == -5) {
            handleClose();
        } else if (primaryCode == -1) {
            toggleShift();
        } else if (primaryCode == -3) {
            closeKeyboard();
        } else if (primaryCode == -6 || primaryCode == -100) {
            // these keys commit nothing
        } else if (primaryCode == -2) {
            // the mode key of the letter panels opens the first keyboard, the digits
            onKeyRelease(0);
        } else if (primaryCode == '\n' && listener != null && listener.isEnabled()) {
            // new line is not committed while the listener is enabled
        } else {
            commitCharacter(primaryCode, label);
        }
    }

    @Override
    public void onText(String text, int selStart, boolean multiline) {
        if (listener != null)
        listener.handleKey(text, selStart, multiline);
    }

    @Override
    public void onKeyRelease(int primaryCode) {
        keyIndex = primaryCode;
        // Without keyCodes, keyIndex keeps the raw code. Otherwise setKeyboardId overwrites it
        // with the position it finds.
        if (keyCodes != null)
            setKeyboardId(keyCodes[primaryCode]);
    }

    public void setKeyActionHandler(KeyActionHandler listener) {
        this.listener = listener;
    }

    public void cycleKeyboard(boolean forward) {
        if (keyCodes != null && keyCodes.length > 0) {
            // Wraps both ways. With 3 ids, forward from 2 gives 0, backward from 0 gives (0-1+3)%3
            // = 2, and backward from -1 gives 1.
            keyIndex = forward? (keyIndex + 1) % keyCodes.length: (keyIndex - 1 + keyCodes.length) % keyCodes.length;
            onKeyRelease(keyIndex);
        }
    }

    @Override
    public void onSwipeLeft() {
        cycleKeyboard(false);
    }

    @Override
    public void onSwipeRight() {
        cycleKeyboard(true);
    }

    @Override
    public void onSwipeDown() {
    }

    @Override
    public void onSwipeUp() {
    }

    @Override
    public void onKeyHighlight(int primaryCode) {
    }

    @Override
    public void onKeyPress(int primaryCode) {
    }

    public void setKeyboardId(final int primaryCode) {
        // The mode is set before the buffers are released and the keyboard is read back, so
        // keyboard holds the new layout.
        view.setKeyboardMode(primaryCode);
        view.releaseBuffers();
        keyboard = view.getKeyboard();

        if (keyCodes != null) {
            keyIndex = -1;
            // There is no break, so with duplicate ids the last match wins, and no match leaves
            // -1.
            for (int index = 0; index < keyCodes.length; index++) {
                if (keyCodes[index] == primaryCode) {
                    keyIndex = index;
                }
            }
        }
    }

    public void handleClose() {
        // Does nothing until setKeyActionHandler has supplied a listener.
        if (listener != null) {
            listener.backspace();
        }
    }
}
