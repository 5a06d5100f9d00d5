/*
 * Models a growth as a factor expression with a real power, and combines growths as terms of the
 * form factor times a power. Products add powers, quotients subtract them, raising multiplies
 * them, and sums need equal powers. Operations that combine with another growth act only on
 * another PolynomialGrowth, and most of them return null rather than throwing when no result
 * applies.
 */
package us.evveno.expr.limit;

import lombok.SneakyThrows;
import us.evveno.expr.CalcException;
import us.evveno.algebra.roots.Expressions;
import us.evveno.algebra.roots.Expression;
import us.evveno.function.PowerOpNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;

public class PolynomialGrowth extends Growth {

	protected Expression factor;

	protected RealNumber2 power;

	public PolynomialGrowth(Expression factor, RealNumber2 power) {
		super();
		this.factor = factor;
		this.power = power;
	}

	@Override
	public int signum() {
		return factor.sign();
	}

	@Override
	public int compareTo(Growth g) throws CalcException {
		int c = 0;
		// Only powers are compared and factors are ignored, so factors 3 and 5 at power 2 compare
		// equal; any other kind of growth compares as 0.
		if (g instanceof PolynomialGrowth) {
			final PolynomialGrowth pg = (PolynomialGrowth) g;
			c = power.compareValue(pg.power);
		}

		return c;
	}

	@Override
	public Growth scale(AbstractNumber n) {
		final Expression f = factor.multiply(n);
		return new PolynomialGrowth(f, power);
	}

	@Override
	public Growth negate() {
		return new PolynomialGrowth(factor.negated(), power);
	}

	/**
	 * Raises the growth to n and multiplies the power by n. For example, power 2 raised to 3/2
	 * gives power 3. Returns null if n is not a RealNumber2.
	 */
	@Override
	@SneakyThrows
	public Growth raise(AbstractNumber n) {
		PolynomialGrowth ret = null;

		if (n instanceof RealNumber2) {
			Expression fexpr;
			final RealNumber2 p = (RealNumber2) n;
			if (p instanceof IntegerNumber) {
				final IntegerNumber in = (IntegerNumber) p;
				fexpr = Expressions.raise(factor, in.getValue());
			} else if (p instanceof Fraction) {
				final Fraction pf = (Fraction) p;
				final Expression b = Expressions.raise(factor, pf.getNumerator());
				fexpr = Expressions.toCanonical(Expression.Builder.power(pf.getDenominator().intValue(), b).asNode());
			} else {
				// Any other real exponent needs the factor as a number, and the power is computed
				// numerically with PowerOpNode.
				final AbstractNumber b = factor.toNumber();
				fexpr = Expression.Builder.constant(PowerOpNode.INSTANCE.calculate(b, p));
			}

			final RealNumber2 np = power.multiply3(p);
			ret = new PolynomialGrowth(fexpr, np);
		}

		return ret;
	}

	@Override
	public Expression toExpr(Growth g) {
		Expression ret = null;

		if (g instanceof PolynomialGrowth) {
			final PolynomialGrowth pg = (PolynomialGrowth) g;
			// Only the factors are divided; the powers of both growths are ignored.
			ret = factor.multiply(pg.factor.reciprocal());
		}

		return ret;
	}

	@Override
	public Growth reciprocal() {
		// For example, factor 4 and power 2 become factor 1/4 and power -2.
		return new PolynomialGrowth(factor.reciprocal(), power.negated());
	}

	@Override
	public Growth add(Growth g) {
		if (g instanceof PolynomialGrowth) {
			final PolynomialGrowth pg = (PolynomialGrowth) g;
			// Only equal powers combine: factors 2 and 5 at power 3 give 7 at power 3, while a
			// zero sum or unequal powers gives null.
			if (power.isEqualTo(pg.power)) {
				final Expression f = factor.add(pg.factor);
				if (!NumberUtil.isZero(f)) {
					return new PolynomialGrowth(f, power);
				}
			}
		}

		return null;
	}

	@Override
	public Growth subtract(Growth g) {
		if (g instanceof PolynomialGrowth) {
			final PolynomialGrowth pg = (PolynomialGrowth) g;
			if (power.isEqualTo(pg.power)) {
				// Same rule as add: factors 5 and 5 at equal powers cancel to zero and give null.
				final Expression f = factor.subtract(pg.factor);
				if (!NumberUtil.isZero(f)) {
					return new PolynomialGrowth(f, power);
				}
			}
		}

		return null;
	}

	@Override
	public Growth multiply(Growth g) {
		if (g instanceof PolynomialGrowth) {
			final PolynomialGrowth pg = (PolynomialGrowth) g;
			final Expression f = factor.multiply(pg.factor);
			final RealNumber2 p = power.add3(pg.power);
			// Powers add, so 2 and -2 give 0, and a zero total power yields null instead of a
			// growth.
			if (!NumberUtil.isZero(p)) {
				return new PolynomialGrowth(f, p);
			}
		}

		return null;
	}

	@Override
	public Growth divide(Growth g) {
		if (g instanceof PolynomialGrowth) {
			final PolynomialGrowth pg = (PolynomialGrowth) g;
			final Expression f = factor.multiply(pg.factor.reciprocal());
			final RealNumber2 p = power.subtract3(pg.power);
			// Powers subtract, so dividing growths of equal power gives a zero power and null.
			if (!NumberUtil.isZero(p)) {
				return new PolynomialGrowth(f, p);
			}
		}

		return null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("PolynomialGrowth [factor=");
		sb.append(factor);
		sb.append(", power=");
		sb.append(power);
		sb.append("]");
		return sb.toString();
	}

}
