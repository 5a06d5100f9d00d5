/*
 * Supplies the inverse hyperbolic cosecant to TrigonometricFunction. apply works through asinh of
 * 1/x, derivativeAt returns a nested expression in x, and withArgument rebuilds the node without a
 * source token.
 */
package us.evveno.expr.hyperbolic;

import org.apache.commons.math3.util.FastMath;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The inverse hyperbolic cosecant, arsinh(1/x).
 */
public class ArCsch extends TrigonometricFunction {

    public ArCsch(Expression argument, FunctionToken token) {
        super("arcsch", argument, token);
    }

    @Override
    protected double apply(double x) {
        // x = 2 gives asinh(0.5) ≈ 0.4812, and x = −2 gives the negative of that. x = 0 turns 1/x
        // into Infinity before asinh is taken.
        return FastMath.asinh(1 / x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // square(x) is called twice, once as the outer factor of the ComposedFunction and once
        // under the root as 1/x².
        return new Reciprocal(new Quotient(IntegerNumber.ONE, new ComposedFunction(square(x), sqrt(new Product(IntegerNumber.ONE, new Quotient(IntegerNumber.ONE, square(x)))))));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArCsch(x, null);
    }
}
