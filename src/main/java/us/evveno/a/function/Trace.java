package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.FunctionToken;

/**
 * Trace. The numeric and per-variable paths both go through MatrixUtils.trace.
 */
public class Trace extends FunctionExpression {
	public Trace(MatrixNode arg) {
		super("tr", arg);
	}

	public Trace(MatrixNode arg, FunctionToken meta) {
		super("tr", arg, meta);
	}

	protected Expression applyToMatrix(MatrixExpression m, Variable v) {
		return MatrixUtils.trace(m).evaluate(v);
	}

	protected Expression applyToArg(MatrixNode arg) {
		// A concrete matrix is reduced at once; any other argument stays an unevaluated tr node.
		if (arg instanceof MatrixExpression) {
			return MatrixUtils.trace((MatrixExpression) arg).toSymbolic();
		}
		return new Trace(arg);
	}

	protected AbstractNumber evaluateMatrixNumeric(MatrixExpression m, CalcContext context) {
		return MatrixUtils.trace(m).evaluateNumeric(context);
	}

	protected Expression wrapArg(MatrixNode a) {
		return new Trace(a);
	}
}
