/*
 * Applies complex conjugation as the symbolic function "conj". evaluateNumeric does the numeric
 * work and is shared by evaluate, derive and simplify; any operand that is not a number stays
 * symbolic as a new Conjugate.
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

public class Conjugate extends AbstractFunction {

	public Conjugate(Expression n) {
		super("conj", n);
	}

	public Conjugate(Expression e, FunctionToken spec) {
		super("conj", e, spec);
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

		return new Conjugate(n);
	}

	@Override
	protected AbstractNumber evaluateNumeric(AbstractNumber e) {
		// Only ComplexNumber values are conjugated; any other number is returned as given, since
		// it has no imaginary part to flip.
		if (e instanceof ComplexNumber) {
			final ComplexNumber c = (ComplexNumber) e;
			return c.conjugate();
		}

		return e;
	}

	@Override
	protected Expression simplify(Expression n) {
		if (n instanceof AbstractNumber) {
			return evaluateNumeric((AbstractNumber) n);
		}

		return new Conjugate(n);
	}

	@Override
	protected Expression withArgument(Expression n) {
		return new Conjugate(n);
	}
}
