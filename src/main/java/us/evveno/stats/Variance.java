/*
 * Computes the variance as the covariance of the collected values with themselves by passing the
 * same list twice. The sample flag chooses between the sample form, named var, and the population
 * form, named varp.
 */
package us.evveno.stats;

import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.parser.FunctionToken;

/**
 * var uses the sample variance; varp the population variance.
 */
public class Variance
    extends StatisticFunction {

  /**
   * Set once by a constructor. It picks both the function name and the kind of variance.
   */
  private boolean sample;

  public Variance(List<Expression> args, boolean sample) {
    super(sample ? "var" : "varp", args);
    this.sample = sample;
  }

  public Variance(List<Expression> args, boolean sample, FunctionToken createdFromToken) {
    super(sample ? "var" : "varp", args, createdFromToken);
    this.sample = sample;
  }

  /**
   * The variance is the covariance of the values with themselves.
   */
  protected static RealNumber2 variance(List<RealNumber2> values, boolean sample)
      throws CalcException {
    return CovFunction.computeCovariance(values, values, sample);
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {
    return variance(values, sample);
  }

  @Override
  protected StatisticFunction copyWith(List<Expression> newArgs) {
    // The copy keeps the sample flag but is built without the original FunctionToken.
    return new Variance(newArgs, sample);
  }
}
