/*
 * Evaluation error naming the variable that had no binding; the variable is kept so callers can
 * inspect it.
 */
package us.evveno.expr;

public class UndefinedVariableException extends CalcException {
    private Variable variable;
    public UndefinedVariableException(Variable variable) {
        super("Undefined variable: " + variable);
        this.variable = variable;
    }
    public Variable getVariable() {
        return variable;
    }
}
