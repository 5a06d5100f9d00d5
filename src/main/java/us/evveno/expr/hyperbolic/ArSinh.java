/*
 * Supplies the inverse hyperbolic sine to TrigonometricFunction. It evaluates with FastMath and
 * returns a derivative expression built from square(x) and sqrt. withArgument copies the node
 * without a source token.
 */
package us.evveno.expr.hyperbolic;

import org.apache.commons.math3.util.FastMath;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.expr.trigonometry.TrigonometricFunction;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.parser.FunctionToken;

/**
 * The inverse hyperbolic sine.
 */
public class ArSinh extends TrigonometricFunction {

    public ArSinh(Expression argument, FunctionToken token) {
        super("arsinh", argument, token);
    }

    @Override
    protected double apply(double x) {
        // Every real x has a value: asinh(0) = 0, asinh(1) ≈ 0.8814, and the function is odd.
        return FastMath.asinh(x);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The root's argument joins square(x) and 1 in a Product node.
        return new Quotient(IntegerNumber.ONE, sqrt(new Product(square(x), IntegerNumber.ONE)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new ArSinh(x, null);
    }
}
