/*
 * Ordered list of labelled entries with a current index, kept as text with one entry per line.
 * setFromText splits text into entries built by the subclass's createItem, and getText joins them
 * back through join; refreshItem and recreate rebuild an entry from its own label. currentIndex
 * may point past the end, where getCurrent returns null and setCurrent appends.
 */
package us.evveno.android.editor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class EntryList<E extends LabeledValue> {
    protected List<E> items = new ArrayList<>();
    protected int currentIndex = 0;

    public abstract void loadJson(String text) throws JSONException;

    public abstract E parseItem(String text) throws JSONException;

    public abstract String toJson() throws JSONException;

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int pos) {
        this.currentIndex = pos;
    }

    public void insertJsonItem(int position, String json) throws JSONException {
        this.items.add(position, parseItem(json));
    }

    public void refreshItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            E item = getItem(position);
            this.items.set(position, recreate(item.getLabel(), item));
        }
    }

    /**
     * The base version ignores data and builds a fresh entry from the label alone.
     */
    public E recreate(String polishString, E data) {
        return createItem(polishString);
    }

    public void moveItem(int oldIndex, int newIndex) {
        // An old index past the end moves a new empty entry in; a negative newIndex drops the
        // entry, so the call acts as a delete.
        E item = oldIndex < this.items.size() ? this.items.remove(oldIndex) : createItem("");
        if (newIndex >= 0) {
            // Only one empty entry is padded, so a newIndex more than one past the end makes add
            // throw IndexOutOfBoundsException.
            if (newIndex > this.items.size()) {
                this.items.add(createItem(""));
            }
            this.items.add(newIndex, item);
        }
        // When moving down or deleting, the entry that slid into oldIndex is rebuilt from its
        // label.
        if ((oldIndex < newIndex || newIndex < 0) && oldIndex < this.items.size()) {
            E eq = this.items.get(oldIndex);
            this.items.set(oldIndex, recreate(eq.getLabel(), eq));
        }
    }

    public int size() {
        return this.items.size();
    }

    public void reset(boolean row) {
        setFromText("");
    }

    public abstract E createItem(String polishString);

    public void refreshAll() {
        for (int i = 0; i < this.items.size(); i++) {
            refreshItem(i);
        }
    }

    public void insertItem(int pos, String polishString) {
        this.items.add(pos, createItem(polishString));
    }

    public void removeItem(int pos, boolean clean) {
        this.items.remove(pos);
    }

    public void setCurrent(E item) {
        if (this.currentIndex < 0 || this.currentIndex >= this.items.size()) {
            this.currentIndex = this.items.size();
            this.items.add(item);
            return;
        }
        this.items.set(this.currentIndex, item);
    }

    public E getCurrent() {
        if (this.currentIndex < 0 || this.currentIndex >= this.items.size()) {
            return null;
        }
        return this.items.get(this.currentIndex);
    }

    public E getItem(int index) {
        return this.items.get(index);
    }

    public List<E> getItems() {
        // Returns the live list, so changes made by callers affect this object.
        return this.items;
    }

    public abstract void setItemText(String text, boolean cursorAtStart);

    public boolean isItemLocked(int index) {
        return false;
    }

    public String getText() {
        return join("\n");
    }

    public void setFromText(String expression) {
        if (expression == null) {
            expression = "";
        }
        List<E> list = new ArrayList<>();
        // Limit -1 keeps trailing empty strings: "a\n" gives two entries and "" gives one empty
        // entry, so the list is never empty after this call.
        String[] splitPolishString = expression.split("\n", -1);
        for (String polishString : splitPolishString) {
            E item = createItem(polishString);
            list.add(item);
        }
        this.items = list;
        this.currentIndex = this.items.size() - 1;
    }

    public abstract String join(String sep);
}
