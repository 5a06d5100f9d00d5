/*
 * Draws a uniform random integer between two bounds by rejection sampling over BigInteger. Because
 * asNode returns the node unchanged, simplification keeps the call, and each evaluation draws a
 * fresh value.
 */
package us.evveno.expr.function;

import java.math.BigInteger;
import java.util.List;
import java.util.Random;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.CalcException;
import us.evveno.function.LcmFunction;
import us.evveno.parser.FunctionToken;

/**
 * randint(a, b): a random integer from a to b, both included. Each evaluation draws anew, so it is
 * never folded into a number when simplified.
 */
public class RandomInteger extends LcmFunction {
    /**
     * One generator shared by every instance.
     */
    private static final Random RANDOM = new Random();

    public RandomInteger(List<Expression> arguments) {
        super(arguments);
        name = "randint";
    }

    public RandomInteger(List<Expression> arguments, FunctionToken token) {
        super(arguments, token);
        name = "randint";
    }

    @Override
    protected AbstractNumber compute(IntegerNumber low, IntegerNumber high) throws CalcException {
        BigInteger range = high.getValue().subtract(low.getValue()).add(BigInteger.ONE);
        // A low above high gives a count of 0 or less; for example, randint(5, 4) has 4 - 5 + 1 =
        // 0.
        if (range.signum() <= 0) {
            throw new CalcException("Empty range");
        }
        BigInteger offset;
        do {
            // For a count of 6, bitLength is 3, so draws span 0 to 7. Draws of 6 and 7 are
            // redrawn, which leaves 0 to 5 equally likely; at most half of the draws are rejected.
            offset = new BigInteger(range.bitLength(), RANDOM);
        } while (offset.compareTo(range) >= 0);
        return new IntegerNumber(low.getValue().add(offset));
    }

    @Override
    protected LcmFunction copyWith(List<Expression> arguments) {
        return new RandomInteger(arguments);
    }

    @Override
    public Expression asNode() {
        return this;
    }
}
