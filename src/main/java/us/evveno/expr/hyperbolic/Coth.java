/*
 * Supplies the hyperbolic cotangent to TrigonometricFunction. It evaluates as the reciprocal of
 * Math.tanh and takes its derivative from a squared Csch node.
 */
package us.evveno.expr.hyperbolic;

import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The hyperbolic cotangent, 1/tanh.
 */
public class Coth extends TrigonometricFunction {

    public Coth(Expression argument, FunctionToken token) {
        super("coth", argument, token);
    }

    @Override
    protected double apply(double x) {
        // tanh(0) is 0, so x = 0 gives Infinity and −0.0 gives −Infinity. coth(1) ≈ 1.313.
        return 1 / Math.tanh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The Csch node is built with no token and is squared before being wrapped.
        return new Reciprocal(square(new Csch(x, null)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Coth(x, null);
    }
}
