/*
 * Represents e raised to its argument. Numbers are evaluated by raising the shared value of e to
 * them, and a limit is found by evaluating the argument's limit value the same way. simplify folds
 * exp(0) to one and exp(ln x) to x before it builds a new node.
 */
package us.evveno.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.parser.FunctionToken;

/**
 * The exponential function exp(x) = e^x.
 */
public class Exponential extends AbstractFunction {

    public Exponential(Expression argument) {
        super("exp", argument);
    }

    public Exponential(Expression argument, FunctionToken token) {
        super("exp", argument, token);
    }

    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        // Only the value of the argument's limit is used; the limit point itself plays no part.
        return new LimitValue(evaluateNumeric(argument.getValue()));
    }

    /**
     * exp is its own derivative: exp(u)' = exp(u)*u'.
     */
    @Override
    protected Expression derive(Expression arg) {
        return ComposedFunction.EXPLICIT_FACTORY.create(this, arg);
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        return EulerConstant.E.toValue().pow(n);
    }

    /**
     * exp(0) is 1 and exp(ln x) is x.
     */
    @Override
    protected Expression simplify(Expression arg) {
        // Zero is tested before ln, so exp(0) yields the exact integer one rather than a computed
        // power.
        if (NumberUtil.isZero(arg)) {
            return IntegerNumber.ONE;
        } else if (arg instanceof LnFunction) {
            return ((LnFunction) arg).getArgument();
        }
        return new Exponential(arg);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new Exponential(arg);
    }
}
