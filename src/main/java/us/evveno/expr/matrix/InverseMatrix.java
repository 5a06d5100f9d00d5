package us.evveno.expr.matrix;

import us.evveno.a.function.Expression;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.a.function.NamedFunction;
import us.evveno.expr.CalcException;
import us.evveno.parser.FunctionToken;

/**
 * inv(A), the inverse of a square matrix: its adjugate divided by its determinant. A singular
 * matrix fails with MatrixUtils' "Determinant is zero".
 */
public class InverseMatrix extends NamedFunction {

	public InverseMatrix(Expression argument) {
		super("inv", argument);
	}

	public InverseMatrix(Expression argument, FunctionToken token) {
		super("inv", argument, token);
	}

	@Override
	protected MatrixExpression applyMatrix(MatrixExpression arg) throws CalcException {
		return MatrixUtils.inverse(arg, null);
	}

	/**
	 * Matrix arguments are inverted at once; anything else stays an unevaluated inv node.
	 */
	@Override
	protected Expression applyExpression(Expression arg) throws CalcException {
		return arg instanceof MatrixExpression ? applyMatrix((MatrixExpression) arg)
				: new InverseMatrix(arg);
	}

	@Override
	protected Expression withOperand(Expression operand) {
		return new InverseMatrix(operand);
	}
}
