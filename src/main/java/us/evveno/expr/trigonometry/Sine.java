package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitValue;
import us.evveno.measure.Measure;
import us.evveno.parser.FunctionToken;

/**
 * The sine.
 */
public class Sine extends AngleFunction {

    public Sine(Expression angle, Measure angleMode, FunctionToken token) {
        super("sin", angle, angleMode, token);
    }

    /**
     * The sine of an angle: a Quantity in its own unit, a plain number in radians (the polar form
     * of a complex number).
     */
    public static RealNumber2 computeSin(RealNumber2 angle) {
        return (RealNumber2) new Sine(angle, null, null).evaluateNumeric(angle);
    }

    @Override
    protected double apply(double x) {
        return Math.sin(x);
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        return sine(k);
    }

    @Override
    protected LimitValue atInfinity() {
        return new LimitValue(IntegerNumber.ONE.negated(), IntegerNumber.ONE);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        return new Cosine(x, angleMode, null);
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Sine(x, angleMode, null);
    }
}
