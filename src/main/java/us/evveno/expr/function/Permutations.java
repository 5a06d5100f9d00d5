package us.evveno.expr.function;

import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.CalcException;
import us.evveno.function.LcmFunction;
import us.evveno.parser.FunctionToken;

/**
 * nPr(n, k): the number of ordered choices of k of n items, n!/(n-k)!; 0 when k is negative or
 * greater than n.
 */
public class Permutations extends LcmFunction {

    public Permutations(List<Expression> arguments) {
        super(arguments);
        name = "nPr";
    }

    public Permutations(List<Expression> arguments, FunctionToken token) {
        super(arguments, token);
        name = "nPr";
    }

    @Override
    protected AbstractNumber compute(IntegerNumber n, IntegerNumber k) throws CalcException {
        if (Combinations.outOfRange(n, k)) {
            return IntegerNumber.ZERO;
        }
        return new IntegerNumber(Combinations.fallingFactorial(n, k));
    }

    @Override
    protected LcmFunction copyWith(List<Expression> arguments) {
        return new Permutations(arguments);
    }
}
