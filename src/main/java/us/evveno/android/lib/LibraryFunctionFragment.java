/*
 * Edits a library function made of a name, comma-separated parameters, an expression and a
 * description, with a live preview. onActivityCreated attaches filters and validators, builds the
 * expression list with its text watcher and keyboard, and restores saved state. On first start it
 * also applies the "name" and "expression" arguments. FunctionEvaluator renders the first
 * expression item as name(params) = expression by reading the name and parameter fields directly,
 * and ExpressionWatcher on those two fields redraws the preview when they change. Saving refuses
 * names already taken by a symbol table entry or, through a query, by another row.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.common.R;
import us.evveno.android.editor.CharNormalizeFilter;
import us.evveno.android.editor.EditableInput;
import us.evveno.android.editor.InputHandler;
import us.evveno.android.math.Evaluator;
import us.evveno.android.math.ExprItem;
import us.evveno.android.math.HistoryExprList;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Equation;
import us.evveno.expr.FunctionCall;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.graph.DisplayOptions;
import us.evveno.mathml.FormatterFactory;
import us.evveno.parser.Parser;
import us.evveno.parser.SymbolTable;
import us.evveno.piecewise.MathService;

public class LibraryFunctionFragment extends MathEditFragment  {
	/**
	 * Columns for the functions content URI, used in the name clash query and returned by
	 * getProjection.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "name", "params", "expression", "description"
	};

    EditText expressionEdit;
	private EditText nameEdit;
	private EditText paramsEdit;
	private EditText descriptionEdit;
	private ImageView expandButton;
	private View expandedPanel;
	/**
	 * Whether the extra panel is shown; the expand button toggles it, and onSaveInstanceState here
	 * does not store it.
	 */
	private boolean expanded;
	private NameValidator nameValidator;
	private ExpressionListValidator paramsValidator;
	/**
	 * Set when an expression came in the arguments, so loadValues keeps it instead of the row's
	 * expression.
	 */
	private boolean fromExpression;
	/**
	 * Set at the end of the first onActivityCreated, so the arguments are applied only once.
	 */
	private boolean initialized;
	private InputHandler expressionEditor;

    /**
     * Values handed to the test fragment; created on the first test and stored in the instance
     * state so they survive recreation.
     */
    protected ContentValues testValues;

	/**
	 * Attached to the name and parameter fields, not to the expression field. It pushes the
	 * expression field's text into the list only if that text differs from lastText. It then
	 * always redraws, because FunctionEvaluator reads the name and parameters into the first
	 * item's heading.
	 */
	private final class ExpressionWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			String newText = expressionEdit.getText().toString();
			if (!lastText.equals(newText)) {
				if (expression != null) {
					expression.setItemText(newText, false);
					lastText = newText;
				}
	    	}
			updateMath(expression, mathView);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Beyond the validators, a name whose symbol table entry carries exactly that name is refused.
	 * The clash query then matches any row of that name for a new item, or rows with a different
	 * _id for an existing one.
	 */
	final class SaveFunctionListener implements MenuItem.OnMenuItemClickListener {
    	public boolean onMenuItemClick(MenuItem item) {
            boolean ok = nameValidator.isValid() && paramsValidator.isValid();
            String name = nameEdit.getText().toString();
        	if (ok && SymbolTable.entries.containsKey(name)
        			&& name.equals(SymbolTable.entries.get(name).getName())) {
            	nameEdit.setError(getString(R.string.name_is_not_unique_text));
            	nameEdit.requestFocus();
            	ok = false;
            }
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

                queryHandler.startQuery(1, values, getContentUri(), PROJECTION,
                        selection, selectionArgs, null);
			} else {
                Toast.makeText(getActivity(), R.string.not_saved_text, Toast.LENGTH_LONG).show();
            }
    		return true;
    	}
    }

	/**
	 * Opens LibraryFunctionFragment2 in the details container under the tag "test". The "details"
	 * fragment is removed, and an earlier test fragment is popped first so tests do not pile up.
	 * The new test goes on the back stack, so back returns to the editor.
	 */
	final class TestMenuListener implements MenuItem.OnMenuItemClickListener {
    	public boolean onMenuItemClick(MenuItem item) {
            boolean ok = nameValidator.isValid() && paramsValidator.isValid();
            if (ok) {
	            FragmentManager fragmentMgr = getFragmentManager();
		        FragmentTransaction ft = fragmentMgr.beginTransaction();
		        ft.remove(fragmentMgr.findFragmentByTag("details"));
		        LibraryFunctionFragment2 details = (LibraryFunctionFragment2) fragmentMgr.findFragmentByTag("test");
		        if (details != null)
		        	fragmentMgr.popBackStackImmediate();
	            details = new LibraryFunctionFragment2();
	            Bundle args = new Bundle();
	            args.putString("name", nameEdit.getText().toString());
	            args.putString("params", paramsEdit.getText().toString());
	            args.putString("expression", expression.getText());
			    // Height of the row that holds the parameters field, handed on in the arguments.
			    args.putInt("argHeight", ((View) paramsEdit.getParent()).getHeight());
			    args.putInt("group", getGroup());
			    args.putLong("id", getItemId());
			    args.putBoolean("dualPane", dualPane);
				details.setArguments(args);
	            if (testValues == null)
	                testValues = new ContentValues();
				// Each test fragment receives this same ContentValues object rather than a new
				// one.
				details.initialValues = testValues;
	            ft.add(R.id.details, details, "test");
				ft.addToBackStack("test");
		        ft.commit();
            }
    		return true;
    	}
    }

	@Override
	protected ContentValues createValues() {
		ContentValues values = new ContentValues();
		if (nameEdit != null) {
			values.put("name", nameEdit.getText().toString());
			values.put("params", paramsEdit.getText().toString());
			values.put("expression", expression.getText());
			values.put("description", descriptionEdit.getText().toString());
		}
		return values;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return container == null ? null :
	        inflater.inflate(R.layout.library_function, container, false);
	}

	@Override
	protected Evaluator createEvaluator(DisplayOptions settings) {
		return new FunctionEvaluator(settings);
	}
	
	@Override
	protected void onNewItem() {
		nameEdit.getText().clear();
		paramsEdit.getText().clear();
		expressionEdit.getText().clear();
		descriptionEdit.getText().clear();
		nameEdit.setError(null);
		paramsEdit.setError(null);
		expressionEdit.setError(null);
		if (textListener != null) {
			textListener.setMode(false);
		}
	}

	@Override
	protected void onItemLoaded(long itemId, Object waitId) {
		nameEdit.setError(getActivity().getString(R.string.name_is_not_unique_text));
		nameEdit.requestFocus();
	}

	@Override
	protected void onSaveValues(ContentValues values) {
        parseExpression(values.getAsString("expression"));
        
        setTextSilently(nameEdit, values.getAsString("name"));
        setTextSilently(paramsEdit, values.getAsString("params"));
        setTextSilently(descriptionEdit, values.getAsString("description"));
        
		nameEdit.setError(null);
		paramsEdit.setError(null);
		expressionEdit.setError(null);
	}
	
	@Override
	protected void loadValues(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String paramStr = cursor.getString(cursor.getColumnIndexOrThrow("params"));
        String exprStr = cursor.getString(cursor.getColumnIndexOrThrow("expression"));
        String desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		setTextSilently(nameEdit, name);
        setTextSilently(paramsEdit, paramStr);
        setTextSilently(descriptionEdit, desc);
        if (!fromExpression)
            parseExpression(exprStr);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    menu.setGroupVisible(R.id.menuActions, true);
	    MenuItem item = menu.add(R.id.menuActions, 0, 0, R.string.save_button);
	    item.setOnMenuItemClickListener(new SaveFunctionListener());
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

	    item = menu.add(R.id.menuActions, 0, 0, R.string.test_button);
	    item.setOnMenuItemClickListener(new TestMenuListener());
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	    item = menu.add(R.id.menuActions, 0, 0, R.string.delete_button);
	    item.setOnMenuItemClickListener(new DeleteItemListener());
	    
	    super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	protected String[] getProjection() {
		return PROJECTION;
	}

	@Override
	protected Uri getContentUri() {
        return LibraryContract.FunctionsContract.getFunctionsUri();
	}

	@Override
	protected void refreshState() {
		super.refreshState();
	}
	
	@Override
	protected MathViewCallbacks createMathListener() {
		return new MathViewCallbacks() {
			public void onEntryUpdated(String matchingSelection,
					int selectionStart, int selectionEnd) {
				// Focus moves to the expression field first so the selection appears there.
				if (!expressionEdit.hasFocus()) {
					expressionEdit.requestFocus();
				}
				// Only the low 12 bits hold the text offset.
				int selStart = Math.min(selectionStart & 0xFFF, expressionEdit.length());
				// Both ends are masked and then clamped to the field length: 0x1005 masks to 5,
				// and in a three-character field that becomes 3.
				int selEnd = Math.min(selectionEnd & 0xFFF, expressionEdit.length());
				Selection.setSelection(expressionEdit.getEditableText(), selStart, selEnd);
				// Scrolls so the start and then the end of the selection are on screen.
				expressionEdit.bringPointIntoView(selStart);
				expressionEdit.bringPointIntoView(selEnd);
			}
		};
	}

	@Override
	protected DisplayOptions createMathSource(Context context) {
		DisplayOptions calculator = SettingsPrefs.loadSettings(context, 0);
		calculator.setShowAnswer(false);
		calculator.setLocalEvaluation(true);
		calculator.setHistorySize(1);
		return calculator;
	}

	@Override
	protected void onFormulaChanged(String newText) {
		lastText = newText;
		setTextSilently(expressionEdit, lastText);
	}
	
	@Override
	protected void restoreState(Bundle state) {
		super.restoreState(state);
		if (state != null) {
			if (expression != null) {
                int selected = state.getInt("selected");
                expression.setCurrentIndex(selected);
			}
			testValues = (ContentValues) state.getParcelable("testValues");
		}
	}
	
	/**
	 * No JSON form is recognised here, unlike in the expression fragment; the text goes to the
	 * watcher as it is.
	 */
	protected void parseExpression(String text) {
		textListener.setExpression(text);
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		
		if (!viewMissing) {
			FragmentActivity activity = getActivity();

	        // Set the activity title.
			if (!dualPane)
	        	activity.setTitle(R.string.function_text);

	        View v = getView();
			setHasOptionsMenu(true);

			nameEdit = (EditText) v.findViewById(R.id.libName);
			paramsEdit = (EditText) v.findViewById(R.id.libParameters);
			expressionEdit = (EditText) v.findViewById(R.id.libExpression);
			descriptionEdit = (EditText) v.findViewById(R.id.libDescription);
			
			// Changes to the name or parameters redraw the preview heading.
			nameEdit.addTextChangedListener(new ExpressionWatcher());
			paramsEdit.addTextChangedListener(new ExpressionWatcher());
			
			// Names take identifier characters up to 10, the validator's limit; parameters take
			// letters, digits and commas up to 25.
			InputFilter[] filters = new InputFilter[] {
					new IdentifierInputFilter(),
					new InputFilter.LengthFilter(10)
			};
			addFilters(nameEdit, filters);
			filters = new InputFilter[] {
					new ParamsFilter(),
					new InputFilter.LengthFilter(25)
			};
			addFilters(paramsEdit, filters);
			nameValidator = new NameValidator(nameEdit, 10, NameValidator.RESERVED_NAMES);
			paramsValidator = new ExpressionListValidator(paramsEdit);

			expandedPanel = v.findViewById(R.id.libExpanded);
			expandButton = (ImageView) v.findViewById(R.id.libExpand);
			expandButton.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	expanded = !expanded;
			    	expandedPanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
			    	expandButton.setImageState(expanded ? 
			    			new int[] { android.R.attr.state_expanded } : new int[0], false);
			    }
			});
			
			expression = new HistoryExprList("");
			textListener = new EditTextWatcher(expression, expressionEdit);
			textListener.setCapped(false);
			textListener.setMaxLength(200);
			// Braces are refused in the expression field, and characters are normalised before the
			// watcher receives them.
			InputFilter[] filters2 = new InputFilter[] {
					new NoBracesFilter(),
					new CharNormalizeFilter(),
					textListener
			};
			expressionEditor = new InputHandler(expressionEdit, filters2);
			expressionEditor.setDelegate(textListener);
			setupKeyboard();
			
			if (keyboard != null) {
				keyboard.attach(activity, nameEdit, new EditableInput(null, 20));
				keyboard.attach(activity, paramsEdit, new EditableInput());
				keyboard.attach(activity, descriptionEdit, new EditableInput());
				keyboard.attach(activity, expressionEdit, textListener);
			}
			
			restoreState(savedState);
			
			if (!initialized && savedState == null) {
				Bundle args = getArguments();
				String name = args.getString("name");
                if (name != null)
                    nameEdit.setText(name);
                String func = args.getString("expression");
                if (func != null) {
                	parseExpression(func);
                	fromExpression = true;
                }
			}
			initialized = true;
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
    	if (!viewMissing) {
			if (expression != null)
				outState.putInt("selected", expression.getCurrentIndex());
			if (testValues != null)
				outState.putParcelable("testValues", testValues);
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		if (expressionEditor != null)
			expressionEditor.attach(expressionEdit);
	}
	
	/**
	 * Allows only letters, digits and commas, so parameters arrive as a plain comma list such as
	 * "x,y".
	 */
	static class ParamsFilter extends LoginFilter.UsernameFilterGeneric {
	    ParamsFilter() {
	        super(false);
	    }

		@Override
		public boolean isAllowed(char c) {
			return Character.isLetter(c) || c == ',' || Character.isDigit(c);
		}
	}

	/**
	 * Refuses '{' and '}' anywhere in entered expression text.
	 */
	static class NoBracesFilter extends LoginFilter.UsernameFilterGeneric {
	    NoBracesFilter() {
	        super(false);
	    }

		@Override
		public boolean isAllowed(char c) {
			return c != '{' && c != '}';
		}
	}

	/**
	 * Builds the preview by only parsing and formatting each item; no answer is computed.
	 */
	class FunctionEvaluator extends Evaluator {
		private MathService parser;
		private DisplayOptions calculator;
		
		public FunctionEvaluator(DisplayOptions settings) {
			calculator = settings;
			parser = new MathService(settings);
		}

		@Override
		public CalcContext createContext() {
			return AppEnvironment.createCalculatorBackend();
		}

		@Override
		public CalcContext evaluateItem(ExprItem item, CalcContext context) {
			return null;
		}
		
		/**
		 * Creates a fresh context, then parses each item with its own Parser over that shared
		 * context and stores either the formatted text or the error on the item. Returns false as
		 * soon as the context reports done, and true after the last item.
		 */
		@Override
		public boolean evaluate(List<ExprItem> items, EvalState state) {
			EvalState initState = state;
			state.context = createContext();
			CalcContext context = initState.context;

			for (int i = 0, size = items.size(); i < size; ++i) {
				ExprItem holder = items.get(i);
				String input = holder.getLabel();
				String output = null;
				try {
					Parser localParser = new Parser(context, calculator);
					Node node = parser.parseWith(input, localParser);
					if (i == 0) {
						// The first item is shown as "name(params) = expression".
						String name = nameEdit.getText().toString();
						if (TextUtils.isEmpty(name))
							name = "?";
						List<Node> args = new ArrayList<Node>();
						String params = paramsEdit.getText().toString();
						if (!TextUtils.isEmpty(params)) {
							// For name "f" and params "x,y" the heading reads f(x,y) = expression,
							// and an empty name shows "?". String.split drops trailing empty
							// pieces, so "x,y," also gives two variables.
							String[] arr = params.split(",");
							for (String var : arr)
								args.add(new Variable(var, null));
						}
						// The context FunctionCall takes the raw list, while the expression
						// FunctionCall gets its own copy of the arguments.
						us.evveno.context.FunctionCall funcCall = new us.evveno.context.FunctionCall(name, (List) args);
						ArrayList<Node> argsCopy = new ArrayList<Node>(args);
						FunctionCall call = new FunctionCall(funcCall, argsCopy);
						node = new Equation(call, parser.wrapInput(node, localParser.endLocation()));
					} else {
						node = parser.wrapInput(node, localParser.endLocation());
					}
					// Every item, heading or not, gets its label attached before it is formatted.
					node = localParser.attachLabel(node);
					
					output = FormatterFactory.create(calculator).format(node);
					// Start and end state are both the shared context, on success and on failure.
					holder.setStartState(context);
					holder.setEndState(context);
					holder.setDisplayText(output);
					holder.setError((LogMessage) null);
					Log.d("FMathLoader", "=" + output);
				} catch (RuntimeException ex) {
					Log.e("FMathLoader", ex.getMessage(), ex);
					LogMessage error = new LogMessage(input, ex);
					holder.setStartState(context);
					holder.setEndState(context);
					holder.setDisplayText((String) null);
					holder.setError(error);
				}

				if (state.context.isDone())
					return false;
			}
			return true;
		}

		@Override
		public boolean evaluateUpTo(List<ExprItem> items,
				EvalState state, int end) {
			return false;
		}

		@Override
		public DisplayOptions getSettings() {
			return calculator;
		}
		
	}
}
