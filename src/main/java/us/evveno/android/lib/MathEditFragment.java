/*
 * Abstract base for fragments that edit one library item (a constant, function or expression)
 * stored in a content provider, showing its formula in a math view with a math keyboard. The group
 * and item id live in the arguments bundle, and a negative id marks an unsaved item. restoreState
 * either reapplies values kept in the instance state or starts an asynchronous load through
 * ItemQueryHandler. That handler's callbacks fill the views, record initialValues and update the
 * id after an insert or delete. queryHandler is created in onActivityCreated, so restoreState must
 * run after it. Subclasses supply the content URI, projection, evaluator, display options and the
 * mapping between views and ContentValues.
 */
package us.evveno.android.lib;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.Selection;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import us.evveno.android.MathKeyboardController;
import us.evveno.android.common.R;
import us.evveno.android.editor.SequenceEditor;
import us.evveno.android.keyboard.KeyboardView;
import us.evveno.android.math.Evaluator;
import us.evveno.android.math.ExprItem;
import us.evveno.android.math.HistoryExprList;
import us.evveno.android.math.MathView;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.view.DrawerView;
import us.evveno.android.view.KeyboardSwitchView;
import us.evveno.graph.DisplayOptions;

public abstract class MathEditFragment extends Fragment implements DrawerView.DrawerListener {
	/**
	 * The text last pushed into the expression list; afterTextChanged compares against it so
	 * repeated notifications for unchanged text do no work.
	 */
	protected String lastText = "";
	/**
	 * Set when onActivityCreated finds no view; onSaveInstanceState and onResume then skip all
	 * view work.
	 */
	protected boolean viewMissing = false;
	
	protected MathView mathView;
	protected boolean dualPane;
	protected long itemId;
	protected boolean isNewItem;
	protected HistoryExprList expression;
	protected MathKeyboardController keyboard;
	protected EditTextWatcher textListener;
	protected DrawerView drawerView;

	/**
	 * The values as last loaded from or saved to the provider; kept across recreation through the
	 * instance state.
	 */
	protected ContentValues initialValues;
	protected ItemQueryHandler queryHandler;
	
	/**
	 * Groups 0, 1 and 2 map to the constant, function and expression fragments; any other group
	 * returns null. Passing an id of -1 makes the fragment treat the item as new.
	 */
	static MathEditFragment newInstance(int group, long id) {
		MathEditFragment f;
		switch (group) {
		case 0 : f = new ConstantFragment();
			break;
		case 1 : f = new LibraryFunctionFragment();
			break;
		case 2 : f = new LibraryExpressionFragment();
			break;
		default:
			return null;
		}

        // Supply arguments as an argument.
        Bundle args = new Bundle();
        args.putInt("group", group);
        args.putLong("id", id);
        f.setArguments(args);

        return f;
    }
	
	protected abstract Evaluator createEvaluator(DisplayOptions options);
	
	protected abstract ContentValues createValues();
	
	protected abstract DisplayOptions createMathSource(Context context);
	
	protected abstract void onNewItem();
	
	protected abstract void onFormulaChanged(String formula);
	
	@Override
	public void onDrawerScrolled(int position, int orientation) {
		mathView.setDrawerScroll(position, orientation);
	}
	
	@Override
	public void onDrawerStateChanged(boolean closed) {
		keyboard.setKeyboardDisabled(getActivity(), closed);
	}
	
	/**
	 * Writing the id into the arguments bundle and refreshing makes later saves go through update
	 * instead of insert, or through insert again after the id is reset to -1.
	 */
	protected void setItemId(long id) {
		Bundle arguments = getArguments();
		arguments.putLong("id", id);
		refreshState();
	}

	protected void onItemLoaded(long id, Object cookie) {
		// sub-classes can override this to implement loading any additional info
		// the default implementation does nothing
	}

	/**
	 * With false passed to the LoginFilter base, disallowed characters are dropped from the input
	 * rather than kept.
	 */
	static final class IdentifierInputFilter extends LoginFilter.UsernameFilterGeneric {
		boolean allowDigits  = false;
		
		IdentifierInputFilter() {
			super(false);
		}
		
		IdentifierInputFilter(boolean allowDigits) {
			super(false);
			this.allowDigits = allowDigits;
		}
		
		@Override
		public boolean isAllowed(char c) {
			// && binds tighter than ||, so letters are always allowed while digits and underscore
			// pass only with allowDigits. Example: typing "x_1" yields "x" when allowDigits is
			// false and "x_1" when it is true.
			return Character.isLetter(c) || allowDigits && ((c >= '0' && c <= '9') || '_' == c);
		}
	}
	
	protected abstract void onSaveValues(ContentValues values);
	
	protected abstract void loadValues(Cursor cursor);
	
