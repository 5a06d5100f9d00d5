/*
 * Gives arcsin to the expression tree: the value comes from Math.asin, and the derivative 1/sqrt(1
 * - x²) goes back to ArcFunction for the chain rule.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.function.Difference;
import us.evveno.function.Quotient;
import us.evveno.parser.FunctionToken;

/**
 * The inverse sine, an angle from -π/2 to π/2.
 */
public class ArcSine extends ArcFunction {

    public ArcSine(Expression argument, FunctionToken token) {
        super("arcsin", argument, token);
    }

    @Override
    protected double apply(double x) {
        return Math.asin(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // Built as a Quotient of one over the sqrt node of 1 - x², where x is the argument.
        return new Quotient(IntegerNumber.ONE, sqrt(new Difference(IntegerNumber.ONE, square(x))));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArcSine(x, null);
    }
}
