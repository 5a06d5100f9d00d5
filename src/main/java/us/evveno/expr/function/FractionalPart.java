package us.evveno.expr.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.AbstractFunction;
import us.evveno.function.TruncFunction;
import us.evveno.parser.FunctionToken;

/**
 * The fractional part frac(x) = x - ipart(x), with the sign of x: frac(2.75) = 0.75 and
 * frac(-2.75) = -0.75.
 */
public class FractionalPart extends AbstractFunction {

    public FractionalPart(Expression argument) {
        super("frac", argument);
    }

    public FractionalPart(Expression argument, FunctionToken token) {
        super("frac", argument, token);
    }

    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        return new LimitValue(evaluateNumeric(argument.getValue()));
    }

    /**
     * Between the integers frac(u) runs parallel to u, so its derivative is u'.
     */
    @Override
    protected Expression derive(Expression arg) {
        return arg;
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        return n.subtract2(TruncFunction.truncator.apply(n));
    }

    @Override
    protected Expression simplify(Expression arg) {
        return arg instanceof AbstractNumber ? evaluateNumeric((AbstractNumber) arg) : new FractionalPart(arg);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new FractionalPart(arg);
    }
}
