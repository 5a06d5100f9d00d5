/*
 * Supplies the inverse cosine to ArcFunction. Math.acos gives the radians, which ArcFunction wraps
 * in a radian Quantity. withArgument copies the node without a token.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.function.Difference;
import us.evveno.function.Quotient;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The inverse cosine, an angle from 0 to π.
 */
public class ArcCosine extends ArcFunction {

    public ArcCosine(Expression argument, FunctionToken token) {
        super("arccos", argument, token);
    }

    @Override
    protected double apply(double x) {
        // NaN outside −1..1. acos(1) = 0, acos(0) ≈ 1.5708 and acos(−1) ≈ 3.1416.
        return Math.acos(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The root 1 − x² is zero at x = ±1.
        return new Reciprocal(new Quotient(IntegerNumber.ONE, sqrt(new Difference(IntegerNumber.ONE, square(x)))));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArcCosine(x, null);
    }
}
