/*
 * Presents a single expression as a one-by-one matrix, so matrix code can index, iterate,
 * substitute and evaluate a lone value through the MatrixExpression interface. Formatting,
 * precedence and matching forward to the held value. Substitution and evaluation return this
 * instance when the value is unchanged or already evaluated. The copying methods build a new
 * scalar from value.asNode.
 */
package us.evveno.a.function;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Execution;

public class ScalarExpression extends MatrixExpression {
	/**
	 * The single element; it serves as entry (0,0), as the content of the one row and as the only
	 * iteration item.
	 */
	protected Expression value;

	public ScalarExpression(Expression value) {
		this.value = value;
	}

	@Override
	public int countAt(int dim) {
		// Dimension 0, and any negative index, has one entry and higher dimensions have none:
		// countAt(0) is 1, countAt(1) is 0.
		return dim > 0 ? 0 : 1;
	}

	@Override
	public String format2(boolean latex) {
		return value.format2(latex);
	}

	@Override
	public MatrixExpression evaluate2(CalcContext context) {
		// Already-evaluated values are kept as they are; anything else is evaluated numerically
		// into a fresh scalar.
		if (!(value instanceof Evaluated)) {
			Expression evaluated = value.evaluateNumeric(context);
			return new ScalarExpression(evaluated);
		}
		return this;
	}

	@Override
	public us.evveno.a.function.Expression substitute(Variable v, Node value) {
		return substituteScalar(v, value);
	}

	@Override
	public Expression elementAt(int i, int j) {
		// Only i <= 0 reaches elementOf, which then requires j < 1: elementAt(0,0) gives the
		// value, while elementAt(0,1) and elementAt(1,0) give null.
		return i > 0 ? null : elementOf(j);
	}

	@Override
	public void appendTo(StringBuilder sb, int pre) {
		value.appendTo(sb, pre);
	}

	protected boolean sameScalar(ScalarExpression other) {
		return value.matches(other.value);
	}

	@Override
	public boolean matches(Node n) {
		return (n instanceof ScalarExpression) ? sameScalar((ScalarExpression) n) : false;
	}

	@Override
	public int precedence() {
		return value.precedence();
	}

	@Override
	public VectorExpression rowAt(int i) {
		// Each call builds a new one-element VectorExpression around the value.
		return i > 0 ? null : new VectorExpression(value);
	}

	@Override
	public Node replace(Variable v, Node value) {
		return substituteScalar(v, value);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	public ScalarExpression substituteScalar(Variable v, Node value) {
		Expression sub = this.value.substitute(v, value);
		// A reference check keeps this instance when the substitution changed nothing, instead of
		// building a new wrapper.
		if (sub != this.value) {
			return new ScalarExpression(sub);
		}
		return this;
	}

	@Override
	public boolean equivalent(Node n) {
		return (n instanceof ScalarExpression) ? value.equivalent(((ScalarExpression) n).value) : false;
	}

	public Expression elementOf(int j) {
		return j >= 1 ? null : value;
	}

	@Override
	public Execution getLocation() {
		return null;
	}

	@Override
	public MatrixExpression substituteMatrix(Variable v, Node value) {
		return substituteScalar(v, value);
	}

	@Override
	public Node simplify() {
		return copyScalar();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ScalarExpression) ? sameScalar((ScalarExpression) obj) : false;
	}

	@Override
	public AbstractNumber getNumber() {
		// Non-number values are evaluated against a newly constructed CalcContext, not a caller's
		// context.
		AbstractNumber result = value instanceof AbstractNumber ? (AbstractNumber) value
				: value.evaluateNumeric(new CalcContext());
		return result;
	}

	@Override
	public MatrixExpression getMatrix() {
		return this;
	}

	@Override
	public int rows() {
		return 1;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	public int count() {
		return 1;
	}

	public Iterator<Expression> iterator() {
		return new Iterator<Expression>() {
			// Set to false once the single element is returned, so the iterator yields exactly one
			// item and then throws NoSuchElementException.
			boolean pending = true;

			public Expression nextValue() {
				if (!pending) {
					throw new NoSuchElementException();
				}
				pending = false;
				return value;
			}

			public boolean hasNext() {
				return pending;
			}

			@Override
			public Expression next() {
				return nextValue();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public Expression getValue() {
		return value;
	}

	public ScalarExpression asScalar() {
		return this;
	}

	@SneakyThrows
	public ScalarExpression copyScalar() {
		// Copies through asNode, so simplify, copy and simplify2 all return a new scalar.
		return new ScalarExpression(value.asNode());
	}

	public MatrixExpression copy() {
		return copyScalar();
	}

	public us.evveno.a.function.Expression simplify2() {
		return copyScalar();
	}

	@Override
	public String toString() {
		return format2(false);
	}

	public MatrixExpression expand() {
		// Already a matrix, so expansion returns this instance without copying.
		return asScalar();
	}
}
