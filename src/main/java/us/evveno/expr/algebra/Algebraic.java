package us.evveno.expr.algebra;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;

/**
 * A polynomial or rational expression in variables, kept in normal form so that like terms are
 * combined: a Monomial, a Sum of them, a Ratio of two sums, or a Composite of a sum and ratios.
 * Arithmetic leaves its operands unchanged. As a node it acts through the ordinary operator nodes
 * of tree().
 */
public abstract class Algebraic<T extends Algebraic<T>> implements Expression {

	public abstract int sign();

	public abstract Algebraic<?> negate();

	public abstract Algebraic<?> add(Algebraic<?> other);

	public abstract Algebraic<?> multiply(Algebraic<?> other);

	public abstract Algebraic<?> reciprocal();

	/**
	 * The same value as operator nodes, for display, evaluation, limits and derivatives.
	 */
	protected abstract Expression tree();

	/**
	 * The simplest form: a number for a constant, a variable for a bare variable, otherwise the
	 * algebraic value itself.
	 */
	@Override
	public abstract Expression asNode();

	public Algebraic<?> subtract(Algebraic<?> other) {
		return add(other.negate());
	}

	public Algebraic<?> divide(Algebraic<?> other) {
		return multiply(other.reciprocal());
	}

	@Override
	public AbstractNumber evaluateNumeric(CalcContext ctx) {
		return tree().evaluateNumeric(ctx);
	}

	@Override
	public Evaluated evaluate(CalcContext ctx) {
		return evaluateNumeric(ctx);
	}

	@Override
	public LimitValue limitAt(LimitPoint point) throws CalcException {
		return tree().limitAt(point);
	}

	@Override
	public Expression derivative(Variable var) {
		return tree().derivative(var);
	}

	@Override
	public Expression substitute(Variable var, Node node) {
		return tree().substitute(var, node);
	}

	@Override
	public Node replace(Variable var, Node node) {
		return substitute(var, node);
	}

	@Override
	public String format2(boolean mm) {
		return tree().format2(mm);
	}

	@Override
	public void appendTo(StringBuilder sb, int precedence) {
		tree().appendTo(sb, precedence);
	}

	@Override
	public int precedence() {
		return tree().precedence();
	}

	@Override
	public boolean matches(Node other) {
		return other instanceof Algebraic && toString().equals(other.toString());
	}

	/**
	 * True when the difference is zero, so (x+1)^2 and x^2+2x+1 are equivalent.
	 */
	@Override
	public boolean equivalent(Node other) {
		Algebraic<?> a = ExpressionUtil.asAlgebraic(other);
		return a != null && NumberUtil.isZero(subtract(a).asNode());
	}

	@Override
	public Node simplify() {
		return asNode();
	}

	@Override
	public ValueType type() {
		return ValueType.Number;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Node && matches((Node) other);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return format2(false);
	}
}
