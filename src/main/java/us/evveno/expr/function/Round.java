package us.evveno.expr.function;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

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
     * The jumps are at the halves, where a limit takes the value there.
     */
    @Override
    protected LimitValue evaluate(LimitValue value, LimitPoint limit) {
        return new LimitValue(evaluateNumeric(value.getValue()));
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new Round(arg);
    }
}
