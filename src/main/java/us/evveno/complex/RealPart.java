/*
 * Extracts the real part of a number as the symbolic function "Re". evaluate, derive and simplify
 * reduce numeric operands through evaluateNumeric, and any other operand stays symbolic as a new
 * RealPart.
 */
package us.evveno.complex;

import us.evveno.function.AbstractFunction;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.FunctionToken;

public class RealPart extends AbstractFunction {

	public RealPart(Expression n) {
		super("Re", n);
	}

	public RealPart(Expression e, FunctionToken spec) {
		super("Re", e, spec);
	}

	@Override
	protected LimitValue evaluate(LimitValue lvalue, LimitPoint pt) {
		return new LimitValue(evaluateNumeric(lvalue.getValue()));
	}

	@Override
	protected Expression derive(Expression n) {
		// A zero operand short-circuits to integer zero.
		if (NumberUtil.isZero(n)) {
			return IntegerNumber.ZERO;
		} else if (n instanceof AbstractNumber) {
			return evaluateNumeric((AbstractNumber) n);
		}

		return new RealPart(n);
	}

	@Override
	protected AbstractNumber evaluateNumeric(AbstractNumber e) {
		if (e instanceof ComplexNumber) {
			final ComplexNumber c = (ComplexNumber) e;
			return c.getReal();
		}

		// A number that is not a ComplexNumber is already real and comes back unchanged, so 2.5
		// gives 2.5.
		return e;
	}

	@Override
	protected Expression simplify(Expression n) {
		if (n instanceof AbstractNumber) {
			return evaluateNumeric((AbstractNumber) n);
		}

		return new RealPart(n);
	}

	@Override
	protected Expression withArgument(Expression n) {
		return new RealPart(n);
	}
}
