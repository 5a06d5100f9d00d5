package us.evveno.algebra.roots;

import java.math.BigInteger;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.CalcError;
import us.evveno.expr.algebra.Algebraic;
import us.evveno.expr.algebra.ExpressionUtil;
import us.evveno.expr.algebra.Monomial;
import us.evveno.expr.algebra.Sum;
import us.evveno.function.AbstractExpression;
import us.evveno.function.ConstantDefinition;

/**
 * Conversions into exact expressions, and tests on polynomials in variables.
 */
public class Expressions {

	/**
	 * The exact form of a number or a constant such as pi.
	 */
	public static Expression toCanonical(us.evveno.expr.function.Expression e) {
		if (e instanceof Expression) {
			return (Expression) e;
		} else if (e instanceof AbstractNumber) {
			return Expression.Builder.constant((AbstractNumber) e);
		} else if (e instanceof AbstractExpression) {
			return Expression.Builder.fromFunction((AbstractExpression) e);
		}
		throw new CalcError("Not an exact constant: " + e);
	}

	/**
	 * Reduces the pair {numerator, denominator} in place: a denominator that is a number goes into
	 * the numerator.
	 */
	@SneakyThrows
	public static void foldNumericDenominator(Expression[] pair) {
		us.evveno.expr.function.Expression d = pair[1].asNode();
		if (d instanceof AbstractNumber && !(d instanceof IntegerNumber && ((IntegerNumber) d).sign() == 0)) {
			pair[0] = pair[0].divide((AbstractNumber) d);
			pair[1] = Expression.ONE;
		}
	}

	public static Expression raise(Expression term, BigInteger n) {
		Expression base = n.signum() < 0 ? term.reciprocal() : term;
		Expression result = Expression.ONE;
		for (BigInteger i = n.abs(); i.signum() > 0; i = i.subtract(BigInteger.ONE)) {
			result = result.multiply(base);
		}
		return result;
	}

	public static boolean isPolynomial(us.evveno.expr.function.Expression e) {
		Algebraic<?> a = ExpressionUtil.asAlgebraic(e);
		return a instanceof Monomial || a instanceof Sum;
	}

	/**
	 * The polynomial form of an expression for which isPolynomial holds.
	 */
	public static Sum toPolynomial(us.evveno.expr.function.Expression e) {
		return Sum.of(ExpressionUtil.asAlgebraic(e));
	}

	public static boolean isLinearIn(Sum p, ConstantDefinition v) {
		return p.degreeOf(v).isEqualTo(IntegerNumber.ONE);
	}

	public static boolean isQuadraticIn(Sum p, ConstantDefinition v) {
		return p.degreeOf(v).isEqualTo(IntegerNumber.TWO);
	}

	/**
	 * At most quadratic in v, with no term holding both v and other.
	 */
	public static boolean isSeparable(Sum p, ConstantDefinition v, ConstantDefinition other) {
		for (Monomial m : p.terms()) {
			if (m.degreeOf(v).sign() != 0 && m.degreeOf(other).sign() != 0) {
				return false;
			}
		}
		return p.degreeOf(v).compare(IntegerNumber.TWO) <= 0;
	}
}
