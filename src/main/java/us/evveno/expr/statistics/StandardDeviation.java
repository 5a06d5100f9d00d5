/*
 * Derives its result from Variance.variance with the same sample flag given to the parent
 * constructor. The flag also sets the printed name and is carried into copies.
 */
package us.evveno.expr.statistics;

import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.parser.FunctionToken;
import us.evveno.stats.StatisticFunction;
import us.evveno.stats.Variance;

/**
 * The square root of the variance: stdev uses the sample variance; stdevp the population variance.
 */
public class StandardDeviation extends Variance {

    /**
     * Kept here as well as passed to Variance, so compute and copyWith can read it.
     */
    private boolean sample;

    public StandardDeviation(List<Expression> args, boolean sample) {
        super(args, sample);
        this.sample = sample;
        // Set after super, so it replaces the name the Variance constructor gave.
        name = sample ? "stdev" : "stdevp";
    }

    public StandardDeviation(List<Expression> args, boolean sample, FunctionToken token) {
        super(args, sample, token);
        this.sample = sample;
        name = sample ? "stdev" : "stdevp";
    }

    @Override
    protected AbstractNumber compute(List<RealNumber2> values) throws CalcException {
        // The variance is wrapped in an AbsoluteValueNode and evaluated at once. The cast to
        // CalcContext chooses that evaluateNumeric overload for the null argument.
        return new AbsoluteValueNode(variance(values, sample)).evaluateNumeric((CalcContext) null);
    }

    @Override
    protected StatisticFunction copyWith(List<Expression> newArgs) {
        return new StandardDeviation(newArgs, sample);
    }
}
