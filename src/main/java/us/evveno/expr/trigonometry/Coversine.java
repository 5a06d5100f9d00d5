/*
 * Evaluates 1 - sin with no angle mode, so each node it builds, including the Cosine in its
 * derivative, reads a plain number as radians. Exact values come from 1 - sine(k), and the limit
 * at infinity uses the bounds 0 and 2.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.Reciprocal;
import us.evveno.parser.FunctionToken;

/**
 * The coversine, 1 - sin. The parser passes no angle mode: a plain number is in radians.
 */
public class Coversine extends AngleFunction {

    public Coversine(Expression angle, FunctionToken token) {
        super("coversin", angle, null, token);
    }

    @Override
    protected double apply(double x) {
        return 1 - Math.sin(x);
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        RealNumber2 s = sine(k);
        // A null from sine(k) means there is no exact value, so null is passed on instead of being
        // subtracted.
        return s == null ? null : IntegerNumber.ONE.subtract3(s);
    }

    @Override
    protected LimitValue atInfinity() {
        // sin spans -1 to 1, so 1 - sin spans 2 down to 0.
        return new LimitValue(IntegerNumber.ZERO, IntegerNumber.TWO);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The Cosine has no angle mode, the same as this node, and is wrapped in a Reciprocal
        // node.
        return new Reciprocal(new Cosine(x, null, null));
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Coversine(x, null);
    }
}
