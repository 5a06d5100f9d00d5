/*
 * Multiplies the list's values one by one. StatisticFunction supplies them as RealNumber2, and
 * copyWith rebuilds the function over new argument expressions.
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
 * prod(v) = v0*v1*...*vn-1
 */
public class ListProduct extends StatisticFunction {

    public ListProduct(List<Expression> args) {
        super("prod", args);
    }

    public ListProduct(List<Expression> args, FunctionToken token) {
        super("prod", args, token);
    }

    @Override
    protected AbstractNumber compute(List<RealNumber2> values) {
        // Starting from ONE makes an empty list give 1.
        RealNumber2 product = IntegerNumber.ONE;
        for (RealNumber2 v : values) {
            // For 2, 3, 4 the running product goes 1, 2, 6, 24.
            product = product.multiply3(v);
        }
        return product;
    }

    @Override
    protected StatisticFunction copyWith(List<Expression> newArgs) {
        // The copy keeps the name prod but has no FunctionToken.
        return new ListProduct(newArgs);
    }
}
