/*
 * Marks a number for decimal display by applying NumberUtil.withFormat with DECIMAL. Number
 * arguments are folded at once in simplification and derivation, others are wrapped in dec again,
 * and limits apply the same format to the limit value.
 */
package us.evveno.function;

import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.graph.DisplayOptions;
import us.evveno.parser.FunctionToken;

/**
 * A to-decimal function
 */
public class ToDecimalFunction extends AbstractFunction {
	
	public ToDecimalFunction(Expression expr) {
		super("dec", expr);
	}
	
	public ToDecimalFunction(Expression expr, FunctionToken token) {
		super("dec", expr, token);
	}
	
    @Override
    protected LimitValue evaluate(LimitValue expr, LimitPoint limit) {
    	return new LimitValue(evaluateNumeric(expr.getValue()));
    }

    @Override
    protected Expression derive(Expression expr) {
    	// derive follows the same rule as simplify. A number gets the format applied; anything
    	// else is rewrapped without the parser token.
    	if (expr instanceof AbstractNumber) {
    		return evaluateNumeric((AbstractNumber) expr);
    	}
    	return new ToDecimalFunction(expr);
    }
    
    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber i) {
    	// Only the display format attached to the number is set here; the value passed in is what
    	// gets formatted.
    	return NumberUtil.withFormat(i, DisplayOptions.NumberFormat2.DECIMAL);
    }

    @Override
    protected Expression simplify(Expression expr) {
    	if (expr instanceof AbstractNumber) {
    		return evaluateNumeric((AbstractNumber) expr);
    	}
    	return new ToDecimalFunction(expr);
    }

	@Override
	protected Expression withArgument(Expression expr) {
		return new ToDecimalFunction(expr);
	}
}
