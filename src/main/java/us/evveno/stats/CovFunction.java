/*
 * Computes the covariance of two lists taken from exactly two arguments. The sample flag chooses
 * between dividing by N-1 (cov) and dividing by N (covp). The static computeCovariance does the
 * arithmetic and is also called by CorrFunction. evaluateNumeric collects each argument's values
 * and delegates through covariance, rethrowing checked exceptions unchecked.
 */
package us.evveno.stats;

import java.util.ArrayList;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * Cov(x,y) = sum((x-meanx)*(y-meany))/N
 * N is the size. The simple covariance is exactly the same as variance(x) if x=y.
 *
 * If sample is true, the denominator N=N-1
 */
public class CovFunction
    extends StatisticFunction {

  /**
   * Fixed at construction; withArgs passes it on so copies keep the same denominator.
   */
  protected boolean sample;

  public CovFunction(List<Expression> args, boolean sample) {
    super(sample ? "cov" : "covp", args);
    this.sample = sample;
  }

  public CovFunction(List<Expression> args, boolean sample, FunctionToken createdFromToken) {
    super(sample ? "cov" : "covp", args, createdFromToken);
    this.sample = sample;
  }

  protected static RealNumber2 computeCovariance(List<RealNumber2> values1,
                                                 List<RealNumber2> values2,
                                                 boolean sample)
      throws CalcException {
    // Both lists must have the same length; this is checked before emptiness.
    int length = values1.size();
    if (length != values2.size()) {
      throw new CalcException("Not equal size");
    }
    if (length == 0) {
      throw new CalcException("Empty");
    } else if (length == 1) {
      // A single pair leaves a zero N-1 denominator, so sample covariance fails; population
      // covariance of one pair is zero.
      if (sample) {
        throw new CalcException("Empty");
      }
      // Only for population
      return IntegerNumber.ZERO;
    }
    RealNumber2 mean1 = MeanFunction.mean(values1);
    RealNumber2 mean2 = MeanFunction.mean(values2);

    int size = values1.size();
    RealNumber2 sum = IntegerNumber.ZERO;
    for (int i = 0; i < size; i++) {
      // Sums the products of paired deviations. For x=[1,2,3] and y=[2,4,6], the means 2 and 4
      // give 2+0+2=4.
      sum = sum.add3(values1.get(i).subtract3(mean1).multiply3(values2.get(i).subtract3(mean2)));
    }
    // Divides 4 by 2 for sample (result 2) or by 3 for population (result 4/3).
    return sum.divide3(new IntegerNumber(sample ? (long) (size - 1) : size));
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {
    // Throws for any input; covariance needs two lists, which evaluateNumeric builds.
    throw new CalcException("CovFunc");
  }

  protected AbstractNumber covariance(List<RealNumber2> values1, List<RealNumber2> values2)
      throws CalcException {
    return computeCovariance(values1, values2, sample);
  }

  @Override
  public AbstractNumber evaluateNumeric(CalcContext cc) {
    try {
      if (arguments == null || arguments.size() != 2) {
        throw new CalcException();
      }
      List<RealNumber2> values1 = new ArrayList<RealNumber2>();
      // Each argument is collected into its own list, so elements pair by position.
      collectValues(cc, values1, arguments.get(0));
      List<RealNumber2> values2 = new ArrayList<RealNumber2>();
      collectValues(cc, values2, arguments.get(1));


      return covariance(values1, values2);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  protected CovFunction withArgs(List<Expression> newArgs) {
    return new CovFunction(newArgs, sample);
  }

  @Override
  public Evaluated evaluate(CalcContext c) {
    return evaluateNumeric(c);
  }

  @Override
  protected StatisticFunction copyWith(List newArgs) {
    return withArgs(newArgs);
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
