/*
 * Computes the arithmetic mean of the collected values. The boolean flag only picks the name mean
 * or avg, and copyWith recovers the flag from that name.
 */
package us.evveno.stats;

import java.util.List;

import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * MeanFunction(v) = (v0+v1+...+vn-1)/n
 */
public class MeanFunction
    extends StatisticFunction {

  public MeanFunction(List<Expression> args, boolean mean) {
    super(mean ? "mean" : "avg", args);
  }

  public MeanFunction(List<Expression> args, boolean mean, FunctionToken createdFromToken) {
    super(mean ? "mean" : "avg", args, createdFromToken);
  }

  protected static RealNumber2 mean(List<RealNumber2> values) {
    // Summing starts from the first element, so the list must not be empty. For example, [1,2,6]
    // sums to 9 and divides by 3 to give 3.
    RealNumber2 m = values.get(0);
    int size = values.size();
    for (int i = 1; i < size; i++) {
      m = m.add3(values.get(i));
    }
    return m.divide3(new IntegerNumber(size));
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values) {
    return mean(values);
  }

  @Override
  protected StatisticFunction copyWith(List<Expression> newArgs) {
    return new MeanFunction(newArgs, "mean".equals(name));
  }
}
