/*
 * Rounds toward zero through the shared truncator rule, which handles decimals with round and
 * integer quotients with divide. Number arguments are folded at once. Limits account for the jump
 * at nonzero integers, and only a zero input has a derivative.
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
 * A truncate function
 */
public class TruncFunction extends AbstractFunction {
	
	public static final Rounder.Mode truncator = new Rounder.Mode() {

		@Override
		public BigInteger round(BigDecimal d) {
			// DOWN moves toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
			return d.setScale(0, RoundingMode.DOWN).toBigInteger();
		}
		
		@Override
		public BigInteger divide(BigInteger a, BigInteger b) {
			// BigInteger division already truncates toward zero, so -7 / 2 gives -3.
			return a.divideAndRemainder(b)[0];
		}
	};

	public TruncFunction(Expression expr) {
		super("trunc", expr);
	}
	
	public TruncFunction(Expression expr, FunctionToken token) {
		super("trunc", expr, token);
	}
	
    @Override
    protected LimitValue evaluate(LimitValue expr, LimitPoint limit) {
    	AbstractNumber z = expr.getValue();
    	// Only at a nonzero integer does the side of approach change the result. At zero, trunc is
    	// 0 on both sides.
    	if (NumberUtil.isInteger(z)) {
    		if (z.sign() > 0) {
    			// Approaching positive z from the left, values lie just below z, so x to 3 from
    			// the left gives 2.
    			if (!limit.isRight()) {
    				return new LimitValue(evaluateNumeric(z.subtract2(IntegerNumber.ONE)));
    			}
    		} else if (z.sign() < 0) {
    			// Approaching negative z from the right, values lie just above z, so x to -3 from
    			// the right gives -2.
    			if (limit.isRight()) {
    				return new LimitValue(evaluateNumeric(z.add2(IntegerNumber.ONE)));
    			}
    		}
    	}
    	return new LimitValue(evaluateNumeric(z));
    }

    @Override
    protected Expression derive(Expression expr) throws CalcException {
    	// Only a zero input has a derivative. Any other input throws CalcException.
    	if (NumberUtil.isZero(expr)) {
    		return IntegerNumber.ZERO;
    	}
    	throw new CalcException("Cannot derive");
    }
    
    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber i) {
    	return truncator.apply(i);
    }

    @Override
    protected Expression simplify(Expression expr) {
    	if (expr instanceof AbstractNumber) {
    		return evaluateNumeric((AbstractNumber) expr);
    	}
    	return new TruncFunction(expr);
    }

	@Override
	protected Expression withArgument(Expression expr) {
		return new TruncFunction(expr);
	}
}
