/*
 * Gives the one-argument function named det its matrix behaviour. FunctionExpression prepares the
 * argument first; derivative, simplification and numeric evaluation then go through
 * MatrixUtils.determinant. When simplification leaves a non-matrix argument, the call stays
 * symbolic as a new Determinant.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.FunctionToken;

public class Determinant extends FunctionExpression {
	public Determinant(us.evveno.a.function.Expression arg) {
		super("det", arg);
	}

	public Determinant(us.evveno.a.function.Expression arg, FunctionToken meta) {
		super("det", arg, meta);
	}

	protected Expression applyToMatrix(MatrixExpression m, Variable v) {
		return MatrixUtils.determinant(m).derivative(v);
	}

	protected Expression applyToArg(us.evveno.a.function.Expression arg) throws CalcException {
		if (arg instanceof MatrixExpression) {
			return MatrixUtils.determinant((MatrixExpression) arg).asNode();
		}
		// Rebuilt with the one-argument constructor, so any FunctionToken meta is not carried into
		// the result.
		return new Determinant(arg);
	}

	protected AbstractNumber evaluateMatrixNumeric(MatrixExpression m, CalcContext context) {
		return MatrixUtils.determinant(m).evaluateNumeric(context);
	}

	protected Expression wrapArg(us.evveno.a.function.Expression a) {
		return new Determinant(a);
	}
}
