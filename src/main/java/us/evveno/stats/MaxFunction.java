/*
 * Picks the largest of the collected values in a single linear scan using compareValue.
 */
package us.evveno.stats;

import java.util.List;

import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * Returns the maxinum value of a list of values
 */
public class MaxFunction
    extends StatisticFunction {

  public MaxFunction(List<Expression> args) {
    super("max", args);
  }

  public MaxFunction(List<Expression> args, FunctionToken token) {
    super("max", args, token);
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {

    // Assumes at least one value; the scan starts from the first element.
    RealNumber2 max = values.get(0);
    for (int i = 1; i < values.size(); i++) {
      RealNumber2 x = values.get(i);
      // Strictly less keeps the earliest of values that compare equal, e.g. in [5, 5, 2] the first
      // 5 stays.
      if (max.compareValue(x) < 0) {
        max = x;
      }
    }
    return max;
  }

  @Override
  protected StatisticFunction copyWith(List<Expression> newArgs) {
    return new MaxFunction(newArgs);
  }
}
