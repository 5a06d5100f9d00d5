/*
 * Edits one saved library expression (name, description, type and expression text) or saves an
 * expression handed over from history. onActivityCreated finds the views and attaches filters and
 * the name validator. It then reads the "type", "history" and "name" arguments and calls
 * restoreState, which uses the fromHistory flag to decide whether the fields are editable. Cursor
 * rows are read in loadValues and stored values are shown in onSaveValues, and both call
 * parseExpression to refresh the math view. Saving first queries for another row with the same
 * name, and onItemLoaded asks whether that row should be overwritten.
 */
package us.evveno.android.lib;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

import us.evveno.android.common.R;
import us.evveno.android.editor.CharNormalizeFilter;
import us.evveno.android.editor.EditableInput;
import us.evveno.android.editor.InputHandler;
import us.evveno.android.math.Evaluator;
import us.evveno.android.math.HistoryExprList;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.view.DrawerView;
import us.evveno.graph.DisplayOptions;
import us.evveno.mathml.EngineSettings;

public class LibraryExpressionFragment extends MathEditFragment  {
	/**
	 * Columns for the expressions content URI; SaveExpressionListener uses them in its name clash
	 * query and getProjection hands them to the base class.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "name", "expression", "description", "type"
	};

	/**
	 * Expression type taken from the arguments or from the row; a null type or "e" turns on the
	 * answer display in the calculator settings.
	 */
	private String type;
    /**
     * Raw stored expression, read as JSON when it starts with "{" and as plain text otherwise;
     * createValues writes it back unchanged.
     */
    private String expressionText;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private EditText expressionEdit;
	private NameValidator nameValidator;
	/**
	 * True when an expression arrived in the "history" argument; loadValues then keeps that
	 * expression, and the menu and field enabling change.
	 */
	private boolean fromHistory;
	/**
	 * Settings built in createMathSource, kept so loadValues can switch the answer display once
	 * the row's type is known.
	 */
	private DisplayOptions calculator;
	private InputHandler expressionEditor;

	/**
	 * Saves only when the name validator passes and otherwise shows a not-saved toast. The clash
	 * check is a query: a new item clashes with any row of that name, while an existing item
	 * clashes only with rows whose _id differs from its own, so keeping its own name is not a
	 * clash.
	 */
	final class SaveExpressionListener implements MenuItem.OnMenuItemClickListener {
    	public boolean onMenuItemClick(MenuItem item) {
            String name = nameEdit.getText().toString();
            boolean ok = nameValidator.isValid();
            if (ok) {
                ContentValues values = createValues();

                String selection;
                String[] selectionArgs;
                
                if (isNewItem) {
                    selection = "name = ?";
                	selectionArgs = new String[] { name };
                } else {
                    selection = "name = ? and _id != ?";
                	selectionArgs = new String[] { name, Long.toString(itemId) };
                }

                // The pending values travel with the query as its cookie argument; onItemLoaded
                // casts the object it receives back to ContentValues for the update.
                queryHandler.startQuery(1, values, getContentUri(), PROJECTION,
                        selection, selectionArgs, null);
			} else {
                Toast.makeText(getActivity(), R.string.not_saved_text, Toast.LENGTH_LONG).show();
            }
    		// Returning true marks the click as handled whether or not the save went ahead.
    		return true;
    	}
    }

	@Override
	protected ContentValues createValues() {
		ContentValues values = new ContentValues();
		if (nameEdit != null) {
			values.put("name", nameEdit.getText().toString());
			values.put("description", descriptionEdit.getText().toString());
			values.put("expression", expressionText);
			values.put("type", type);
		}
		return values;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return container == null ? null :
	        inflater.inflate(R.layout.library_expression, container, false);
	}

	@Override
	protected Evaluator createEvaluator(DisplayOptions settings) {
		return Evaluator.create(settings);
	}
	
	@Override
	protected void onNewItem() {
		nameEdit.getText().clear();
		descriptionEdit.getText().clear();
		nameEdit.setError(null);
		descriptionEdit.setError(null);
		if (expressionEdit != null) {
			expressionEdit.getText().clear();
			expressionEdit.setError(null);
		}
		if (textListener != null) {
			textListener.setLocked(true);
		}
		nameEdit.requestFocus();
	}

