/*
 * Definite-integral node in the expression tree, evaluated numerically. evaluateNumeric first
 * evaluates both bounds, then runs a Commons Math iterative Legendre-Gauss integrator. The
 * integrator's callback binds the integration variable in a ChildContext of the caller's context
 * at each sample point and evaluates the argument there. substitute, withArgument, simplify and
 * asNode each rebuild an IntegralExpr with the same variable, and the structure comparisons
 * require the variable and both bounds to match as well as the argument.
 */
package us.evveno.expr.limit;

import java.math.BigDecimal;

import lombok.SneakyThrows;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.integration.IterativeLegendreGaussIntegrator;
import us.evveno.context.ChildContext;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.AbstractFunction;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.NamedFunction;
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
 * in double precision; the limit, derivative and number hooks always throw CalcException.
 */
public class IntegralExpr extends AbstractFunction {

	/**
	 * Bound variable of the integral: substituting for it leaves the argument untouched, and the
	 * integrator rebinds it at every sample point.
	 */
	private Variable variable;
	private Expression lower;
	private Expression upper;

	/**
	 * Copies made by substitute, withArgument, simplify and asNode all go through this
	 * constructor, so they are not given a BlockInfo.
	 */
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
	public String format2(boolean equate) {
		StringBuilder builder = new StringBuilder();
		// prefix
		builder.append("int[");
		builder.append(lower.format2(equate));
		builder.append(",");
		builder.append(upper.format2(equate));
		builder.append("]");
		// A NamedFunction argument is written without parentheses; any other gets them, e.g.
		// "int[0,1](x+1)dx".
		String arg = argument.format2(equate);
		if (argument instanceof NamedFunction) {
			builder.append(arg);
		} else {
			builder.append("(");
			builder.append(arg);
			builder.append(")");

		}
		builder.append("d");
		builder.append(variable.format2(equate));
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
		// The integration variable shadows u inside the argument, so only the bounds change when
		// they match; e.g. substituting 2 for x in int[0,x](x)dx gives int[0,2](x)dx.
		Expression arg = variable.matches(u) ? argument : argument.substitute(u, with);
		Expression lower = this.lower.substitute(u, with);
		Expression upper = this.upper.substitute(u, with);
		// Identity checks detect whether any part changed; when none did, this same instance is
		// returned.
		if (arg != argument || lower != this.lower || upper != this.upper) {
			return new IntegralExpr(arg, variable, lower, upper);
		}
		return this;
	}

	@SneakyThrows
	@Override
	public AbstractNumber evaluateNumeric(final CalcContext context) {
		AbstractNumber lowerN = this.lower.evaluateNumeric(context);
		AbstractNumber upperN = this.upper.evaluateNumeric(context);
		// Equal bounds give exact integer zero without running the integrator.
		if (lowerN.isEqualTo(upperN)) {
			return IntegerNumber.ZERO;
		}
		// Deadline five seconds from now, checked on every function sample.
		final long time = System.currentTimeMillis() + 5000;
		// Arguments are 5 points per Legendre-Gauss rule, relative accuracy 5e-7, absolute
		// accuracy 5e-16, and at least 3 and at most 100 iterations.
		IterativeLegendreGaussIntegrator integrator = new IterativeLegendreGaussIntegrator(5, 5e-07, 5e-16, 3, 100);
		UnivariateFunction function = new UnivariateFunction() {
			// One ChildContext is created per integration and reused for every sample; the
			// variable is set on it rather than on the caller's context.
			private ChildContext child = new ChildContext(context);

			@Override
			public double value(double t) {
				// value(double) declares no checked exception, so cancellation and CalcException are
				// thrown as IllegalStateException and unwrapped below.
				if (context.isDone() || System.currentTimeMillis() > time) {
					throw new IllegalStateException("Cancelled");
				}
				try {
					// The sample point is bound as a RealNumber, so the argument is evaluated from
					// a double.
					child.setVariable(variable, new RealNumber(t));
					AbstractNumber value = argument.evaluateNumeric(child);
					return NumberUtil.toDouble(value);
				} catch (Exception ce) {
					// evaluate throws CalcException without declaring it
					if (ce instanceof CalcException) {
						throw new IllegalStateException("Aborted", ce);
					}
					// Any other exception propagates unchanged out of the integrator.
					throw ce;
				}
			}
		};
		// The integrator needs low <= up, so reversed bounds are swapped and the result negated
		// afterwards; e.g. integrating x from 1 to 0 gives -0.5.
		double low = NumberUtil.toDouble(lowerN);
		double up = NumberUtil.toDouble(upperN);
		boolean invert = false;
		if (low > up) {
			invert = true;
			double dummy = up;
			up = low;
			low = dummy;
		}
		try {
			// 10000000 caps the number of function evaluations; exceeding it, non-convergence and
			// the IllegalStateException from value all leave as RuntimeException.
			double result = integrator.integrate(10000000, function, low, up);
			if (invert) {
				result = -result;
			}
			// BigDecimal.valueOf uses the double's canonical decimal string, so the result carries
			// no more digits than the double.
			return new DecimalNumber(BigDecimal.valueOf(result), true);
		} catch (RuntimeException e) {
			// unconverged or cancelled
			System.out.println("time: " + (System.currentTimeMillis() - time));
			// A CalcException wrapped as "Aborted" by value is rethrown as it was; cancellation
			// has no cause, so it ends up as "Failed" like other integrator errors.
			if (e.getCause() instanceof CalcException) {
				throw (CalcException) e.getCause();
			}
			// The integrator keeps no estimate of its own after a failure.
			throw new CalcException("Failed", e);
		}
	}

