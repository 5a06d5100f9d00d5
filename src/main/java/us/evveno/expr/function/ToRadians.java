package us.evveno.expr.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.CalcError;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.AbstractFunction;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Measure;
import us.evveno.measure.Quantity;
import us.evveno.parser.FunctionToken;

/**
 * rad(x): an angle in radians. An angle with a unit, such as 90°, is converted; a plain number
 * is taken in degrees, so rad(180) is pi. ToDegrees is the same conversion the other way.
 */
public class ToRadians extends AbstractFunction {
    /**
     * The unit of a plain number, and the unit converted to.
     */
    protected final Measure from, to;

    public ToRadians(Expression argument) {
        this("rad", AngleMeasure.DEGREE, AngleMeasure.RADIAN, argument, null);
    }

    public ToRadians(Expression argument, FunctionToken token) {
        this("rad", AngleMeasure.DEGREE, AngleMeasure.RADIAN, argument, token);
    }

    protected ToRadians(String name, Measure from, Measure to, Expression argument, FunctionToken token) {
        super(name, argument, token);
        this.from = from;
        this.to = to;
    }

    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        return new LimitValue(evaluateNumeric(argument.getValue()));
    }

    /**
     * The conversion is a factor, so the derivative is the converted derivative.
     */
    @Override
    protected Expression derive(Expression arg) {
        return withArgument(arg);
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        if (n instanceof Quantity) {
            return to.convert((Quantity) n);
        } else if (n instanceof RealNumber2) {
            return to.convert(new Quantity((RealNumber2) n, from));
        }
        throw new CalcError("Expected real value: " + n);
    }

    @Override
    protected Expression simplify(Expression arg) {
        return arg instanceof AbstractNumber ? evaluateNumeric((AbstractNumber) arg) : withArgument(arg);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new ToRadians(arg);
    }
}