	@Override
	protected void onItemLoaded(long itemId, final Object waitId) {
        // Ask whether the item that already uses this name should be overwritten.
        AlertDialog.Builder d = new AlertDialog.Builder(
                getActivity());
        d.setTitle(R.string.save_library_expression_text);
        d.setMessage(R.string.name_is_already_used_overwrite_text);
        d.setPositiveButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Take over the existing item's id, or delete the existing item.
                        if (isNewItem) {
                            // For a new item, taking over the clashing row's id turns the save
                            // into an update of that row with the pending values.
                            setItemId(itemId);
                            Uri uri = getItemUri();
                            ContentValues values = (ContentValues) waitId;
                            queryHandler.startUpdate(0,
                                    waitId, uri,
                                    values, null, null);
                        } else {
                            // For an item that is already stored, the other row holding the name
                            // is deleted and the edited row keeps its own id.
                            Uri uri = ContentUris.withAppendedId(
                            		getContentUri(), itemId);
                            queryHandler.startDelete(1,
                                    waitId, uri, null, null);
                        }
                    }
                });
        // Cancel does nothing, so both rows stay as they were.
        d.setNegativeButton(R.string.cancel_button, null);
        d.show();
	}

	@Override
	protected void onSaveValues(ContentValues values) {
	    type = values.getAsString("type");
	    expressionText = values.getAsString("expression");
		parseExpression(expressionText);
	    
        setTextSilently(nameEdit, values.getAsString("name"));
        setTextSilently(descriptionEdit, values.getAsString("description"));
        
		nameEdit.setError(null);
		descriptionEdit.setError(null);
		if (expressionEdit != null) {
			expressionEdit.setError(null);
		}
		nameEdit.requestFocus();
	}
	
	@Override
	protected void loadValues(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		setTextSilently(nameEdit, name);
        setTextSilently(descriptionEdit, desc);
        if (!fromHistory) {
            type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            if (calculator != null) {
            	// A null type or "e" shows answers; any other type hides them.
            	boolean useAdvancedMath = type == null || "e".equals(type);
            	calculator.setShowAnswer(useAdvancedMath);
            }
            expressionText = cursor.getString(cursor.getColumnIndexOrThrow("expression"));
            parseExpression(expressionText);
        }
		nameEdit.requestFocus();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    menu.setGroupVisible(R.id.menuActions, true);
	    MenuItem item = menu.add(R.id.menuActions, 0, 0, R.string.save_button);
	    item.setOnMenuItemClickListener(new SaveExpressionListener());
	    if (fromHistory) {
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	    } else {
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		    MenuItem deleteItem = menu.add(R.id.menuActions, 0, 0, R.string.delete_button);
		    deleteItem.setOnMenuItemClickListener(new DeleteItemListener());
			if (expressionEdit == null && isNewItem && !fromHistory) {
			    item.setEnabled(false);
			    deleteItem.setEnabled(false);
			}
	    }
	    
	    super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	protected String[] getProjection() {
		return PROJECTION;
	}

	@Override
	protected Uri getContentUri() {
        return LibraryContract.ExpressionsContract.getExpressionsUri();
	}

	@Override
	protected void refreshState() {
		super.refreshState();
	}
	
	@Override
	protected DisplayOptions createMathSource(Context context) {
		calculator = SettingsPrefs.loadSettings(context, 0);
		calculator.setVisualEditing(false);
		calculator.setLocalEvaluation(true);
    	boolean useAdvancedMath = type == null || "e".equals(type);
    	calculator.setShowAnswer(useAdvancedMath);
    	calculator.setPrimaryStyle(new EngineSettings(false, false, true, false, false));
		return calculator;
	}

	@Override
	protected void onFormulaChanged(String newText) {
		if (expressionEdit != null) {
    		lastText = newText;
			setTextSilently(expressionEdit, lastText);
		}
	}
	
	@Override
	protected void restoreState(Bundle state) {
		super.restoreState(state);
		if (expressionEdit != null || !isNewItem || fromHistory) {
			nameEdit.setEnabled(true);
			descriptionEdit.setEnabled(true);
		} else {
			nameEdit.setEnabled(false);
			descriptionEdit.setEnabled(false);
		}
		getActivity().supportInvalidateOptionsMenu();
	}
	
	/**
	 * Null text goes to setFromText. After loading, the current index is reset to the first item
	 * and the view redrawn. A JSON parse failure is only printed, and the redraw is skipped
	 * because it sits inside the try.
	 */
	protected void parseExpression(String text) {
	    try {
            if (text != null && text.startsWith("{")) {
                expression.loadJson(text);
            } else {
                expression.setFromText(text);
            }
            expression.setCurrentIndex(0);
			updateMathView();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		
		if (!viewMissing) {
			FragmentActivity activity = getActivity();

	        // Set the activity title.
			if (!dualPane)
	        	activity.setTitle(R.string.expression_text);
	        
	        View v = getView();
			setHasOptionsMenu(true);

			nameEdit = (EditText) v.findViewById(R.id.libName);
			descriptionEdit = (EditText) v.findViewById(R.id.libDescription);
			expressionEdit = (EditText) v.findViewById(R.id.libExpression);
			
	    	// setupKeyboard runs only when the expression field exists; otherwise the drawer view
	    	// is hidden.
	    	if (expressionEdit != null)
	    		setupKeyboard();
	    	else {
				drawerView = (DrawerView) getView().findViewById(R.id.drawerView);
				if (drawerView != null)
					drawerView.setVisibility(View.GONE);
	    	}
	    	
			nameEdit.requestFocus();

			// Names are limited to identifier characters and 20 characters, the same limit the
			// validator is given.
			InputFilter[] filters = new InputFilter[] {
					new IdentifierInputFilter(true),
					new InputFilter.LengthFilter(20)
			};
			addFilters(nameEdit, filters);
			nameValidator = new NameValidator(nameEdit, 20, true);
			
			expression = new HistoryExprList("");
			if (expressionEdit != null && keyboard != null) {
				textListener = new EditTextWatcher(expression, expressionEdit);
				textListener.setCapped(false);
				// Expression length is capped at DeviceLicense.getSampleLimit().
				textListener.setMaxLength(DeviceLicense.getSampleLimit());
				InputFilter[] filters2 = new InputFilter[] {
						new CharNormalizeFilter(),
						textListener
				};
				expressionEditor = new InputHandler(expressionEdit, filters2);
				expressionEditor.setDelegate(textListener);
				// Each field gets its own keyboard input; the expression field is driven by the
				// text watcher itself.
				keyboard.attach(activity, nameEdit, new EditableInput(null, 20));
				keyboard.attach(activity, descriptionEdit, new EditableInput());
				keyboard.attach(activity, expressionEdit, textListener);
			}
			
			Bundle args = getArguments();
            type = args.getString("type");
			expressionText = args.getString("history");
			if (expressionText != null) {
				parseExpression(expressionText);
				
				activity.setTitle(R.string.save_to_library_menu);
				fromHistory = true;
			}
			
			restoreState(savedState);
			
			if (savedState == null) {
				String name = args.getString("name");
                if (name != null)
                    nameEdit.setText(name);
			}
		}
	}
}
