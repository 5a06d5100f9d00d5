package us.evveno.expr.algebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.Difference;
import us.evveno.function.Product;

/**
 * A polynomial: monomials with like terms combined, highest powers of the first variable first
 * (lexicographic order, so the first term leads). An empty sum is zero.
 */
public class Sum extends Algebraic<Sum> {
	/**
	 * Higher powers first, variable by variable in name order.
	 */
	static final Comparator<Monomial> LEX = new Comparator<Monomial>() {
		@Override
		public int compare(Monomial a, Monomial b) {
			Set<ConstantDefinition> vars = new TreeSet<ConstantDefinition>(Monomial.ORDER);
			vars.addAll(a.factors.keySet());
			vars.addAll(b.factors.keySet());
			for (ConstantDefinition v : vars) {
				int c = b.degreeOf(v).compare(a.degreeOf(v));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		}
	};

	protected List<Monomial> terms = new ArrayList<Monomial>();

	public Sum() {
	}

	/**
	 * A copy of a polynomial, or null for a ratio.
	 */
	public static Sum of(Algebraic<?> a) {
		Sum s = null;
		if (a instanceof Monomial) {
			s = new Sum().addTerm((Monomial) a);
		} else if (a instanceof Sum) {
			s = new Sum();
			s.terms.addAll(((Sum) a).terms);
		}
		return s;
	}

	public List<Monomial> terms() {
		return terms;
	}

	public int termCount() {
		return terms.size();
	}

	/**
	 * Adds a term to this sum, combining it with a like term.
	 */
	public Sum addTerm(Monomial m) {
		if (!NumberUtil.isZero(m.coefficient)) {
			for (int i = 0; i < terms.size(); i++) {
				Monomial t = terms.get(i);
				if (t.sameFactors(m)) {
					us.evveno.algebra.roots.Expression c = Monomial.sum(t.coefficient, m.coefficient);
					if (NumberUtil.isZero(c)) {
						terms.remove(i);
					} else {
						terms.set(i, t.withCoefficient(c));
					}
					return this;
				}
			}
			terms.add(m);
			Collections.sort(terms, LEX);
		}
		return this;
	}

	/**
	 * Combines like terms again and restores the order, in place.
	 */
	public Sum normalize() {
		List<Monomial> old = terms;
		terms = new ArrayList<Monomial>();
		for (Monomial m : old) {
			addTerm(m);
		}
		return this;
	}

	public Set<ConstantDefinition> variables() {
		Set<ConstantDefinition> vars = new TreeSet<ConstantDefinition>(Monomial.ORDER);
		for (Monomial m : terms) {
			vars.addAll(m.factors.keySet());
		}
		return vars;
	}

	/**
	 * The highest power of v.
	 */
	public RealNumber2 degreeOf(ConstantDefinition v) {
		RealNumber2 d = IntegerNumber.ZERO;
		for (Monomial m : terms) {
			if (m.degreeOf(v).compare(d) > 0) {
				d = m.degreeOf(v);
			}
		}
		return d;
	}

	@Override
	public int sign() {
		return terms.isEmpty() ? 0 : terms.get(0).sign();
	}

	@Override
	public Sum negate() {
		Sum s = new Sum();
		for (Monomial m : terms) {
			s.terms.add(m.negate());
		}
		return s;
	}

	@Override
	public Algebraic<?> add(Algebraic<?> other) {
		Sum o = of(other);
		if (o == null) {
			return other.add(this);
		}
		Sum s = of(this);
		for (Monomial m : o.terms) {
			s.addTerm(m);
		}
		return s;
	}

	@Override
	public Algebraic<?> multiply(Algebraic<?> other) {
		Sum o = of(other);
		if (o == null) {
			return other.multiply(this);
		}
		Sum s = new Sum();
		for (Monomial a : terms) {
			for (Monomial b : o.terms) {
				s.addTerm((Monomial) a.multiply(b));
			}
		}
		return s;
	}

	@Override
	public Algebraic<?> reciprocal() {
		return new Ratio(of(new Monomial()), this).reduce();
	}

	/**
	 * Quotient and remainder of dividing leading term by leading term, as long as the leading term
	 * of the divisor divides that of the rest. An exact divisor leaves an empty remainder.
	 */
	static Sum[] divideTerms(Sum a, Sum d) {
		Sum q = new Sum();
		Sum r = of(a);
		for (int i = 0; i < 1000 && r.termCount() > 0 && d.termCount() > 0; i++) {
			Monomial t = r.terms.get(0).over(d.terms.get(0));
			if (t == null) {
				break;
			}
			q.addTerm(t);
			r = (Sum) r.add(d.multiply(t.negate()));
		}
		return new Sum[] { q, r };
	}

	/**
	 * Greatest common divisor with leading coefficient one, for polynomials in the same single
	 * variable with whole powers and number coefficients; null otherwise.
	 */
	static Sum gcd(Sum a, Sum b) {
		if (!ExpressionUtil.isCombinable(a) || !ExpressionUtil.isCombinable(b) || !a.variables().equals(b.variables())) {
			return null;
		}
		while (b.termCount() > 0) {
			Sum r = divideTerms(a, b)[1];
			a = b;
			b = r;
		}
		Monomial lead = a.terms.get(0);
		return (Sum) a.multiply(new Monomial(Monomial.quotient(Monomial.constant(IntegerNumber.ONE), lead.coefficient)));
	}

	@Override
	protected Expression tree() {
		Expression t = null;
		for (Monomial m : terms) {
			if (t == null) {
				t = m.tree();
			} else if (m.sign() < 0) {
				t = new Difference(t, m.negate().tree());
			} else {
				t = new Product(t, m.tree());
			}
		}
		return t == null ? IntegerNumber.ZERO : t;
	}

	@Override
	public Expression asNode() {
		if (terms.isEmpty()) {
			return IntegerNumber.ZERO;
		} else if (terms.size() == 1) {
			return terms.get(0).asNode();
		}
		return this;
	}
}
