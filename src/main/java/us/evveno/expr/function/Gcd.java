/*
 * Gives the gcd of the two integer arguments as an IntegerNumber, and copyWith rebuilds the node
 * for new arguments.
 */
package us.evveno.expr.function;

import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.function.LcmFunction;
import us.evveno.parser.FunctionToken;

/**
 * The greatest common divisor of two integers, gcd(12, 18) = 6; never negative.
 */
public class Gcd extends LcmFunction {

    public Gcd(List<Expression> arguments) {
        super(arguments);
        name = "gcd";
    }

    public Gcd(List<Expression> arguments, FunctionToken token) {
        super(arguments, token);
        name = "gcd";
    }

    @Override
    protected AbstractNumber compute(IntegerNumber x, IntegerNumber y) {
        // BigInteger.gcd ignores signs, so gcd(-12, 18) = 6, and gcd(0, 0) = 0.
        return new IntegerNumber(x.getValue().gcd(y.getValue()));
    }

    @Override
    protected LcmFunction copyWith(List<Expression> arguments) {
        return new Gcd(arguments);
    }
}
