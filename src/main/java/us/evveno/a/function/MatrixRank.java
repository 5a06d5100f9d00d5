/*
 * Gives the rank of a matrix as an integer under the function name rank. The rank is computed by
 * MatrixUtils.rank for a concrete matrix and kept as an unevaluated rank node otherwise.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.parser.FunctionToken;

public class MatrixRank extends FunctionExpression {
	public MatrixRank(us.evveno.a.function.Expression arg) {
		super("rank", arg);
	}

	public MatrixRank(us.evveno.a.function.Expression arg, FunctionToken meta) {
		super("rank", arg, meta);
	}

	/**
	 * Returns 0 whatever the matrix or variable.
	 */
	protected Expression applyToMatrix(MatrixExpression m, Variable v) {
		return IntegerNumber.ZERO;
	}

	protected Expression applyToArg(us.evveno.a.function.Expression arg) throws CalcException {
		if (arg instanceof MatrixExpression) {
			MatrixExpression x = (MatrixExpression) arg;
			// No context is available here, so rank receives null; evaluateMatrixNumeric passes
			// its context instead.
			return new IntegerNumber(MatrixUtils.rank(x, null));
		}
		return new MatrixRank(arg);
	}

	protected AbstractNumber evaluateMatrixNumeric(MatrixExpression m, CalcContext context) throws CalcException {
		return new IntegerNumber(MatrixUtils.rank(m, context)).evaluateNumeric(context);
	}

	protected Expression wrapArg(us.evveno.a.function.Expression a) {
		return new MatrixRank(a);
	}
}
