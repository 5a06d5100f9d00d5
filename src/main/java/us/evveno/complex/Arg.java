/*
 * Computes the angle of a number as the symbolic function "arg". Numbers go through
 * evaluateNumeric to computeArg, which builds an angle Quantity. simplify and derive do the same
 * for numeric operands and otherwise wrap the operand in a new Arg, while evaluate applies it to a
 * limit value.
 */
package us.evveno.complex;

import us.evveno.function.AbstractFunction;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Quantity;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.ComplexNumber2;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

public class Arg extends AbstractFunction {

	public Arg(Expression n) {
		super("arg", n);
	}

	public Arg(Expression e, FunctionToken spec) {
		super("arg", e, spec);
	}

	/**
	 * For a ComplexNumber the angle is atan2(imag, real), so real 1 and imag 1 give pi/4 radians.
	 * Any other number is treated as having zero imaginary part, so 3 gives 0 and -3 gives pi.
	 */
	public static RealNumber2 computeArg(AbstractNumber e, AngleMeasure m) {
		Quantity ret;
		if (e instanceof ComplexNumber) {
			if (e instanceof ComplexNumber2) {
				// For ComplexNumber2, the angle is the argument of the polar form after
				// normalizeSign. It is kept if it is already a Quantity and is tagged
				// as radians otherwise.
				final RealNumber2 angle = ((ComplexNumber2) e).normalizeSign().getArgument();
				if (angle instanceof Quantity) {
					ret = (Quantity) angle;
				} else {
					ret = new Quantity(angle, AngleMeasure.RADIAN);
				}
			} else {
				final ComplexNumber c = (ComplexNumber) e;
				final RealNumber2 im = c.getImag();
				final RealNumber2 real = c.getReal();
				final double a = Math.atan2(NumberUtil.toDouble(im), NumberUtil.toDouble(real));

				ret = new Quantity(new RealNumber(a), AngleMeasure.RADIAN);
			}
		} else {
			final double angle = Math.atan2(0, NumberUtil.toDouble(e));
			ret = new Quantity(new RealNumber(angle), AngleMeasure.RADIAN);
		}

		// A null m keeps whatever measure the angle already has; otherwise m.convert turns it into
		// m.
		if (m == null || m == ret.getMeasure()) {
			return ret;
		} else {
			return m.convert(ret);
		}
	}

	@Override
	protected LimitValue evaluate(LimitValue lvalue, LimitPoint pt) {
		return new LimitValue(evaluateNumeric(lvalue.getValue()));
	}

	@Override
	protected Expression derive(Expression n) {
		// A zero operand gives a plain integer zero, not an angle Quantity.
		if (NumberUtil.isZero(n)) {
			return IntegerNumber.ZERO;
		} else if (n instanceof AbstractNumber) {
			return evaluateNumeric((AbstractNumber) n);
		}

		return new Arg(n);
	}

	@Override
	protected AbstractNumber evaluateNumeric(AbstractNumber e) {
		// With a null measure the result stays in radians, unless a ComplexNumber2 angle already
		// carries its own measure.
		return computeArg(e, null);
	}

	@Override
	protected Expression simplify(Expression n) {
		if (n instanceof AbstractNumber) {
			return evaluateNumeric((AbstractNumber) n);
		}

		return new Arg(n);
	}

	@Override
	protected Expression withArgument(Expression n) {
		return new Arg(n);
	}

}
