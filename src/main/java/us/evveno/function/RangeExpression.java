package us.evveno.function;

import us.evveno.a.function.MatrixUtils;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.ExprWrapper;

/**
 * A node that is not a number expression, such as a matrix, wrapped to stand as the argument of a
 * list function like sort or mean, which take its elements one by one.
 */
public class RangeExpression extends ExprWrapper<Node> implements Expression {

    public RangeExpression(Node wrapped) {
        super(wrapped);
    }

    /**
     * Only a range that evaluates to a single number has a number value.
     */
    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        Evaluated value = wrapped.evaluate(ctx);
        if (value instanceof AbstractNumber) {
            return (AbstractNumber) value;
        }
        throw sneakyThrow(new CalcException("Expected number: " + wrapped));
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        throw new CalcException("Not supported");
    }

    @Override
    public Expression derivative(Variable var) {
        throw sneakyThrow(new CalcException("Not supported"));
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        return MatrixUtils.toExpression(wrapped.replace(var, node));
    }

    @Override
    public Expression asNode() {
        return MatrixUtils.toExpression(wrapped.simplify());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
