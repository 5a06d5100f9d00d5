/*
 * Rounds toward positive infinity through the shared ceilingOp rule, which handles decimals with
 * round and integer quotients with divide. Numeric evaluation and simplification of a number
 * argument both apply that rule. Limits account for the jump at integers, and a derivative exists
 * only for a zero input.
 */
package us.evveno.function;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import us.evveno.expr.CalcException;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.FunctionToken;

/**
 * A ceil function
 */
public class CeilFunction extends AbstractFunction {
	
	public static final Rounder.Mode ceilingOp = new Rounder.Mode() {

		@Override
		public BigInteger round(BigDecimal d) {
			// CEILING moves toward positive infinity, so 2.1 becomes 3 and -2.1 becomes -2.
			return d.setScale(0, RoundingMode.CEILING).toBigInteger();
		}
		
		@Override
		public BigInteger divide(BigInteger a, BigInteger b) {
			// The remainder takes the dividend's sign. A remainder whose sign matches the divisor's
			// bumps the quotient up by one, e.g. 7 / 2 gives 3 remainder 1, so the result is 4.
			BigInteger rem[] = a.divideAndRemainder(b);
			int s = rem[1].signum();
			if (s * b.signum() > 0) {
				rem[0] = rem[0].add(BigInteger.ONE);
			}
			return rem[0];
		}
	};

	public CeilFunction(Expression expr) {
		super("ceil", expr);
	}
	
	public CeilFunction(Expression expr, FunctionToken token) {
		super("ceil", expr, token);
	}
	
    @Override
    protected LimitValue evaluate(LimitValue expr, LimitPoint limit) throws CalcException {
    	AbstractNumber z = expr.getValue();
    	// Ceil jumps only at integers, so only there does the direction of approach matter.
    	// Elsewhere the ceiling of the limit value is returned.
    	if (NumberUtil.isInteger(z)) {
    		// The sign of the argument's derivative shows which side the argument arrives from.
    		// Coming from the right with a positive slope, or from the left with a negative one,
    		// it stays above z, giving z + 1. For example, x approaching 2 from the right gives 3.
    		LimitValue value = argument.derivative(limit.getVariable()).limitAt(limit);
			if (limit.isRight()) {
    			if (value.getSignum() > 0) {
    				return new LimitValue(evaluateNumeric(z.add2(IntegerNumber.ONE)));
    			}
    		} else {
    			if (value.getSignum() < 0) {
    				return new LimitValue(evaluateNumeric(z.add2(IntegerNumber.ONE)));
    			}
    		}
    	}
    	return new LimitValue(evaluateNumeric(z));
    }

    @Override
    protected Expression derive(Expression expr) throws CalcException {
    	// Only a zero input has a derivative, which is zero itself. Any other input throws
    	// CalcException.
    	if (NumberUtil.isZero(expr)) {
    		return IntegerNumber.ZERO;
    	}
    	throw new CalcException("Cannot derive");
    }
    
    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber i) {
    	return ceilingOp.apply(i);
    }

    @Override
    protected Expression simplify(Expression expr) {
    	if (expr instanceof AbstractNumber) {
    		return evaluateNumeric((AbstractNumber) expr);
    	}
    	// A non-numeric argument is rebuilt without the parser token.
    	return new CeilFunction(expr);
    }

	@Override
	protected Expression withArgument(Expression expr) {
		return new CeilFunction(expr);
	}
}
