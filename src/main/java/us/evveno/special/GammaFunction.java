/*
 * Wraps the gamma function as a one-argument expression node. Limit evaluation first catches the
 * poles at zero and the negative integers and returns a signed infinity based on the side of
 * approach. Only when no pole applies does it fall back to the numeric path through Commons Math.
 * The derivative combines a digamma node over the same argument with this node.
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
 * GammaFunction(x) = (x-1)!
 *
 */
public class GammaFunction
    extends AbstractFunction {

  public GammaFunction(Expression arg) {
    super("gamma", arg);
  }

  public GammaFunction(Expression arg, FunctionToken createdFromToken) {
    super("gamma", arg, createdFromToken);
  }

  @Override
  protected LimitValue evaluate(LimitValue v, LimitPoint point) {

    AbstractNumber x = v.getValue();
    // Poles at zero and the negative integers: the sign depends on the side and the parity
    if (v.isFinite() && NumberUtil.isInteger(x)) {
      if (x.sign() == 0) {
        return point.isRight() ? LimitValue.POS_INFINITY : LimitValue.NEG_INFINITY;
      } else if (x.sign() < 0) {
        // Bit 0 set means an odd negative integer. Near -1, for example, the value is negative
        // just to the right, so the right side gives negative infinity.
        if (NumberUtil.toIntegerNumber(x).getValue().testBit(0)) {
          return point.isRight() ? LimitValue.NEG_INFINITY
              : LimitValue.POS_INFINITY;
        } else {
          return point.isRight() ? LimitValue.POS_INFINITY
              : LimitValue.NEG_INFINITY;
        }
      }
    }

    // Positive integers and non-integers reach here; for example, 5 evaluates to 24.
    return new LimitValue(evaluateNumeric(x));
  }

  @Override
  protected Expression derive(Expression arg) {
    DigammaFunction f = new DigammaFunction(argument);
    ComposedFunction cf = new ComposedFunction(f, this);
    // The extra factor arg is composed in only when it is not the number one.
    if (NumberUtil.isOne(arg)) {
      return cf;
    } else {
      return new ComposedFunction(cf, arg);
    }
  }

  @Override
  protected AbstractNumber evaluateNumeric(AbstractNumber n) {
    double x = NumberUtil.toDouble(n);
    double d = Gamma.gamma(x);
    // An infinite input gives NaN, even though gamma is still computed first.
    return Double.isInfinite(x) ? RealNumber.NAN : new RealNumber(d);
  }

  @Override
  protected Expression withArgument(Expression newArg) {
    return new GammaFunction(newArg);
  }

  @Override
  protected Expression simplify(Expression newArg) {
    return new GammaFunction(newArg);
  }
}
