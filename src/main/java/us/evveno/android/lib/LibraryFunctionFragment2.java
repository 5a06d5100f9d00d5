/*
 * Lets the user try a library function on sample arguments. onActivityCreated reads the function's
 * name, parameter list and body from the fragment arguments and builds a FunctionCall from them.
 * It also adds one EditText for each parameter that parses as a Variable. Every edit runs
 * updateMathView, which joins the editor texts into a call such as f(2,3), puts it in the shared
 * expression and re-renders it; the evaluator from createEvaluator adds the function to each
 * context so the call can be answered. Editor texts move in and out of ContentValues under the
 * tags arg0, arg1 and so on, and SelectionHandler maps a cursor in the rendered call back to the
 * editor it falls in. The other view methods index the lists that onActivityCreated fills, so it
 * has to run first.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.common.R;
import us.evveno.android.editor.EditableInput;
import us.evveno.android.math.ExprItem;
import us.evveno.android.math.Evaluator;
import us.evveno.android.math.HistoryExprList;
import us.evveno.android.math.RemoteEvaluator;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.context.ChildExecutorContext;
import us.evveno.context.ExecutorContext;
import us.evveno.context.FunctionCall;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.mathml.EngineSettings;
import us.evveno.graph.DisplayOptions;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathService;

public class LibraryFunctionFragment2 extends MathEditFragment {

    private String functionName;
    private String paramNames;
    private String expressionText;
    /**
     * Built once from the name, parameters and body; it may be null, so it is added to an
     * evaluation context only when present.
     */
    private FunctionCall function;
    private MathService parser;
    /**
     * Parsed parameters in order; argEditors and argOffsets hold one entry per accepted parameter,
     * at the same index.
     */
    private List<Variable> arguments;
    private List<EditText> argEditors;
    /**
     * For each editor, the position in the call text just past its argument; updateMathView
     * rewrites these and SelectionHandler reads them.
     */
    private List<Integer> argOffsets;

    /**
     * Keys are the editor tags, so argument i is stored under "arg" plus i. Before
     * onActivityCreated there are no editors and the result is empty, and the disabled placeholder
     * used for a parameterless function is never stored.
     */
    @Override
    protected ContentValues createValues() {
        ContentValues values = new ContentValues();

        if (argEditors != null) {
            for (EditText argEditor : argEditors) {
                values.put(argEditor.getTag().toString(), argEditor.getText().toString());
            }
        }

        return values;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container there is nothing to attach a view to, so no view is made.
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.library_function_test, container, false);
    }

    /**
     * Handles the edit menu item by leaving this screen; the click counts as handled only if a
     * back-stack entry was actually popped.
     */
    final class EditMenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    protected Evaluator createEvaluator(DisplayOptions displayOptions) {
        // Each evaluation gets a new context. It is a child of the library's context when
        // one exists, otherwise a fresh one, and the tested function is added so calls to it
        // resolve.
        return new RemoteEvaluator(displayOptions) {
            @Override
            public CalcContext createContext() {
                CalcContext context;
                if (AppEnvironment.libraryCache != null) {
                    CalcContext parentContext = AppEnvironment.libraryCache.getLibrary();
                    if (parentContext != null) {
                        context = new ChildExecutorContext(parentContext);
                    } else {
                        context = new ExecutorContext();
                    }
                } else {
                    context = new ExecutorContext();
                }

                if (function != null) {
                    context.addFunction(function);
                }

                return context;
            }
        };
    }

    /**
     * Needs argEditors to be filled already; the disabled placeholder for a parameterless function
     * is not in the list and is left alone.
     */
    @Override
    protected void onNewItem() {
        // clear out all edit fields
        for (EditText argEditor : argEditors) {
            argEditor.getText().clear();
            argEditor.setError(null);
        }
    }

    /**
     * Copies values into the editors: each editor takes the string stored under its own tag, and a
     * missing key empties the editor, so no old text survives for arguments absent from the map.
     */
    @Override
    protected void onSaveValues(ContentValues values) {
        for (EditText argEditor : argEditors) {
            String tag = argEditor.getTag().toString();
            String value = values.getAsString(tag);
            if (value == null) {
                value = "";
            }
            setTextSilently(argEditor, value);
            argEditor.setError(null);
        }
    }

    /**
     * Cursor rows are not read here; argument values reach the editors only through onSaveValues.
     */
    @Override
    protected void loadValues(Cursor cursor) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add the menu items for the action bar
        menu.setGroupVisible(R.id.menuActions, true);
        // Both items get id 0, so onOptionsItemSelected cannot tell them apart and they act only
        // through their own click listeners.
        MenuItem editItem = menu.add(R.id.menuActions, 0, 0, R.string.edit_button);
        MenuItem saveItem = menu.add(R.id.menuActions, 0, 0, R.string.reset_button);

        editItem.setOnMenuItemClickListener(new EditMenuClickListener());
        saveItem.setOnMenuItemClickListener(new SaveItemListener());

        MenuItemCompat.setShowAsAction(editItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(saveItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation pops the back stack only in single-pane layout; in dual pane, or when
        // nothing was popped, the base class handles the item.
        if (item.getItemId() == android.R.id.home) {
            if (!dualPane && getFragmentManager().popBackStackImmediate()) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String[] getProjection() {
        return null;
    }

    @Override
    protected Uri getContentUri() {
        return LibraryContract.FunctionsContract.getFunctionsUri();
    }

    @Override
    protected MathViewCallbacks createMathListener() {
        return new SelectionHandler();
    }

    private class SelectionHandler extends MathViewCallbacks {
        @Override
        public void onEntryUpdated(String text, int selStart, int selEnd) {
            // Only the low 12 bits of each position are kept, so both values fall between 0 and
            // 4095.
            selStart = selStart & 0xfff;
            selEnd = selEnd & 0xfff;

            // Finds the first argument whose end offset is at or past the selection end. Example:
            // for f(12,3) the offsets are 4 and 6; with selEnd 6 the first is skipped, the second
            // gives textOffset 6 - 1 = 5, and the caret lands at position 1 in the second editor.
            // A selection past the last offset, such as after the closing parenthesis, matches no
            // editor and changes nothing.
            for (int index = 0; index < argOffsets.size(); index++) {
                Integer offset = argOffsets.get(index);
                if (offset < selEnd) {
                    continue;
                }
                EditText editText = argEditors.get(index);
                // The stored offset marks where the argument ends, so subtracting its length gives
                // where it starts in the call text.
                int textOffset = offset - editText.length();

                // Clamped so that a selection reaching into the name, a comma or an earlier
                // argument still maps to a position inside this editor.
                selStart = Math.max(selStart - textOffset, 0);
                selEnd = Math.max(Math.min(selEnd - textOffset, editText.length()), 0);
                if (!editText.hasFocus()) {
                    editText.requestFocus();
                }

                // Only a caret at the local end is set; selStart is used just to scroll its point
                // into view.
                Selection.setSelection(editText.getEditableText(), selEnd, selEnd);

                editText.bringPointIntoView(selStart);
                editText.bringPointIntoView(selEnd);

                break;
            }
        }
    }

    @Override
    protected void updateMathView() {
        // Builds name(arg0,arg1,...) from the editors; with no editors it yields name().
        StringBuilder sb = new StringBuilder(functionName);
        sb.append("(");
        int cursorPosition = -1;
        for (int index = 0; index < argEditors.size(); index++) {
            if (index > 0) {
                sb.append(",");
            }

            EditText editor = argEditors.get(index);
            if (editor.isFocused()) {
                // Caret position in the whole call: the length built so far plus the caret inside
                // the focused editor. For f(12,3) with the caret after the 3, that is 5 + 1 = 6.
                cursorPosition = sb.length() + Selection.getSelectionEnd(editor.getText());
            }

            sb.append(editor.getText().toString());
            // Records where this argument ends, for SelectionHandler.
            argOffsets.set(index, sb.length());
        }
        sb.append(")");

        // An empty function name shows nothing rather than a bare pair of parentheses.
        String text = functionName.length() > 0 ? sb.toString() : "";
        // Re-renders only when the text changed, so a caret move alone does not update the view.
        // The null check covers text changes that arrive before onActivityCreated creates
        // expression.
        if (!lastText.equals(text) && expression != null) {
            expression.setItemText(text, false);
            // The caret in the rendered call is set only when one of the editors has focus.
            if (cursorPosition != -1) {
                ExprItem current = (ExprItem)expression.getCurrent();
                current.setSelection(cursorPosition);
                current.setCursor(cursorPosition);
            }
            updateMath(expression, mathView);
            lastText = text;
        }
    }

    @Override
    protected DisplayOptions createMathSource(Context context) {
        // Starts from the saved settings, then forces answers on, plain rather than visual editing
        // and local evaluation for this screen.
        DisplayOptions displayOptions = SettingsPrefs.loadSettings(context, 0);
        displayOptions.setShowAnswer(true);
        displayOptions.setVisualEditing(false);
        displayOptions.setLocalEvaluation(true);
        displayOptions.setPrimaryStyle(new EngineSettings(true, false, true, false, false));
        return displayOptions;
    }

    @Override
    protected void onFormulaChanged(String formula) {
    }

    /**
     * Merges the current editor texts into initialValues, so onActivityCreated can refill the
     * editors when the view is rebuilt without a saved state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (!viewMissing && initialValues != null) {
            initialValues.putAll(createValues());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a view there are no widgets to build, and the lists and function stay null.
        if (viewMissing) {
            return;
        }

        int index;

        Bundle args = getArguments();
        functionName = args.getString("name");
        paramNames = args.getString("params");
        expressionText = args.getString("expression");

        arguments = new ArrayList<Variable>();
        argEditors = new ArrayList<EditText>();
        argOffsets = new ArrayList<Integer>();
        // This MathService only builds the function; the parameters below are parsed with a
        // separate Parser.
        parser = new MathService(new DisplayOptions());
        function = parser.buildFunction(functionName, paramNames, expressionText);

        if (!dualPane) {
            getActivity().setTitle(R.string.function_text);
        }

        View root = getView();

        setHasOptionsMenu(true);

        index = 0;

        View argsPane = root.findViewById(R.id.libArguments);
        LinearLayout argLayout = (LinearLayout)argsPane.findViewById(R.id.libArgLayout);
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        BaseLibraryActivity activity = (BaseLibraryActivity)getActivity();

        if (paramNames != null && paramNames.length() > 0) {
            // Parameters are split on commas and trimmed. Empty pieces, and pieces that do not
            // parse to a Variable, get no editor, so index counts only accepted parameters and the
            // tags stay consecutive. Example: "x, ,y" yields arg0 for x and arg1 for y, provided
            // both parse as Variables.
            String[] arguments = paramNames.split(",");

            Parser parser = new Parser();
            for (String argument : arguments) {
                argument = argument.trim();
                if (argument.length() > 0) {
                    try {
                        Node parameter = parser.parse(argument);
                        if (parameter instanceof Variable) {
                            Variable argVariable = (Variable)parameter;
                            // this. is needed because the local array above hides the field of the
                            // same name.
                            this.arguments.add(argVariable);

                            View argView = inflater.inflate(R.layout.library_function_arg, argLayout, false);
                            TextView argName = (TextView) argView.findViewById(R.id.libArgName);
                            argName.setText(argument + "=");

                            EditText argValue = (EditText) argView.findViewById(R.id.libArgValue);
                            argValue.setTag("arg" + index);
                            // All editors share one view id, so their texts are kept only in the
                            // "values" state under their tags, which restoreState puts back.
                            argValue.setSaveEnabled(false);
                            argValue.addTextChangedListener(new ArgTextWatcher());
                            argLayout.addView(argView);
                            argEditors.add(argValue);
                            argOffsets.add(0);

                            // The keyboard is set up once, before the first editor is attached to
                            // it, and that first editor then takes focus.
                            if (index  == 0) {
                                setupKeyboard();
                            }
                            keyboard.attach(activity, argValue, new EditableInput());

                            if (index == 0) {
                                argValue.requestFocus();
                            }
                            index++;
                        }
                    } catch (CalcException e) {
                        // A parameter that fails to parse is logged and skipped, and index does
                        // not advance.
                        e.printStackTrace();
                    }
                }
            }
        }

        // The placeholder stays out of argEditors and argOffsets, so createValues and
        // updateMathView ignore it and the call reads name().
        if (index == 0) {
            // no arguments, have to add a phony one
            View argView = inflater.inflate(R.layout.library_function_arg, argLayout, false);
            TextView argName = (TextView) argView.findViewById(R.id.libArgName);
            argName.setText("x=");
            argName.setEnabled(false);

            EditText argValue = (EditText) argView.findViewById(R.id.libArgValue);
            argValue.setTag("arg0");
            argValue.setHint(null);
            argValue.setEnabled(false);

            setupKeyboard();

            argLayout.addView(argView);
        } else if (index > 2) {
            // make the arguments view a little bit taller
            int viewHeight = args.getInt("argHeight");
            // 5 dp converted to pixels. Example: with argHeight 100 and a display density of 2 the
            // pane becomes 100 * 2 + 10 = 210 pixels high.
            int extraHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
            argsPane.getLayoutParams().height = viewHeight * 2 + extraHeight;
        }

        // Created only after the editors exist; until then updateMathView skips rendering.
        expression = new HistoryExprList("");
        restoreState(savedInstanceState);

        isNewItem = true;

        // Initial values fill the editors only on a fresh start; after a restore, restoreState has
        // already put the texts back.
        if (savedInstanceState == null && initialValues != null) {
            onSaveValues(initialValues);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Renders the current call on every resume, including the first one after the editors are
        // built.
        if (!viewMissing) {
            updateMathView();
        }
    }

    /**
     * Any edit in any argument editor rebuilds the call text and re-renders it if the text
     * changed.
     */
    private final class ArgTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void afterTextChanged(Editable editable) {
            updateMathView();
        }
    }

}
