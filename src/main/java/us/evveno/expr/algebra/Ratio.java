/*
 * Represents a fraction of two Sum polynomials and returns each arithmetic result through reduce,
 * which can collapse it to a Sum when the denominator divides exactly.
 */
package us.evveno.expr.algebra;

import java.util.ArrayList;
import java.util.List;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.function.Quotient;

/**
 * A quotient of two polynomials.
 */
public class Ratio extends Algebraic<Ratio> {
	protected Sum numerator;
	protected Sum denominator;

	public Ratio(Sum numerator, Sum denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	/**
	 * Any algebraic value as a ratio.
	 */
	public static Ratio of(Algebraic<?> a) {
		// A Ratio is returned itself, not copied; a Monomial or Sum goes over the polynomial 1.
		if (a instanceof Ratio) {
			return (Ratio) a;
		} else if (a instanceof Composite) {
			return ((Composite) a).toRatio();
		}
		return new Ratio(Sum.of(a), Sum.of(new Monomial()));
	}

	public Sum numerator() {
		return numerator;
	}

	public Sum denominator() {
		return denominator;
	}

	/**
	 * Cancels what numerator and denominator share: a denominator that divides exactly leaves a
	 * polynomial, so (x^2-1)/(x-1) gives x+1. A negative leading sign moves to the numerator.
	 */
	public Algebraic<?> reduce() {
		// A zero numerator gives the empty Sum, which is zero; a zero denominator leaves the ratio
		// as it is.
		if (numerator.termCount() == 0 || denominator.termCount() == 0) {
			return denominator.termCount() == 0 ? this : numerator;
		}
		Sum[] qr = Sum.divideTerms(numerator, denominator);
		if (qr[1].termCount() == 0) {
			return qr[0];
		}
		Sum n = numerator;
		Sum d = denominator;
		// Only a gcd containing a variable is divided out, so numeric factors stay:
		// (x^2-1)/(x^2+x) has gcd x+1 and becomes (x-1)/x.
		Sum g = Sum.gcd(n, d);
		if (g != null && g.variables().size() > 0) {
			n = Sum.divideTerms(n, g)[0];
			d = Sum.divideTerms(d, g)[0];
		}
		// 1/(-x) becomes -1/x.
		if (d.sign() < 0) {
			n = n.negate();
			d = d.negate();
		}
		return new Ratio(n, d);
	}

	@Override
	public int sign() {
		return numerator.sign() * denominator.sign();
	}

	@Override
	public Ratio negate() {
		return new Ratio(numerator.negate(), denominator);
	}

	@Override
	public Algebraic<?> add(Algebraic<?> other) {
		// A polynomial is not merged but kept beside this fraction in a Composite.
		if (other instanceof Monomial || other instanceof Sum) {
			List<Ratio> fractions = new ArrayList<Ratio>();
			fractions.add(this);
			return new Composite(Sum.of(other), fractions);
		}
		Ratio o = of(other);
		// Equivalent denominators add numerators directly; others are cross-multiplied before
		// reducing.
		if (denominator.equivalent(o.denominator)) {
			return new Ratio((Sum) numerator.add(o.numerator), denominator).reduce();
		}
		return new Ratio((Sum) numerator.multiply(o.denominator).add(o.numerator.multiply(denominator)),
				(Sum) denominator.multiply(o.denominator)).reduce();
	}

	@Override
	public Algebraic<?> multiply(Algebraic<?> other) {
		Ratio o = of(other);
		return new Ratio((Sum) numerator.multiply(o.numerator), (Sum) denominator.multiply(o.denominator)).reduce();
	}

	@Override
	public Algebraic<?> reciprocal() {
		return new Ratio(denominator, numerator).reduce();
	}

	@Override
	protected Expression tree() {
		return new Quotient(numerator.tree(), denominator.tree());
	}

	@Override
	public Expression asNode() {
		Algebraic<?> r = reduce();
		return r instanceof Ratio ? r : r.asNode();
	}
}
