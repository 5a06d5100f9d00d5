/*
 * Extracts the imaginary part of a number as the symbolic function "Im". evaluate, derive and
 * simplify all reduce numeric operands through evaluateNumeric, and keep any other operand
 * symbolic as a new ImaginaryPart.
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

public class ImaginaryPart extends AbstractFunction {

	public ImaginaryPart(Expression n) {
		super("Im", n);
	}

	public ImaginaryPart(Expression e, FunctionToken spec) {
		super("Im", e, spec);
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

		return new ImaginaryPart(n);
	}

	@Override
	protected AbstractNumber evaluateNumeric(AbstractNumber e) {
		if (e instanceof ComplexNumber) {
			final ComplexNumber c = (ComplexNumber) e;
			return c.getImag();
		}

		// Any number that is not a ComplexNumber has no imaginary part, so the result is integer
		// zero; 2.5, for example, gives 0.
		return IntegerNumber.ZERO;
	}

	@Override
	protected Expression simplify(Expression n) {
		if (n instanceof AbstractNumber) {
			return evaluateNumeric((AbstractNumber) n);
		}

		return new ImaginaryPart(n);
	}

	@Override
	protected Expression withArgument(Expression n) {
		return new ImaginaryPart(n);
	}
}
