/*
 * Combines two expressions during simplification. apply first simplifies both operands and then
 * picks a case. Two scalars give a new scalar, and a scalar with a matrix gives a matrix with the
 * scalar joined to every entry. Two matrices are joined entry by entry, and any operand that is
 * not a matrix makes the subclass rebuild a symbolic node. Subclasses supply combineElements for
 * single entries and rebuild for the symbolic case.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.List;

import us.evveno.expr.Node;
import us.evveno.expr.node.BinaryExpression;
import us.evveno.core.number.IntegerNumber;

/**
 * Combiner for simplification. It folds matrix and scalar operands entry by entry and turns
 * anything else into a new symbolic node through rebuild.
 */
public abstract class ElementWiseBinaryOperation implements BinaryExpression.BinaryCombiner {
	protected abstract us.evveno.expr.function.Expression combineElements(
			us.evveno.expr.function.Expression first,
			us.evveno.expr.function.Expression second);

	protected abstract Expression rebuild(Expression first,
			Expression second);

	public MatrixExpression apply(MatrixExpression left,
			MatrixExpression right) {
		// The result takes the larger row count and, for each row, the larger width, and a null
		// from elementAt counts as zero. For example, a 2-row Matrix2 with a 1-row Matrix2 gives 2
		// rows, and the second operand's row 1 is read as zeros.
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
		// Only two vectors give a vector back, taken as the first built row; any other pairing
		// gives a Matrix2.
		return left instanceof VectorExpression && right instanceof VectorExpression ? ss.get(0)
				: new Matrix2(ss);
	}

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
				// The scalar is passed first here, so an order-dependent combiner keeps the scalar
				// on the left.
				s.add(combineElements(e2, e1));
			}
			VectorExpression vector = new VectorExpression(s);
			ss.add(vector);
		}
		return matrix instanceof VectorExpression ? ss.get(0) : new Matrix2(ss);
	}

	@Override
	public Node combine(Node first, Node second) {
		// Both nodes must be Expression instances, or the casts fail.
		return apply((Expression) first, (Expression) second);
	}

	public Expression apply(Expression first, Expression second) {
		Expression left = first.simplify2();
		Expression right = second.simplify2();
		Expression result;
		if (left instanceof MatrixExpression) {
			MatrixExpression leftMatrix = (MatrixExpression) left;
			if (right instanceof ScalarExpression) {
				us.evveno.expr.function.Expression e2 = ((ScalarExpression) right)
						.getValue();
				// Inside the matrix branch, a scalar left operand is handled on its own by taking
				// its value rather than walking it as a matrix.
				result = left instanceof ScalarExpression ? new ScalarExpression(
						combineElements(
								((ScalarExpression) left).getValue(), e2))
						: scalarRight(leftMatrix, e2);
			} else if (right instanceof MatrixExpression) {
				MatrixExpression rightMatrix = (MatrixExpression) right;
				result = left instanceof ScalarExpression ? scalarLeft(
						((ScalarExpression) left).getValue(), rightMatrix) : apply(
						leftMatrix, rightMatrix);
			} else {
				result = rebuild(leftMatrix, right);
			}
		} else {
			// A non-matrix left operand is rebuilt symbolically whatever the right operand is.
			result = right instanceof MatrixExpression ? rebuild(left,
					(MatrixExpression) right) : rebuild(left, right);
		}
		return result;
	}
}
