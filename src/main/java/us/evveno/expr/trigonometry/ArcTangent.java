/*
 * Gives arctan to the expression tree: the value comes from Math.atan, and the derivative 1/(1 +
 * x²) goes back to ArcFunction for the chain rule.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.parser.FunctionToken;

/**
 * The inverse tangent, an angle from -π/2 to π/2.
 */
public class ArcTangent extends ArcFunction {

    public ArcTangent(Expression argument, FunctionToken token) {
        super("arctan", argument, token);
    }

    @Override
    protected double apply(double x) {
        return Math.atan(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // Product is the sum node here, so the denominator reads 1 + x². At x = 0 the derivative
        // is 1/(1 + 0) = 1.
        return new Quotient(IntegerNumber.ONE, new Product(IntegerNumber.ONE, square(x)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArcTangent(x, null);
    }
}
