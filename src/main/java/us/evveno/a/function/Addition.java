/*
 * Represents the sum of two expressions and hands each kind of work to one of three shared static
 * combiners. Numeric evaluation goes to MATRIX_ADDER, which evaluates both sides and adds the
 * resulting numbers entry by entry with add2. Expansion goes to ELEMENT_ADDER, which joins entries
 * as expressions. Simplification goes to EXPRESSION_ADDER, which simplifies both operands, folds
 * matrix and scalar operands, and rebuilds an Addition for anything else.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.node.InfixNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Span;

public class Addition extends BinaryOperation implements
		InfixNode<Expression, MatrixExpression> {
	public final static MatrixBinaryOperation MATRIX_ADDER = new MatrixBinaryOperation() {
		@Override
		protected AbstractNumber combineNumbers(AbstractNumber first,
				AbstractNumber second) {
			// Receives the left value after it has been passed through the right value's convert,
			// so add2 sees both values in one form.
			return first.add2(second);
		}

	};

	public final static ElementWiseOperation ELEMENT_ADDER = new ElementWiseOperation() {
		@Override
		protected us.evveno.expr.function.Expression combineElements(
				us.evveno.expr.function.Expression first,
				us.evveno.expr.function.Expression second) {
			return MatrixUtils.addExpr(first, second, null);
		}
	};

	public static final ElementWiseBinaryOperation EXPRESSION_ADDER = new ElementWiseBinaryOperation() {
		@Override
		protected Expression rebuild(Expression first, Expression second) {
			// Used when an operand does not simplify to a matrix, so the sum stays symbolic.
			return new Addition(first, second);
		}

		@Override
		@SneakyThrows
		protected us.evveno.expr.function.Expression combineElements(
				us.evveno.expr.function.Expression first,
				us.evveno.expr.function.Expression second) {
			// Reuses ELEMENT_ADDER's rule for entries and simplifies the result with asNode.
			return ELEMENT_ADDER.combineElements(first, second).asNode();
		}
	};

	public Addition(Expression left, Expression right) {
		super(left, right);
	}

	public Addition(Expression left, Expression right, Span span) {
		super(left, right, span);
	}

	@Override
	public String getOperator() {
		return "+";
	}

	@Override
	public MatrixExpression evaluate2(CalcContext context) {
		return MATRIX_ADDER.evaluate(left, right, context);
	}

	@Override
	protected Expression rebuild(Expression first, Expression second) {
		return new Addition(first, second);
	}

	@Override
	public int precedence() {
		return 120;
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	/*
	 ************** Expression ******************
	 */
	@Override
	public Expression simplify2() {
		// Both operands are simplified inside apply before they are combined.
		return EXPRESSION_ADDER.apply(left, right);
	}

	@Override
	public MatrixExpression expand() {
		return ELEMENT_ADDER.apply(left, right);
	}

	@Override
	public Node simplify() {
		return simplify2();
	}

}