	/**
	 * Replaces the whole editable content in place and puts the caret at the end; a null text
	 * clears the field.
	 */
	protected void setTextSilently(EditText editText, String text) {
		if (text == null) {
			text = "";
		}
		Editable style = editText.getEditableText();
		style.replace(0, style.length(), text);
		editText.setSelection(style.length());
	}

	/**
	 * New filters are appended after the field's existing ones, keeping their order. When the
	 * field has none, the given array is installed as is.
	 */
	protected void addFilters(EditText editText, InputFilter ...filters) {
		InputFilter[] rtn;

		InputFilter[] orig = editText.getFilters();
		if (orig != null && orig.length > 0) {
			rtn = new InputFilter[orig.length + filters.length];
			System.arraycopy(orig, 0, rtn, 0, orig.length);
			System.arraycopy(filters, 0, rtn, orig.length, filters.length);
			filters = rtn;
		}
		editText.setFilters(filters);
	}
	
	/**
	 * An empty list clears the view's document instead of loading it; a null view is ignored.
	 */
	protected void updateMath(HistoryExprList entryList, MathView mathView) {
		if (mathView != null) {
			if (entryList.size() > 0) {
				mathView.loadDocument(entryList);
			} else {
				mathView.clearDocument();
			}
		}
	}
	
	protected abstract String[] getProjection();
	
	protected abstract Uri getContentUri();
	
	/**
	 * Forwards moves, focus and selection from the math view to the expression list and text
	 * watcher; the remaining callbacks are ignored.
	 */
	class MathViewCallbacks implements MathView.MathViewListener {
		@Override
		public void onItemRemoved(int position) {
		}

		@Override
		public void onItemMoved(int orientation, int position) {
			expression.moveItem(orientation, position);
		}

		@Override
		public void onGroupMoved(int page, int position, int row, int column) {
		}

		@Override
		public void onItemFocused(int orientation, boolean invert) {
			// Only an inverted focus with a non-negative orientation reaches the text watcher, and
			// only once one has been created.
			if (invert && orientation >= 0 && textListener != null) {
				textListener.selectEntry(orientation, null);
			}
		}

		@Override
		public void onEntryUpdated(String message, int status, int line) {
		}

		@Override
		public void onItemSelected(int position) {
			expression.setCurrentIndex(position);
			updateMathView();
		}

		@Override
		public void onSelectionChanged() {
		}
	}

	/**
	 * getItemId falls back to -1 when no id was given, so a missing id also counts as a new item.
	 */
	protected void refreshState() {
		itemId = getItemId();
		isNewItem = itemId < 0;
	}
	
	/**
	 * Values kept in the instance state take precedence over reloading from the provider, so edits
	 * survive recreation. Otherwise an existing item is queried with token 0, which
	 * onQueryComplete answers with loadValues; a new item goes to onNewItem.
	 */
	protected void restoreState(Bundle savedInstanceState) {
		boolean restored = false;
		
		refreshState();
		if (savedInstanceState != null) {
			ContentValues values = savedInstanceState.getParcelable("values");
			if (values != null) {
				restored = true;
				onSaveValues(values);
			}
			initialValues = savedInstanceState.getParcelable("initialValues");
		}
		if (!restored) {
			if (!isNewItem) {
				Uri uri = getItemUri();
				queryHandler.startQuery(0, null, uri, getProjection(), null, null, null);
			} else {
				onNewItem();
			}
		}
	}
	
	protected MathViewCallbacks createMathListener() {
		return new MathViewCallbacks();
	}
	
	/**
	 * Requires the fragment view to exist. Nothing is wired when the layout has no keyboard view,
	 * and the drawer and switch views are each optional.
	 */
	protected void setupKeyboard() {
		View v = getView();
        
		KeyboardView kbdView = (KeyboardView) v.findViewById(R.id.kbd_math);
		if (kbdView != null) {
			keyboard = new MathKeyboardController(kbdView, AppEnvironment.keyboardLayouts);
			keyboard.onKeyRelease(KeyEvent.KEYCODE_UNKNOWN);
			
            drawerView = (DrawerView) v.findViewById(R.id.drawerView);
            if (drawerView != null) {
                drawerView.setDrawerListener(this);
            	keyboard.setDrawerView(drawerView);
            }
			
			KeyboardSwitchView switchView = (KeyboardSwitchView) v.findViewById(R.id.keyboardSwitchView);
			if (switchView != null) {
				switchView.setKeyboardActionListener(keyboard);
				keyboard.setSwitchView(switchView);
			}
		}
	}
	
	/**
	 * Appends itemId as the last path segment; for example, id 5 gives the content URI followed by
	 * "/5".
	 */
	protected Uri getItemUri() {
		return ContentUris.withAppendedId(getContentUri(), itemId);
	}
	
