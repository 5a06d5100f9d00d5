/*
 * Rounds a number expression half away from zero, reusing Floor's evaluation and simplification
 * with the HALF_UP mode. Its own limit logic moves the jump test from integers to halves.
 */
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
import us.evveno.function.Rounder;
import us.evveno.parser.FunctionToken;

/**
 * Rounds to the nearest integer, halves away from zero: round(2.5) = 3 and round(-2.5) = -3.
 */
public class Round extends Floor {

    public static final Rounder.Mode HALF_UP = new Rounder.Mode() {
        @Override
        public BigInteger round(BigDecimal d) {
            return d.setScale(0, RoundingMode.HALF_UP).toBigInteger();
        }

        @Override
        public BigInteger divide(BigInteger a, BigInteger b) {
            // Integer division rounded at scale 0: 7/2 = 3.5 gives 4, and -7/2 gives -4.
            return new BigDecimal(a).divide(new BigDecimal(b), 0, RoundingMode.HALF_UP).toBigInteger();
        }
    };

    public Round(Expression argument) {
        super("round", HALF_UP, argument, null);
    }

    public Round(Expression argument, FunctionToken token) {
        super("round", HALF_UP, argument, token);
    }

    /**
     * The jumps are at the halves: from below a limit there takes the half rounded down, from
     * above the half rounded up.
     */
    @Override
    protected LimitValue evaluate(LimitValue value, LimitPoint limit) throws CalcException {
        AbstractNumber z = value.getValue();
        // Selects halves: 2.5 is not an integer, but 2.5 + 2.5 = 5 is.
        if (!NumberUtil.isInteger(z) && NumberUtil.isInteger(z.add2(z))) {
            int slope = argument.derivative(limit.getVariable()).limitAt(limit).getSignum();
            // Uses the same side test as Floor. For 2.5, a right-side limit with a negative slope,
            // or an other-side limit with a positive slope, gives the floor 2; any other nonzero
            // slope gives 3.
            if (limit.isRight() ? slope < 0 : slope > 0) {
                return new LimitValue(FLOOR.apply(z));
            } else if (slope != 0) {
                return new LimitValue(FLOOR.apply(z).add2(IntegerNumber.ONE));
            }
        }
        // A zero slope, or a point that is not a half, takes the plain rounded value.
        return new LimitValue(evaluateNumeric(z));
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new Round(arg);
    }
}
