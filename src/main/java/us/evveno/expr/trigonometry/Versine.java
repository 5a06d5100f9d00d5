/*
 * Evaluates 1 - cos with no angle mode, so a plain number is read as radians. Exact values come
 * from 1 - cosine(k), the limit at infinity uses the bounds 0 and 2, and the derivative is a Sine
 * with no mode.
 */
package us.evveno.expr.trigonometry;

import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitValue;
import us.evveno.parser.FunctionToken;

/**
 * The versine, 1 - cos. The parser passes no angle mode: a plain number is in radians.
 */
public class Versine extends AngleFunction {

    public Versine(Expression angle, FunctionToken token) {
        super("versin", angle, null, token);
    }

    @Override
    protected double apply(double x) {
        return 1 - Math.cos(x);
    }

    @Override
    protected RealNumber2 exactAt(int k) {
        RealNumber2 c = cosine(k);
        // With cosine(k) = 1 this gives 0, and with -1 it gives 2. A null cosine gives null.
        return c == null ? null : IntegerNumber.ONE.subtract3(c);
    }

    @Override
    protected LimitValue atInfinity() {
        // cos spans -1 to 1, so 1 - cos spans 0 to 2.
        return new LimitValue(IntegerNumber.ZERO, IntegerNumber.TWO);
    }

    @Override
    protected Expression derivativeAt(Expression x) {
        return new Sine(x, null, null);
    }

    @Override
    protected Expression withArgument(Expression x) {
        return new Versine(x, null);
    }
}
