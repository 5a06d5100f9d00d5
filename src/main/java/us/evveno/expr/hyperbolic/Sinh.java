/*
 * Supplies the hyperbolic sine to TrigonometricFunction. Values come from Math.sinh, and the
 * derivative is a new Cosh over the same argument expression.
 */
package us.evveno.expr.hyperbolic;

import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.parser.FunctionToken;

/**
 * The hyperbolic sine.
 */
public class Sinh extends TrigonometricFunction {

    public Sinh(Expression argument, FunctionToken token) {
        super("sinh", argument, token);
    }

    @Override
    protected double apply(double x) {
        // An odd function: sinh(0) = 0 and sinh(1) ≈ 1.1752. It overflows to ±Infinity beyond
        // about |x| = 710.
        return Math.sinh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        return new Cosh(x, null);
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Sinh(x, null);
    }
}
