package us.evveno.expr.trigonometry;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber;
import us.evveno.expr.function.Expression;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Quantity;
import us.evveno.parser.FunctionToken;

/**
 * Base for the inverse trigonometric functions. The value is an angle, a Quantity in radians as
 * complex.Arg gives it, so sin(arcsin x) is x in either angle mode. The angle mode is only read
 * by the parser for plain arguments of the six direct functions: arcsin 1 is π/2 in both modes,
 * and a result is shown in the chosen unit (MathService.inChosenForm), 90° in degree mode.
 */
public abstract class ArcFunction extends TrigonometricFunction {

    public ArcFunction(String name, Expression argument, FunctionToken token) {
        super(name, argument, token);
    }

    @Override
    protected AbstractNumber toNumber(double value) {
        return new Quantity(new RealNumber(value), AngleMeasure.RADIAN);
    }
}
