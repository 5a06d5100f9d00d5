/*
 * Represents one term as an exact coefficient and a name-ordered map from variables to nonzero
 * powers, building each result as a fresh monomial through withCoefficient and addFactor.
 * Coefficient arithmetic goes through the static helpers, which use plain number arithmetic when
 * both sides reduce to numbers and the exact roots.Expression arithmetic otherwise. Sum and Ratio
 * rely on over, sameFactors and the sign of a term; anything beyond a single term is handed to
 * them.
 */
package us.evveno.expr.algebra;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.function.ComposedFunction;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.PowerOpNode;
import us.evveno.function.Reciprocal;

/**
 * coefficient * x^p * y^q ...: an exact coefficient (a us.evveno.algebra.roots.Expression, so
 * radicals and constants such as pi stay exact) times variables raised to real powers, ordered by
 * name. Operations return new monomials.
 */
public class Monomial extends Algebraic<Monomial> {
	/**
	 * Compares variables by their text, so two ConstantDefinition objects with the same text share
	 * one entry in the factors map.
	 */
	static final Comparator<ConstantDefinition> ORDER = new Comparator<ConstantDefinition>() {
		@Override
		public int compare(ConstantDefinition a, ConstantDefinition b) {
			return a.toString().compareTo(b.toString());
		}
	};

	protected us.evveno.algebra.roots.Expression coefficient;
	protected SortedMap<ConstantDefinition, RealNumber2> factors = new TreeMap<ConstantDefinition, RealNumber2>(ORDER);

	public Monomial() {
		this(IntegerNumber.ONE);
	}

	public Monomial(AbstractNumber coefficient) {
		this(constant(coefficient));
	}

	public Monomial(us.evveno.algebra.roots.Expression coefficient) {
		this.coefficient = coefficient;
	}

	public us.evveno.algebra.roots.Expression coefficient() {
		return coefficient;
	}

	public SortedMap<ConstantDefinition, RealNumber2> factors() {
		return factors;
	}

	/**
	 * Copies the factor map into the new monomial, so changes to the copy leave this one
	 * unchanged.
	 */
	protected Monomial withCoefficient(us.evveno.algebra.roots.Expression c) {
		Monomial m = new Monomial(c);
		m.factors.putAll(factors);
		return m;
	}

	/**
	 * Multiplies in v^power; a power that becomes zero drops the variable.
	 */
	public Monomial addFactor(ConstantDefinition v, RealNumber2 power) {
		Monomial m = withCoefficient(coefficient);
		// Powers are added and simplified first: x^2 with (x, -2) drops x entirely, which keeps
		// every stored power nonzero.
		RealNumber2 p = factors.containsKey(v) ? factors.get(v).add3(power).simplify3() : power.simplify3();
		if (p.sign() == 0) {
			m.factors.remove(v);
		} else {
			m.factors.put(v, p);
		}
		return m;
	}

	/**
	 * Divides out v^power, so the factor can be put back in another form.
	 */
	public Monomial divideOutFactor(ConstantDefinition v, RealNumber2 power) {
		return addFactor(v, power.negated());
	}

	public Monomial times(AbstractNumber n) {
		return withCoefficient(product(coefficient, constant(n)));
	}

	public Monomial normalize() {
		return this;
	}

	public RealNumber2 degreeOf(ConstantDefinition v) {
		RealNumber2 p = factors.get(v);
		return p == null ? IntegerNumber.ZERO : p;
	}