	public int getGroup() {
		Bundle arguments = getArguments();
		return arguments.getInt("group", 0);
	}
	
	public long getItemId() {
		Bundle arguments = getArguments();
		return arguments.getLong("id", -1);
	}

	protected void updateMathView() {
		updateMath(expression, mathView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // For any other container, the default view is a padded scroll view showing "Text
        // #group/id". For example, 4 dp of padding becomes 8 px at a density of 2.0.
        if (container == null) {
            // Without a container there is no view hierarchy to create.
            return null;
        }

        ScrollView scroller = new ScrollView(getActivity());
        TextView text = new TextView(getActivity());
        int padding = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getActivity()
                        .getResources().getDisplayMetrics());
        text.setPadding(padding, padding, padding, padding);
        scroller.addView(text);
        text.setText("Text #" + getGroup() + "/" + getItemId());
        return scroller;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		if (view == null) {
			viewMissing = true;
			return;
		}
		
		Bundle arguments = getArguments();
		// dualPane decides whether deleting or discarding an item finishes the activity or just
		// resets the editor.
		dualPane = arguments.getBoolean("dualPane", false);
	
		mathView = (MathView) view.findViewById(R.id.mathView);
		mathView.setProgressBar((ProgressBar) view.findViewById(R.id.progressView));
		mathView.setErrorView(view.findViewById(R.id.buttonError));
		mathView.setDictionary(AppEnvironment.dictionary);
		mathView.setMathViewListener(createMathListener());
		mathView.setAddEnabled(false);
		
		queryHandler = new ItemQueryHandler(getActivity());

		View v = view.findViewById(R.id.workspaceSwitchView);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the views' current values, not the saved ones, so restoreState can bring back unsaved
	 * edits.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (!viewMissing) {
			ContentValues values = createValues();
			outState.putParcelable("values", values);
			if (initialValues != null) {
				outState.putParcelable("initialValues", initialValues);
			}
		}
	}

	/**
	 * Display preferences are reapplied on every resume so changes made in settings take effect.
	 * The text watcher is configured only if a subclass has created one.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!viewMissing) {
            FragmentActivity activity = getActivity();
            AppEnvironment.initLicense(activity);
            SharedPreferences prefs = SettingsPrefs.getPrefs(activity);
	        
			boolean keepScreenOn = prefs.getBoolean("keepScreenOn", false);

			DisplayOptions source = createMathSource(activity);
			Evaluator loader = createEvaluator(source);

			mathView.setKeepScreenOn(keepScreenOn);
			mathView.setZoomScale(source.getScale());
			mathView.setVisualEditing(source.isVisualEditing());
			mathView.setMathLoader(loader);
			
			if (textListener != null) {
	    		textListener.setCapacity(source.getHistorySize());
	    		textListener.setLocked(source.isVisualEditing());
	    		textListener.setSticky(source.isMatchParentheses());
			}
	
			updateMath(expression, mathView);
			if (keyboard != null) {
				keyboard.loadState(activity, prefs);
			}
		}
	}

	/**
	 * Persists the zoom under "calcZoom" plus the keyboard state; apply writes asynchronously. The
	 * whole step is skipped when no math view was set up.
	 */
	@Override
	public void onPause() {
		if (mathView != null) {
			FragmentActivity activity = getActivity();
	        SharedPreferences.Editor ed = SettingsPrefs.getPrefs(activity).edit();
	        ed.putFloat("calcZoom", mathView.getZoomScale());
			if (keyboard != null) {
				keyboard.saveState(activity, ed);
			}
	        ed.apply();
		}
		
		super.onPause();
	}
	
	/**
	 * Links an EditText to the expression list. While the field lacks focus, isEnabled, backspace
	 * and moveForward report false and the base logic is not consulted.
	 */
	final class EditTextWatcher extends SequenceEditor {
		
		private EditText editText;
		
		public EditTextWatcher(HistoryExprList entries, EditText editText) {
			super(entries);
			this.editText = editText;
		}

		/**
		 * The cursor position is ignored; only the text goes to the subclass.
		 */
		@Override
		public void refreshEntry(String text, int cursor) {
			onFormulaChanged(text);
		}

		@Override
		public boolean isEnabled() {
			if (!editText.hasFocus()) {
				return false;
			}
			return super.isEnabled();
		}
		
		@Override
		public boolean backspace() {
			if (!editText.hasFocus()) {
				return false;
			}
			return super.backspace();
		}
		
