/*
 * Holds a polynomial beside separately kept fractions and folds them into one Ratio whenever a
 * sign or arithmetic is needed, so add, multiply and reciprocal lose the split form while negate
 * and tree keep it.
 */
package us.evveno.expr.algebra;

import java.util.ArrayList;
import java.util.List;

import us.evveno.expr.function.Expression;
import us.evveno.function.Product;

/**
 * A polynomial plus fractions that are kept apart, as x + 1/x. Arithmetic works on the single
 * ratio of toRatio.
 */
public class Composite extends Algebraic<Composite> {
	protected Sum polynomial;
	protected List<Ratio> fractions;

	public Composite(Sum polynomial, List<Ratio> fractions) {
		this.polynomial = polynomial;
		this.fractions = fractions;
	}

	public Sum polynomial() {
		return polynomial;
	}

	public List<Ratio> fractions() {
		return fractions;
	}

	/**
	 * Folds each fraction into a running ratio that starts as polynomial/1, so x + 1/x becomes
	 * (x*x+1)/x. Ratio.of is reapplied because reduce can hand back a plain Sum.
	 */
	public Ratio toRatio() {
		Algebraic<?> r = Ratio.of(polynomial);
		for (Ratio f : fractions) {
			r = Ratio.of(r).add(f);
		}
		return Ratio.of(r);
	}

	@Override
	public int sign() {
		return toRatio().sign();
	}

	@Override
	public Composite negate() {
		List<Ratio> negated = new ArrayList<Ratio>();
		for (Ratio f : fractions) {
			negated.add(f.negate());
		}
		return new Composite(polynomial.negate(), negated);
	}

	@Override
	public Algebraic<?> add(Algebraic<?> other) {
		return toRatio().add(other);
	}

	@Override
	public Algebraic<?> multiply(Algebraic<?> other) {
		return toRatio().multiply(other);
	}

	@Override
	public Algebraic<?> reciprocal() {
		return toRatio().reciprocal();
	}

	@Override
	protected Expression tree() {
		// Joins the parts with the same Product node that Sum.tree places between terms; an empty
		// polynomial lets the first fraction start the tree.
		Expression t = polynomial.termCount() > 0 ? polynomial.tree() : null;
		for (Ratio f : fractions) {
			t = t == null ? f.tree() : new Product(t, f.tree());
		}
		return t;
	}

	@Override
	public Expression asNode() {
		return fractions.isEmpty() ? polynomial.asNode() : this;
	}
}
