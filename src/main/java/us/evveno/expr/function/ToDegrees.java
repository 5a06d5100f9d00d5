package us.evveno.expr.function;

import us.evveno.measure.AngleMeasure;
import us.evveno.parser.FunctionToken;

/**
 * deg(x): an angle in degrees. An angle with a unit is converted; a plain number is taken in
 * radians, so deg(pi) is 180°.
 */
public class ToDegrees extends ToRadians {

    public ToDegrees(Expression argument) {
        super("deg", AngleMeasure.RADIAN, AngleMeasure.DEGREE, argument, null);
    }

    public ToDegrees(Expression argument, FunctionToken token) {
        super("deg", AngleMeasure.RADIAN, AngleMeasure.DEGREE, argument, token);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new ToDegrees(arg);
    }
}