		@Override
		public boolean moveForward() {
			if (!editText.hasFocus()) {
				return false;
			}
			return super.moveForward();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reads the field's current text rather than trusting the passed Editable.
			s = editText.getText();
			String text = s.toString();
			if (!MathEditFragment.this.lastText.equals(text) && entries != null) {
				entries.setItemText(text, false);
	
				int selEnd = Selection.getSelectionEnd(s);
				// A selection end of -1 means the field has no selection, so the entry's cursor is
				// left as it was.
				if (selEnd != -1) {
					ExprItem entry = (ExprItem) entries.getCurrent();
					entry.setSelection(selEnd);
					entry.setCursor(selEnd);
				}
				updateMath((HistoryExprList) entries, mathView);
				
				MathEditFragment.this.lastText = text;
			}
		}
		
		@Override
		public void notifyChanged() {
			updateMathView();
		}
		
		@Override
		public void onCursorMoved(int orientation, int selectionId) {
			mathView.selectRange(orientation, selectionId);
		}
	}

	/**
	 * Token 0 covers the plain load and delete of the current item. Token 1 queries and deletes
	 * carry ContentValues as the cookie, which are saved once the operation completes: after a
	 * token 1 delete, or when a token 1 query finds no row.
	 */
	final class ItemQueryHandler extends AsyncQueryHandler {
		
		private Activity activity;
		
		public ItemQueryHandler(Activity activity) {
			super(activity.getContentResolver());
			this.activity = activity;
		}
		
		/**
		 * The values double as the cookie, so the completion callbacks can record exactly what was
		 * written as initialValues.
		 */
		protected void saveValues(ContentValues values) {
			if (isNewItem) {
				startInsert(0, values, getContentUri(), values);
			} else {
				startUpdate(0, values, getItemUri(), values, null, null);
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int count) {
			Log.i("QueryHandler", "deleted rows: " + count);
			
			switch (token) {
			case 0:
				if (count > 0) {
					onNewItem();
	
					// Resetting the id to -1 makes the next save insert a fresh row, and clearing
					// initialValues drops the deleted row's values.
					setItemId(-1);
					initialValues = null;
					Toast.makeText(activity, R.string.deleted_text, Toast.LENGTH_SHORT).show();
					if (!dualPane) {
						activity.finish();
					}
				} else {
					Log.e("QueryHandler", "delete failed");
					Toast.makeText(activity, R.string.delete_failed_text, Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				ContentValues values = (ContentValues) cookie;
				saveValues(values);
			}
		}
	
		@Override
		protected void onInsertComplete(int token, Object cookie, Uri uri) {
			Log.i("QueryHandler", "inserted row: " + uri);
			
			if (uri != null) {
				String idStr = uri.getLastPathSegment();
				setItemId(Long.parseLong(idStr));
				initialValues = (ContentValues) cookie;
				Toast.makeText(activity, R.string.saved_text, Toast.LENGTH_SHORT).show();
			} else {
				Log.e("QueryHandler", "insert failed");
				Toast.makeText(activity, R.string.save_failed_text, Toast.LENGTH_LONG).show();
			}
		}
	
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor == null) {
				Log.e("QueryHandler", "onQueryComplete failed:" + token);
				return;
			}
			
			Log.i("QueryHandler", "onQueryComplete:" + token);
	
			// moveToFirst returns false on an empty cursor, so a missing row loads nothing for
			// token 0.
			boolean ok = cursor.moveToFirst();
			
			switch (token) {
			case 0:
				if (ok) {
					loadValues(cursor);
					initialValues = createValues();
				}
				break;
			case 1:
				if (ok) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					onItemLoaded(id, cookie);
				} else {
			    	ContentValues values = (ContentValues) cookie;
					saveValues(values);
				}
			}
			cursor.close();
		}
	
		@Override
		protected void onUpdateComplete(int token, Object cookie, int count) {
			Log.i("QueryHandler", "updated rows: " + count);
			// A count of 0 is treated as failure and leaves initialValues unchanged.
			if (count > 0) {
				initialValues = (ContentValues) cookie;
				Toast.makeText(activity, R.string.saved_text, Toast.LENGTH_SHORT).show();
			} else {
				Log.e("QueryHandler", "update failed");
				Toast.makeText(activity, R.string.save_failed_text, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * A new item is reset through onNewItem, while an existing one hands initialValues to
	 * onSaveValues; in either case the click is consumed.
	 */
	final class SaveItemListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (isNewItem) {
				onNewItem();
			} else if (initialValues != null) {
				onSaveValues(initialValues);
			}
			return true;
		}
	}

	/**
	 * An existing item is deleted asynchronously with token 0, handled in onDeleteComplete. An
	 * unsaved item is discarded: in single pane the activity finishes, and in dual pane the editor
	 * resets.
	 */
	final class DeleteItemListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (!isNewItem) {
				Uri uri = getItemUri();
				queryHandler.startDelete(0, null, uri, null, null);
			} else {
				if (!dualPane) {
					getActivity().finish();
				} else {
					onNewItem();
				}
			}
			return true;
		}
	}

}
