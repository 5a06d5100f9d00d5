/*
 * Stands for a missing matrix operand. It prints as "?", appends nothing, and hands back the same
 * instance from substitution and simplification. Evaluating or expanding it always fails with
 * CalcException "Empty expression". Any two instances count as equal in matches, equivalent and
 * equals, whatever their position.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;
import us.evveno.parser.Position;

public class EmptyMatrix implements Expression, ClosingInfo {
	protected boolean flag;
	/**
	 * Source position of the gap, also returned as the location; it stays null when the
	 * no-argument constructor is used.
	 */
	protected Position position;

	public EmptyMatrix() {
	}

	public EmptyMatrix(Position position) {
		this.position = position;
	}

	@Override
	public String format2(boolean toOutput) {
		return "?";
	}

	@Override
	@SneakyThrows
	public MatrixExpression evaluate2(CalcContext context) {
		// SneakyThrows lets the checked CalcException leave a method that declares no throws
		// clause; expand does the same.
		throw new CalcException("Empty expression");
	}

	@Override
	public Expression substitute(Variable variable, Node replacement) {
		return this;
	}

	/**
	 * Appends nothing, so an empty operand vanishes from appended text while format2 still shows
	 * "?".
	 */
	@Override
	public void appendTo(StringBuilder builder, int precedence) {
	}

	@Override
	public boolean matches(Node node) {
		return (node instanceof EmptyMatrix);
	}

	@Override
	public int precedence() {
		return 200;
	}

	@Override
	public Node replace(Variable variable, Node replacement) {
		return substitute(variable, replacement);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	@Override
	public boolean equivalent(Node node) {
		return node instanceof EmptyMatrix;
	}

	@Override
	public Execution getLocation() {
		return getPosition();
	}

	@Override
	public Node simplify() {
		return simplify2();
	}

	public boolean getFlag() {
		return flag;
	}

	public Position getPosition() {
		return position;
	}

	@Override
	public Node.ValueType type() {
		return Node.ValueType.Matrix;
	}

	/*
	 *********** Expression ******************?
	 */
	@Override
	public Expression simplify2() {
		return this;
	}

	@Override
	@SneakyThrows
	public MatrixExpression expand() {
		throw new CalcException("Empty expression");
	}

	@Override
	public boolean equals(Object target) {
		return target instanceof EmptyMatrix;
	}

	@Override
	public String toString() {
		return this.format2(false);
	}
}
