/*
 * Supplies the hyperbolic cosecant to TrigonometricFunction. It evaluates as the reciprocal of
 * Math.sinh, and its derivative pairs new Csch and Coth nodes over the same argument.
 */
package us.evveno.expr.hyperbolic;

import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The hyperbolic cosecant, 1/sinh.
 */
public class Csch extends TrigonometricFunction {

    public Csch(Expression argument, FunctionToken token) {
        super("csch", argument, token);
    }

    @Override
    protected double apply(double x) {
        // sinh(0) is 0, so x = 0 gives Infinity. csch(1) ≈ 0.8509. Once sinh overflows for large
        // |x|, the result is 0.
        return 1 / Math.sinh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // Both factors take the same x expression.
        return new Reciprocal(new ComposedFunction(new Csch(x, null), new Coth(x, null)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Csch(x, null);
    }
}
