/*
 * Wraps the natural log of the gamma function as a one-argument expression node. It is evaluated
 * numerically through Commons Math with the limit point ignored, and its derivative is a digamma
 * node over the same argument.
 */
package us.evveno.special;

import org.apache.commons.math3.special.Gamma;

import us.evveno.function.AbstractFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.parser.FunctionToken;

/**
 * log GammaFunction(x)
 */
public class LogGammaFunction
    extends AbstractFunction {

  public LogGammaFunction(Expression arg) {
    super("lngamma", arg);
  }

  public LogGammaFunction(Expression arg, FunctionToken createdFromToken) {
    super("lngamma", arg, createdFromToken);
  }

  @Override
  protected LimitValue evaluate(LimitValue v, LimitPoint point) {
    return new LimitValue(evaluateNumeric(v.getValue()));
  }

  @Override
  protected Expression derive(Expression arg) {
    DigammaFunction f = new DigammaFunction(argument);
    // When arg is the number one, the digamma node is returned alone; otherwise it is combined
    // with arg through ComposedFunction.
    if (NumberUtil.isOne(arg)) {
      return f;
    } else {
      return new ComposedFunction(f, arg);
    }
  }

  @Override
  protected AbstractNumber evaluateNumeric(AbstractNumber n) {
    double x = NumberUtil.toDouble(n);
    // Commons Math returns NaN for zero and negative inputs.
    double d = Gamma.logGamma(x);
    return new RealNumber(d);
  }

  @Override
  protected Expression withArgument(Expression newArg) {
    return new LogGammaFunction(newArg);
  }

  @Override
  protected Expression simplify(Expression newArg) {
    return new LogGammaFunction(newArg);
  }
}
