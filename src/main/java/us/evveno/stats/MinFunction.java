/*
 * Picks the smallest of the collected values in one linear scan using compareValue.
 */
package us.evveno.stats;

import java.util.List;

import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * Returns the mininum value of a list of values
 */
public class MinFunction
    extends StatisticFunction {

  public MinFunction(List<Expression> args) {
    super("min", args);
  }

  public MinFunction(List<Expression> args, FunctionToken token) {
    super("min", args, token);
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {

    // Assumes at least one value; the first element seeds the minimum.
    RealNumber2 min = values.get(0);
    for (int i = 1; i < values.size(); i++) {
      RealNumber2 x = values.get(i);
      // Strictly greater keeps the earliest of values that compare equal, e.g. in [4, 1, 1] the
      // second element wins.
      if (min.compareValue(x) > 0) {
        min = x;
      }
    }
    return min;
  }

  protected MinFunction withArgs(List<Expression> newArgs) {
    return new MinFunction(newArgs);
  }

  @Override
  protected StatisticFunction copyWith(List newArgs) {
    return withArgs(newArgs);
  }
}
