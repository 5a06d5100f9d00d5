/*
 * Expression-tree node for a limit, in one of two forms. The variable form has a variable
 * approaching a point from the right, the left or both sides; the function form holds only a Node.
 * evaluateNumeric works only for the variable form: it evaluates the point, builds one or two
 * LimitPoints, and passes each through evalAtPoint to the argument's limitAt. Two sides that
 * disagree come back as a two-element set. substitute, withArgument and simplify keep the form of
 * the original, and format2, appendTo and the structure comparisons branch on the same form.
 */
package us.evveno.expr.limit;

import java.util.Arrays;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.AbstractFunction;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.algebra.sets.ItemSequence;
import us.evveno.parser.Execution;
import us.evveno.parser.FunctionToken;
import us.evveno.parser.IndexInfo;

public class LimitExpr extends AbstractFunction {

	/**
	 * Null in the function form; substitute, evaluateNumeric and asNode test for that.
	 */
	private ConstantDefinition variable;
	private Expression point;
	/**
	 * Positive approaches from the right, negative from the left, zero from both sides; formatting
	 * writes it as a trailing + or -, e.g. lim[x=0+](...).
	 */
	private int direction;
	/**
	 * Set only by the function-form constructor; when it is non-null it replaces variable, point
	 * and direction in formatting, substitution and comparison.
	 */
	private Node function;

	public LimitExpr(Expression expr, ConstantDefinition v, Expression p, int direction) {
		super("lim", expr);
		this.variable = v;
		this.point = p;
		this.direction = direction;
	}

	public LimitExpr(Expression expr, ConstantDefinition v, Expression p, int direction, IndexInfo indexInfo) {
		super("lim", expr, indexInfo);
		this.variable = v;
		this.point = p;
		this.direction = direction;
	}

	/**
	 * Function form; variable and point stay null, so evaluateNumeric and asNode throw CalcException.
	 */
	public LimitExpr(Expression expr, Node function, IndexInfo indexInfo) {
		super("lim", expr, indexInfo);
		this.function = function;
	}

	@Override
	public String format2(boolean equate) {
		StringBuilder builder = new StringBuilder();
		// prefix
		builder.append("lim[");
		if (function != null) {
			builder.append(function.format2(equate));
		} else {
			builder.append(variable.format2(equate));
			builder.append("=");
			builder.append(point.format2(equate));
			if (direction > 0) {
				builder.append("+");
			} else if (direction < 0) {
				builder.append("-");
			}
		}
		builder.append("](");
		builder.append(argument.format2(equate));
		builder.append(")");
		return builder.toString();
	}

	@Override
	protected LimitValue evaluate(LimitValue point, LimitPoint limitPoint) throws CalcException {
		throw new CalcException();
	}

	@Override
	protected Expression derive(Expression expr) throws CalcException {
		throw new CalcException();
	}

	@Override
	public Expression substitute(Variable u, Node with) {
		LimitExpr expr = this;
		// A matching limit variable shadows u in the argument, which is then kept as is; in the
		// function form variable is null, so the argument is always substituted.
		Expression arg = variable != null && variable.matches(u) ? argument : argument.substitute(u, with);
		if (function != null) {
			Node func = function.replace(u, with);
			// The function form is rebuilt with null index info, and an unchanged node returns
			// this same instance.
			if (arg != argument || func != function) {
				expr = new LimitExpr(arg, func, null);
			}
		} else {
			// The point is substituted even when u is the limit variable, since the variable is
			// bound only inside the argument.
			Expression value = point.substitute(u, with);
			if (arg != argument || value != point) {
				expr = new LimitExpr(arg, variable, value, direction);
			}
		}
		return expr;
	}

	@SneakyThrows
	@Override
	public AbstractNumber evaluateNumeric(CalcContext context) {
		if (variable == null) {
			throw new CalcException();
		}
		// The point is evaluated once in the caller's context, and both sides share the result.
		AbstractNumber x0 = point.evaluateNumeric(context);
		if (direction != 0) {
			// single sided
			return (evalAtPoint(new LimitPoint(variable, x0, direction > 0))).getValue();
		} else {
			// two sided
			LimitValue leftLimit = evalAtPoint(new LimitPoint(variable, x0, false));
			LimitValue rightLimit = evalAtPoint(new LimitPoint(variable, x0, true));
			// Agreement needs equal values and the same limited flag; e.g. if the left side gave
			// -1 and the right side 1, the result is the set {-1, 1}, left value first.
			if (leftLimit.agreesWith(rightLimit)) {
				// if left and right agree just return the value
				return leftLimit.getValue();
			} else {
				// return a range of values
				return new ItemSequence(Arrays.asList(leftLimit.getValue(), rightLimit.getValue()), "{", "}");
			}
		}
	}

