/*
 * A fraction of two exact expressions, whose numerator and denominator are fixed when it is built.
 * Formatting puts parentheses around either part according to precedence 140. Arithmetic keeps
 * results as quotients: products multiply parts and sums cross-multiply. asNode() simplifies
 * through canonical forms, clears a denominator of two square-root terms by its conjugate, and
 * folds numeric denominators before choosing what to return.
 */
package us.evveno.algebra.roots;

import java.util.List;

import lombok.SneakyThrows;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.Node;

public class Quotient extends Expression {
	protected Expression numerator;
	protected Expression denominator;

	/**
	 * Both parts are fixed because they may be shared with other quotients, for example after
	 * copy(), negated() or reciprocal().
	 */
	public Quotient(Expression n, Expression d) {
		numerator = n.fix();
		denominator = d.fix();
	}
	
	@Override
	public String format2(boolean latex) {
		StringBuilder r = new StringBuilder();
		// The numerator needs precedence of at least 140 to go bare, but the denominator needs
		// more than 140. So a quotient in the denominator prints as a/(b/c), which keeps the
		// grouping.
		if (numerator.precedence() >= precedence()) {
			r.append(numerator.format2(latex));
		} else {
			r.append("(");
			r.append(numerator.format2(latex));
			r.append(")");
		}
		r.append("/");
		if (denominator.precedence() > precedence()) {
			r.append(denominator.format2(latex));
		} else {
			r.append("(");
			r.append(denominator.format2(latex));
			r.append(")");
		}
		return r.toString();
	}
	
	protected Expression addQuotient(Quotient frac) {
		Expression r;
		// With equivalent denominators the numerators are added. Otherwise a/b + c/d becomes (a·d
		// + b·c)/(b·d), where t1 is a·d and t2 is b·c.
		if (denominator.isEquivalentTo(frac.getDenominator())) {
			r = (new Quotient(numerator.add(frac.getNumerator()), denominator)).fix();
		} else {
			Expression t1 = numerator.multiply(frac.getDenominator());
			Expression t2 = denominator.multiply(frac.getNumerator());
			r = (new Quotient(t1.add(t2), denominator.multiply(frac.getDenominator()))).fix();
		}
		return r;
	}

	@Override
	public void appendTo(StringBuilder sb, int precedence) {
		int p = precedence();
		if (numerator.precedence() >= p) {
			numerator.appendTo(sb, p);
		} else {
			sb.append("(");
			numerator.appendTo(sb, 0);
			sb.append(")");
		}
		sb.append("/");
		if (denominator.precedence() > p) {
			// The denominator is written with precedence p+1, matching the strict test above.
			denominator.appendTo(sb, p+1);
		} else {
			sb.append("(");
			denominator.appendTo(sb, 0);
			sb.append(")");
		}
	}

	@Override
	public int precedence() {
		return 140;
	}
	
	protected Expression multiplyQuotient(Quotient frac) {
		Expression n = numerator.multiply(frac.getNumerator());
		Expression d = denominator.multiply(frac.getDenominator());
		return (new Quotient(n, d)).fix();
	}

	@Override
	public Expression multiply(Expression other) {
		Expression r;
		// A Sum argument takes the general Builder path. Any other non-quotient factor multiplies
		// only the numerator, for example (a/b)·c gives (a·c)/b.
		if (other instanceof Quotient) {
			r = multiplyQuotient((Quotient) other);
		} else if (other instanceof Sum) {
			r = super.multiply(other);
		} else {
			Expression n = numerator.multiply(other);
			r = (new Quotient(n, denominator)).fix();
		}
		return r;
	}
	
	@Override
	public Node simplify() {
		return asNode();
	}

	@Override
	public boolean isSameAs(Expression expr) {
		return expr instanceof Quotient && numerator.isSameAs(((Quotient) expr).numerator)
				&& denominator.isSameAs(((Quotient) expr).denominator);
	}

	@Override
	public Expression normalize() {
		return copy();
	}

	@Override
	public boolean isEquivalentTo(Expression expr) {
		return expr instanceof Quotient && numerator.isEquivalentTo(((Quotient) expr).numerator)
				&& denominator.isEquivalentTo(((Quotient) expr).denominator);
	}

