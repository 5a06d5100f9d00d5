/*
 * Walks operator trees recursively, building Monomial, Sum and Ratio values through their own
 * arithmetic, and gives null as soon as any subtree cannot be converted. expand sends a tree
 * through that conversion and back through asNode; isCombinable is the test Sum.gcd applies before
 * it runs.
 */
package us.evveno.expr.algebra;

import java.util.Map;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.Wrapped;
import us.evveno.function.AbstractExpression;
import us.evveno.function.ComposedFunction;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.Difference;
import us.evveno.function.Exponential;
import us.evveno.function.LnFunction;
import us.evveno.function.PowerOpNode;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.function.Reciprocal;

/**
 * Conversion of operator trees into Algebraic values and back.
 */
public class ExpressionUtil {

	public static boolean isAlgebraic(Node node) {
		return asAlgebraic(node) != null;
	}

	/**
	 * The algebraic value of numbers, constants, variables and +, -, *, / and whole or rational
	 * powers of them; null for anything else, such as a function call.
	 */
	public static Algebraic<?> asAlgebraic(Node node) {
		if (node instanceof Algebraic) {
			return (Algebraic<?>) node;
		} else if (node instanceof RealNumber2 || node instanceof ComplexNumber) {
			// Numbers and exact roots.Expression values become constant monomials; an
			// AbstractExpression is first made into such a coefficient by Builder.fromFunction.
			return new Monomial((AbstractNumber) node);
		} else if (node instanceof us.evveno.algebra.roots.Expression) {
			return new Monomial((us.evveno.algebra.roots.Expression) node);
		} else if (node instanceof AbstractExpression) {
			return new Monomial(us.evveno.algebra.roots.Expression.Builder.fromFunction((AbstractExpression) node));
		} else if (node instanceof ConstantDefinition) {
			return new Monomial().addFactor((ConstantDefinition) node, IntegerNumber.ONE);
		} else if (node instanceof Wrapped) {
			return asAlgebraic(((Wrapped<?>) node).getWrapped());
		} else if (node instanceof Reciprocal) {
			// Reciprocal maps to negate, the node Monomial.tree uses to write a leading minus
			// sign.
			Algebraic<?> a = asAlgebraic(((Reciprocal) node).getOperand());
			return a == null ? null : a.negate();
		} else if (node instanceof Product || node instanceof Difference || node instanceof ComposedFunction
				|| node instanceof Quotient) {
			us.evveno.function.BinaryFunction b = (us.evveno.function.BinaryFunction) node;
			Algebraic<?> l = asAlgebraic(b.getLeft());
			// The right side is converted only when the left succeeded. Product maps to add,
			// Difference to subtract, ComposedFunction to multiply and Quotient to divide,
			// matching the nodes Sum.tree and Monomial.tree build.
			Algebraic<?> r = l == null ? null : asAlgebraic(b.getRight());
			if (r == null) {
				return null;
			}
			return node instanceof Product ? l.add(r)
					: node instanceof Difference ? l.subtract(r)
					: node instanceof ComposedFunction ? l.multiply(r) : l.divide(r);
		} else if (node instanceof PowerOpNode) {
			PowerOpNode p = (PowerOpNode) node;
			Algebraic<?> base = asAlgebraic(p.getLeft());
			Expression e = p.getRight();
			// Whole exponents up to 31 in magnitude (bit length under 6) are expanded by repeated
			// multiplication; a negative one uses the reciprocal, so (x+1)^-2 becomes
			// power(1/(x+1), 2).
			if (base != null && e instanceof IntegerNumber && ((IntegerNumber) e).getValue().abs().bitLength() < 6) {
				int n = ((IntegerNumber) e).getValue().intValue();
				return n < 0 ? power(base.reciprocal(), -n) : power(base, n);
			} else if (base instanceof Monomial && e instanceof RealNumber2 && NumberUtil.isOne(((Monomial) base).coefficient)) {
				Monomial m = new Monomial();
				for (Map.Entry<ConstantDefinition, RealNumber2> f : ((Monomial) base).factors.entrySet()) {
					m = m.addFactor(f.getKey(), f.getValue().multiply3((RealNumber2) e));
				}
				return m;
			}
		}
		return null;
	}

	/**
	 * The expanded form of what is algebraic; anything else is returned as it is.
	 */
	public static Expression expand(Expression e) {
		Algebraic<?> a = asAlgebraic(e);
		return a == null ? e : a.asNode();
	}

	/**
	 * A polynomial in one variable with whole powers and number coefficients, which can be
	 * factored through its zeros.
	 */
	public static boolean isCombinable(Sum p) {
		// A constant polynomial has no variable and fails here.
		if (p.variables().size() != 1) {
			return false;
		}
		for (Monomial m : p.terms) {
			if (Monomial.number(m.coefficient) == null) {
				return false;
			}
			for (RealNumber2 power : m.factors.values()) {
				if (!(power instanceof IntegerNumber) || power.sign() < 0) {
					return false;
				}
			}
		}
		return true;
	}

	public static Algebraic<?> power(Algebraic<?> base, int count) {
		// Starts from 1, so a count of zero or less gives the monomial 1.
		Algebraic<?> result = new Monomial();
		for (int i = 0; i < count; i++) {
			result = result.multiply(base);
		}
		return result;
	}

	/**
	 * exp(0) and exp(ln(x)) reduce.
	 */
	public static boolean isExponentReducible(Expression e) {
		return NumberUtil.isZero(e) || e instanceof LnFunction;
	}

	public static Expression reduceExponential(Exponential e) {
		Expression arg = e.getArgument();
		// Relies on isExponentReducible having held: any argument that is not an ln call yields
		// one.
		return arg instanceof LnFunction ? ((LnFunction) arg).getArgument() : IntegerNumber.ONE;
	}
}
