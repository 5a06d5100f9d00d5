/*
 * Gives the trace of a matrix under the function name tr. applyToArg returns the trace of a
 * concrete matrix as a node, evaluateMatrixNumeric evaluates it, and applyToMatrix differentiates
 * it with respect to a variable. A non-matrix argument is kept in an unevaluated tr node.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.FunctionToken;

public class MatrixTrace extends FunctionExpression {
	public MatrixTrace(us.evveno.a.function.Expression arg) {
		super("tr", arg);
	}

	public MatrixTrace(us.evveno.a.function.Expression arg, FunctionToken meta) {
		super("tr", arg, meta);
	}

	protected Expression applyToMatrix(MatrixExpression m, Variable v) {
		return MatrixUtils.trace(m).derivative(v);
	}

	protected Expression applyToArg(us.evveno.a.function.Expression arg) throws CalcException {
		if (arg instanceof MatrixExpression) {
			return MatrixUtils.trace((MatrixExpression) arg).asNode();
		}
		return new MatrixTrace(arg);
	}

	protected AbstractNumber evaluateMatrixNumeric(MatrixExpression m, CalcContext context) {
		return MatrixUtils.trace(m).evaluateNumeric(context);
	}

	protected Expression wrapArg(us.evveno.a.function.Expression a) {
		return new MatrixTrace(a);
	}
}
