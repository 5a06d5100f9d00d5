/*
 * Base for single-argument functions that take a matrix argument and produce a number. Each
 * operation prepares the argument and hands it to a subclass hook. Derivative expands it into a
 * MatrixExpression for applyToMatrix, evaluation turns it into a matrix for evaluateMatrixNumeric,
 * and simplification simplifies it for applyToArg. A substitution that changes the argument is
 * rewrapped by wrapArg. Checked CalcExceptions are rethrown undeclared through SneakyThrows.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.FunctionToken;

public abstract class FunctionExpression extends UnaryFunction<us.evveno.a.function.Expression, AbstractNumber> implements Expression {
	@Override
	public LimitValue limitAt(LimitPoint lp) throws CalcException {
		throw new CalcException("Not supported");
	}

	protected abstract Expression applyToMatrix(MatrixExpression m, Variable v);

	protected abstract Expression applyToArg(us.evveno.a.function.Expression arg) throws CalcException;

	public FunctionExpression(String name, us.evveno.a.function.Expression arg) {
		super(name, arg);
	}

	public FunctionExpression(String name, us.evveno.a.function.Expression arg, FunctionToken meta) {
		super(name, arg, meta);
	}

	public Expression derivative(Variable v) {
		MatrixExpression m = argument.expand();
		return applyToMatrix(m, v);
	}

	public Expression substitute(Variable v, Node value) {
		us.evveno.a.function.Expression argv = argument.substitute(v, value);
		// The comparison is by reference, so an unchanged argument returns this node rather than a
		// rebuilt one.
		return argument != argv ? wrapArg(argv) : this;
	}

	@SneakyThrows
	public AbstractNumber evaluateNumeric(CalcContext context) {
		// A null argument throws a CalcException that SneakyThrows lets escape without a throws
		// clause, so evaluate's callers are not forced to handle it.
		if (argument != null) {
			MatrixExpression m = argument.evaluate2(context);
			return evaluateMatrixNumeric(m, context);
		}
		throw new CalcException();
	}

	protected abstract AbstractNumber evaluateMatrixNumeric(MatrixExpression m, CalcContext context)
			throws CalcException;

	protected boolean equalsFunction(FunctionExpression obj) {
		// Equality and matches share this test: equal names plus matching arguments, without
		// comparing the concrete subclass.
		return name.equals(obj.name) && argument.matches(obj.argument);
	}

	@Override
	public boolean matches(Node n) {
		return (n instanceof FunctionExpression) ? equalsFunction((FunctionExpression) n) : false;
	}

	protected abstract Expression wrapArg(us.evveno.a.function.Expression a);

	@Override
	public Node replace(Variable v, Node value) {
		return substitute(v, value);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluateNumeric(context);
	}

	@Override
	public Node simplify() {
		// Simplifying delegates to asNode, so it returns whatever applyToArg builds, which need
		// not be a function node.
		return asNode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof FunctionExpression) ? equalsFunction((FunctionExpression) obj) : false;
	}

	@Override
	public ValueType type() {
		return ValueType.Number;
	}

	@SneakyThrows
	public Expression asNode() {
		if (argument != null) {
			us.evveno.a.function.Expression ae = argument.simplify2();
			return applyToArg(ae);
		}
		throw new CalcException();
	}
}
