/*
 * Evaluates csc as 1/sin in double precision. Its exact value at the k-th point is 1 over sine(k),
 * and its derivative is built from csc and cot nodes in the same angle mode.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Reciprocal;
import us.evveno.measure.Measure;
import us.evveno.parser.FunctionToken;

/**
 * The cosecant, 1/sin.
 */
public class Cosecant extends AngleFunction {

    public Cosecant(Expression angle, Measure angleMode, FunctionToken token) {
        super("csc", angle, angleMode, token);
    }

    @Override
    protected double apply(double x) {
        // Math.sin(0) is 0.0, so the double value at zero is Infinity, not an exception.
        return 1 / Math.sin(x);
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        return ratio(IntegerNumber.ONE, sine(k));
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The new Cosecant and Cotangent nodes share this node's angle mode and carry no parser
        // token; their product is wrapped in a Reciprocal node.
        return new Reciprocal(new ComposedFunction(new Cosecant(x, angleMode, null), new Cotangent(x, angleMode, null)));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Cosecant(x, angleMode, null);
    }
}
