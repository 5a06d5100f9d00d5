/*
 * Supplies the inverse hyperbolic secant to TrigonometricFunction. apply evaluates acosh of 1/x,
 * derivativeAt returns the derivative expression in x, and withArgument makes a copy without a
 * token.
 */
package us.evveno.expr.hyperbolic;

import org.apache.commons.math3.util.FastMath;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Difference;
import us.evveno.function.Quotient;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The inverse hyperbolic secant, arcosh(1/x).
 */
public class ArSech extends TrigonometricFunction {

    public ArSech(Expression argument, FunctionToken token) {
        super("arsech", argument, token);
    }

    @Override
    protected double apply(double x) {
        // Real results need 0 < x ≤ 1. x = 1 gives acosh(1) = 0, and x = 0.5 gives acosh(2) ≈
        // 1.317. x above 1 or below 0 makes 1/x less than 1, and the result is NaN.
        return FastMath.acosh(1 / x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // Built from x and sqrt(1 − x²) under a Reciprocal wrapper; the root is zero at x = 1.
        return new Reciprocal(new Quotient(IntegerNumber.ONE, new ComposedFunction(x, sqrt(new Difference(IntegerNumber.ONE, square(x))))));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArSech(x, null);
    }
}
