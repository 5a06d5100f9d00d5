/*
 * Takes exactly two list arguments and divides the covariance of their collected values by the
 * absolute product of their two variances. The sample flag, fixed at construction, picks the name
 * corr or corrp. The same flag is passed to both the covariance and the variance helpers, so they
 * use the same denominator rule. Evaluation collects each argument's values into a separate list,
 * and any checked exception is rethrown unchecked.
 */
package us.evveno.stats;

import java.util.ArrayList;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

public class CorrFunction
    extends StatisticFunction {

  /**
   * True selects the N-1 denominator; withArgs passes it on so copies keep it.
   */
  private boolean sample;

  public CorrFunction(List<Expression> args, boolean sample) {
    super(sample ? "corr" : "corrp", args);
    this.sample = sample;
  }

  public CorrFunction(List<Expression> args, boolean sample, FunctionToken createdFromToken) {
    super(sample ? "corr" : "corrp", args, createdFromToken);
    this.sample = sample;
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {
    // Throws for any input; results come from evaluateNumeric, which builds two lists.
    throw new CalcException("CorrFunc");
  }

  protected AbstractNumber correlation(List<RealNumber2> values1, List<RealNumber2> values2)
      throws CalcException {
    // Fails first with Not equal size or Empty from the covariance helper, before any variance is
    // computed.
    RealNumber2 cov = CovFunction.computeCovariance(values1, values2, sample);
    RealNumber2 var1 = Variance.variance(values1, sample);
    if (NumberUtil.isZero(var1)) {
      throw new CalcException("Zero varience");
    }

    RealNumber2 var2 = Variance.variance(values2, sample);
    if (NumberUtil.isZero(var2)) {
      throw new CalcException("Zero varience");
    }
    // AbsoluteValueNode is evaluated with a null context on the already computed product of the
    // variances.
    return cov.divide2(new AbsoluteValueNode(var1.multiply3(var2)).evaluateNumeric((CalcContext) null));
  }

  @Override
  public AbstractNumber evaluateNumeric(CalcContext cc) {
    try {
      // Exactly two arguments are required; one or three fail here.
      if (arguments == null || arguments.size() != 2) {
        throw new CalcException();
      }
      List<RealNumber2> values1 = new ArrayList<RealNumber2>();
      collectValues(cc, values1, arguments.get(0));
      List<RealNumber2> values2 = new ArrayList<RealNumber2>();
      collectValues(cc, values2, arguments.get(1));

      return correlation(values1, values2);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  protected CorrFunction withArgs(List<Expression> newArgs) {
    return new CorrFunction(newArgs, sample);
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
