/*
 * Result of a limit computation: a number, optionally the Expression it came from, a sign that can
 * tell one-sided zeros apart, an optional Growth, and for bounded results an interval. When
 * neither operand of add, subtract, multiply or divide carries an expression, the arithmetic stays
 * on plain numbers. Otherwise it combines the Expressions and recomputes the number from the
 * result. Those results take their signum from the new value's sign and carry no growth. negate
 * alone flips signum and negates the growth. Equality uses isSameAs, which compares value, limited
 * and signum.
 */
package us.evveno.expr.limit;

import us.evveno.algebra.roots.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;

public class LimitValue {

	public static final LimitValue ZERO = new LimitValue(IntegerNumber.ZERO);
	/**
	 * POS_ZERO and NEG_ZERO hold zero (negative zero for NEG_ZERO); their signum, 1 or -1, records
	 * the side.
	 */
	public static final LimitValue POS_ZERO = new LimitValue(RealNumber.ZERO, 1);
	public static final LimitValue NEG_ZERO = new LimitValue(RealNumber.ZERO.negative(), -1);
	public static final LimitValue POS_INFINITY = new LimitValue(RealNumber.POSITIVE_INFINITY);
	public static final LimitValue NEG_INFINITY = new LimitValue(RealNumber.NEGATIVE_INFINITY);
	public static final LimitValue NAN = new LimitValue(new RealNumber(Double.NaN));

	/**
	 * Null for purely numeric values; toExpression creates and caches it on first use, after which
	 * arithmetic with this value takes the expression path.
	 */
	protected Expression expression;
	protected AbstractNumber value;
	/**
	 * Usually the sign of value, but set explicitly for signed zeros and intervals; an interval
	 * that straddles or touches zero keeps 0.
	 */
	protected int signum;
	protected Growth growth;
	// limit interval
	protected boolean limited;
	protected RealNumber2 lowerLimit;
	protected RealNumber2 upperLimit;


	/**
	 * signum is taken from the number that the expression converts to.
	 */
	public LimitValue(Expression expr) {
		this.expression = expr;
		this.value = expr.toNumber();
		signum = value.sign();
	}

	public LimitValue(Expression expr, int signum, Growth growth) {
		this.expression = expr;
		this.value = expr.toNumber();
		this.signum = signum;
		this.growth = growth;
	}

	public LimitValue(AbstractNumber value) {
		this.value = value;
		signum = value.sign();
	}

	private LimitValue(AbstractNumber value, int signum) {
		this.value = value;
		this.signum = signum;
	}

	private LimitValue(AbstractNumber value, int signum, Growth growth) {
		this.value = value;
		this.signum = signum;
		this.growth = growth;
	}

	public LimitValue(AbstractNumber value, Growth growth) {
		this.value = value;
		signum = value.sign();
		this.growth = growth;
	}

	/**
	 * Bounds are ordered so lowerLimit <= upperLimit, e.g. (3, 1) becomes [1, 3] with signum 1,
	 * while (-2, 1) keeps signum 0; if either bound is not a RealNumber2, the result is an
	 * unlimited NaN with signum 0.
	 */
	public LimitValue(AbstractNumber lower, AbstractNumber upper) {
		value = new RealNumber(Double.NaN);
		if (lower instanceof RealNumber2 && upper instanceof RealNumber2) {
			limited = true;
			lowerLimit = (RealNumber2) lower;
			upperLimit = (RealNumber2) upper;
			if (lowerLimit.compare(upperLimit) > 0) {
				AbstractNumber v = lowerLimit;
				lowerLimit = (RealNumber2) upper;
				upperLimit = (RealNumber2) v;
			}
			if (upper.sign() > 0 && lower.sign() > 0) {
				signum = 1;
			} else if (upper.sign() < 0 && lower.sign() < 0) {
				signum = -1;
			}
		}
	}

	public static LimitValue fromSign(int sign) {
		// Maps a sign onto the shared constants, so every call with the same sign returns the same
		// instance.
		return (sign < 0) ? NEG_ZERO : ((sign > 0) ? POS_ZERO : ZERO);
	}

	public static LimitValue fromSignGrowth(int sign, Growth growth) {
		// Same mapping as fromSign, but each call builds new instances so each can hold its own
		// growth; sign 0 gives an integer zero whose signum comes from its own sign.
		return (sign < 0) ? new LimitValue(RealNumber.ZERO.negative(), -1, growth)
				: ((sign > 0) ? new LimitValue(RealNumber.ZERO, 1, growth)
						: new LimitValue(IntegerNumber.ZERO, growth));
	}

