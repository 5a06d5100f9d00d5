/*
 * Supplies the inverse cotangent to ArcFunction. atan of 1/x gives radians, which ArcFunction
 * wraps in a Quantity. The derivative expression is built from square(x).
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The inverse cotangent, arctan(1/x): an angle from -π/2 to π/2, π/2 at 0.
 */
public class ArcCotangent extends ArcFunction {

    public ArcCotangent(Expression argument, FunctionToken token) {
        super("arccot", argument, token);
    }

    @Override
    protected double apply(double x) {
        // Double division makes x = 0 give atan(Infinity) = π/2 and −0.0 give −π/2. x = 1 gives
        // π/4, and negative x give negative angles.
        return Math.atan(1 / x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // square(x) and 1 are joined in a Product node inside the Quotient.
        return new Reciprocal(new Quotient(IntegerNumber.ONE, new Product(IntegerNumber.ONE, square(x))));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArcCotangent(x, null);
    }
}
