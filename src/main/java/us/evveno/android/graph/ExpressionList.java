/*
 * Holds the graph's expression entries as GraphItem objects, each carrying a numeric id, and
 * converts the list to and from a versioned JSON document. lastId is the highest id handed out or
 * read; every creation path and every parsed id go through it, with creation done under the
 * object's lock, so ids from parsed documents are not reused by later new items. toJson and
 * toJsonObject write the current format, while parseItem reads either it or the older single-range
 * format, chosen by the document's version. setItemText edits the selected entry in place or
 * appends a new one.
 */
package us.evveno.android.graph;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.evveno.android.editor.EntryList;
import us.evveno.android.editor.LabeledValue;

public class ExpressionList extends EntryList<GraphItem> {
    /**
     * Highest id assigned or read so far; zero means none yet, so the first new item gets 1.
     */
    private int lastId;

    @Override
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Version 3 tells parseItem to read the two-range keys.
        object.put("version", 3);
        object.put("count", items.size());
        object.put("selected", currentIndex);
        JSONArray itemArray = new JSONArray();
        for (GraphItem item : items) {
            JSONObject itemObject = toJsonObject(item);
            itemArray.put(itemObject);
        }
        object.put("items", itemArray);
        return object.toString();
    }

    /**
     * Writes only non-null fields and "checked" only when true, matching the defaults parseItem
     * uses for absent keys. No id key is written, so reading this output back assigns new ids.
     */
    public JSONObject toJsonObject(GraphItem item) {
        JSONObject itemObject = new JSONObject();
        try {
            itemObject.put("expr", item.getLabel());
            if (item.getRangeStart() != null) {
                itemObject.put("rstart0", item.getRangeStart());
            }
            if (item.getRangeEnd() != null) {
                itemObject.put("rend0", item.getRangeEnd());
            }
            if (item.getRangeStep() != null) {
                itemObject.put("rstep0", item.getRangeStep());
            }
            if (item.getRangeStart1() != null) {
                itemObject.put("rstart1", item.getRangeStart1());
            }
            if (item.getRangeEnd1() != null) {
                itemObject.put("rend1", item.getRangeEnd1());
            }
            if (item.getRangeStep1() != null) {
                itemObject.put("rstep1", item.getRangeStep1());
            }
            if (item.getType() != null) {
                itemObject.put("type", item.getType());
            }
            if (item.getLine1() != null) {
                itemObject.put("line1", item.getLine1());
            }
            if (item.isFlag()) {
                itemObject.put("checked", true);
            }
            List<String> args = item.getArgs();
            if (args != null) {
                itemObject.put("args", new JSONArray(args));
            }
            List<String> values = item.getValues();
            if (values != null) {
                itemObject.put("values", new JSONArray(values));
            }
        } catch (JSONException e) {
            // The JSONException leaves this method unchanged yet undeclared, since the method has
            // no throws clause.
            throw ExpressionList.<RuntimeException>rethrowUnchecked(e);
        }
        return itemObject;
    }

    @Override
    public GraphItem recreate(String value, GraphItem item) {
        return createItemWithId(value, item);
    }

    public GraphItem createItemWithNewId(String value) {
        synchronized (this) {
            // Pre-increment under the lock: with lastId at 4, two calls give ids 5 and 6.
            return new GraphItem(value, ++lastId);
        }
    }

    public GraphItem createItemWithId(String value, GraphItem item) {
        synchronized (this) {
            // Keeps the source item's id, or issues a new one when it has none (-1).
            int id = item.getIndex();
            if (id == -1) {
                id = ++lastId;
            }
            return new GraphItem(value, id, item);
        }
    }

    protected GraphItem parseItem(JSONObject itemObject, int version) throws JSONException {
        // A missing or zero id gets a new one; a stored id raises lastId so later new ids start
        // above it, so lastId 3 reading id 7 makes the next new id 8.
        int id = itemObject.optInt("id");
        if (id == 0) {
            id = ++lastId;
        } else {
            lastId = Math.max(lastId, id);
        }
        GraphItem item = new GraphItem(itemObject.getString("expr"), id);
        // Documents before version 3, including any without a version key, hold one range under
        // rstart, rend and rstep and nothing else.
        if (version < 3) {
            item.setRangeStart(itemObject.optString("rstart", null));
            item.setRangeEnd(itemObject.optString("rend", null));
            item.setRangeStep(itemObject.optString("rstep", null));
        } else {
            item.setRangeStart(itemObject.optString("rstart0", null));
            item.setRangeEnd(itemObject.optString("rend0", null));
            item.setRangeStep(itemObject.optString("rstep0", null));
            item.setRangeStart1(itemObject.optString("rstart1", null));
            item.setRangeEnd1(itemObject.optString("rend1", null));
            item.setRangeStep1(itemObject.optString("rstep1", null));
            item.setType(itemObject.optString("type", null));
            item.setLine1(itemObject.optString("line1", null));
            item.setFlag(itemObject.optBoolean("checked", false));
            if (itemObject.has("args")) {
                JSONArray argsArray = itemObject.getJSONArray("args");
                List<String> args = new ArrayList<String>();
                for (int argIndex = 0; argIndex < argsArray.length(); argIndex++) {
                    args.add(argsArray.getString(argIndex));
                }
                item.setArgs(args);
            }
            if (itemObject.has("values")) {
                JSONArray valuesArray = itemObject.getJSONArray("values");
                List<String> values = new ArrayList<String>();
                for (int valueIndex = 0; valueIndex < valuesArray.length(); valueIndex++) {
                    values.add(valuesArray.getString(valueIndex));
                }
                item.setValues(values);
            }
        }
        return item;
    }

    @Override
    public void setItemText(String value, boolean defaultLabel) {
        // An in-range selection is replaced by a copy with the new text that keeps its id and
        // other fields; otherwise the text is appended as a new item and selected, so with 3 items
        // and index -1 it lands at index 3.
        if (currentIndex >= 0 && currentIndex < items.size()) {
            GraphItem oldItem = items.get(currentIndex);
            GraphItem newItem = new GraphItem(value, oldItem.getIndex(), oldItem);
            items.set(currentIndex, newItem);
        } else {
            currentIndex = items.size();
            GraphItem newItem = createItemWithNewId(value);
            items.add(newItem);
        }
    }

    public GraphItem parseItemJson(String itemText) throws JSONException {
        // A single item is always read in the current format.
        return parseItem(new JSONObject(itemText), 3);
    }

    @Override
    public String join(String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            GraphItem item = items.get(i);
            if (i > 0) {
                builder.append(delimiter);
            }
            // Labels only, so "a" and "b" joined with a newline give two lines.
            builder.append(item.getLabel());
        }
        return builder.toString();
    }

    @Override
    public void loadJson(String text) throws JSONException {
        // Items are parsed into a fresh list and swapped in at the end, so a parse error leaves
        // items and currentIndex as they were.
        List<GraphItem> newItems = new ArrayList<GraphItem>();
        JSONObject object = new JSONObject(text);
        JSONArray itemArray = object.getJSONArray("items");
        int version = object.optInt("version", 0);
        for (int i = 0; i < itemArray.length(); i++) {
            GraphItem item = parseItem(itemArray.getJSONObject(i), version);
            newItems.add(item);
        }
        items = newItems;
        // The selection defaults to 0 when absent and is otherwise taken as stored.
        int selected = object.optInt("selected", 0);
        currentIndex = selected;
    }

    @Override
    public GraphItem parseItem(String itemText) throws JSONException {
        return parseItemJson(itemText);
    }

    @Override
    public GraphItem createItem(String value) {
        return createItemWithNewId(value);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable is erased, so nothing is checked at run time and the
        // original exception is thrown; the caller's throw statement only satisfies the compiler.
        throw (T) thrown;
    }
}
