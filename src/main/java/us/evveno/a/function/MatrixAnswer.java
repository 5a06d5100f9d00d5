/*
 * Binds a name to a stored matrix answer, held in inner, as a fixed variable. Evaluation,
 * expansion, simplification and resolution all hand off to inner. When inner is null, evaluate2
 * and expand throw "No value" while simplify2 returns the binding itself. asNumberVariable turns
 * the binding into its number-side counterpart.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.AnswerVariable;
import us.evveno.function.ConstantDefinition;
import us.evveno.parser.ResultInfo;

public class MatrixAnswer extends MatrixVariable {
	protected Expression inner;

	public MatrixAnswer(String name, Node value, Expression inner) {
		super(name, value);
		this.inner = inner;
	}

	public MatrixAnswer(String name, Node value, Expression inner,
			ResultInfo lastInfo) {
		super(name, value, lastInfo);
		this.inner = inner;
	}

	@Override
	@SneakyThrows
	public MatrixExpression evaluate2(CalcContext context) {
		if (inner == null) {
			throw new CalcException("No value");
		}
		return inner.evaluate2(context);
	}

	/**
	 * Substitution works inside inner and returns inner's result, not a MatrixAnswer. With no inner,
	 * the binding itself is returned.
	 */
	@Override
	public Expression substitute(Variable variable, Node replacement) {
		return inner != null ? inner.substitute(variable, replacement) : this;
	}

	@Override
	public int precedence() {
		return 200;
	}

	@Override
	public Node replace(Variable variable, Node replacement) {
		return this.substitute(variable, replacement);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	@Override
	public Node resolve(CalcContext context) {
		// Returns inner as it is, possibly null, without reading the context.
		return inner;
	}

	@Override
	public Node simplify() {
		return simplify2();
	}

	@Override
	public Variable.VariableKind getKind() {
		// The kind is reported as Fixed whatever inner holds.
		return Variable.VariableKind.Fixed;
	}

	@Override
	public ConstantDefinition asNumberVariable() {
		// Keeps name and value, converts inner through MatrixUtils.toExpression and passes the
		// inherited extra field along, giving an AnswerVariable for number expressions.
		return new AnswerVariable(name, value, MatrixUtils.toExpression(inner), extra);
	}

	/*
	 ************** Expression ******************
	 */
	@Override
	public Expression simplify2() {
		return inner != null ? inner.simplify2() : this;
	}

	@Override
	@SneakyThrows
	public MatrixExpression expand() {
		if (inner == null) {
			throw new CalcException("No value");
		}
		return inner.expand();
	}

	@Override
	public MatrixVariable asMatrixVariable() {
		return this;
	}
}
