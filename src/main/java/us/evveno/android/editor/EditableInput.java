/*
 * Applies keyboard actions to an Editable and caps its length. handleKey replaces the selection
 * with key text and remembers that text and its cursor offset in pendingText and pendingOffset, so
 * a following command key can replace it instead of adding to it; a non-command key clears that
 * memory. filter, used as an input filter, rejects edits that would pass maxLength, and backspace
 * removes the selection or the character before the cursor. editable must be set before handleKey
 * or backspace run.
 */
package us.evveno.android.editor;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;

import us.evveno.android.keyboard.KeyActionHandler;

public class EditableInput implements InputFilter, KeyActionHandler {
    protected Editable editable;
    protected int maxLength = Integer.MAX_VALUE;
    protected int pendingOffset;
    protected String pendingText;

    public EditableInput() {
    }

    public EditableInput(Editable editable, int maxLength) {
        this.editable = editable;
        this.maxLength = maxLength;
    }

    public void setEditable(Editable editable) {
        this.editable = editable;
    }

    @Override // us.evveno.android.keyboard.KeyActionHandler
    public boolean isEnabled() {
        return false;
    }

    /**
     * New length is the current length plus the inserted span minus the replaced span; with 10
     * characters and maxLength 10, replacing 2 with 3 gives 11, which exceeds the limit.
     */
    protected boolean exceedsLimit(int start, int end, Spanned mask, int location, int number) {
        int newLength = (mask.length() + (end - start)) - (number - location);
        return newLength > this.maxLength;
    }

    protected boolean isCompositionActive() {
        return false;
    }

    @Override // us.evveno.android.keyboard.KeyActionHandler
    public boolean handleKey(String text, int newCursorPosition, boolean isCommand) {
        int start = Selection.getSelectionStart(this.editable);
        int end = Selection.getSelectionEnd(this.editable);
        int a = Math.min(start, end);
        int b = Math.max(start, end);
        if (!isCommand) {
            this.pendingText = null;
        }
        if (this.pendingText != null) {
            if (a == b) {
                if (isCompositionActive()) {
                    b = Selection.getSelectionEnd(this.editable);
                    a = b;
                } else {
                    // Replace the text of the previous command if it still surrounds the cursor
                    int t = this.pendingText.length();
                    // Example: a command inserted "sin()" with cursor offset 4, so the cursor sits
                    // between the parentheses; the bounds check keeps the slice [a-4, a+1) inside
                    // the text, and if it still reads "sin()" the range widens so the new text
                    // replaces it.
                    if (a >= this.pendingOffset && (b - this.pendingOffset) + t <= this.editable.length()) {
                        String check = this.editable.subSequence(a - this.pendingOffset, (a - this.pendingOffset) + t).toString();
                        if (this.pendingText.equals(check)) {
                            a -= this.pendingOffset;
                            b += t - this.pendingOffset;
                        }
                    }
                }
            }
        } else if (text.length() > 1 && text.charAt(text.length() - 1) == '(' && b < this.editable.length() && this.editable.charAt(b) == '(') {
            // An opening parenthesis already follows the cursor
            text = text.substring(0, text.length() - 1);
        }
        // When the result would pass maxLength nothing is inserted or remembered, yet the key
        // still counts as handled.
        int newLength = this.editable.length() + text.length() - (b - a);
        if (newLength <= this.maxLength) {
            if (a != b || (this.pendingText != null && this.pendingOffset != this.pendingText.length())) {
                Selection.setSelection(this.editable, b);
            }
            this.editable.replace(a, b, text);
            // Places the cursor newCursorPosition characters into the inserted text, clamped to
            // the end, unless filters shortened the insertion by more than the part after that
            // position.
            if (newCursorPosition != text.length() && newLength - this.editable.length() <= text.length() - newCursorPosition) {
                Selection.setSelection(this.editable, Math.min(a + newCursorPosition, this.editable.length()));
            }
            this.pendingText = text;
            this.pendingOffset = newCursorPosition;
        }
        return true;
    }

    @Override // android.text.InputFilter
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (exceedsLimit(start, end, dest, dstart, dend)) {
            // An empty string drops the whole insertion; null accepts it.
            return "";
        }
        return null;
    }

    @Override // us.evveno.android.keyboard.KeyActionHandler
    public boolean backspace() {
        int start = Selection.getSelectionStart(this.editable);
        int end = Selection.getSelectionEnd(this.editable);
        if (start >= 0 && start != end) {
            int a = Math.min(start, end);
            int b = Math.max(start, end);
            this.editable.delete(a, b);
        } else {
            // Cursor at the start, or no selection at all: nothing is deleted and false is
            // reported.
            if (start <= 0) {
                return false;
            }
            this.editable.delete(start - 1, start);
        }
        return true;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    protected void onReset() {
    }

    public boolean moveForward() {
        return false;
    }
}