	public static LimitValue fromInfinity(int sign, Growth growth) {
		// Any sign that is not negative, including 0, gives positive infinity.
		return (sign < 0) ? new LimitValue(RealNumber.NEGATIVE_INFINITY, growth)
				: new LimitValue(RealNumber.POSITIVE_INFINITY, growth);
	}

	public AbstractNumber getValue() {
		return value;
	}

	public boolean isSameAs(LimitValue v) {
		// signum is compared too, so POS_ZERO and NEG_ZERO are never the same, even where their
		// values compare equal.
		return value.sameValue(v.value) && limited == v.limited && signum == v.signum;
	}

	public Expression toExpression() {
		if (expression == null) {
			expression = Expression.Builder.constant(value);
		}
		return expression;
	}

	/**
	 * True only when values are equal and limited matches.
	 */
	public boolean agreesWith(LimitValue v) {
		return value.isEqualTo(v.value) && limited == v.limited;
	}

	public int getSignum() {
		return signum;
	}

	public LimitValue add(LimitValue v) {
		LimitValue lv;
		if (expression == null && v.expression == null) {
			AbstractNumber value = this.value.add2(v.value);
			lv = new LimitValue(value);
		} else {
			// toExpression caches an expression on both operands as a side effect, so later
			// arithmetic on either of them also takes this path.
			Expression expr = toExpression().add(v.toExpression());
			lv = new LimitValue(expr);
		}
		return lv;
	}

	public boolean isZero() {
		return NumberUtil.isZero((us.evveno.expr.function.Expression) value);
	}

	public LimitValue subtract(LimitValue v) {
		LimitValue lv;
		if (expression == null && v.expression == null) {
			AbstractNumber value = this.value.subtract2(v.value);
			lv = new LimitValue(value);
		} else {
			Expression expr = toExpression().subtract(v.toExpression());
			lv = new LimitValue(expr);
		}
		return lv;
	}

	public boolean isFinite() {
		boolean finite = true;
		// Only RealNumber values are checked, and any other number type counts as finite;
		// LimitExpr.evalAtPoint relies on this to reject ComplexNumber results.
		if (value instanceof RealNumber) {
			double x = ((RealNumber) value).getValue();
			finite = !Double.isInfinite(x) && !Double.isNaN(x);
		}
		return finite;
	}

	public LimitValue multiply(LimitValue v) {
		LimitValue lv;
		if (expression == null && v.expression == null) {
			AbstractNumber value = this.value.multiply2(v.value);
			lv = new LimitValue(value);
		} else {
			Expression expr = toExpression().multiply(v.toExpression());
			lv = new LimitValue(expr);
		}
		return lv;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LimitValue && isSameAs((LimitValue) obj);
	}

	public LimitValue divide(LimitValue v) {
		LimitValue lv;
		if (expression == null && v.expression == null) {
			AbstractNumber value = this.value.divide2(v.value);
			lv = new LimitValue(value);
		} else {
			Expression expr = toExpression().divide(v.toExpression());
			lv = new LimitValue(expr);
		}
		return lv;
	}

	public boolean isInfinite() {
		return value instanceof RealNumber ? Double.isInfinite(((RealNumber) value).getValue()) : false;
	}

	public boolean isNaN() {
		return value instanceof RealNumber ? Double.isNaN(((RealNumber) value).getValue()) : false;
	}

	public boolean isLimited() {
		return limited;
	}

	public RealNumber2 getLowerLimit() {
		return lowerLimit;
	}

	public RealNumber2 getUpperLimit() {
		return upperLimit;
	}

	public Growth getGrowth() {
		return growth;
	}

	public LimitValue negate() {
		LimitValue lv;
		// Negation flips the stored signum rather than recomputing it, so POS_ZERO becomes a value
		// with signum -1; the growth, when present, is negated as well.
		if (expression != null) {
			Expression expr = toExpression().negated();
			lv = new LimitValue(expr, -signum, growth != null ? growth.negate() : null);
		} else {
			AbstractNumber value = this.value.negate();
			lv = new LimitValue(value, -signum, growth != null ? growth.negate() : null);
		}
		return lv;
	}

	@Override
	public String toString() {
		return "LimitValue [value=" + value + ", signum=" + signum + ", limited=" + limited + ", lowerLimit="
				+ lowerLimit + ", upperLimit=" + upperLimit + ", growth=" + growth + "]";
	}
}
