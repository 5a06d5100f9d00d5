/*
 * Evaluates sec as 1/cos in double precision. Its exact value is 1 over cosine(k), and its
 * derivative is sec·tan in the same angle mode.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.function.ComposedFunction;
import us.evveno.measure.Measure;
import us.evveno.parser.FunctionToken;

/**
 * The secant, 1/cos.
 */
public class Secant extends AngleFunction {

    public Secant(Expression angle, Measure angleMode, FunctionToken token) {
        super("sec", angle, angleMode, token);
    }

    @Override
    protected double apply(double x) {
        // Math.cos(Math.PI / 2) is a tiny nonzero double, so the value there is a large finite
        // number, not Infinity.
        return 1 / Math.cos(x);
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        return ratio(IntegerNumber.ONE, cosine(k));
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The product of sec and tan, both with this node's angle mode and no parser token.
        return new ComposedFunction(new Secant(x, angleMode, null), new Tangent(x, angleMode, null));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Secant(x, angleMode, null);
    }
}
