/*
 * Returns the middle value of the collected values after sorting them in place. When the count is
 * even, it averages the two middle values.
 */
package us.evveno.stats;

import java.util.Collections;
import java.util.List;

import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * Returns the median of a list of values
 */
public class MedianFunction
    extends StatisticFunction {

  public MedianFunction(List<Expression> args) {
    super("median", args);
  }

  public MedianFunction(List<Expression> args, FunctionToken token) {
    super("median", args, token);
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {

    // Sorting mutates the caller's list; an empty list sorts without error and is rejected just
    // after.
    Collections.sort(values);
    int length = values.size();
    AbstractNumber median;
    if (length == 0) {
      throw new CalcException("Empty");
    } else if ((length & 1) == 1) {
      // An odd count, e.g. 5 values, picks index 2.
      median = values.get(length / 2);
    } else {
      // An even count, e.g. 4 values, adds indexes 1 and 2 and divides the sum by two.
      median = values.get(length / 2 - 1).add3(values.get(length / 2)).divide3(IntegerNumber.TWO);

    }
    return median;
  }

  protected MedianFunction withArgs(List<Expression> newArgs) {
    return new MedianFunction(newArgs);
  }

  @Override
  protected StatisticFunction copyWith(List newArgs) {
    return withArgs(newArgs);
  }
}
