/*
 * Base for matrix-valued nodes whose elements iterate as expressions. It reports type Matrix and
 * funnels both substitute and replace into substituteMatrix, and both simplify forms into copy, so
 * subclasses implement each of those once. Dimensions come from rows, count and countAt, and
 * toString uses the non-LaTeX format2.
 */
package us.evveno.a.function;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.parser.ClosingInfo;

public abstract class MatrixExpression implements Iterable<Expression>, us.evveno.a.function.Expression, Evaluated, ClosingInfo {
	public abstract int countAt(int index);

	@Override
	public us.evveno.a.function.Expression substitute(Variable v, Node value) {
		return substituteMatrix(v, value);
	}

	public abstract Expression elementAt(int i, int j);

	public abstract MatrixExpression copy();

	public abstract VectorExpression rowAt(int index);

	public abstract MatrixExpression substituteMatrix(Variable v, Node value);

	public abstract int rows();

	public abstract int count();

	@Override
	public us.evveno.a.function.Expression simplify2() {
		// Simplification here is only a copy; each subclass decides how deep its copy goes.
		return copy();
	}

	@Override
	public Node simplify() {
		return copy();
	}

	@Override
	public Node replace(Variable v, Node value) {
		return substituteMatrix(v, value);
	}

	@Override
	public ValueType type() {
		return ValueType.Matrix;
	}

	public String toString() {
		return format2(false);
	}
}
