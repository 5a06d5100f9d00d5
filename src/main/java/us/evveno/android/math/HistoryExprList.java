/*
 * Manages a list of ExprItem entries, recording each create, delete, move and text update in a
 * bounded deque so that changes can be undone one at a time. It also saves and loads the list as
 * JSON. Each mutating override records the affected item before delegating to EntryList, so the
 * record holds the item as it was before the change. isItemLocked doubles as the undo entry point:
 * a negative index pops and reverses the latest change directly on items, while a non-negative
 * index restores the replacement text stored on that item. A locked reset records every item as
 * deleted so the whole list can be rebuilt from history.
 */
package us.evveno.android.math;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.evveno.android.editor.EntryList;
import us.evveno.android.editor.LabeledValue;

/**
 * An extended list support that records every change in a history
 * that can be replayed by an undo operation.
 */
public class HistoryExprList extends EntryList {

    /**
     * Written as "shifty" by toJson and read back by loadJson, defaulting to 0.
     */
    protected float shiftY;

    /**
     * One undoable step: index is the affected position, target is set only for moves, and item is
     * the entry as it was before the change (null for Create).
     */
    private static class Change {
        enum ChangeType {Create, Delete, Move, Update}
        ChangeType type;
        int index;
        int target;
        ExprItem item;
    }

    /**
     * Oldest change first; recordChange caps it at 50 entries by dropping the oldest.
     */
    protected Deque<Change> history = new LinkedList<Change>();

    public HistoryExprList() {
    }

    public HistoryExprList(String json) {
        setFromText(json);
    }

    /**
     * Must run before the list is modified so items.get(index) captures the old entry; for an
     * index past the end it stores a new empty item instead, so undoing a Delete or Update still
     * has something to insert.
     */
    private void recordChange(Change.ChangeType type, int index) {
        Change change = new Change();
        change.type = type;
        change.index = index;
        if (type != Change.ChangeType.Create) {
            if (index < items.size()) {
                change.item = (ExprItem)items.get(index);
            } else {
                change.item = newItem("");
            }
        }
        history.addLast(change);
        if (history.size() > 50) {
            history.removeFirst();
        }
    }

    @Override
    public String toJson() throws JSONException {
        // For one item "x+1" with cursor 3 this gives items [{"expr":"x+1","selection":3}]; shiftx
        // is written only when non-zero.
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("count", items.size());
        root.put("selected", currentIndex);
        root.put("shifty", shiftY);
        JSONArray list = new JSONArray();
        for (Object value : items) {
            ExprItem item = (ExprItem)value;
            JSONObject itemJson = new JSONObject();
            itemJson.put("expr", item.getLabel());
            if (item.getShiftX() != 0) {
                itemJson.put("shiftx", item.getShiftX());
            }
            // The cursor is saved as "selection". readItem sets both selection and cursor from this one
            // value.
            itemJson.put("selection", item.getCursor());
            list.put(itemJson);
        }
        root.put("items", list);
        return root.toString();
    }

    @Override
    public LabeledValue recreate(String itemText, LabeledValue leftItem) {
        return copyItem(itemText, (ExprItem)leftItem);
    }

    public ExprItem newItem(String label) {
        return new ExprItem(label);
    }

    public ExprItem copyItem(String label, ExprItem other) {
        return new ExprItem(label, other);
    }

    /**
     * A missing selection defaults to the label length, putting the cursor after the last
     * character, e.g. 3 for "x+1".
     */
    protected ExprItem readItem(JSONObject itemJson, int version)
            throws JSONException {
        ExprItem item = new ExprItem(itemJson.getString("expr"));
        item.setShiftX((float)itemJson.optDouble("shiftx", 0));
        int selection = itemJson.optInt("selection",
                item.getLabel().length());
        item.setSelection(selection);
        item.setCursor(selection);
        return item;
    }

    public void setShiftY(float shiftY) {
        this.shiftY = shiftY;
    }

    @Override
	public void moveItem(int fromIndex, int toIndex) {
        // Recording first captures the item still at fromIndex; the target is then patched onto
        // the entry just added.
        recordChange(Change.ChangeType.Move, fromIndex);
        history.getLast().target = toIndex;
        super.moveItem(fromIndex, toIndex);
    }

    @Override
	public void removeItem(int index, boolean trim) {
        // Only trimming removals get an undo entry; others pass straight through.
        if (trim) {
            recordChange(Change.ChangeType.Delete, index);
        }
        super.removeItem(index, trim);
    }

