/*
 * Makes a named variable usable as a matrix expression. evaluate and evaluate2 both resolve the
 * value through the base Variable, return a matrix result as is, wrap a number in a
 * ScalarExpression and reject anything else. Substitution goes through the base replace and is
 * re-wrapped by MatrixUtils.asMatrix.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.UndefinedVariableException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.ResultInfo;

public class MatrixVariable extends Variable implements us.evveno.a.function.Expression {

    public MatrixVariable(String name, Node value) {
        super(name, value);
    }

    public MatrixVariable(String fullName, Node node, ResultInfo info) {
        super(fullName, node, info);
    }

    /**
     * Only the name and value are passed on, not the ResultInfo that the three-argument
     * constructor accepts.
     */
    public MatrixVariable(Variable var) {
        super(var.getName(), var.getValue());
    }

    @Override
    public MatrixExpression expand() {
        // Expansion always fails here; sneakyThrow lets the checked CalcException escape without a
        // throws clause.
        throw sneakyThrow(new CalcException("MatrixVariable"));
    }

    @Override
    public us.evveno.a.function.Expression substitute(Variable var, Node node) {
        // super.replace is called because this class's replace delegates back here and would
        // recurse. The result is re-wrapped so that substitution stays a matrix Expression.
        Node result = super.replace(var, node);
        return MatrixUtils.asMatrix(result);
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public MatrixExpression evaluate2(CalcContext ctx) {
        try {
            Evaluated evaluatedValue = super.evaluate(ctx);
            if (evaluatedValue instanceof MatrixExpression) {
                return (MatrixExpression) evaluatedValue;
            }
            if (evaluatedValue instanceof AbstractNumber) {
                return new ScalarExpression((Expression) evaluatedValue);
            }

            // Any other evaluated type is reported as undefined, and the catch rethrows it and any
            // other throwable without wrapping.
            throw new UndefinedVariableException(this);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        // Both evaluate methods share one path, so a caller gets the same result either way.
        return evaluate2(ctx);
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Matrix;
    }

    @Override
    public Node simplify() {
        return simplify2();
    }

    @Override
    public us.evveno.a.function.Expression simplify2() {
        // Simplifying never changes the variable; only evaluate2 looks up its value.
        return this;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable itself propagates; the RuntimeException
        // return type lets callers write throw.
        throw (T) thrown;
    }
}
