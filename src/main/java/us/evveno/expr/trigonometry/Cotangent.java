/*
 * Evaluates cot as 1/tan in double precision. Its exact value is cosine(k) over sine(k), and its
 * derivative is built from csc² in the same angle mode.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.function.Reciprocal;
import us.evveno.measure.Measure;
import us.evveno.parser.FunctionToken;

/**
 * The cotangent, cos/sin.
 */
public class Cotangent extends AngleFunction {

    public Cotangent(Expression angle, Measure angleMode, FunctionToken token) {
        super("cot", angle, angleMode, token);
    }

    @Override
    protected double apply(double x) {
        // Math.tan(0) is 0.0, so the value at zero is Infinity.
        return 1 / Math.tan(x);
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        return ratio(cosine(k), sine(k));
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // square makes a PowerOpNode of csc with exponent 2, which is then wrapped in a Reciprocal
        // node.
        return new Reciprocal(square(new Cosecant(x, angleMode, null)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Cotangent(x, angleMode, null);
    }
}
