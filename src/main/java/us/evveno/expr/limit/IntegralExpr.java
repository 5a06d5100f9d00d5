package us.evveno.expr.limit;

import java.math.BigDecimal;

import lombok.SneakyThrows;
import org.apache.a.a.a.a.b;
import org.apache.a.a.a.a_2;
import us.evveno.context.ChildContext;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.AbstractFunction;
import us.evveno.expr.function.Expression;
import us.evveno.expr.function.SimpleFunction;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.parser.BlockInfo;
import us.evveno.parser.Execution;
import us.evveno.parser.FunctionToken;

/**
 * Definite integral of argument over variable between lower and upper. evaluate works numerically
 * in double precision; evalAt, substitute and evalValue always throw CalcException.
 */
public class IntegralExpr extends AbstractFunction {

	private Variable variable;
	private Expression lower;
	private Expression upper;

	public IntegralExpr(Expression e, Variable v, Expression lower, Expression upper) {
		super("int", e);
		this.variable = v;
		this.lower = lower;
		this.upper = upper;
	}

	public IntegralExpr(Expression e, Variable v, Expression lower, Expression upper, BlockInfo info) {
		super("int", e, info);
		this.variable = v;
		this.lower = lower;
		this.upper = upper;
	}

	@Override
	public String format(boolean equate) {
		StringBuilder builder = new StringBuilder();
		// prefix
		builder.append("int[");
		builder.append(lower.format(equate));
		builder.append(",");
		builder.append(upper.format(equate));
		builder.append("]");
		// A SimpleFunction argument is written without parentheses; any other gets them, e.g.
		// "int[0,1](x+1)dx".
		String arg = argument.format(equate);
		if (argument instanceof SimpleFunction) {
			builder.append(arg);
		} else {
			builder.append("(");
			builder.append(arg);
			builder.append(")");

		}
		builder.append("d");
		builder.append(variable.format(equate));
		return builder.toString();
	}

	@Override
	protected LimitValue evalAt(LimitValue point, LimitPoint limitPoint) throws CalcException {
		throw new CalcException();
	}

	@Override
	protected Expression substitute(Expression expr) throws CalcException {
		throw new CalcException();
	}

	@Override
	public Expression substituteVariable(Variable u, Node with) {
		Expression arg = argument.substituteVariable(u, with);
		Expression lower = this.lower.substituteVariable(u, with);
		Expression upper = this.upper.substituteVariable(u, with);
		// Returns this when nothing changed, so callers can detect a no-op by identity. The
		// rebuilt node carries no BlockInfo.
		if (arg != argument || lower != this.lower || upper != this.upper) {
			return new IntegralExpr(arg, variable, lower, upper);
		}
		return this;
	}

	@SneakyThrows
	@Override
	public AbstractNumber evaluate(final CalcContext context) {
		AbstractNumber lowerN = this.lower.evaluate(context);
		AbstractNumber upperN = this.upper.evaluate(context);
		// Equal bounds give an exact zero without running the integrator.
		if (lowerN.isEqualTo(upperN)) {
			return IntegerNumber.ZERO;
		}
		// Deadline five seconds from now, checked on every callback.
		final long time = System.currentTimeMillis() + 5000;
		b integrator = new b(5, 5e-07, 5e-16, 3, 100);
		a_2 function = new a_2() {
			private ChildContext child = new ChildContext(context);

			@Override
			public double a(double t) {
				// a(double) declares no checked exception, so cancellation and CalcException are
				// thrown as IllegalStateException and unwrapped below.
				if (context.isDone() || System.currentTimeMillis() > time) {
					throw new IllegalStateException("Cancelled");
				}
				try {
					// Each call rebinds variable in a child context, so the caller's context is
					// never modified.
					child.setVariable(variable, new RealNumber(t));
					AbstractNumber value = argument.evaluate(child);
					return NumberUtil.toDouble(value);
				} catch (Exception ce) {
					// evaluate throws CalcException without declaring it
					if (ce instanceof CalcException) {
						throw new IllegalStateException("Aborted", ce);
					}
					throw ce;
				}
			}
		};
		double low = NumberUtil.toDouble(lowerN);
		double up = NumberUtil.toDouble(upperN);
		boolean invert = false;
		// The range is made ascending and the sign restored afterwards: bounds 2 and 0 are run as
		// [0, 2] and the result negated.
		if (low > up) {
			invert = true;
			double dummy = up;
			up = low;
			low = dummy;
		}
		try {
			double result = integrator.b(10000000, function, low, up);
			if (invert) {
				result = -result;
			}
			return new DecimalNumber(BigDecimal.valueOf(result), true);
		} catch (RuntimeException e) {
			// unconverged or cancelled
			System.out.println("time: " + (System.currentTimeMillis() - time));
			// A CalcException from the argument is rethrown as itself rather than as "Failed".
			if (e.getCause() instanceof CalcException) {
				throw (CalcException) e.getCause();
			}
			// i() is returned only when the context is still running and j() is below ten times
			// k(); a NaN in that comparison also fails.
			if (context.isDone() || !(integrator.j() < integrator.k() * 10.0)) {
				throw new CalcException("Failed", e);
			}
			double best = integrator.i();
			if (invert) {
				best = -best;
			}
			return new DecimalNumber(BigDecimal.valueOf(best), true);
		}
	}

