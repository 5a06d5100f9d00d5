/*
 * Supplies the inverse hyperbolic tangent to TrigonometricFunction. apply gives the double value,
 * derivativeAt gives an expression in x, and withArgument rebuilds the node with no source token.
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
 * The inverse hyperbolic tangent, between -1 and 1.
 */
public class ArTanh extends TrigonometricFunction {

    public ArTanh(Expression argument, FunctionToken token) {
        super("artanh", argument, token);
    }

    @Override
    protected double apply(double x) {
        // Inputs outside −1..1 give NaN. atanh(0) is 0 and atanh(0.5) ≈ 0.549.
        return FastMath.atanh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The denominator 1 − x² is zero at x = ±1, the ends of the domain.
        return new Quotient(IntegerNumber.ONE, new Difference(IntegerNumber.ONE, square(x)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArTanh(x, null);
    }
}
