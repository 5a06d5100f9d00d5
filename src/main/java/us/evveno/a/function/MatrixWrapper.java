/*
 * Adapts an arbitrary Node so it can stand where a matrix Expression is required, resolving it to
 * a MatrixExpression on evaluation or expansion. Substitution and simplification return the result
 * directly when it is already an Expression and otherwise wrap it again.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.ExprWrapper;

public class MatrixWrapper extends ExprWrapper<Node> implements Expression {
	public MatrixWrapper(Node simplify) {
		super(simplify);
	}

	@Override
	public MatrixExpression evaluate2(CalcContext context) {
		Evaluated result = wrapped.evaluate(context);
		return result.getMatrix();
	}

	@Override
	public Expression substitute(Variable v, Node value) {
		Node sub = wrapped.replace(v, value);
		// The instanceof test comes first, so a wrapped node that is itself an Expression comes
		// back unwrapped even when nothing was replaced. Only non-Expression results reach the
		// reference check.
		if (sub instanceof Expression) {
			return (Expression) sub;
		} else if (sub != wrapped) {
			return new MatrixWrapper(sub);
		}
		return this;
	}

	@Override
	public Node replace(Variable v, Node value) {
		return substitute(v, value);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	@Override
	public Node simplify() {
		return simplify2();
	}

	@Override
	public ValueType type() {
		return ValueType.Matrix;
	}

	@Override
	public Expression simplify2() {
		Node simplified = wrapped.simplify();
		return simplified instanceof Expression ? (Expression) simplified : new MatrixWrapper(simplified);
	}

	@Override
	@SneakyThrows
	public MatrixExpression expand() {
		Node simplified = wrapped.simplify();
		if (simplified instanceof Expression) {
			return ((Expression) simplified).expand();
		}
		throw new CalcException("Not matrix expression");
	}
}
