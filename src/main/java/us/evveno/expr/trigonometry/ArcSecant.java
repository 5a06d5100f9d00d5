/*
 * Supplies the inverse secant to ArcFunction. acos of 1/x gives radians, which ArcFunction wraps
 * in a Quantity. withArgument rebuilds the node without a token.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Difference;
import us.evveno.function.Quotient;
import us.evveno.parser.FunctionToken;

/**
 * The inverse secant, arccos(1/x).
 */
public class ArcSecant extends ArcFunction {

    public ArcSecant(Expression argument, FunctionToken token) {
        super("arcsec", argument, token);
    }

    @Override
    protected double apply(double x) {
        // Needs |x| ≥ 1: x = 2 gives acos(0.5) ≈ 1.0472, and x = −1 gives π. x = 0 makes 1/x
        // Infinity, and the result is NaN.
        return Math.acos(1 / x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // A Quotient of 1 by a ComposedFunction of x² and sqrt(1 − 1/x²), with square(x) built
        // twice.
        return new Quotient(IntegerNumber.ONE, new ComposedFunction(square(x), sqrt(new Difference(IntegerNumber.ONE, new Quotient(IntegerNumber.ONE, square(x))))));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArcSecant(x, null);
    }
}
