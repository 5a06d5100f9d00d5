/*
 * Computes the mean absolute deviation from the list's mean. The sample flag picks both the
 * printed name and the divisor, and copyWith passes the flag on to the copy.
 */
package us.evveno.expr.statistics;

import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.parser.FunctionToken;
import us.evveno.stats.MeanFunction;
import us.evveno.stats.StatisticFunction;

/**
 * mad(v) = sum(|vi-mean|)/(N-1) over a sample; madp divides by the size N.
 */
public class MeanAbsoluteDeviation extends MeanFunction {

    /**
     * Read by compute for the divisor and by copyWith, so copies stay mad or madp.
     */
    private boolean sample;

    public MeanAbsoluteDeviation(List<Expression> args, boolean sample) {
        super(args, true);
        this.sample = sample;
        // Assigned after super, replacing whatever name the parent constructor set.
        name = sample ? "mad" : "madp";
    }

    public MeanAbsoluteDeviation(List<Expression> args, boolean sample, FunctionToken token) {
        super(args, true, token);
        this.sample = sample;
        name = sample ? "mad" : "madp";
    }

    @Override
    protected AbstractNumber compute(List<RealNumber2> values) {
        RealNumber2 mean = mean(values);
        RealNumber2 sum = IntegerNumber.ZERO;
        for (RealNumber2 v : values) {
            RealNumber2 d = v.subtract3(mean);
            // A negative difference is negated, which adds its absolute value.
            sum = sum.add3(d.sign() < 0 ? d.negated() : d);
        }
        // For 1, 2, 3 the mean is 2, the deviations are 1, 0, 1 and their sum is 2. mad divides by
        // 2 to give 1, and madp divides by 3 to give 2/3. A one-value sample divides by 0, leaving
        // the outcome to divide3.
        return sum.divide3(new IntegerNumber(sample ? values.size() - 1 : values.size()));
    }

    @Override
    protected StatisticFunction copyWith(List<Expression> newArgs) {
        return new MeanAbsoluteDeviation(newArgs, sample);
    }
}