	@Override
	@SneakyThrows
	protected AbstractNumber evaluateNumeric(AbstractNumber value) {
		throw new CalcException();
	}

	/**
	 * Unlike format2, the argument is always parenthesised here; the bounds are passed precedence
	 * 11, the argument 0 and the variable 140.
	 */
	@Override
	public void appendTo(StringBuilder sb, int precedence) {
		// prefix
		sb.append("int[");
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
	protected boolean sameStructure(UnaryFunction<?, ?> f) {
		if (f instanceof IntegralExpr) {
			IntegralExpr ie = (IntegralExpr) f;
			// The argument check in the superclass, the variable and both bounds must all match;
			// any other function type is never the same.
			return super.sameStructure(f) && variable.matches(ie.variable) &&
					lower.matches(ie.lower) && upper.matches(ie.upper);
		}
		return false;
	}

	@Override
	public int precedence() {
		return 150;
	}

	@Override
	protected Expression withArgument(Expression operand) {
		return new IntegralExpr(operand, variable, lower, upper);
	}

	@Override
	public Node replace(Variable var, Node with) {
		return substitute(var, with);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluateNumeric(context);
	}

	@Override
	protected boolean equivalentStructure(UnaryFunction<?, ?> f) {
		if (f instanceof IntegralExpr) {
			IntegralExpr ie = (IntegralExpr) f;
			// As in sameStructure the variable must match, but the bounds only need to be
			// equivalent.
			return super.equivalentStructure(f) && variable.matches(ie.variable) &&
					lower.equivalent(((IntegralExpr) f).lower) &&
					upper.equivalent(((IntegralExpr) f).upper);
		}
		return false;
	}

	@Override
	protected Expression simplify(Expression operand) {
		return new IntegralExpr(operand, variable, lower, upper);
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

	public Expression getLower() {
		return lower;
	}

	public Expression getUpper() {
		return upper;
	}

	public BlockInfo getInterval() {
		// getLocation and getInfo both return this cast, so the stored info must be a BlockInfo
		// for them to succeed.
		return (BlockInfo) info;
	}

	@Override
	public FunctionToken getInfo() {
		return getInterval();
	}

	@SneakyThrows
	@Override
	public Expression asNode() {
		if (argument == null) {
			throw new CalcException();
		}
		// The argument and both bounds are converted to node form, while the variable is shared
		// unchanged.
		Expression expr = argument.asNode();
		Expression lower = this.lower.asNode();
		Expression upper = this.upper.asNode();
		return new IntegralExpr(expr, variable, lower, upper);
	}
}
