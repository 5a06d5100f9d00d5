/*
 * Returns the p-quantile of the values collected from the first argument. p comes from the second
 * argument and must be a real number from 0 to 1. The values are sorted in place, and the position
 * p*(n-1) is interpolated linearly between its two neighbouring elements. Checked exceptions from
 * validation or collection are rethrown unchecked.
 */
package us.evveno.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * quantile(v, p) returns the p-quantile of the values, interpolating linearly
 * between neighbouring sorted values
 */
public class QuantileFunction
    extends StatisticFunction {

  public QuantileFunction(List<Expression> args) {
    super("quantile", args);
  }

  public QuantileFunction(List<Expression> args, FunctionToken token) {
    super("quantile", args, token);
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {

    // Throws for any input; quantiles need the extra p argument, which evaluateNumeric reads.
    throw new CalcException("CovFunc");
  }

  protected AbstractNumber quantileAt(List<RealNumber2> values, RealNumber2 p)
      throws CalcException {
    int length = values.size();
    // Checks run in order: empty list, then p below 0, then p above 1.
    if (length == 0) {
      throw new CalcException("Empty");
    } else if (p.sign() < 0) {
      throw new CalcException("Negative");
    } else if (p.compareValue(IntegerNumber.ONE) > 0) {
      throw new CalcException("Greater than 1");
    }

    AbstractNumber result;
    Collections.sort(values);
    length--;
    // The position is computed as a double; for example, 4 values and p=0.5 give z=1.5.
    double z = NumberUtil.toDouble(p.multiply3(new IntegerNumber(length)));
    int i = (int) z;
    // A whole position, e.g. p=1 with 4 values giving z=3, returns that element with no
    // interpolation.
    if (i == z) {
      result = values.get(i);
    } else {
      RealNumber2 v1 = values.get(i);
      // For [10,20,30,40] and z=1.5, the result is 20 + (30-20)*0.5 = 25.
      result = v1.add3(values.get(i + 1).subtract3(v1).multiply3(new RealNumber(z - i)));
    }
    return result;
  }

  @Override
  public AbstractNumber evaluateNumeric(CalcContext cc) {
    try {
      if (arguments == null || arguments.size() != 2) {
        throw new CalcException();
      }
      List<RealNumber2> values = new ArrayList<RealNumber2>();
      collectValues(cc, values, arguments.get(0));
      AbstractNumber num = arguments.get(1).evaluateNumeric(cc);
      // p must evaluate to a RealNumber2; anything else fails.
      if (!(num instanceof RealNumber2)) {
        throw new CalcException();
      }
      RealNumber2 p = (RealNumber2) num;

      return quantileAt(values, p);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  protected QuantileFunction withArgs(List<Expression> newArgs) {
    return new QuantileFunction(newArgs);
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
