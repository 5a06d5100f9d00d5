/*
 * Supplies the inverse hyperbolic cosine to TrigonometricFunction. apply gives the double value,
 * derivativeAt gives the derivative expression in x, and withArgument copies the node over a new
 * argument with no source token.
 */
package us.evveno.expr.hyperbolic;

import org.apache.commons.math3.util.FastMath;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.function.Difference;
import us.evveno.function.Quotient;
import us.evveno.parser.FunctionToken;

/**
 * The inverse hyperbolic cosine, from 1 on.
 */
public class ArCosh extends TrigonometricFunction {

    public ArCosh(Expression argument, FunctionToken token) {
        super("arcosh", argument, token);
    }

    @Override
    protected double apply(double x) {
        // FastMath.acosh gives NaN below 1. acosh(1) is 0 and acosh(2) is about 1.317.
        return FastMath.acosh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The root's argument is x² − 1, which is zero at x = 1.
        return new Quotient(IntegerNumber.ONE, sqrt(new Difference(square(x), IntegerNumber.ONE)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArCosh(x, null);
    }
}