	protected boolean sameFactors(Monomial m) {
		// Because stored powers are nonzero, a variable missing from m reads as zero there and
		// fails the match; equal sizes rule out extra variables in m.
		if (factors.size() != m.factors.size()) {
			return false;
		}
		for (Map.Entry<ConstantDefinition, RealNumber2> e : factors.entrySet()) {
			if (!e.getValue().isEqualTo(m.degreeOf(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This monomial divided by d, or null when a power would become negative.
	 */
	protected Monomial over(Monomial d) {
		// 6x^3y over 2x gives 3x^2y, and x over x^2 gives null; variables found only in this
		// monomial are kept. Sum.divideTerms stops dividing at a null.
		if (NumberUtil.isZero(d.coefficient)) {
			return null;
		}
		Monomial m = withCoefficient(quotient(coefficient, d.coefficient));
		for (Map.Entry<ConstantDefinition, RealNumber2> e : d.factors.entrySet()) {
			if (degreeOf(e.getKey()).compare(e.getValue()) < 0) {
				return null;
			}
			m = m.addFactor(e.getKey(), e.getValue().negated());
		}
		return m;
	}

	@Override
	public int sign() {
		AbstractNumber c = number(coefficient);
		// A coefficient with radicals or constants is signed by its numeric value from toNumber.
		return (c != null ? c : coefficient.toNumber()).sign();
	}

	@Override
	public Monomial negate() {
		return withCoefficient(product(coefficient, constant(IntegerNumber.ONE.negated())));
	}

	@Override
	public Algebraic<?> add(Algebraic<?> other) {
		return Sum.of(this).add(other);
	}

	@Override
	public Algebraic<?> multiply(Algebraic<?> other) {
		if (!(other instanceof Monomial)) {
			// Other kinds multiply with this monomial as their argument, so the result is a Sum or
			// Ratio.
			return other.multiply(this);
		}
		Monomial o = (Monomial) other;
		Monomial m = withCoefficient(product(coefficient, o.coefficient));
		for (Map.Entry<ConstantDefinition, RealNumber2> e : o.factors.entrySet()) {
			m = m.addFactor(e.getKey(), e.getValue());
		}
		return m;
	}

	@Override
	public Algebraic<?> reciprocal() {
		// 1/x stays a Ratio, while a constant such as 2 reduces to the Sum 1/2 because dividing by
		// it leaves no remainder.
		return new Ratio(Sum.of(new Monomial()), Sum.of(this)).reduce();
	}

	@Override
	protected Expression tree() {
		Expression c = exact(coefficient);
		// a coefficient of -1 is written as a minus sign, one of 1 not at all
		boolean negative = c instanceof AbstractNumber && ((AbstractNumber) c).isEqualTo(IntegerNumber.ONE.negated());
		// For 3x^2y the tree is 3, then times x^2, then times y, each joined by a
		// ComposedFunction; with no factors the coefficient alone is returned, even when it is 1
		// or -1.
		Expression t = factors.isEmpty() || negative || NumberUtil.isOne(c) ? null : c;
		for (Map.Entry<ConstantDefinition, RealNumber2> e : factors.entrySet()) {
			Expression f = NumberUtil.isOne(e.getValue()) ? e.getKey() : new PowerOpNode(e.getKey(), e.getValue());
			t = t == null ? f : new ComposedFunction(t, f, false);
		}
		if (t == null) {
			return c;
		}
		return negative ? new Reciprocal(t) : t;
	}

	@Override
	public Expression asNode() {
		if (factors.isEmpty()) {
			return exact(coefficient);
		} else if (factors.size() == 1 && NumberUtil.isOne(coefficient) && NumberUtil.isOne(factors.get(factors.firstKey()))) {
			return factors.firstKey();
		}
		return this;
	}

	static us.evveno.algebra.roots.Expression constant(AbstractNumber n) {
		return us.evveno.algebra.roots.Expression.Builder.constant(n.simplified());
	}

	/**
	 * SneakyThrows passes a checked exception from asNode on without a throws clause.
	 */
	@SneakyThrows
	static Expression exact(us.evveno.algebra.roots.Expression c) {
		return c.asNode();
	}

	/**
	 * The coefficient as a number, or null for one with radicals or constants.
	 */
	static AbstractNumber number(us.evveno.algebra.roots.Expression c) {
		Expression e = exact(c);
		return e instanceof AbstractNumber ? (AbstractNumber) e : null;
	}

	static us.evveno.algebra.roots.Expression sum(us.evveno.algebra.roots.Expression a, us.evveno.algebra.roots.Expression b) {
		AbstractNumber x = number(a), y = number(b);
		return x != null && y != null ? constant(x.add2(y)) : a.add(b);
	}

	static us.evveno.algebra.roots.Expression product(us.evveno.algebra.roots.Expression a, us.evveno.algebra.roots.Expression b) {
		AbstractNumber x = number(a), y = number(b);
		return x != null && y != null ? constant(x.multiply2(y)) : a.multiply(b);
	}

	static us.evveno.algebra.roots.Expression quotient(us.evveno.algebra.roots.Expression a, us.evveno.algebra.roots.Expression b) {
		AbstractNumber x = number(a), y = number(b);
		return x != null && y != null ? constant(x.divide2(y)) : a.divide(b);
	}
}
