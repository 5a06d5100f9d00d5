/*
 * Returns, as an integer, how many values were collected from the arguments; copies made through
 * copyWith keep the length name.
 */
package us.evveno.stats;

import java.util.List;

import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * Return the length or size of the vector or list
 */
public class LengthFunction
    extends StatisticFunction {

  public LengthFunction(List<Expression> args) {
    super("length", args);
  }

  public LengthFunction(List<Expression> args, FunctionToken token) {
    super("length", args, token);
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values) {
    // An empty list gives 0 rather than an error.
    return new IntegerNumber(values.size());
  }

  @Override
  protected StatisticFunction copyWith(List<Expression> newArgs) {
    return new LengthFunction(newArgs);
  }
}
