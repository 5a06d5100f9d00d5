/*
 * Routes text from one shared edit box into the fields of the selected graph entry and moves focus
 * between those fields. The key held in lastText names the field being edited: null means the
 * entry's main expression, and other keys name a range bound, the second line, or one slot of the
 * args or values lists. selectEntry loads the chosen field into the box, afterTextChanged writes
 * edits back and calls notifyChanged to redraw the view, and isEnabled steps to the next field or
 * inserts a new entry. Table mode swallows key input and, with a Graph2DView, swaps the delete
 * button for an action button and disables typing.
 */
package us.evveno.android.graph;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.calc.base.R;
import us.evveno.android.editor.SequenceEditor;
import us.evveno.graph.DisplayOptions;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.piecewise.MathService;

public final class GraphEditField extends SequenceEditor {
	enum Mode {
		Normal,
		Table,
		Point
	}
	
	private GraphView editor;
	private EditText editText;
	/**
	 * Null until the first updateMode call, so that first call always applies the button and
	 * enabled settings.
	 */
	private Mode mode;
	
	public GraphEditField(ExpressionList list, GraphView editor, EditText editText) {
		super(list);
		// Caps the entry list at eight; isEnabled drops entry 0 whenever an insert pushes the size
		// past this.
		this.capacity = 8;
		this.editor = editor;
		this.editText = editText;
	}
	
	/**
	 * Does nothing when the mode is unchanged. Both buttons are looked up on the edit box's
	 * parent, so editText must already sit in a ViewGroup that holds them.
	 */
	private void updateMode(Mode m) {
		if (mode != m) {
			ViewGroup parent = (ViewGroup) editText.getParent();

			View buttonDelete = parent.findViewById(R.id.buttonDelete);
			View buttonAction = parent.findViewById(R.id.buttonAction); 
			if (m == Mode.Table && editor instanceof Graph2DView) {
				buttonDelete.setVisibility(View.GONE);
				buttonAction.setVisibility(View.VISIBLE);
				editText.setEnabled(false);
			} else {
				buttonDelete.setVisibility(View.VISIBLE);
				buttonAction.setVisibility(View.GONE);
				editText.setEnabled(true);
			}
			mode = m;
		}
	}

    /**
     * Creates and attaches the list when it is absent, then pads it with empty strings so that
     * index is valid; e.g. index 2 on an empty list yields three empty strings.
     */
    public List<String> getArgList(GraphItem item, int index) {
        List<String> list = item.getArgs();
        if (list == null) {
            list = new ArrayList<String>();
            item.setArgs(list);
        }
        while (list.size() <=index) list.add("");
        return list;
    }
	
	/**
	 * A null key lets the superclass select the main expression, and the mode becomes Table only
	 * for type "P". Any other key makes the editor load that field of the entry at position into
	 * the box. A missing field, or an arg or value index outside its list, loads as empty text.
	 */
	@Override
	public void selectEntry(int position, String key) {		
		final Mode old = mode;
		// Set before any loading, so that text-change callbacks and notifyChanged raised from here
		// already refer to the new field.
		lastText = key;
		
		Mode mode = Mode.Normal;
		if (key == null) {
			super.selectEntry(position, key);
			GraphItem item = (GraphItem) entries.getCurrent();
			if (key != null || !"P".equals(item.getType())) mode = Mode.Normal;
			else mode = Mode.Table;

		} else {
			entries.setCurrentIndex(position);
			GraphItem item = (GraphItem) entries.getCurrent();
			if (item != null) {
				String text = null;
				if ("rangeStart".equals(key)) {
					text = item.getRangeStart();
				} else if ("rangeEnd".equals(key)) {
					text = item.getRangeEnd();
				} else if ("rangeStep".equals(key)) {
					text = item.getRangeStep();
				} else if ("rangeStart0".equals(key)) {
					// The 0-suffixed keys read the same fields as the unsuffixed ones.
					text = item.getRangeStart();
				} else if ("rangeEnd0".equals(key)) {
					text = item.getRangeEnd();
				} else if ("rangeStep0".equals(key)) {
					text = item.getRangeStep();
				} else if ("rangeStart1".equals(key)) {
					text = item.getRangeStart1();
				} else if ("rangeEnd1".equals(key)) {
					text = item.getRangeEnd1();
				} else if ("rangeStep1".equals(key)) {
					text = item.getRangeStep1();
				} else if ("line1".equals(key)) {
					text = item.getLine1();
				} else if (key.startsWith("arg")) {
					// Keys such as "arg2" carry the index after the prefix; a non-numeric suffix
					// throws NumberFormatException.
					int i = Integer.parseInt(key.substring(3));
					List<String> list = item.getArgs();
					if (list != null && i >=0 && i < list.size()) text = list.get(i); 
				} else if (key.startsWith("value")) {
					int i = Integer.parseInt(key.substring(5));
					List<String> list = item.getValues();
					if (list != null && i >=0 && i < list.size()) text = list.get(i); 
				}
				refreshEntry(text == null ? "" : text, -1);
			}
		}

		updateMode(mode);
	}

