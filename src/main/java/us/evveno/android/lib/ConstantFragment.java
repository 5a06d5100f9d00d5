/*
 * Edits one library constant (name, optional subscript, expression, description) stored at the
 * constants content URI. onActivityCreated binds the four fields and wires their input filters,
 * validators, expand toggle and keyboard. On every edit, ConstantTextWatcher rebuilds a
 * "name[subscript]=expression" line into the HistoryExprList and renders it through CMathLoader.
 * Saving checks the name, then checks that the expression evaluates to a number, and rejects
 * built-in symbol names. It then starts a query through queryHandler for a row with the same name
 * and subscript, passing along the values from createValues. loadValues and onSaveValues put
 * stored values back into the fields without firing the watchers' rebuild.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Collection;
import java.util.Collections;

import us.evveno.android.common.R;
import us.evveno.android.editor.EditableInput;
import us.evveno.android.math.Evaluator;
import us.evveno.android.math.HistoryExprList;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.context.ChildContext;
import us.evveno.context.FunctionCall;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.function.ConstantDefinition;
import us.evveno.graph.DisplayOptions;
import us.evveno.mathml.EngineSettings;
import us.evveno.parser.Parser;
import us.evveno.parser.SymbolTable;
import us.evveno.piecewise.MathService;

public class ConstantFragment extends MathEditFragment {
    /**
     * Column order used both for loading rows and for the duplicate-name query in
     * SaveMenuListener.
     */
    private static final String[] projection = new String[] {
        "_id",
        "name",
        "subscript",
        "expression",
        "description"
    };
    private EditText nameField;
    private EditText subscriptField;
    private EditText expressionField;
    private EditText descriptionField;
    /**
     * Both validators are created in onActivityCreated and stay null until it has run past the
     * viewMissing check.
     */
    private NameValidator nameValidator;
    private ExpressionValidator expressionWatcher;
    private boolean expanded;
    private View expandedPanel;
    private ImageView expandButton;

    final class SaveMenuListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menu) {
            // Because of &&, the expression is validated only when the name is valid, so its error
            // mark may not appear alongside a name error.
            boolean valid = nameValidator.isValid() &&
                            expressionWatcher.isValid();
            String name = nameField.getText().toString();
            String subscript = subscriptField.getText().toString();

            // built-in symbols cannot be redefined
            if (valid && SymbolTable.SYMBOLS.containsKey(name) &&
                name.equals(SymbolTable.SYMBOLS.get(name).getName())) {
                // The name must also equal the symbol's own getName(), so a key that maps to a
                // differently named symbol is not blocked here.
                nameField.setError(getString(R.string.name_is_not_unique_text));
                nameField.requestFocus();
                valid = false;
            }

            if (valid) {
                ContentValues values = createValues();
                String selection;
                String[] selectionArgs;
                // When editing, the item's own _id is excluded, so saving an unchanged name and
                // subscript does not match its own row.
                if (isNewItem) {
                    selection = "name = ? and subscript = ?";
                    selectionArgs = new String[] { name, subscript };
                } else {
                    selection = "name = ? and subscript = ? and _id != ?";
                    selectionArgs = new String[] { name, subscript, Long.toString(itemId) };
                }
                // Query token 1 goes out with the field values as the cookie, plus the selection
                // that finds conflicting rows.
                queryHandler.startQuery(1,
                        values, getContentUri(), projection, selection,
                        selectionArgs, null);
            } else {
                Toast.makeText(getActivity(), R.string.not_saved_text, Toast.LENGTH_LONG).show();
            }

            // Returns true so the click counts as handled even when nothing is saved.
            return true;
        }
    }

    /**
     * Passing false to the super constructor makes rejected characters get dropped instead of
     * kept. Newline and '=' are refused because '=' separates name from formula in the preview
     * line.
     */
    static class ConstantNameFilter extends LoginFilter.UsernameFilterGeneric {
        ConstantNameFilter() {
            super(false);
        }

        @Override
        public boolean isAllowed(char c) {
            return c != '\n' && c != '=';
        }
    }

    static class SubscriptFilter extends LoginFilter.UsernameFilterGeneric {
        SubscriptFilter() {
            super(false);
        }

        @Override
        public boolean isAllowed(char c) {
            // Brackets are refused as well, since the subscript is wrapped in '[' and ']' when the
            // preview line is built.
            return c != '[' && c != ']' && c != '\n' && c != '=';
        }
    }

    final class ExpressionValidator implements TextWatcher {
        private final EditText expressionView;
        private final MathService parser;

        public ExpressionValidator(EditText expressionView) {
            this.expressionView = expressionView;
            // Parses with default DisplayOptions, not the fragment's own settings.
            parser = new MathService(new DisplayOptions());
        }

        public boolean isValid() {
            return validate(expressionView.getText());
        }

        protected boolean validate(Editable s) {
            String formula = s.toString();
            // A child of the loader's context whose functions() returns an empty list, so no
            // functions are visible while validating.
            CalcContext ctx = new ChildContext(mathView.getMathLoader().createContext()) {
                @Override
                public Collection<FunctionCall> functions() {
                    return Collections.emptyList();
                }
            };
            String name = nameField.getText().toString();
            // With a name present, the constant being edited is declared in the context with a
            // null value, and its subscript is parsed if given.
            if (name.length() > 0) {
                String subscript = subscriptField.getText().toString();
                Node subscriptExpr = null;
                if (subscript.length() != 0) {
                    subscriptExpr = parser.parseWith(subscript, new Parser());
                }
                ctx.setVariable(new ConstantDefinition(name, subscriptExpr), null);
            }
            AbstractNumber exprValue = evaluateToNumber(formula, ctx);

            // Null means the parse or evaluation failed, or the parsed node was not an Expression.
            boolean valid = exprValue != null;
            if (!valid) {
                expressionView.setError(getActivity().getString(R.string.not_a_constant_expression_text));
                expressionView.requestFocus();
            } else if (expressionView.getError() != null) {
                expressionView.setError(null);
            }
            return valid;
        }

        private AbstractNumber evaluateToNumber(String formula, CalcContext ctx) {
            try {
                Node node = parser.parseWith(formula, new Parser(ctx));
                // Only Expression nodes are evaluated. Any other node kind returns null and counts
                // as invalid.
                return node instanceof Expression ? parser.evaluateExpression((Expression) node, ctx) : null;
            } catch (CalcException | RuntimeException e) {
                return null;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // When attached as a watcher, it re-runs validation after every edit.
            validate(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        }
    }

    /**
     * One instance is attached to each of the name, subscript and expression fields, and all of
     * them rebuild the same preview line.
     */
    private final class ConstantTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = nameField.getText().toString();
            // A name longer than one character clears and disables the subscript, so "ab" cannot
            // carry one, while "c" keeps it enabled.
            if (name.length() > 1) {
                subscriptField.getText().clear();
                subscriptField.setEnabled(false);
            } else {
                subscriptField.setEnabled(true);
            }
            String subscript = subscriptField.getText().toString();
            String formula = expressionField.getText().toString();

            String lastExpr;
            if (name.length() == 0) {
                // For example, name "c", subscript "0" and formula "3e8" give "c[0]=3e8", while an
                // empty name gives "=3e8".
                lastExpr = '=' + formula;
            } else {
                lastExpr = name + (subscript.length() > 0? '[' + subscript + ']' : "") + '=' + formula;
            }
            // Comparing with lastText skips re-rendering when nothing changed. The null check
            // covers edits made before onActivityCreated assigns expression.
            if (!lastText.equals(lastExpr) && expression != null) {
                expression.setItemText(lastExpr, false);
                updateMath(expression, mathView);
                lastText = lastExpr;
            }
        }
    }

    @Override
    protected ContentValues createValues() {
        ContentValues values = new ContentValues();
        if (nameField != null) {
            values.put("name", nameField.getText().toString());
            values.put("subscript", subscriptField.getText().toString());
            values.put("expression", expressionField.getText().toString());
            values.put("description", descriptionField.getText().toString());
        }
        return values;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // With no parent, no view is inflated; onActivityCreated then stops early on viewMissing.
        View root = null;
        if (parent != null) {
            root = inflater.inflate(R.layout.library_constant, parent, false);
        }

        return root;
    }

    @Override
    protected void onFormulaChanged(String newFormula) {
    }

    @Override
    protected Uri getContentUri() {
        return LibraryContract.ConstantsContract.getConstantsUri();
    }

    @Override
    protected String[] getProjection() {
        return projection;
    }

    @Override
    protected DisplayOptions createMathSource(Context context) {
        // Settings are loaded with index 0, then answer display and visual editing are turned off
        // for the preview.
        DisplayOptions source = SettingsPrefs.loadSettings(context, 0);
        source.setShowAnswer(false);
        source.setVisualEditing(false);
        EngineSettings set = new EngineSettings(false, false, true, false, false);
        source.setPrimaryStyle(set);
        return source;
    }

    @Override
    protected Evaluator createEvaluator(DisplayOptions settings) {
        // The loader renders only the single preview line built by ConstantTextWatcher.
        return new CMathLoader(settings);
    }

    @Override
    protected void onNewItem() {
        nameField.getText().clear();
        subscriptField.getText().clear();
        expressionField.getText().clear();
        descriptionField.getText().clear();
        nameField.setError(null);
        subscriptField.setError(null);
        expressionField.setError(null);
    }

    @Override
    protected void onItemLoaded(long id, Object cookie) {
        // Marks the name as not unique and moves focus to it.
        nameField.setError(getActivity().getString(R.string.name_is_not_unique_text));
        nameField.requestFocus();
    }

    @Override
    protected void onSaveValues(ContentValues values) {
        setTextSilently(nameField, values.getAsString("name"));
        setTextSilently(subscriptField, values.getAsString("subscript"));
        setTextSilently(expressionField, values.getAsString("expression"));
        setTextSilently(descriptionField, values.getAsString("description"));
        nameField.setError(null);
        subscriptField.setError(null);
        expressionField.setError(null);
    }

    @Override
    protected void loadValues(Cursor cursor) {
        // getColumnIndexOrThrow throws if a column is absent, and the projection supplies all
        // four.
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String subscript = cursor.getString(cursor.getColumnIndexOrThrow("subscript"));
        String expression = cursor.getString(cursor.getColumnIndexOrThrow("expression"));
        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));

        setTextSilently(nameField, name);
        setTextSilently(subscriptField, subscript);
        setTextSilently(expressionField, expression);
        setTextSilently(descriptionField, description);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.setGroupVisible(R.id.menuActions, true);

        // Both items use id 0 and order 0; each is told apart only by its own click listener.
        MenuItem item = menu.add(R.id.menuActions, 0, 0, R.string.save_button);
        item.setOnMenuItemClickListener(new SaveMenuListener());
        // 2 | 4 combines MenuItem.SHOW_AS_ACTION_ALWAYS with SHOW_AS_ACTION_WITH_TEXT.
        MenuItemCompat.setShowAsAction(item, 2 | 4);

        item = menu.add(R.id.menuActions, 0, 0, R.string.delete_button);
        item.setOnMenuItemClickListener(new DeleteItemListener());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void refreshState() {
        super.refreshState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stops before any findViewById call, which would fail on a missing root view.
        if (viewMissing) {
            return;
        }

        FragmentActivity activity = getActivity();
        // The title is set only in single-pane layout.
        if (!dualPane) {
            activity.setTitle(R.string.constant_text);
        }

        View root = getView();

        setHasOptionsMenu(true);

        nameField = (EditText) root.findViewById(R.id.libName);
        subscriptField = (EditText) root.findViewById(R.id.libSubscript);
        expressionField = (EditText) root.findViewById(R.id.libExpression);
        descriptionField = (EditText) root.findViewById(R.id.libDescription);

        nameField.addTextChangedListener(new ConstantTextWatcher());
        subscriptField.addTextChangedListener(new ConstantTextWatcher());
        expressionField.addTextChangedListener(new ConstantTextWatcher());

        // The length limits of 5, 10 and 50 match the maximum given to NameValidator and the
        // EditableInput limits attached below.
        addFilters(nameField, new InputFilter[] {
                new IdentifierInputFilter(),
                new InputFilter.LengthFilter(5)
        });
        addFilters(subscriptField, new InputFilter[] {
                new SubscriptFilter(),
                new InputFilter.LengthFilter(10)
        });
        // The expression field uses ConstantNameFilter, which blocks newline and '=' only.
        addFilters(expressionField, new InputFilter[] {
                new ConstantNameFilter(),
                new InputFilter.LengthFilter(50)
        });
        nameValidator = new NameValidator(nameField, 5, NameValidator.RESERVED_NAMES);
        expressionWatcher = new ExpressionValidator(expressionField);

        expandedPanel = root.findViewById(R.id.libExpanded);
        expandButton = (ImageView) root.findViewById(R.id.libExpand);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                expandedPanel.setVisibility(expanded? View.VISIBLE : View.GONE);
                expandButton.setImageState(expanded?
                        new int[] { android.R.attr.state_expanded } :
                        new int[] {}, false);
            }
        });

        // The preview line starts empty, and from here on the watchers' null check lets updates
        // through.
        expression = new HistoryExprList("");

        setupKeyboard();
        // setupKeyboard may leave keyboard null, in which case no field gets an attached input.
        if (keyboard != null) {
            keyboard.attach(activity, nameField, new EditableInput(null, 5));
            keyboard.attach(activity, subscriptField, new EditableInput(null, 10));
            keyboard.attach(activity, descriptionField, new EditableInput());
            keyboard.attach(activity, expressionField, new EditableInput(null, 50));
        }

        // State is restored last, after the fields, validators and preview expression all exist.
        restoreState(savedInstanceState);
    }
}