	@Override
	public int sign() {
		// A denominator of sign 0 counts as 1. E.g. sign 1 over sign -1 gives -1, and sign -1 over
		// sign 0 gives -1.
		int d = denominator.sign();
		return (d == 0 ? 1 : d) * numerator.sign();
	}

	protected boolean hasSquareRoot(Expression expr) {
		// True only for a Polynomial whose roots map has an entry under key 2.
		return expr instanceof Polynomial && ((Polynomial) expr).getRoots().containsKey(2);
	}

	@Override
	public int hashCode() {
		// XOR makes a/b and b/a hash to the same value.
		return numerator.hashCode() ^ denominator.hashCode();
	}

	@Override
	public Expression negated() {
		return (new Quotient(numerator.negated(), denominator)).fix();
	}

	@Override
	public Expression reciprocal() {
		return (new Quotient(denominator, numerator)).fix();
	}

	@Override
	public Expression asTerm() {
		return this;
	}

	@Override
	public AbstractNumber toNumber() {
		return numerator.toNumber().divide2(denominator.toNumber());
	}

	@Override
	public Expression asSimplified() {
		return copy();
	}

	public Quotient copy() {
		// The new quotient shares the same part objects, and its constructor raises their level
		// again.
		return new Quotient(numerator, denominator);
	}

	public Expression getNumerator() {
		return numerator;
	}

	public Expression getDenominator() {
		return denominator;
	}

	@Override
	@SneakyThrows
	public us.evveno.expr.function.Expression asNode() {
		// r stays this when the steps below change neither part.
		us.evveno.expr.function.Expression r = this;
		us.evveno.expr.function.Expression n0 = numerator.asNode();
		us.evveno.expr.function.Expression d0 = denominator.asNode();
		Expression n = Expressions.toCanonical(n0);
		Expression d = Expressions.toCanonical(d0);
		if (d instanceof Sum) {
			// A one-term Sum denominator is folded into the numerator as a factor of its
			// reciprocal.
			if (((Sum) d).termCount() == 1) {
				Expression e2 = n.multiply(((Sum)d).getTerms().get(0).reciprocal());
				return e2.asNode();
			} else if (((Sum) d).termCount() == 2) {
				List<Expression> terms = ((Sum)d).getTerms();
				Expression d1 = terms.get(0);
				Expression d2 = terms.get(1);
				// Multiply by the conjugate to clear a denominator made of two square roots
				if (hasSquareRoot(d1) && hasSquareRoot(d2)) {
					// Multiplying top and bottom by k = d1 − d2 turns the bottom into d1·d1 −
					// d2·d2, since (d1 + d2)(d1 − d2) equals that difference of squares, which
					// leaves no sum of two root terms.
					Expression k = (new Sum(d1, d2.negated())).fix();
					Expression p = (new Sum(d1.multiply(d1), d2.multiply(d2).negated())).fix();
					us.evveno.expr.function.Expression n1 = n.multiply(k).asNode();
					n = Expressions.toCanonical(n1);
					d = Expressions.toCanonical(p.asNode());
				}
			}
			// Equivalent Sums above and below cancel to one. This is checked only when the
			// canonical denominator is a Sum.
			if (n instanceof Sum && d instanceof Sum && n.isEquivalentTo(d)) {
				return IntegerNumber.ONE;
			}
		}
		Expression[] exprs = new Expression[] { n, d };
		// Works in place on the array, so the possibly replaced parts are read back from exprs.
		Expressions.foldNumericDenominator(exprs);
		Expression n1 = exprs[0];
		Expression d1 = exprs[1];
		// A zero numerator over a non-zero denominator gives zero, and a denominator of one gives
		// the numerator alone.
		if (NumberUtil.isZero(n1) && !NumberUtil.isZero(d1)) {
			r = IntegerNumber.ZERO;
		} else if (NumberUtil.isOne(d1)) {
			r = n1;
		} else if (n1 != numerator || d1 != denominator) {
			// A Sum denominator stays as a new Quotient. Any other denominator is turned into a
			// factor of its reciprocal.
			r = (d1 instanceof Sum) ? (new Quotient(n1, d1)).fix() : n1.multiply(d1.reciprocal()).asNode();
		}
		return r;
	}
}
