/*
 * Edits a sequence of entries one at a time: the Editable shows the current entry of an EntryList,
 * and keys that move on add or choose the next entry. Subclasses supply refreshEntry, which loads
 * an entry's label and cursor into the editor, and notifyChanged, which the sequence-changing
 * methods call last. capacity bounds the number of entries, and with capped set the oldest entries
 * are dropped to stay within it.
 */
package us.evveno.android.editor;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import org.json.JSONException;

public abstract class SequenceEditor extends EditableInput implements TextWatcher {
    protected int capacity = 10;
    protected boolean capped;
    protected EntryList<? extends LabeledValue> entries;
    protected String lastText;
    protected boolean locked;
    protected boolean sticky;

    public SequenceEditor(EntryList<?> entries) {
        this.entries = entries;
    }

    public void selectEntry(int index, String text) {
        // Selecting one past the end first appends an empty entry, so that index then exists.
        if (index == this.entries.size()) {
            this.entries.insertItem(index, "");
        }
        this.entries.setCurrentIndex(index);
        LabeledValue current = this.entries.getCurrent();
        if (current != null) {
            refreshEntry(current.getLabel(), current.getCursor());
        }
    }

    public void setExpression(String expr) {
        this.entries.setFromText(expr);
        selectEntry(this.entries.getCurrentIndex(), null);
        notifyChanged();
    }

    public void setMode(boolean row) {
        this.entries.reset(row);
        selectEntry(0, null);
        notifyChanged();
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    @Override // us.evveno.android.editor.EditableInput
    public boolean isEnabled() {
        int editorLength = this.editable.length();
        int selection = Selection.getSelectionEnd(this.editable);
        int index = this.entries.getCurrentIndex();
        int size = this.entries.size();
        // Advances like an enter key when the editor holds text and more than one entry is
        // allowed, either with room left or with capped set so old entries can be dropped; true is
        // returned in every case.
        if (editorLength != 0 && this.capacity != 1 && (this.capped || this.capacity > size)) {
            // Cursor at the start inserts an empty entry before the current one, at index 0 only
            // while room is left, elsewhere only after a non-empty previous entry; otherwise the
            // next entry is used, appended at the end or inserted if the next one holds text.
            if (selection == 0) {
                if ((index == 0 && size < this.capacity) || (index > 0 && this.entries.getItem(index - 1).getLabel().length() > 0)) {
                    this.entries.insertItem(index, "");
                    selectEntry(index, null);
                }
            } else if (index >= size - 1) {
                this.entries.insertItem(size, "");
                selectEntry(size, null);
            } else if (this.entries.getItem(index + 1).getLabel().length() > 0) {
                this.entries.insertItem(index + 1, "");
                selectEntry(index + 1, null);
            } else {
                selectEntry(index + 1, null);
            }
            // Example: capped, capacity 10, ten entries, cursor after text in the last: an
            // eleventh is appended and entry 0 removed, which moves the current index from 10 back
            // to 9.
            if (this.entries.size() > this.capacity) {
                removeEntry(0);
            }
            notifyChanged();
        }
        return true;
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
    }

    public abstract void notifyChanged();

    public abstract void refreshEntry(String label, int cursor);

    public void loadFromJson(String text) {
        try {
            this.entries.loadJson(text);
            selectEntry(this.entries.getCurrentIndex(), null);
            notifyChanged();
        } catch (JSONException e) {
            // On a parse error the stack trace is printed and neither reselection nor
            // notifyChanged runs.
            e.printStackTrace();
        }
    }

    public void setCapped(boolean capped) {
        this.capped = capped;
        trimToCapacity();
    }

    public void onCursorMoved(int num, int numEntries) {
    }

    public void clearCurrent() {
        int current = this.entries.getCurrentIndex();
        if (current >= 0 && current < this.entries.size()) {
            if (this.entries.getItem(current).getLabel().length() == 0) {
                // An empty entry is removed unless it is the only one; a non-empty one is emptied
                // in place.
                if (this.entries.size() > 1) {
                    removeEntry(current);
                }
            } else {
                this.entries.setItemText("", true);
                refreshEntry("", -1);
            }
            notifyChanged();
        }
    }

    public void removeEntry(int pos) {
        int current = this.entries.getCurrentIndex();
        this.entries.removeItem(pos, false);
        // Removing an earlier entry shifts the current index down so it keeps the same entry; with
        // current 3, removing 1 gives 2.
        if (pos < current) {
            current--;
            this.entries.setCurrentIndex(current);
        } else if (pos == current) {
            // Removing the current entry selects the one that took its place, or the previous one
            // at the end; if the list becomes empty, selectEntry(0) appends a fresh empty entry.
            if (pos >= this.entries.size() && current > 0) {
                current--;
                this.entries.setCurrentIndex(current);
            }
            selectEntry(current, null);
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
        trimToCapacity();
    }

    @Override // us.evveno.android.editor.EditableInput
    public boolean moveForward() {
        int editorLength = this.editable.length();
        int index = this.entries.getCurrentIndex();
        int size = this.entries.size();
        // No move with a single-entry capacity or from an empty last entry.
        if (this.capacity == 1 || (index == size - 1 && editorLength == 0)) {
            return false;
        }
        if (index >= size - 1) {
            this.entries.insertItem(size, "");
            selectEntry(size, null);
        } else {
            selectEntry(index + 1, null);
        }
        notifyChanged();
        return true;
    }

    public String getLastText() {
        return this.lastText;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public void trimToCapacity() {
        // Removes from the front, so the newest entries remain.
        if (this.capped && this.capacity < this.entries.size()) {
            int diff = this.entries.size() - this.capacity;
            for (int i = 0; i < diff; i++) {
                removeEntry(0);
            }
        }
    }
}