	/**
	 * Clears any validation error and replaces the whole text. A non-negative cursor is masked
	 * with 0xfff and clamped to the text length; a negative one puts the caret at the end.
	 */
	@Override
	public void refreshEntry(String text, int cursor) {
		if (editText != null) editText.setError(null);
		editable.replace(0, editable.length(), text);
        if (cursor >= 0) Selection.setSelection(editable, Math.min(cursor & 0xfff, editable.length()));
        else Selection.setSelection(editable, editable.length());
	}
	
	/**
	 * Empty input is skipped, so a cleared field shows no error. The text is valid only if it
	 * parses to a RealNumber2 whose double value is finite and, when positiveOnly is set, above
	 * zero; e.g. "0" fails as a step but passes as a start.
	 */
	public void validateConstant(String value, boolean positiveOnly) {
		if (!TextUtils.isEmpty(value)) {
			boolean valid = false;
			MathService service = new MathService(new DisplayOptions());
			AbstractNumber n = service.parseDefault(value);
			if (n instanceof RealNumber2) {
				double d = NumberUtil.toDouble(n);
				valid = !Double.isNaN(d)
						&& !Double.isInfinite(d)
						&& (!positiveOnly || d > 0);
			}
			if (!valid) editText.setError("Not a valid constant");
			else if (editText.getError() != null) editText.setError(null);
		}
	}
	
	/**
	 * Acts as a step to the next field and always returns true. From the main expression of a "T"
	 * entry it moves to line1; a range start moves to its matching end, and an end or step returns
	 * to the main expression. argN moves to valueN only if the args list reaches index N, and
	 * valueN moves to arg(N+1). Each move relabels the entry through editor.setLabel with the new
	 * key.
	 */
	@Override
	public boolean isEnabled() {
		int position = entries.getCurrentIndex();
		if (lastText == null) {
			GraphItem item = (GraphItem) entries.getCurrent();
			if ("T".equals(item.getType())) {
				selectEntry(position, "line1");
				editor.setLabel(position, lastText);
				return true;
			}
		} else {
			if ("rangeStart".equals(lastText)) {
				selectEntry(position, "rangeEnd");
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeEnd".equals(lastText)) {
				selectEntry(position, null);
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeStep".equals(lastText)) {
				selectEntry(position, null);
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeStart0".equals(lastText)) {
				selectEntry(position, "rangeEnd0");
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeEnd0".equals(lastText)) {
				selectEntry(position, null);
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeStep0".equals(lastText)) {
				selectEntry(position, null);
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeStart1".equals(lastText)) {
				selectEntry(position, "rangeEnd1");
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeEnd1".equals(lastText)) {
				selectEntry(position, null);
				editor.setLabel(position, lastText);
				return true;
			} else if ("rangeStep1".equals(lastText)) {
				selectEntry(position, null);
				editor.setLabel(position, lastText);
				return true;
			} else if (lastText.startsWith("arg")) {
				GraphItem item = (GraphItem) entries.getCurrent();
                int i = Integer.parseInt(lastText.substring(3));
                List<String> list = item.getArgs();
                if (list != null && list.size() > i) {
                    selectEntry(position, "value" + lastText.substring(3));
                    editor.setLabel(position, lastText);
                }
                return true;
			} else if (lastText.startsWith("value")) {
                int i = Integer.parseInt(lastText.substring(5));
                selectEntry(position, "arg" + (i + 1));
                editor.setLabel(position, lastText);
				return true;
			}
		}
		
		// Reached from the main expression or line1. Nothing happens if the box is empty or
		// capacity is 1, or if the list is uncapped and already full.
		int len = editable.length();
		int size = entries.size();
		if (len != 0 && capacity != 1 && (capped || capacity > size)) {
			int start = Selection.getSelectionEnd(editable);
			// With the caret at 0, a new entry is inserted before the current one, but only at the
			// top with room left or after a labeled entry. From the last entry it appends;
			// otherwise it inserts after the current entry if the next one has a label, or else
			// moves into that empty next entry.
			if (start == 0) {
				if (position == 0 && size < capacity  || position > 0 && entries.getItem(position - 1).getLabel().length() > 0) {
					entries.insertItem(position, "");
					selectEntry(position, null);
				}
			} else if (position >= size - 1) {
				entries.insertItem(size, "");
				selectEntry(size, null);
			} else if (entries.getItem(position + 1).getLabel().length() > 0) {
				entries.insertItem(position + 1, "");
				selectEntry(position + 1, null);
			} else {
				selectEntry(position + 1, null);
			}
			
			// An insert that goes past capacity drops the oldest entry; e.g. a ninth entry removes
			// index 0.
			if (entries.size() > capacity) {
				removeEntry(0);
			}
			notifyChanged();
		}
		return true;
	}
	
	@Override
	public boolean handleKey(String key, int position, boolean alpha) {
		// In Table mode every key is swallowed and reported as handled.
		if (mode == Mode.Table) return true;
		else return super.handleKey(key, position, alpha);
	}

