/*
 * Builds the n-by-n identity matrix for an integer argument from 1 to 20. evaluate2 evaluates the
 * argument numerically and throws on a non-integer or out-of-range value. simplify2 produces the
 * matrix only when the argument node is already such an integer, and otherwise keeps an
 * unevaluated identity node. expand runs evaluate2 with a newly constructed context.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.FunctionToken;

/**
 * Identity function implementation.
 *
 */
public class IdentityMatrix extends UnaryFunction<us.evveno.expr.function.Expression,MatrixExpression> implements Expression {

    /**
     * Inclusive upper bound on the size: identity(20) is built, while identity(21) fails with "Out
     * of range".
     */
    private static final IntegerNumber limit = new IntegerNumber(20L);

    public IdentityMatrix(us.evveno.expr.function.Expression operand) {
        super("identity", operand);
    }

    public IdentityMatrix(us.evveno.expr.function.Expression operand, FunctionToken function) {
        super("identity", operand, function);
    }

    @SneakyThrows
    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        if (argument == null) {
            throw new CalcException();
        }
        AbstractNumber result = argument.evaluateNumeric(context);
        if (!NumberUtil.isInteger(result)) {
            throw new CalcException("Not integer");
        }
        IntegerNumber n = NumberUtil.toIntegerNumber(result);
        // sign() <= 0 rejects 0 and negatives, and compare > 0 rejects anything above 20. An
        // argument that evaluates to 3 passes and yields a 3x3 matrix, so the intValue below
        // cannot overflow.
        if (n.sign() <= 0 || n.compare(limit) > 0) {
            throw new CalcException("Out of range");
        }
        return MatrixUtils.identity(n.getValue().intValue());
    }

    @Override
    public Expression substitute(Variable var, Node subExpr) {
        us.evveno.expr.function.Expression expr = argument.substitute(var, subExpr);
        // The comparison is by reference: when substitution leaves the argument untouched, this
        // same node is returned.
        return expr != argument ? new IdentityMatrix(expr) : this;
    }

    @Override
    public Node replace(Variable var, Node subExpr) {
        return substitute(var, subExpr);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluate2(context);
    }

    @Override
    public Node simplify() {
        return simplify2();
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Matrix;
    }

    @SneakyThrows
    @Override
    public Expression simplify2() {
        if (argument == null) {
            throw new CalcException();
        }
        us.evveno.expr.function.Expression result = argument.asNode();
        if (NumberUtil.isInteger(result)) {
            IntegerNumber n = NumberUtil.toIntegerNumber(result);
            if (n.sign() > 0 && n.compare(limit) <= 0) {
                return MatrixUtils.identity(n.getValue().intValue());
            }
        }
        // Non-integer or out-of-range arguments are not rejected here, so identity(0) simplifies
        // to an identity node and only fails when evaluated.
        return new IdentityMatrix(result);
    }

    @Override
    public MatrixExpression expand() {
        return evaluate2(new CalcContext());
    }
}
