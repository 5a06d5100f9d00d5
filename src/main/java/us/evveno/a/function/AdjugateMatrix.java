/*
 * Computes the adjugate of a matrix expression under the function name adj, as the transpose of
 * its cofactor matrix. A concrete matrix argument is computed at once, while withOperand and
 * applyExpression build a new adj node around any other operand without evaluating it.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcException;
import us.evveno.parser.FunctionToken;

public class AdjugateMatrix extends NamedFunction {

	public AdjugateMatrix(Expression argument) {
		super("adj", argument);
	}

	public AdjugateMatrix(Expression argument, FunctionToken token) {
		super("adj", argument, token);
	}

	/**
	 * The cofactor matrix from MatrixUtils is transposed before it is returned.
	 */
	@Override
	protected MatrixExpression applyMatrix(MatrixExpression arg)
			throws CalcException {
		return MatrixUtils.transpose(MatrixUtils.cofactorMatrix(arg));
	}

	@Override
	protected Expression applyExpression(Expression arg) throws CalcException {
		return arg instanceof MatrixExpression ? applyMatrix((MatrixExpression) arg)
				: new AdjugateMatrix(arg);
	}

	@Override
	protected Expression withOperand(Expression operand) {
		return new AdjugateMatrix(operand);
	}

}