	/**
	 * Writes the box text into the field named by lastText and calls notifyChanged only when the
	 * stored value differs, so identical text causes no redraw. Range fields are validated first,
	 * and step fields must be positive. Each call also stores lastText as the entry's draft.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		if (entries.size() == 0) return;
		
		String expression = this.editable.toString();
		GraphItem item = (GraphItem) entries.getCurrent();
		item.setDraft(lastText);
		if (lastText == null) {
			// For the main expression, the text becomes the entry's label through setItemText.
			if (item == null || !expression.equals(item.getLabel())) {
				entries.setItemText(expression, false);
				notifyChanged();
			}
		} else if ("rangeStart".equals(lastText)) {
			validateConstant(expression, false);
			if (!expression.equals(item.getRangeStart())) {
				item.setRangeStart(expression);
				notifyChanged();
			}
		} else if ("rangeEnd".equals(lastText)) {
			validateConstant(expression, false);
			if (!expression.equals(item.getRangeEnd())) {
				item.setRangeEnd(expression);
				notifyChanged();
			}
		} else if ("rangeStep".equals(lastText)) {
			validateConstant(expression, true);
			if (!expression.equals(item.getRangeStep())) {
				item.setRangeStep(expression);
				notifyChanged();
			}
		} else if ("rangeStart0".equals(lastText)) {
			validateConstant(expression, false);
			if (!expression.equals(item.getRangeStart())) {
				item.setRangeStart(expression);
				notifyChanged();
			}
		} else if ("rangeEnd0".equals(lastText)) {
			validateConstant(expression, false);
			if (!expression.equals(item.getRangeEnd())) {
				item.setRangeEnd(expression);
				notifyChanged();
			}
		} else if ("rangeStep0".equals(lastText)) {
			validateConstant(expression, true);
			if (!expression.equals(item.getRangeStep())) {
				item.setRangeStep(expression);
				notifyChanged();
			}
		} else if ("rangeStart1".equals(lastText)) {
			validateConstant(expression, false);
			if (!expression.equals(item.getRangeStart1())) {
				item.setRangeStart1(expression);
				notifyChanged();
			}
		} else if ("rangeEnd1".equals(lastText)) {
			validateConstant(expression, false);
			if (!expression.equals(item.getRangeEnd1())) {
				item.setRangeEnd1(expression);
				notifyChanged();
			}
		} else if ("rangeStep1".equals(lastText)) {
			validateConstant(expression, true);
			if (!expression.equals(item.getRangeStep1())) {
				item.setRangeStep1(expression);
				notifyChanged();
			}
		} else if ("line1".equals(lastText)) {
			if (!expression.equals(item.getLine1())) {
				item.setLine1(expression);
				notifyChanged();
			}
		} else if (lastText.startsWith("arg")) {
			int i = Integer.parseInt(lastText.substring(3));
			List<String> list = getArgList(item, i);
			if (!expression.equals(list.get(i))) {
				list.set(i, expression);
				notifyChanged();
			}
		} else if (lastText.startsWith("value")) {
            int i = Integer.parseInt(lastText.substring(5));
            // Pads args too, so writing valueN keeps a matching argN slot.
            getArgList(item, i);
            List<String> list = getValueList(item, i);
            if (!expression.equals(list.get(i))) {
				list.set(i, expression);
				notifyChanged();
			}
		}
		
	}

    /**
     * Same create-and-pad rule as getArgList, applied to the values list.
     */
    public List<String> getValueList(GraphItem item, int index) {
        List<String> list = item.getValues();
        if (list == null) {
            list = new ArrayList<String>();
            item.setValues(list);
        }
        while (list.size() <=index) list.add("");
        return list;
    }

    @Override
	public void notifyChanged() {
		// Passes the whole list and the active key to the view; with no entries it only asks for a
		// refresh.
		if (entries.size() > 0) editor.setFunction((ExpressionList) entries, lastText);
		else editor.refresh();
	}
	
	/**
	 * On the main expression it defers to the superclass. On an empty arg or value field it
	 * removes slot N from both lists, so an arg and its value go together, then reloads the same
	 * key so the box shows what moved into slot N. Any other field is just emptied.
	 */
	@Override
	public void clearCurrent() {
        if (lastText == null) {
            super.clearCurrent();
        } else  if ((lastText.startsWith("arg") || lastText.startsWith("value")) && editable.length() == 0) {
            int i = Integer.parseInt(lastText.substring(lastText.startsWith("arg") ? 3 : 5));
            GraphItem item = (GraphItem) entries.getCurrent();
            List<String> args = item.getArgs();
            List<String> values = item.getValues();
            // Either list may be null here. The size checks allow args and values of different
            // lengths.
            if (args != null && args.size() > i) args.remove(i);
            if (values != null && values.size() > i) values.remove(i);
            selectEntry(entries.getCurrentIndex(), lastText);
            item.setDraft("");
            notifyChanged();
        } else {
            refreshEntry("", -1);
        }
	}

    @Override
    public boolean isLocked() {
        // Table mode locks the editor in addition to whatever the superclass locks on.
        return mode == Mode.Table || super.isLocked();
    }
}
