/*
 * Sigma sum over a counter that steps by one, with the loop run by IteratedFunction through its
 * hooks. initialValue stores the lower bound in the context. hasNext compares the counter with the
 * re-evaluated upper bound. nextValue or nextTerm yields each term, and advance adds one to the
 * counter. Derivatives and limits throw CalcException.
 */
package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Node;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.function.Expression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

public class SumFunction extends IteratedFunction {
	/**
	 * variable and lowerBound may stay null when built from a parsed initial node. Evaluation then
	 * throws, and printing shows "?".
	 */
	private ConstantDefinition variable;
	private Expression lowerBound, upperBound;
	private Node original;
	
	public SumFunction(ConstantDefinition variable, Expression lower, Expression upper, Expression expr) {
		super("sum", expr);
		this.variable = variable;
		lowerBound = lower;
		upperBound = upper;
	}
	
	/**
	 * Accepts "k=1" (variable and lower bound), a bare constant definition (variable only), or any
	 * other node (lower bound only). The raw node is kept in original and returned by getInitial.
	 */
	public SumFunction(Node initial, Expression terminal, Expression expr, FunctionToken token) {
		super("sum", expr, token);
		// A form like k=1 supplies both parts; if its left side is not a ConstantDefinition, only
		// the lower bound is set.
		if (initial instanceof Equality) {
			Equality equality = (Equality) initial;
			Expression left = equality.getLeft();
			if (left instanceof ConstantDefinition) {
				variable = (ConstantDefinition) left;
			}
			lowerBound = equality.getRight();
		} else if (initial instanceof ConstantDefinition) {
			variable = (ConstantDefinition) initial;
		} else {
			lowerBound = MatrixUtils.toExpression(initial);
		}
		original = initial;
		upperBound = terminal;
	}

	@Override
	public String format2(boolean parseInput) {
		StringBuilder builder = new StringBuilder();
		// parseInput picks the Σ symbol, otherwise the word sum.
		if (parseInput) {
			builder.append("\u03A3");
		} else {
			builder.append("sum");
		}
		builder.append("[");
		if (variable != null) {
			builder.append(variable.format2(parseInput));
		} else {
			builder.append("?");
		}
		builder.append("=");
		if (lowerBound != null) {
			builder.append(lowerBound.format2(parseInput));
		} else {
			builder.append("?");
		}
		builder.append(", ");		
		if (upperBound != null) {
			builder.append(upperBound.format2(parseInput));
		} else {
			builder.append("?");
		}		
		builder.append("]");
		String s = argument.format2(parseInput);
		// The argument is wrapped in parentheses unless its text already starts with one.
		if (s.charAt(0) == '(') {
			builder.append(s);
		} else {
			builder.append("(");
			builder.append(s);
			builder.append(")");
		}
		return builder.toString();
	}
	
    @Override
    protected Expression derive(Expression expr) throws CalcException {
    	throw new CalcException();
    }

	@Override
	protected LimitValue evaluate(LimitValue expr, LimitPoint limit) throws CalcException {
		throw new CalcException();
	}

	@Override
	@SneakyThrows
	protected Expression combine(Expression a, Expression b) {
		return new Product(a, b).asNode();
	}
	
	@Override
	protected AbstractNumber evaluateNumeric(AbstractNumber i) {
		return i;
	}
	
	@Override
	protected AbstractNumber combine(AbstractNumber a, AbstractNumber b) {
		// a is passed through b.convert before b is added to it.
		return b.convert(a).add2(b);
	}

	@Override
	public void appendTo(StringBuilder builder, int priority) {
		builder.append("\u03A3");
		builder.append("[");
		if (variable != null) {
			variable.appendTo(builder, 21);
		} else {
			builder.append("?");
		}
		builder.append("=");
		if (lowerBound != null) {
			lowerBound.appendTo(builder, 21);
		} else {
			builder.append("?");
		}
		builder.append(",");		
		if (upperBound != null) {
			upperBound.appendTo(builder, 11);
		} else {
			builder.append("?");
		}		
		builder.append("]");
		builder.append("(");
		argument.appendTo(builder, 0);
		builder.append(")");
	}

	@Override
	protected Expression simplify(Expression expr) {
		return expr;
	}

	@Override
	protected Expression withArgument(Expression expr) {
		return new SumFunction(variable, lowerBound, upperBound, expr);
	}

	/**
	 * Sets the counter to the lower bound in the shared context and returns zero as the starting
	 * total. A lower bound that is not a RealNumber2 throws CalcException.
	 */
	@Override
	protected AbstractNumber initialValue(CalcContext context) throws CalcException {
		if (variable == null || lowerBound == null) throw new CalcException("Precondition is missing");
		AbstractNumber min = lowerBound.evaluateNumeric(context);
		if (!(min instanceof RealNumber2)) throw new CalcException("Expected real value");
		context.setVariable(variable, min);
		return IntegerNumber.ZERO;
	}

	@Override
	protected boolean hasNext(CalcContext context) throws CalcException {
		// The upper bound is evaluated again on each check, so it is read from the current context
		// every time.
		if (upperBound == null) throw new CalcException("Postcondition is missing");
		AbstractNumber max = upperBound.evaluateNumeric(context);
		if (!(max instanceof RealNumber2)) throw new CalcException("Expected real value");
		// Continues while counter ≤ max: k from 1 to 3 visits 1, 2 and 3, and 4 stops the loop.
		// The cast relies on initialValue and advance storing real values.
		return ((RealNumber2) context.getVariable(variable)).compare((RealNumber2) max) <= 0;
	}

	@Override
	protected AbstractNumber nextValue(CalcContext context) {
		// The argument reads the counter from the context that initialValue and advance keep
		// updated.
		return argument.evaluateNumeric(context);
	}

	@Override
	@SneakyThrows
	protected Expression nextTerm(CalcContext context) {
		// Puts the current counter value into the argument symbolically, then simplifies.
		return argument.substitute(variable, context.getVariable(variable)).asNode();
	}

	@Override
	public Node getInitial() {
		// Holds the raw parsed node. A SumFunction from the four-argument constructor, including
		// one made by withArgument, returns null here.
		return original;
	}

	@Override
	public Node getUpperBound() {
		return upperBound;
	}

	@Override
	protected void advance(CalcContext context) {
		// Steps by exactly one from wherever the lower bound started, so a lower bound of 0.5
		// visits 0.5, 1.5, and so on.
		RealNumber2 value = ((RealNumber2) context.getVariable(variable)).add3(IntegerNumber.ONE);
		context.setVariable(variable, value);
	}
}
