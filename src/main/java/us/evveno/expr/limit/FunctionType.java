/*
 * Represents repeated differentiation of an operand, set by a list of variables that each have an
 * optional order, plus an optional total order. applyOrders evaluates those orders as integers,
 * differentiates the operand order times for each variable in list order, and checks that the
 * orders add up to the total. limitAt, derivative, evaluateNumeric and asNode all expand the
 * operand this way, whereas the evaluate hook only throws. format2 and appendTo render the
 * operator with the FUNCTION symbol.
 */
package us.evveno.expr.limit;

import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.AbstractExpression;
import us.evveno.expr.function.Expression;
import us.evveno.function.TrigFunction;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.Execution;
import us.evveno.parser.Marker;
import us.evveno.parser.SumInfo;
import us.evveno.parser.SymbolTable;

public class FunctionType extends TrigFunction {

	/**
	 * Optional; when null, applyOrders expects the per-variable orders to sum to exactly 1.
	 */
	protected Expression totalOrder;

	/**
	 * Parallel to orders: entry i of orders is the order for entry i here, so orders needs at
	 * least as many entries.
	 */
	protected List<Variable> arguments;

	protected List<Expression> orders;

	/**
	 * Not used in any computation here; it is carried into copies by withArgument and exposed by
	 * isReduced.
	 */
	private boolean reduced;

	public FunctionType(Expression operand, Expression totalOrder, List<Variable> arguments, List<Expression> orders,
			SumInfo spec) {
		super(operand, spec);
		this.totalOrder = totalOrder;
		this.arguments = arguments;
		this.orders = orders;
		this.reduced = spec.reduced;
	}

	public FunctionType(Expression operand, Expression totalOrder, List<Variable> arguments, List<Expression> orders,
			boolean reduced) {
		super(operand);
		this.totalOrder = totalOrder;
		this.arguments = arguments;
		this.orders = orders;
		this.reduced = reduced;
	}

	@Override
	public String format2(boolean reduce) {
		final StringBuilder sb = new StringBuilder();
		sb.append(SymbolTable.FUNCTION.getSymbol());
		if (totalOrder != null) {
			sb.append('^');
			sb.append(totalOrder.format2(reduce));
		}
		sb.append('/');

		// Variables follow one another with no separator here, unlike appendTo, which puts '*'
		// between them.
		for (int i = 0; i < arguments.size(); i++) {
			final Variable a = arguments.get(i);
			sb.append(SymbolTable.FUNCTION.getSymbol());
			sb.append(a.format2(reduce));

			final Expression e = orders.get(i);
			if (e != null) {
				sb.append('^');
				sb.append(e.format2(reduce));
			}
		}

		sb.append(' ');

		// The operand is parenthesised only when its precedence is below this operator's 130.
		if (operand.precedence() >= this.precedence()) {
			sb.append(operand.format2(reduce));
		} else {
			sb.append("(");
			sb.append(operand.format2(reduce));
			sb.append(")");
		}

		return sb.toString();
	}

	/**
	 * Evaluates at the point by first expanding the operator into plain derivatives, so the
	 * evaluate hook is not used here.
	 */
	@Override
	public LimitValue limitAt(LimitPoint pt) throws CalcException {
		final Expression e = derive(operand);
		return e.limitAt(pt);
	}

	/**
	 * The limitAt override above does not use this; a direct call always throws.
	 */
	@Override
	protected LimitValue evaluate(LimitValue a, LimitPoint pt) throws CalcException {
		throw new CalcException();
	}

	@Override
	protected Expression derive(Expression e) {
		// Uses a fresh, empty context, so order expressions are evaluated without the caller's
		// bindings. evaluateNumeric(ctx) passes its own context instead.
		final CalcContext ctx = new CalcContext();
		return applyOrders(e, ctx);
	}