    @Override
	public void setItemText(String label, boolean record) {
        // In range: the old item is recorded as an Update and replaced by a copy keeping its view
        // state; the old label is stored as the replacement so isItemLocked(index) can put it
        // back.
        if (currentIndex >= 0 && currentIndex < items.size()) {
            if (record) {
                recordChange(Change.ChangeType.Update, currentIndex);
            }
            ExprItem oldItem = (ExprItem)items.get(currentIndex);
            ExprItem newItem = copyItem(label, oldItem);
            if (record) {
                newItem.setReplacement(oldItem.getLabel());
            }
            items.set(currentIndex, newItem);
        } else {
            // Out of range: the new item is appended and selected, and the Create is recorded
            // after the add so its index points at that item.
            currentIndex = items.size();
            items.add(newItem(label));
            if (record) {
                recordChange(Change.ChangeType.Create, currentIndex);
            }
        }
    }

    @Override
	public void reset(boolean locked) {
        // Only a non-empty list (more than one item, or a single item with text) is recorded.
        // Otherwise locked is forced false, so no sentinel is placed. History is cleared first so
        // it holds just the Delete entries for items 0 to n-1 in order.
        if (locked && (items.size() > 1 || items.size() == 1 && ((LabeledValue) items.get(0)).getLabel().length() > 0)) {
            history.clear();
            for (int i = 0; i < items.size(); i++) {
                recordChange(Change.ChangeType.Delete, i);
            }
        } else {
            locked = false;
        }
        super.reset(locked);
        if (locked) {
            // mark the first item so that the cleared list can be restored
            ((ExprItem)items.get(0)).setReplacement("___");
        }
    }

    @Override
	public boolean isItemLocked(int index) {
        boolean done = false;
        // A negative index means undo the latest change; each case checks the stored indices
        // against the current size and otherwise drops the change without effect.
        if (index < 0) {
            if (history != null && history.size() > 0) {
                Change change = history.removeLast();
                switch(change.type) {
                case Create:
                    if (change.index < items.size()) {
                        items.remove(change.index);
                        // Selection is clamped to the new last index, e.g. undoing a Create at
                        // index 2 in a three-item list leaves current index 1; an emptied list
                        // gives -1.
                        setCurrentIndex(Math.min(change.index, items.size() - 1));
                    }
                    break;
                case Delete:
                    // Using <= lets a deleted last item be reinserted at the end.
                    if (change.index <= items.size()) {
                        items.add(change.index, change.item);
                        setCurrentIndex(change.index);
                    }
                    break;
                case Move:
                    if (change.index < items.size() && change.target < items.size()) {
                        // Calling the superclass directly moves the item from target back to index
                        // without recording the reverse move as a new change.
                        super.moveItem(change.target, change.index);
                        setCurrentIndex(change.index);
                    }
                    break;
                case Update:
                    if (change.index < items.size()) {
                        items.set(change.index, change.item);
                        setCurrentIndex(change.index);
                    }
                    break;
                default:
                    break;

                }
                // Reported as done whenever a change was popped, even if its indices no longer
                // fit.
                done = true;
            }
        } else {
            ExprItem item = (ExprItem)getItem(index);
            String label = item.getReplacement();
            if (label != null) {
                // The sentinel left by reset rebuilds the list from the recorded items in order
                // and empties the history.
                if ("___".equals(label)) {
                    items = new ArrayList<LabeledValue>();
                    for (Change change : history) {
                        items.add(change.item);
                    }
                    history.clear();
                } else {
                    // The item is swapped for a copy carrying the old text, keeping its view
                    // state.
                    items.set(index, copyItem(label, item));
                }
                done = true;
            } else {
                done = super.isItemLocked(index);
            }
        }
        return done;
    }

    public float getShiftY() {
        return shiftY;
    }

    /**
     * Accepts a single item object in the format toJson writes inside "items".
     */
    public ExprItem itemFromJson(String json) throws JSONException {
        JSONObject itemJson = new JSONObject(json);
        return readItem(itemJson, 1);
    }

    @Override
	public String join(String delimiter) {
        StringBuilder b = new StringBuilder();
        for (int i=0; i < items.size(); i++) {
            ExprItem item = (ExprItem)items.get(i);
            if (i > 0) {
                b.append(delimiter);
            }
            b.append(item.getLabel());
        }
        return b.toString();
    }

    @Override
	public void loadJson(String json) throws JSONException {
        List<LabeledValue> list = new ArrayList<LabeledValue>();
        JSONObject root = new JSONObject(json);
        JSONArray array = root.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject exprJson = array.getJSONObject(i);
            list.add(readItem(exprJson, 1));
        }
        items = list;
        currentIndex = root.optInt("selected", items.size() - 1);
        shiftY = (float)root.optDouble("shifty", 0);
    }

	@Override
	public LabeledValue parseItem(String itemJson) throws JSONException {
		return itemFromJson(itemJson);
	}

	@Override
	public LabeledValue createItem(String label) {
		return newItem(label);
	}
}
