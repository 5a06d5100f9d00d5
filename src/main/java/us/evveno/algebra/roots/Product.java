/*
 * Stands for a product term that turns itself into polynomial form when needed, then hands
 * comparison, sign, reciprocal, numeric value, node conversion and printing to that form. No
 * polynomial is cached, so each call to asTerm rebuilds it from the four fields and always
 * reflects their current values.
 */
package us.evveno.algebra.roots;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.Node;

/**
 * coefficient * root[index](base) * rest, as RootOfUnity builds its exact values. Polynomial folds
 * it in with multiplyProduct; everything else works on that polynomial form.
 */
public class Product extends Expression {
	protected AbstractNumber coefficient = IntegerNumber.ONE;
	protected AbstractNumber base;
	protected int index;
	protected Expression rest = ONE;

	/**
	 * Coefficient and rest keep their defaults of one, so a new product is just root[index](base).
	 */
	public Product(AbstractNumber base, int index) {
		this.base = base;
		this.index = index;
	}

	@Override
	public Expression asTerm() {
		return new Polynomial().multiplyProduct(this).fix();
	}

	@Override
	public Expression negated() {
		// The copy reuses the same base, index and rest, and differs only in the negated
		// coefficient.
		Product p = new Product(base, index);
		p.coefficient = coefficient.negate();
		p.rest = rest;
		return p;
	}

	@Override
	public boolean isSameAs(Expression expr) {
		return asTerm().isSameAs(expr);
	}

	@Override
	public Expression normalize() {
		return asTerm().normalize();
	}

	@Override
	public boolean isEquivalentTo(Expression expr) {
		return asTerm().isEquivalentTo(expr);
	}

	@Override
	public int sign() {
		return asTerm().sign();
	}

	@Override
	public Expression reciprocal() {
		return asTerm().reciprocal();
	}

	@Override
	public AbstractNumber toNumber() {
		return asTerm().toNumber();
	}

	@Override
	@SneakyThrows
	public us.evveno.expr.function.Expression asNode() {
		return asTerm().asNode();
	}

	@Override
	public Node simplify() {
		// Simplifying gives the node form of the polynomial, not a Product.
		return asNode();
	}

	@Override
	public String format2(boolean mm) {
		return asTerm().format2(mm);
	}

	@Override
	public void appendTo(StringBuilder sb, int precedence) {
		asTerm().appendTo(sb, precedence);
	}

	@Override
	public int precedence() {
		return asTerm().precedence();
	}

	@Override
	public int hashCode() {
		// The hash follows the polynomial form, the same form isSameAs compares.
		return asTerm().hashCode();
	}
}
