/*
 * Evaluates a binary operation numerically over scalars, vectors and matrices, with subclasses
 * supplying combineNumbers for one pair of numbers. evaluate keeps scalar operands as they are and
 * evaluates the rest to matrices. It then combines two scalars into a scalar, a scalar with every
 * entry of a matrix, or two matrices position by position. Each entry is evaluated with
 * evaluateNumeric, and before combining, one number is passed through the other's convert.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.node.BinaryExpression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;

public abstract class MatrixBinaryOperation implements
		BinaryExpression.BinaryMapper<Expression, MatrixExpression> {

	protected abstract AbstractNumber combineNumbers(AbstractNumber first,
			AbstractNumber second);

	public MatrixExpression apply(MatrixExpression left,
			MatrixExpression right, CalcContext context) {
		int rows = Math.max(left.rows(), right.rows());
		List<VectorExpression> ss = new ArrayList<VectorExpression>(rows);
		for (int i = 0; i < rows; i++) {
			int cols = Math.max(left.countAt(i), right.countAt(i));
			List s = new ArrayList(cols);
			for (int j = 0; j < cols; j++) {
				us.evveno.expr.function.Expression e1 = left.elementAt(i, j);
				us.evveno.expr.function.Expression e2 = right.elementAt(i, j);
				// Missing positions become zero without evaluation, so operands of different
				// shapes combine as if padded; for example, a 1-row matrix with a 2-row matrix
				// gives 2 rows.
				AbstractNumber a1 = e1 == null ? IntegerNumber.ZERO : e1.evaluateNumeric(context);
				AbstractNumber a2 = e2 == null ? IntegerNumber.ZERO : e2.evaluateNumeric(context);
				// The left number goes through the right number's convert, and the right number is
				// passed as is.
				s.add(combineNumbers(a2.convert(a1), a2));
			}
			VectorExpression vector = new VectorExpression(s);
			ss.add(vector);
		}
		// Two vectors give back the first built row; any other pair gives a Matrix2.
		return left instanceof VectorExpression && right instanceof VectorExpression ? ss.get(0)
				: new Matrix2(ss);
	}

	protected MatrixExpression combineWithScalar(MatrixExpression matrix,
			AbstractNumber a2, CalcContext context) {
		int rows = matrix.rows();
		List<VectorExpression> ss = new ArrayList<VectorExpression>(rows);
		for (int i = 0; i < rows; i++) {
			int cols = matrix.countAt(i);
			List s = new ArrayList(cols);
			for (int j = 0; j < cols; j++) {
				us.evveno.expr.function.Expression e1 = matrix.elementAt(i, j);
				// The matrix entry stays first and the scalar second, with each entry converted by
				// the scalar.
				s.add(combineNumbers(a2.convert(e1.evaluateNumeric(context)), a2));
			}
			VectorExpression vector = new VectorExpression(s);
			ss.add(vector);
		}
		return matrix instanceof VectorExpression ? ss.get(0) : new Matrix2(ss);
	}

	protected MatrixExpression combineScalarWith(AbstractNumber a2,
			MatrixExpression matrix, CalcContext context) {
		int rows = matrix.rows();
		List<VectorExpression> ss = new ArrayList<VectorExpression>(rows);
		// the scalar, converted to each entry's form in turn
		AbstractNumber total = a2;
		for (int i = 0; i < rows; i++) {
			int cols = matrix.countAt(i);
			List s = new ArrayList(cols);
			for (int j = 0; j < cols; j++) {
				us.evveno.expr.function.Expression e1 = matrix.elementAt(i, j);
				AbstractNumber a1 = e1.evaluateNumeric(context);
				// total carries over between entries, so each conversion starts from the previous
				// entry's converted scalar rather than from a2; the scalar stays the first
				// argument.
				total = a1.convert(total);
				s.add(combineNumbers(total, a1));
			}
			VectorExpression vector = new VectorExpression(s);
			ss.add(vector);
		}
		return matrix instanceof VectorExpression ? ss.get(0) : new Matrix2(ss);
	}

	@Override
	public MatrixExpression evaluate(Expression first, Expression second, CalcContext context) {
		MatrixExpression left = (first instanceof ScalarExpression) ? (MatrixExpression) first
				: first.evaluate2(context);
		MatrixExpression right = (second instanceof ScalarExpression) ? (MatrixExpression) second
				: second.evaluate2(context);
		MatrixExpression result;
		if (left instanceof ScalarExpression) {
			AbstractNumber a1 = ((ScalarExpression) left).getValue().evaluateNumeric(
					context);
			if (right instanceof ScalarExpression) {
				AbstractNumber a2 = ((ScalarExpression) right).getValue()
						.evaluateNumeric(context);
				// Two scalars follow the same rule as matrix entries: the left value is converted
				// by the right.
				AbstractNumber total = a2.convert(a1);
				result = new ScalarExpression(combineNumbers(total, a2));
			} else {
				result = combineScalarWith(a1, right, context);
			}
		} else if (right instanceof ScalarExpression) {
			AbstractNumber a2 = ((ScalarExpression) right).getValue().evaluateNumeric(
					context);
			result = combineWithScalar(left, a2, context);
		} else {
			result = apply(left, right, context);
		}
		return result;
	}

}
