/*
 * Supplies the hyperbolic tangent to TrigonometricFunction. Values come from Math.tanh, and the
 * derivative is the square of a new Sech node over the same argument.
 */
package us.evveno.expr.hyperbolic;

import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.parser.FunctionToken;

/**
 * The hyperbolic tangent.
 */
public class Tanh extends TrigonometricFunction {

    public Tanh(Expression argument, FunctionToken token) {
        super("tanh", argument, token);
    }

    @Override
    protected double apply(double x) {
        // Stays within −1..1. tanh(0) = 0 and tanh(1) ≈ 0.7616.
        return Math.tanh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The Sech node carries no token.
        return square(new Sech(x, null));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Tanh(x, null);
    }
}