	@Override
	protected AbstractNumber evalValue(AbstractNumber value) throws CalcException {
		throw new CalcException();
	}

	@Override
	public void appendTo(StringBuilder sb, int precedence) {
		// prefix
		sb.append("int[");
		// Unlike format, appendTo always puts the argument in parentheses.
		lower.appendTo(sb, 11);
		sb.append(",");
		upper.appendTo(sb, 11);
		sb.append("]");
		sb.append("(");
		argument.appendTo(sb, 0);
		sb.append(")");
		sb.append("d");
		variable.appendTo(sb, 140);
	}

	@Override
	protected boolean isSameAs(UnaryFunction<?, ?> f) {
		if (f instanceof IntegralExpr) {
			IntegralExpr ie = (IntegralExpr) f;
			return super.isSameAs(f) && variable.matches(ie.variable) &&
					lower.matches(ie.lower) && upper.matches(ie.upper);
		}
		return false;
	}

	@Override
	public int precedence() {
		return 150;
	}

	@Override
	protected Expression withOperand(Expression operand) {
		return new IntegralExpr(operand, variable, lower, upper);
	}

	@Override
	public Node substituteFunction(Variable var, Node with) {
		return substituteVariable(var, with);
	}

	@Override
	public Evaluated evaluateAs(CalcContext context) {
		return evaluate(context);
	}

	@Override
	protected boolean isEqualTo(UnaryFunction<?, ?> f) {
		if (f instanceof IntegralExpr) {
			IntegralExpr ie = (IntegralExpr) f;
			return super.isEqualTo(f) && variable.sameAs(ie.variable) &&
					lower.equivalent(((IntegralExpr) f).lower) &&
					upper.equivalent(((IntegralExpr) f).upper);
		}
		return false;
	}

	@Override
	protected Expression rebuild(Expression operand) {
		return new IntegralExpr(operand, variable, lower, upper);
	}

	@Override
	public Execution getDisplay() {
		return getInterval();
	}

	@Override
	public Node toFunction() {
		return copy();
	}

	public Variable getVariable() {
		return variable;
	}

	public Expression getLower() {
		return lower;
	}

	public Expression getUpper() {
		return upper;
	}

	/**
	 * Cast fails unless info is a BlockInfo.
	 */
	public BlockInfo getInterval() {
		return (BlockInfo) info;
	}

	@Override
	public FunctionToken getTarget() {
		return getInterval();
	}

	/**
	 * A missing argument escapes as an undeclared CalcException. The copy shares variable and
	 * carries no BlockInfo.
	 */
	@SneakyThrows
	@Override
	public Expression copy() {
		if (argument == null) {
			throw new CalcException();
		}
		Expression expr = argument.copy();
		Expression lower = this.lower.copy();
		Expression upper = this.upper.copy();
		return new IntegralExpr(expr, variable, lower, upper);
	}
}
