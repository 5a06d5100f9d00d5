package us.evveno.expr.function;

import java.math.BigInteger;
import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.CalcException;
import us.evveno.function.LcmFunction;
import us.evveno.parser.FunctionToken;

/**
 * nCr(n, k): the number of ways to choose k of n items, n!/(k!(n-k)!); 0 when k is negative or
 * greater than n.
 */
public class Combinations extends LcmFunction {

    public Combinations(List<Expression> arguments) {
        super(arguments);
        name = "nCr";
    }

    public Combinations(List<Expression> arguments, FunctionToken token) {
        super(arguments, token);
        name = "nCr";
    }

    /**
     * n(n-1)...(n-k+1), the number of ordered choices; n must not be negative.
     */
    protected static BigInteger fallingFactorial(IntegerNumber n, IntegerNumber k) throws CalcException {
        BigInteger top = n.getValue();
        if (top.signum() < 0) {
            throw new CalcException("Expected non-negative integer");
        }
        BigInteger result = BigInteger.ONE;
        for (BigInteger i = BigInteger.ZERO; i.compareTo(k.getValue()) < 0; i = i.add(BigInteger.ONE)) {
            result = result.multiply(top.subtract(i));
        }
        return result;
    }

    protected static boolean outOfRange(IntegerNumber n, IntegerNumber k) {
        return k.getValue().signum() < 0 || k.getValue().compareTo(n.getValue()) > 0;
    }

    @Override
    protected AbstractNumber compute(IntegerNumber n, IntegerNumber k) throws CalcException {
        if (outOfRange(n, k)) {
            return IntegerNumber.ZERO;
        }
        // choosing k is choosing the n-k left out, so the shorter product is taken
        IntegerNumber shorter = k.getValue().shiftLeft(1).compareTo(n.getValue()) > 0
                ? new IntegerNumber(n.getValue().subtract(k.getValue())) : k;
        BigInteger factorial = fallingFactorial(shorter, shorter);
        return new IntegerNumber(fallingFactorial(n, shorter).divide(factorial));
    }

    @Override
    protected LcmFunction copyWith(List<Expression> arguments) {
        return new Combinations(arguments);
    }
}
