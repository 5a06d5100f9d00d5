package us.evveno.expr.trigonometry;

import java.math.BigInteger;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.ComposedFunction;
import us.evveno.function.DegreeFunction;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Measure;
import us.evveno.measure.Quantity;
import us.evveno.parser.FunctionToken;

/**
 * Base for the trigonometric functions of an angle. A Quantity is read in its own unit, a plain
 * number in the parser's angle mode: degrees when it is AngleMeasure.DEGREE, radians otherwise.
 * At an exact whole multiple of 30° a rational value is exact, so sin 30° = 1/2.
 */
public abstract class AngleFunction extends TrigonometricFunction {

    private static final BigInteger THIRTY = BigInteger.valueOf(30);

    private static final Fraction HALF = new Fraction(1, 2);

    /**
     * sin(k*30°) for k = 0 to 11; null where it is irrational.
     */
    private static final RealNumber2[] SINES = {IntegerNumber.ZERO, HALF, null, IntegerNumber.ONE, null, HALF,
            IntegerNumber.ZERO, HALF.negated(), null, IntegerNumber.ONE.negated(), null, HALF.negated()};

    protected Measure angleMode;

    public AngleFunction(String name, Expression angle, Measure angleMode, FunctionToken token) {
        super(name, angle, token);
        this.angleMode = angleMode;
    }

    /**
     * The exact value at k*30°, or null.
     */
    protected abstract RealNumber2 exactAt(int k);

    /**
     * The limit when the angle runs to infinity: the range for a bounded function, none otherwise.
     */
    protected LimitValue atInfinity() {
        return LimitValue.NAN;
    }

    static RealNumber2 sine(int k) {
        return SINES[Math.floorMod(k, 12)];
    }

    static RealNumber2 cosine(int k) {
        return sine(k + 3);
    }

    /**
     * a/b, or null when either is not exact or b is zero.
     */
    static RealNumber2 ratio(RealNumber2 a, RealNumber2 b) {
        return a == null || b == null || b.sign() == 0 ? null : a.divide3(b).simplify3();
    }

    /**
     * The angle in radians.
     */
    static double radians(AbstractNumber angle, Measure mode) {
        double x = NumberUtil.toDouble(angle);
        return mode == AngleMeasure.DEGREE && !(angle instanceof Quantity) ? x * DegreeFunction.RADIAN_PER_DEGREE.getValue() : x;
    }

    /**
     * k when the angle is exactly k*30° (an exact 0 in radians counts), otherwise null.
     */
    static Integer multipleOf30(AbstractNumber angle, Measure mode) {
        boolean degrees = mode == AngleMeasure.DEGREE;
        if (angle instanceof Quantity) {
            Quantity q = (Quantity) angle;
            degrees = q.getMeasure().getUnitGroup() == 1;
            angle = degrees ? AngleMeasure.DEGREE.convert(q).getValue() : q.getValue();
        }
        if (!(angle instanceof RealNumber2) || angle instanceof RealNumber || !NumberUtil.isInteger(angle)
                || !degrees && !NumberUtil.isZero(angle)) {
            return null;
        }
        BigInteger[] k = NumberUtil.toIntegerNumber(angle).getValue().divideAndRemainder(THIRTY);
        return k[1].signum() == 0 ? k[0].mod(BigInteger.valueOf(12)).intValue() : null;
    }

    @Override
    protected RealNumber2 exactValue(AbstractNumber angle) {
        Integer k = multipleOf30(angle, angleMode);
        return k != null ? exactAt(k) : null;
    }

    @Override
    protected double toDouble(AbstractNumber angle) {
        return radians(angle, angleMode);
    }

    /**
     * Values within 1E-14 of zero are snapped to 0, as LnFunction does, so sin π gives 0.
     */
    @Override
    protected AbstractNumber toNumber(double value) {
        return new RealNumber(Math.abs(value) < 1E-14 ? 0D : value);
    }

    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        return argument.isInfinite() ? atInfinity() : super.evaluate(argument, limit);
    }

    /**
     * In degree mode a plain argument counts in degrees, so (sin x)' = π/180*cos x.
     */
    @Override
    protected Expression derive(Expression inner) {
        Expression derivative = super.derive(inner);
        return angleMode == AngleMeasure.DEGREE
                ? ComposedFunction.EXPLICIT_FACTORY.create(DegreeFunction.RADIAN_PER_DEGREE, derivative) : derivative;
    }
}
