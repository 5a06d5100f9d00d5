/*
 * Supplies the hyperbolic cosine to TrigonometricFunction. Values come from Math.cosh, and the
 * derivative is a new Sinh over the same argument expression.
 */
package us.evveno.expr.hyperbolic;

import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.parser.FunctionToken;

/**
 * The hyperbolic cosine.
 */
public class Cosh extends TrigonometricFunction {

    public Cosh(Expression argument, FunctionToken token) {
        super("cosh", argument, token);
    }

    @Override
    protected double apply(double x) {
        // At least 1 for any finite x, with cosh(0) = 1. Beyond about |x| = 710 the double
        // overflows to Infinity.
        return Math.cosh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        return new Sinh(x, null);
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Cosh(x, null);
    }
}