	@Override
	@SneakyThrows
	protected AbstractNumber evaluateNumeric(AbstractNumber value) {
		throw new CalcException();
	}

	@Override
	public void appendTo(StringBuilder sb, int precedence) {
		// prefix
		sb.append("lim[");
		if (function != null) {
			function.appendTo(sb, 0);
		} else {
			// The variable and point are passed precedence 21 and the argument 0; the function
			// form passes 0 for its node.
			variable.appendTo(sb, 21);
			sb.append('=');
			point.appendTo(sb, 21);
			if (direction > 0) {
				sb.append('+');
			} else if (direction < 0) {
				sb.append('-');
			}
		}
		sb.append("](");
		argument.appendTo(sb, 0);
		sb.append(")");
	}

	@Override
	protected boolean sameStructure(UnaryFunction<?, ?> f) {
		if (f instanceof LimitExpr) {
			LimitExpr le = (LimitExpr) f;
			if (function != null) {
				// Function form: the argument check in the superclass and the function must match.
				return super.sameStructure(f) && function.matches(le.function);
			}
			return super.sameStructure(f) && variable.matches((Node) le.variable) && point.matches(le.point);
		}
		return false;
	}

	@Override
	public int precedence() {
		return 150;
	}

	public LimitValue evalAtPoint(LimitPoint limitPoint) throws CalcException {
		// A finite result whose value is a ComplexNumber is reported as LimitValue.NAN, while
		// infinite or NaN results pass through as returned.
		LimitValue value = argument.limitAt(limitPoint);
		if (value.isFinite() && value.getValue() instanceof ComplexNumber) {
			value = LimitValue.NAN;
		}
		return value;
	}

	@Override
	protected Expression withArgument(Expression operand) {
		// Keeps the form of this node: the function form gets null index info, and the variable
		// form keeps its variable, point and direction.
		return function != null ? new LimitExpr(operand, function, null)
				: new LimitExpr(operand, variable, point, direction);
	}

	@Override
	public Node replace(Variable var, Node with) {
		return substitute(var, with);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		// Evaluation always goes through evaluateNumeric, so the function form throws
		// CalcException here.
		return evaluateNumeric(context);
	}

	@Override
	protected boolean equivalentStructure(UnaryFunction<?, ?> f) {
		if (f instanceof LimitExpr) {
			LimitExpr le = (LimitExpr) f;
			if (function != null) {
				return super.equivalentStructure(f) && function.equivalent(le.function);
			}
			return super.equivalentStructure(f) && variable.matches(le.variable) && point.equivalent(le.point);
		}
		return false;
	}

	@Override
	protected Expression simplify(Expression operand) {
		return function != null ? new LimitExpr(operand, function, null)
				: new LimitExpr(operand, variable, point, direction);
	}

	@Override
	public Execution getLocation() {
		return getInterval();
	}

	@Override
	public Node simplify() {
		return asNode();
	}

	public Variable getVariable() {
		return variable;
	}

	public Expression getPoint() {
		return point;
	}

	public int getDirection() {
		return direction;
	}

	public IndexInfo getInterval() {
		// getLocation and getInfo both return this cast of the superclass info, so that info must
		// be an IndexInfo for them to succeed.
		return (IndexInfo) super.getInfo();
	}

	@Override
	public FunctionToken getInfo() {
		return getInterval();
	}

	public Node getFunction() {
		return function;
	}

	@SneakyThrows
	@Override
	public Expression asNode() {
		// Only the variable form can be simplified; the result shares variable.
		if (argument == null || variable == null) {
			throw new CalcException();
		}
		Expression expr = argument.asNode();
		Expression point = this.point.asNode();
		return new LimitExpr(expr, variable, point, direction);
	}
}
