/*
 * Evaluates tan with Math.tan. Its exact value is sine(k) over cosine(k), and its derivative is
 * sec² in the same angle mode.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.measure.Measure;
import us.evveno.parser.FunctionToken;

/**
 * The tangent, sin/cos.
 */
public class Tangent extends AngleFunction {

    public Tangent(Expression angle, Measure angleMode, FunctionToken token) {
        super("tan", angle, angleMode, token);
    }

    @Override
    protected double apply(double x) {
        return Math.tan(x);
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        // Both parts come from the base class's tables for the same k.
        return ratio(sine(k), cosine(k));
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // A PowerOpNode of a new Secant with exponent 2.
        return square(new Secant(x, angleMode, null));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Tangent(x, angleMode, null);
    }
}
