package us.evveno.a.function;

import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.BinaryExpression;
import us.evveno.parser.Span;

/**
 * Base for two-operand expressions. Subclasses supply rebuild to rebuild a node of
 * their own kind.
 */
public abstract class BinaryOperation extends
		BinaryExpression<Expression, MatrixExpression> implements Expression {

	public BinaryOperation(Expression left, Expression right) {
		super(left, right);
	}

	public BinaryOperation(Expression left, Expression right, Span span) {
		super(left, right, span);
	}

	protected abstract Expression rebuild(Expression first,
			Expression second);

	/**
	 * Returns this when neither side changed by reference, so no new node is built. A rebuilt node
	 * comes from rebuild and, for Addition, has no span.
	 */
	@Override
	public Expression substitute(Variable symbol, Node r) {
		Expression l = left.substitute(symbol, r);
		Expression rt = right.substitute(symbol, r);
		return (l != left || rt != right) ? rebuild(l, rt) : this;
	}

	@Override
	public Node replace(Variable variable, Node replacement) {
		return substitute(variable, replacement);
	}

	@Override
	public Node.ValueType type() {
		return Node.ValueType.Matrix;
	}
}
