/*
 * Sign works as a one-argument function node with several paths. evaluateNumeric gives an integer
 * -1, 0 or 1 for a real or zero number, and otherwise divides the number by its absolute value.
 * simplify folds a number argument through evaluateNumeric and rebuilds a Sign node around
 * anything else. The limit value takes the signum of the argument's limit, and derive only
 * succeeds for a zero expression.
 */
package us.evveno.graph;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.CalcException;
import us.evveno.expr.function.AbsoluteValue;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.AbstractFunction;
import us.evveno.parser.FunctionToken;

/**
 * The sign function sign(x): -1, 0 or 1 for a real number, and x/abs(x) for a complex one.
 */
public class Sign extends AbstractFunction {

    public Sign(Expression argument) {
        super("sign", argument);
    }

    public Sign(Expression argument, FunctionToken token) {
        super("sign", argument, token);
    }

    /**
     * The limit takes the side from which the argument comes, so sign(x) at 0 from the right is 1.
     */
    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        // The result is the integer signum of the argument's limit, so the direction of approach
        // decides it.
        return new LimitValue(new IntegerNumber(argument.getSignum()));
    }

    @Override
    protected Expression derive(Expression arg) throws CalcException {
        // Only a zero expression has a derivative here; any other input throws CalcException.
        if (NumberUtil.isZero(arg)) {
            return IntegerNumber.ZERO;
        }
        throw new CalcException("Cannot derive");
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        // Zero is caught before the division, so abs(0) is never used as a divisor. A real -3.5
        // gives -1.
        if (n instanceof RealNumber2 || n.sign() == 0) {
            return new IntegerNumber(n.sign());
        }
        return n.divide2(AbsoluteValue.computeAbs(n));
    }

    @Override
    protected Expression simplify(Expression arg) {
        return arg instanceof AbstractNumber ? evaluateNumeric((AbstractNumber) arg) : new Sign(arg);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new Sign(arg);
    }
}
