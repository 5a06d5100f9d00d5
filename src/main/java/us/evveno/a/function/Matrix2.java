/*
 * Holds a matrix as a list of row vectors, with an optional shape that only the two-argument
 * constructor sets and that is reported as the location. Reads past the last row give zero counts
 * or null, which the element-wise combiners treat as zero entries. Substitution, simplification
 * and copying each build a new Matrix2 from copied or substituted rows, without the shape, while
 * expand and getMatrix return this. Equality and hashing both go through the row list, and
 * iteration walks entries row by row, skipping empty rows.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.ExprLists;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.parser.Execution;
import us.evveno.parser.GroupInfo;

public class Matrix2 extends MatrixExpression {
	protected List<VectorExpression> rows;
	protected GroupInfo shape;

	public Matrix2(List<VectorExpression> rows) {
		// The list itself is stored, not copied, so later changes the caller makes to it show in
		// this matrix.
		this.rows = rows;
	}

	public Matrix2(List<VectorExpression> rows, GroupInfo shape) {
		this.rows = rows;
		this.shape = shape;
	}

	@Override
	public String format2(boolean toOutput) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; i < rows.size(); i++) {
			VectorExpression row = rows.get(i);
			// Rows are written one after another with no separator between them.
			sb.append(row.format2(toOutput));
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public int countAt(int r) {
		// Rows past the end count as empty instead of failing.
		return r >= rows.size() ? 0 : rows.get(r).items.size();
	}

	@Override
	public us.evveno.expr.function.Expression elementAt(int r, int index) {
		if (r >= rows.size()) {
			// Null here, past the last row, differs from the zero returned for a null entry inside
			// a row; the element-wise combiners turn this null into zero.
			return null;
		}
		VectorExpression row = rows.get(r);
		us.evveno.expr.function.Expression x = row.get(index);
		return x != null ? x : IntegerNumber.ZERO;
	}

	@Override
	public MatrixExpression evaluate2(CalcContext context) {
		return MatrixUtils.evaluate(this, context);
	}

	@Override
	public void appendTo(StringBuilder builder, int precedence) {
		builder.append('[');
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).appendTo(builder, precedence);
		}
		builder.append(']');
	}

	protected boolean sameRows(Matrix2 other) {
		// Compares rows with List.equals, so row order and each row's equals decide the outcome.
		return rows.equals(other.rows);
	}

	@Override
	public boolean matches(Node node) {
		return node instanceof Matrix2 ? sameRows((Matrix2) node) : false;
	}

	@Override
	public int precedence() {
		return 190;
	}

	@Override
	public VectorExpression rowAt(int index) {
		return index >= rows.size() ? null : rows.get(index);
	}

	@Override
	public Node replace(Variable variable, Node replacement) {
		return this.substituteRows(variable, replacement);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	@Override
	public boolean equivalent(Node node) {
		return node instanceof Matrix2 ? ExprLists.sameElements(rows,
				((Matrix2) node).rows) : false;
	}

	@Override
	public Expression substitute(Variable variable, Node replacement) {
		return this.substituteRows(variable, replacement);
	}

	public Matrix2 substituteRows(Variable variable, Node replacement) {
		List<VectorExpression> ss = new ArrayList<VectorExpression>();
		for (VectorExpression row : rows) {
			ss.add(row.substituteAll(variable, replacement));
		}
		return new Matrix2(ss);
	}

	@Override
	public MatrixExpression substituteMatrix(Variable variable, Node replacement) {
		return this.substituteRows(variable, replacement);
	}

	@Override
	public Execution getLocation() {
		return getShape();
	}

	@Override
	public Node simplify() {
		return deepCopy();
	}

	@Override
	@SneakyThrows
	public AbstractNumber getNumber() {
		// SneakyThrows lets the checked CalcException escape without a throws clause, so asking a
		// matrix for a single number always fails.
		throw new CalcException("Matrixable");
	}

	@Override
	public MatrixExpression getMatrix() {
		return this;
	}

	@Override
	public int rows() {
		return rows.size();
	}

	@Override
	public int hashCode() {
		return rows.hashCode();
	}

	@Override
	public int count() {
		int r = 0;
		for (VectorExpression row : rows) {
			// Width is the longest row; for example, rows of 2 and 3 entries give 3.
			r = Math.max(r, row.count());
		}
		return r;
	}

	@Override
	public Iterator<us.evveno.expr.function.Expression> iterator() {
		return new Iterator() {
			int row;
			int col;

			{
				skipEmptyRows();
			}

			private void skipEmptyRows() {
				// Called at the start and after each finished row, so row always points at a
				// non-empty row or past the end, and hasNext needs no lookahead. For example, rows
				// [a, b], [], [c] yield a, b, c.
				while (row < rows.size() && rows.get(row).count() <= 0) {
					row++;
				}
			}

			public us.evveno.expr.function.Expression nextElement() {
				if (row >= rows.size()) {
					throw new NoSuchElementException();
				}
				VectorExpression vector = rows.get(row);
				us.evveno.expr.function.Expression expr = vector.get(col);
				col++;
				if (col >= vector.count()) {
					row++;
					col = 0;
					skipEmptyRows();
				}
				return expr;
			}

			@Override
			public boolean hasNext() {
				return row < rows.size();
			}

			@Override
			public Object next() {
				return nextElement();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public Matrix2 deepCopy() {
		List<VectorExpression> ss = new ArrayList<VectorExpression>();
		for (VectorExpression row : rows) {
			ss.add(row.copyVector());
		}
		return new Matrix2(ss);
	}

	public List<VectorExpression> getRows() {
		return rows;
	}

	public GroupInfo getShape() {
		return shape;
	}

	/*
	 ************** Expression ******************
	 */
	@Override
	public MatrixExpression copy() {
		return this.deepCopy();
	}

	@Override
	public Expression simplify2() {
		return this.deepCopy();
	}

	@Override
	public MatrixExpression expand() {
		// Returns this unchanged, unlike simplify2 and copy, which build a deep copy.
		return this;
	}

	@Override
	public boolean equals(Object target) {
		return target instanceof Matrix2 ? sameRows((Matrix2) target) : false;
	}

	@Override
	public String toString() {
		return this.format2(false);
	}
}
