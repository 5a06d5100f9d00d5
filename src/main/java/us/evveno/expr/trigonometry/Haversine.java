/*
 * Evaluates (1 - cos)/2 with no angle mode, so a plain number is read as radians. Exact values
 * come from cosine(k) through the same formula, the limit at infinity uses the bounds 0 and 1, and
 * the derivative is sin/2.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.Quotient;
import us.evveno.parser.FunctionToken;

/**
 * The haversine, (1 - cos)/2. The parser passes no angle mode: a plain number is in radians.
 */
public class Haversine extends AngleFunction {

    public Haversine(Expression angle, FunctionToken token) {
        super("haversin", angle, null, token);
    }

    @Override
    protected double apply(double x) {
        return (1 - Math.cos(x)) / 2;
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        RealNumber2 c = cosine(k);
        // With cosine(k) = -1 this gives (1 - (-1))/2 = 1, and with cosine(k) = 1 it gives 0. A
        // null cosine gives null.
        return c == null ? null : IntegerNumber.ONE.subtract3(c).divide3(IntegerNumber.TWO);
    }

    @Override
    protected LimitValue atInfinity() {
        // cos spans -1 to 1, so (1 - cos)/2 spans 0 to 1.
        return new LimitValue(IntegerNumber.ZERO, IntegerNumber.ONE);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        // The Sine carries no angle mode, like this node, and the Quotient divides it by 2.
        return new Quotient(new Sine(x, null, null), IntegerNumber.TWO);
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Haversine(x, null);
    }
}
