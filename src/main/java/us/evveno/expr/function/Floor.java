package us.evveno.expr.function;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcException;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.AbstractFunction;
import us.evveno.function.Rounder;
import us.evveno.parser.FunctionToken;

/**
 * The floor function: the greatest integer not above x, so floor(2.7) = 2 and floor(-2.1) = -3.
 * Round is the same kind of function with another rounding mode.
 */
public class Floor extends AbstractFunction {

    /**
     * Rounds toward negative infinity. A remainder whose sign differs from the divisor's moves the
     * quotient down by one, e.g. -7 / 2 gives -3 remainder -1, so the result is -4.
     */
    public static final Rounder.Mode FLOOR = new Rounder.Mode() {
        @Override
        public BigInteger round(BigDecimal d) {
            return d.setScale(0, RoundingMode.FLOOR).toBigInteger();
        }

        @Override
        public BigInteger divide(BigInteger a, BigInteger b) {
            BigInteger[] rem = a.divideAndRemainder(b);
            return rem[1].signum() * b.signum() < 0 ? rem[0].subtract(BigInteger.ONE) : rem[0];
        }
    };

    protected final Rounder.Mode mode;

    public Floor(Expression argument) {
        this("floor", FLOOR, argument, null);
    }

    public Floor(Expression argument, FunctionToken token) {
        this("floor", FLOOR, argument, token);
    }

    protected Floor(String name, Rounder.Mode mode, Expression argument, FunctionToken token) {
        super(name, argument, token);
        this.mode = mode;
    }

    /**
     * At an integer the value depends on the side from which the argument arrives: from below it
     * is one less.
     */
    @Override
    protected LimitValue evaluate(LimitValue value, LimitPoint limit) throws CalcException {
        AbstractNumber z = value.getValue();
        if (NumberUtil.isInteger(z)) {
            int slope = argument.derivative(limit.getVariable()).limitAt(limit).getSignum();
            if (limit.isRight() ? slope < 0 : slope > 0) {
                return new LimitValue(evaluateNumeric(z.subtract2(IntegerNumber.ONE)));
            }
        }
        return new LimitValue(evaluateNumeric(z));
    }

    @Override
    protected Expression derive(Expression arg) throws CalcException {
        if (NumberUtil.isZero(arg)) {
            return IntegerNumber.ZERO;
        }
        throw new CalcException("Cannot derive");
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        return mode.apply(n);
    }

    @Override
    protected Expression simplify(Expression arg) {
        return arg instanceof AbstractNumber ? evaluateNumeric((AbstractNumber) arg) : withArgument(arg);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new Floor(arg);
    }
}