	@SneakyThrows
	protected Expression applyOrders(Expression e, CalcContext ctx) {
		// Both counters default to 1: a missing per-variable order means one derivative, and a
		// missing total order means exactly one in all.
		int order = 1, remaining = 1;

		if (this.totalOrder != null) {
			final AbstractNumber num = this.totalOrder.evaluateNumeric(ctx);
			if (NumberUtil.isInteger(num)) {
				final IntegerNumber in = NumberUtil.toIntegerNumber(num);
				remaining = in.getValue().intValue();
			} else {
				// A non-integer total order becomes -1 so the check below rejects it.
				remaining = -1;
			}
		}

		if (remaining <= 0) {
			throw new CalcException("Invalid order");
		}

		Expression ret = e;

		// Each derivative is taken of the previous result, so variables are applied in list order.
		for (int i = 0; i < arguments.size(); i++) {
			final Variable x = arguments.get(i);

			final Expression orderExpr = this.orders.get(i);

			if (orderExpr != null) {
				final AbstractNumber num = orderExpr.evaluateNumeric(ctx);
				if (NumberUtil.isInteger(num)) {
					final IntegerNumber in = NumberUtil.toIntegerNumber(num);
					order = in.getValue().intValue();
				} else {
					order = -1;
				}
			} else {
				order = 1;
			}

			// Each per-variable order must be an integer from 1 to 20, which bounds the number of
			// derivative calls per variable.
			if (order <= 0 || order > 20) {
				throw new CalcException("Invalid order");
			}

			for (int j = 0; j < order; j++) {
				ret = ret.derivative(x);
			}

			// For example, total order 3 with x of order 2 and y with no order gives 3 - 2 - 1 =
			// 0, which passes; without a total order, x of order 2 leaves 1 - 2 = -1 and fails.
			remaining -= order;
		}

		if (remaining != 0) {
			throw new CalcException("Orders don't match");
		}

		return ret;
	}

	@Override
	@SneakyThrows
	public Expression derivative(Variable x) {
		if (operand == null) {
			throw new CalcException();
		}

		return derive(operand).derivative(x).asNode();
	}

	@Override
	@SneakyThrows
	public AbstractNumber evaluateNumeric(CalcContext ctx) {
		if (operand == null) {
			throw new CalcException();
		}

		// Unlike derive, the caller's ctx is used both to evaluate the orders and to evaluate the
		// differentiated result.
		return applyOrders(operand, ctx).evaluateNumeric(ctx);
	}

	@Override
	public void appendTo(StringBuilder sb, int priority) {
		sb.append(SymbolTable.FUNCTION.getSymbol());

		if (totalOrder != null) {
			sb.append('^');
			totalOrder.appendTo(sb, 180);
		}

		sb.append('/');

		for (int i = 0; i < arguments.size(); i++) {
			if (i > 0) {
				sb.append('*');
			}

			final Variable a = arguments.get(i);
			sb.append(SymbolTable.FUNCTION.getSymbol());
			a.appendTo(sb, 140);

			final Expression e = orders.get(i);
			if (e != null) {
				sb.append('^');
				e.appendTo(sb, 180);
			}
		}

		// The operand is always parenthesised here, whatever its precedence.
		sb.append('(');
		operand.appendTo(sb, 0);
		sb.append(')');
	}

	@Override
	public int precedence() {
		return 130;
	}

	@Override
	protected Expression withArgument(Expression operand) {
		// The copy shares the same arguments and orders lists rather than copying them.
		return new FunctionType(operand, this.totalOrder, arguments, orders, reduced);
	}

	@Override
	public Evaluated evaluate(CalcContext ctx) {
		return evaluateNumeric(ctx);
	}

	@Override
	public Execution getLocation() {
		return getSpec();
	}

	@Override
	@SneakyThrows
	public Node simplify() {
		return asNode();
	}

	@Override
	public String getOperator() {
		return SymbolTable.FUNCTION.getSymbol();
	}

	@Override
	public boolean isPrefix() {
		return true;
	}

	/**
	 * @return the total order
	 */
	public Expression getTotalOrder() {
		return totalOrder;
	}

	/**
	 * @return the arguments
	 */
	public List<Variable> getArguments() {
		return arguments;
	}

	/**
	 * @return the orders
	 */
	public List<Expression> getOrders() {
		return orders;
	}

	/**
	 * @return the reduced
	 */
	public boolean isReduced() {
		return reduced;
	}

	public SumInfo getSpec() {
		// info must hold a SumInfo, or the cast throws ClassCastException.
		return (SumInfo) info;
	}

	@Override
	public Marker getInfo() {
		return getSpec();
	}

	@Override
	public Expression asNode() throws CalcException {
		final Expression e = operand.asNode();
		// If the operand's node form is an AbstractExpression the result is zero with no
		// differentiation; otherwise that node form is expanded by derive.
		if (e instanceof AbstractExpression) {
			return IntegerNumber.ZERO;
		} else {
			return derive(e).asNode();
		}
	}

}
