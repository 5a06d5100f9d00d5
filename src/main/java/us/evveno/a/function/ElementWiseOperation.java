/*
 * Combines two expressions entry by entry after expanding them into matrix form, with subclasses
 * supplying combineElements for single entries. apply keeps scalar operands as they are and
 * expands the rest. It then joins two scalars into a scalar, a scalar and a matrix by applying the
 * scalar to every entry, and two matrices position by position. Unlike the simplification
 * combiner, it has no symbolic fallback, so every non-scalar operand must expand to a matrix.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.List;

import us.evveno.core.number.IntegerNumber;

public abstract class ElementWiseOperation {
	protected abstract us.evveno.expr.function.Expression combineElements(
			us.evveno.expr.function.Expression first,
			us.evveno.expr.function.Expression second);

	protected MatrixExpression apply(MatrixExpression left,
			MatrixExpression right) {
		// Rows and widths take the larger of the two operands, and a null entry from elementAt
		// counts as zero, so the two shapes need not match.
		int rows = Math.max(left.rows(), right.rows());
		List<VectorExpression> ss = new ArrayList<VectorExpression>(rows);
		for (int i = 0; i < rows; i++) {
			int cols = Math.max(left.countAt(i), right.countAt(i));
			List s = new ArrayList(cols);
			for (int j = 0; j < cols; j++) {
				us.evveno.expr.function.Expression e1 = left.elementAt(i, j);
				us.evveno.expr.function.Expression e2 = right.elementAt(i, j);

				if (e1 == null) {
					e1 = IntegerNumber.ZERO;
				}

				if (e2 == null) {
					e2 = IntegerNumber.ZERO;
				}

				s.add(combineElements(e1, e2));
			}
			VectorExpression vector = new VectorExpression(s);
			ss.add(vector);
		}
		// Two vectors give back the first built row; any other pair gives a Matrix2.
		return left instanceof VectorExpression && right instanceof VectorExpression ? ss.get(0)
				: new Matrix2(ss);
	}

	/**
	 * Keeps the entry as the first argument and the scalar as the second, the mirror of
	 * scalarLeft.
	 */
	protected MatrixExpression scalarRight(MatrixExpression matrix,
			us.evveno.expr.function.Expression e2) {
		int rows = matrix.rows();
		List<VectorExpression> ss = new ArrayList<VectorExpression>(rows);
		for (int i = 0; i < rows; i++) {
			int cols = matrix.countAt(i);
			List s = new ArrayList(cols);
			for (int j = 0; j < cols; j++) {
				us.evveno.expr.function.Expression e1 = matrix.elementAt(i, j);
				s.add(combineElements(e1, e2));
			}
			VectorExpression vector = new VectorExpression(s);
			ss.add(vector);
		}
		return matrix instanceof VectorExpression ? ss.get(0) : new Matrix2(ss);
	}

	protected MatrixExpression scalarLeft(us.evveno.expr.function.Expression e2,
			MatrixExpression matrix) {
		int rows = matrix.rows();
		List<VectorExpression> ss = new ArrayList<VectorExpression>(rows);
		for (int i = 0; i < rows; i++) {
			int cols = matrix.countAt(i);
			List s = new ArrayList(cols);
			for (int j = 0; j < cols; j++) {
				us.evveno.expr.function.Expression e1 = matrix.elementAt(i, j);
				s.add(combineElements(e2, e1));
			}
			VectorExpression vector = new VectorExpression(s);
			ss.add(vector);
		}
		return matrix instanceof VectorExpression ? ss.get(0) : new Matrix2(ss);
	}

	public MatrixExpression apply(Expression first, Expression second) {
		// Scalars skip expand and are used directly as matrices.
		MatrixExpression left = (first instanceof ScalarExpression) ? (MatrixExpression) first
				: first.expand();
		MatrixExpression right = (second instanceof ScalarExpression) ? (MatrixExpression) second
				: second.expand();
		MatrixExpression result;
		if (left instanceof ScalarExpression) {
			us.evveno.expr.function.Expression e1 = ((ScalarExpression) left).getValue();
			if (right instanceof ScalarExpression) {
				us.evveno.expr.function.Expression e2 = ((ScalarExpression) right)
						.getValue();
				result = new ScalarExpression(combineElements(e1, e2));
			} else {
				result = scalarLeft(e1, right);
			}
		} else if (right instanceof ScalarExpression) {
			us.evveno.expr.function.Expression e2 = ((ScalarExpression) right).getValue();
			result = scalarRight(left, e2);
		} else {
			// Only reached when neither expanded operand is a scalar.
			result = apply(left, right);
		}
		return result;
	}
}
