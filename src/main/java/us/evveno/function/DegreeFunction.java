/*
 * Postfix degree marker. Evaluation and limits multiply the operand by π/180 to get radians.
 * asNode uses SIMPLIFIER, which tags a plain real number as a degree Quantity, converts other
 * numbers to radians, and wraps non-numbers again. Printing appends either the degree sign or "
 * deg".
 */
package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Quantity;
import us.evveno.expr.node.UnaryPrefix.UnaryTransform;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.Marker;
import us.evveno.parser.SymbolTable;

/**
 * A degree function
 */
public class DegreeFunction extends TrigFunction {
	
	/**
	 * Equal to π/180 ≈ 0.0174533, so 180 degrees becomes π.
	 */
	public static final RealNumber RADIAN_PER_DEGREE = new RealNumber(Math.PI / 180);
	
	public static final Evaluator RADIAN_OP = new Evaluator() {

		@Override
		public AbstractNumber apply(AbstractNumber n) {
			return RADIAN_PER_DEGREE.multiply2(n);
		}
	};
	
	public static final UnaryTransform<Expression> SIMPLIFIER = new UnaryTransform<Expression>() {

		@Override
		@SneakyThrows
		public Expression transform(Expression expr) {
			expr = expr.asNode();
			if (expr instanceof AbstractNumber) {
				// A real number not yet a quantity keeps its magnitude with a DEGREE unit, for
				// example 90 becomes Quantity(90, DEGREE). Quantities and non-real numbers are
				// multiplied into radians instead.
				if (expr instanceof RealNumber2
						&& !(expr instanceof Quantity)) {
					return new Quantity((RealNumber2) expr, AngleMeasure.DEGREE);
				} else {
					return RADIAN_OP.apply((AbstractNumber) expr);
				}
			}
			return new DegreeFunction(expr);
		}
	};
	
	public DegreeFunction(Expression expr) {
		super(expr);
	}

	public DegreeFunction(Expression expr, Marker terminator) {
		super(expr, terminator);
	}
	
	@Override
	public String format2(boolean parseInput) {
		StringBuilder builder = new StringBuilder();
		// An operand with lower precedence than this operator is parenthesised so the degree
		// applies to all of it.
		if (operand.precedence() >= precedence()) {
			builder.append(operand.format2(parseInput));
		} else {
			builder.append("(");
			builder.append(operand.format2(parseInput));
			builder.append(")");
		}
		// parseInput selects the degree sign. Otherwise " deg" is used. appendTo always writes the
		// sign.
		builder.append(parseInput ? SymbolTable.DEGREE_SIGN.getSymbol() : " deg");
		return builder.toString();
	}

	@Override
    protected LimitValue evaluate(LimitValue expr, LimitPoint limit) {
    	return new LimitValue(RADIAN_OP.apply(expr.getValue()));
    }

    @Override
	protected Expression derive(Expression expr) {
    	if (NumberUtil.isZero(expr)) {
    		return IntegerNumber.ZERO;
    	}
    	// The conversion is multiplication by a constant, so a nonzero input is just wrapped in
    	// DegreeFunction again.
    	return new DegreeFunction(expr);
    }
    
    @Override
    public AbstractNumber evaluateNumeric(CalcContext context) {
    	// The operand is evaluated in the context first, then scaled to radians.
    	return RADIAN_OP.evaluate(operand, context);
    }
	
	@Override
	public void appendTo(StringBuilder builder, int priority) {
		int priority2 = precedence();
		if (operand.precedence() >= priority2) {
			operand.appendTo(builder, priority2);
		} else {
			builder.append("(");
			operand.appendTo(builder, 0);
			builder.append(")");
		}
		builder.append(SymbolTable.DEGREE_SIGN.getSymbol());
	}
    
	@Override
    protected Expression withArgument(Expression expr) {
    	return new DegreeFunction(expr);
    }

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluateNumeric(context);
	}

	@Override
	public Node simplify() {
		return asNode();
	}
    
	@Override
	public String getOperator() {
		return "deg";
	}

	@Override
	public boolean isPrefix() {
		return false;
	}
	
	@Override
	public Expression asNode() {
		return SIMPLIFIER.transform(operand);
	}
}
