/*
 * Wraps the digamma function as a one-argument expression node. Limit evaluation and numeric
 * evaluation both convert the argument to a double and call the Commons Math digamma routine, and
 * symbolic differentiation is refused with a CalcException.
 */
package us.evveno.special;

import org.apache.commons.math3.special.Gamma;

import us.evveno.expr.CalcException;
import us.evveno.function.AbstractFunction;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.parser.FunctionToken;

public class DigammaFunction
    extends AbstractFunction {

  public DigammaFunction(Expression arg) {
    super("digamma", arg);
  }

  public DigammaFunction(Expression arg, FunctionToken createdFromToken) {
    super("digamma", arg, createdFromToken);
  }

  @Override
  protected LimitValue evaluate(LimitValue v, LimitPoint point) {
    // The limit point is ignored, so the value at the point is evaluated directly with no
    // side-dependent handling.
    return new LimitValue(evaluateNumeric(v.getValue()));
  }

  @Override
  protected Expression derive(Expression arg)
      throws CalcException {
    throw new CalcException();
  }

  @Override
  protected AbstractNumber evaluateNumeric(AbstractNumber n) {
    double x = NumberUtil.toDouble(n);
    RealNumber result;
    // Arguments below -100000 yield NaN without calling the library; for example, -200000 gives
    // NaN.
    if (x < -100000.0) {
      result = new RealNumber(Double.NaN);
    } else {
      double d = Gamma.digamma(x);
      result = new RealNumber(d);
    }
    return result;
  }

  @Override
  protected Expression withArgument(Expression newArg) {
    return new DigammaFunction(newArg);
  }

  @Override
  protected Expression simplify(Expression newArg) {
    return new DigammaFunction(newArg);
  }
}
