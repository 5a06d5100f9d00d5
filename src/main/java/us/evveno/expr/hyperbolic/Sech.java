/*
 * Supplies the hyperbolic secant to TrigonometricFunction. It evaluates as the reciprocal of
 * Math.cosh, and its derivative pairs new Sech and Tanh nodes over the same argument.
 */
package us.evveno.expr.hyperbolic;

import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The hyperbolic secant, 1/cosh.
 */
public class Sech extends TrigonometricFunction {

    public Sech(Expression argument, FunctionToken token) {
        super("sech", argument, token);
    }

    @Override
    protected double apply(double x) {
        // Lies in 0..1 for finite x: sech(0) = 1, sech(1) ≈ 0.648, and the value becomes 0 once
        // cosh overflows near |x| = 710.
        return 1 / Math.cosh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // Both factors share the argument expression x.
        return new Reciprocal(new ComposedFunction(new Sech(x, null), new Tanh(x, null)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Sech(x, null);
    }
}
