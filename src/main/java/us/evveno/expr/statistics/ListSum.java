/*
 * Adds the list's values one by one. StatisticFunction supplies them as RealNumber2, and copyWith
 * rebuilds the function over new arguments.
 */
package us.evveno.expr.statistics;

import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.parser.FunctionToken;
import us.evveno.stats.StatisticFunction;

/**
 * sum(v) = v0+v1+...+vn-1
 */
public class ListSum extends StatisticFunction {

    public ListSum(List<Expression> args) {
        super("sum", args);
    }

    public ListSum(List<Expression> args, FunctionToken token) {
        super("sum", args, token);
    }

    @Override
    protected AbstractNumber compute(List<RealNumber2> values) {
        // Starting from ZERO makes an empty list give 0.
        RealNumber2 sum = IntegerNumber.ZERO;
        for (RealNumber2 v : values) {
            // For 1.5, 2, −1 the running sum goes 0, 1.5, 3.5, 2.5.
            sum = sum.add3(v);
        }
        return sum;
    }

    @Override
    protected StatisticFunction copyWith(List<Expression> newArgs) {
        // The copy has no FunctionToken.
        return new ListSum(newArgs);
    }
}
