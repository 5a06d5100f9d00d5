/*
 * Validates a comma-separated list of parameter names typed into an EditText. It registers itself
 * as a TextWatcher, so each edit is rechecked. Each non-empty piece is parsed with Parser. A plain
 * variable is accepted once, a comparison is split into its two sides, and anything else or a
 * repeat puts an error on the field. When every piece passes, validate rewrites the field to the
 * accepted names joined by single commas. The static isValidList applies the same uniqueness test
 * without touching any view.
 */
package us.evveno.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.ComparisonNode;
import us.evveno.parser.Parser;
import us.evveno.android.common.R;

public class ExpressionListValidator implements TextWatcher {
    private final EditText expressionField;

    ExpressionListValidator(EditText expressionField) {
        super();
        this.expressionField = expressionField;
        expressionField.addTextChangedListener(this);
    }

    /**
     * Null or empty text skips the loop and returns true. Otherwise every non-empty piece must
     * parse to a variable not seen earlier in the list, and the first piece that fails returns
     * false. Empty pieces, such as the middle of "a,,b", are ignored.
     */
    public static boolean isValidList(String text) {
        boolean valid = false;

        if (!TextUtils.isEmpty(text)) {
            String[] exprs = text.split(",");
            Parser parser = new Parser();
            HashSet<String> variables = new HashSet<String>();

            for (String expr : exprs) {
                if (expr.length() != 0) {
                    if (!isUniqueVariable(parser, expr, variables)) {
                        return valid;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns true only when expr parses to a Variable whose string form is not yet in variables,
     * and then adds it. Unlike collectVariables, a ComparisonNode is rejected here. A parse
     * failure is printed and yields false.
     */
    public static boolean isUniqueVariable(Parser parser, String expr, Set<String> variables) {
        boolean valid = false;

        try {
            Node node = parser.parse(expr);
            if (node instanceof Variable) {
                String variable = node.toString();
                if (!variables.contains(variable)) {
                    variables.add(variable);
                    valid = true;
                }
            }
        } catch (CalcException e) {
            e.printStackTrace();
        }

        return valid;
    }

    public boolean isValid() {
        return validate(expressionField.getText());
    }

    /**
     * Rebuilds the text in sb from the accepted names. For example, "a,,b" is rebuilt as "a,b"
     * because the empty piece adds nothing and names are joined with one comma. Empty text passes,
     * and any error is cleared.
     */
    protected boolean validate(Editable exprEdit) {
        boolean valid = false;

        if (exprEdit.length() > 0) {
            String text = exprEdit.toString();
            StringBuilder sb = new StringBuilder();
            String[] exprs = text.split(",");
            Parser parser = new Parser();
            HashSet<String> variables = new HashSet<String>();

            for (String expr : exprs) {
                if (expr.length() != 0) {
                    // Returning at the first bad piece leaves the error that collectVariables set
                    // and skips the rewrite, so the user's text stays as typed.
                    if (!collectVariables(parser, expr, sb, variables)) {
                        return valid;
                    }
                }
            }

            // Keep a trailing comma so the next name can be typed.
            if (text.endsWith(",")) {
                sb.append(",");
            }

            // Replacing the Editable fires afterTextChanged again. Writing only when the rebuilt
            // text differs keeps that nested pass from replacing the text again.
            if (!sb.toString().equals(text)) {
                exprEdit.replace(0, exprEdit.length(), sb);
            }
        }

        // Reached only when the list passed or was empty, so a stale error from an earlier edit is
        // removed.
        if (expressionField.getError() != null) {
            expressionField.setError(null);
        }

        return true;
    }

    /**
     * Recursive. A ComparisonNode is handled by re-parsing the string form of its left side, then
     * its right side, and both must pass. If the left side passes and the right fails, the left
     * name stays in sb and variables. A non-variable sets the invalid error, and a repeated
     * variable sets the duplicate error. A new variable is appended, with a comma before it unless
     * it is the first.
     */
    protected boolean collectVariables(Parser parser, String expr, StringBuilder sb,
            Set<String> variables) {
        boolean valid = false;

        try {
            Node node = parser.parse(expr);

            if (node instanceof ComparisonNode) {
                ComparisonNode comp = (ComparisonNode) node;
                valid = collectVariables(parser, comp.getLeft().toString(), sb, variables)
                        && collectVariables(parser, comp.getRight().toString(), sb, variables);
            } else if (!(node instanceof Variable)) {
                expressionField.setError(expressionField.getContext().getString(
                        R.string.invalid_parameter_text, expr));
            } else {
                String variable = node.toString();
                if (variables.contains(variable)) {
                    expressionField.setError(expressionField.getContext().getString(
                            R.string.duplicate_parameter_text, expr));
                } else {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(variable);
                    variables.add(variable);
                    valid = true;
                }
            }
        } catch (CalcException e) {
            e.printStackTrace();
            expressionField.setError(expressionField.getContext().getString(
                    R.string.invalid_parameter_text, expr));
        }

        return valid;
    }

    /**
     * The result of validate is dropped here. Callers read it through isValid.
     */
    public void afterTextChanged(Editable s) {
        validate(s);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
