/*
 * Counts occurrences of each collected value in a TreeMap, so values that compare equal share one
 * count. It then returns the single value with the highest count and fails with Duplicate when two
 * or more values tie.
 */
package us.evveno.stats;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * This function returns the mode of the values if it exists.
 * More than one mode is not allowed.
 */
public class ModeFunction
    extends StatisticFunction {

  public ModeFunction(List<Expression> args) {
    super("mode", args);
  }

  public ModeFunction(List<Expression> args, FunctionToken token) {
    super("mode", args, token);
  }

  @Override
  protected AbstractNumber compute(List<RealNumber2> values)
      throws CalcException {

    int length = values.size();
    if (length == 0) {
      throw new CalcException("Empty");
    } else if (length == 1) {
      return values.get(0);
    }
    Map<RealNumber2, Integer> map = new TreeMap<RealNumber2, Integer>();
    // Starts at 1, so when no value repeats every value ties and the call fails for two or more
    // values.
    int max = 1;
    for (RealNumber2 v : values) {
      Integer count = map.get(v);
      if (count == null) {
        map.put(v, 1);
      } else {
        map.put(v, count + 1);
        // count is the old count; max rises to the new count when it meets or passes the current
        // maximum. For [2,2,3], max ends at 2 and the mode is 2.
        if (count >= max) {
          max = count + 1;
        }
      }
    }
    RealNumber2 mode = null;

    for (Map.Entry<RealNumber2, Integer> e : map.entrySet()) {
      if (e.getValue()==max) {
      if (mode!=null)
        throw new CalcException("Duplicate");
      mode = (RealNumber2) e.getKey();
      }
    }

    return mode;
  }

  protected ModeFunction withArgs(List<Expression> newArgs) {
    return new ModeFunction(newArgs);
  }

  @Override
  protected StatisticFunction copyWith(List newArgs) {
    return withArgs(newArgs);
  }
}
