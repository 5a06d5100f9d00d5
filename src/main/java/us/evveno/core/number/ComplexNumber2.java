/*
 * Represents a complex number kept in polar form, while also passing its rectangular parts
 * (magnitude times the cosine and sine of the argument) to the ComplexNumber constructor, so every
 * instance holds both forms. Multiplication and division work on the polar parts directly.
 * Afterwards they fold a negative magnitude into the argument by a half turn and reduce the
 * argument to the range above minus a half turn and up to a half turn. Negation and conjugation
 * change only the argument. Formatting, sameValue and hashing use the magnitude and argument, not
 * the rectangular parts.
 */
package us.evveno.core.number;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcError;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.complex.Arg;
import us.evveno.expr.function.AbsoluteValue;
import us.evveno.expr.function.Expression;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Quantity;
import us.evveno.expr.trigonometry.Cosine;
import us.evveno.expr.trigonometry.Sine;
import us.evveno.parser.SymbolTable;

/**
 * Class for representing a complex number in polar form, given by a magnitude
 * and an argument.
 */
public class ComplexNumber2 extends ComplexNumber {

    /**
     * The polar parts are stored as given: the constructor neither makes a negative magnitude
     * positive nor reduces the argument; normalizeSign does that on request.
     */
    private RealNumber2 magnitude, argument;

    public ComplexNumber2(RealNumber2 magnitude, RealNumber2 argument) {
        super(magnitude.multiply3(Cosine.computeCos(argument)), magnitude.multiply3(Sine.computeSin(argument)));
        this.magnitude = magnitude;
        this.argument = argument;
    }

    @Override
    public String format2(boolean trimTrailing) {
        StringBuilder sb = new StringBuilder();
        // With a format set, each piece is written only when its token is present, and the angle
        // text comes from the format's own token. Without a format, the SymbolTable angle symbol
        // separates magnitude and argument.
        if (format != null) {
            if (format.magnitudeToken != null) {
                sb.append(magnitude.format2(trimTrailing));
            }
            if (format.angleToken != null && format.angleToken != null) {
                sb.append(format.angleToken.text);
                sb.append(argument.format2(trimTrailing));
            }

        } else {
            sb.append(magnitude.format2(trimTrailing));
            sb.append(SymbolTable.ANGLE.getSymbol());
            sb.append(argument.format2(trimTrailing));
        }
        return sb.toString();
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return withContext(ctx);
    }

    @Override
    public void appendTo(StringBuilder sb, int precedence) {
        // Parentheses are added only when the surrounding precedence exceeds 135, this type's own
        // precedence; the magnitude and argument are appended at 135 for the same reason.
        if (precedence > 135) {
            sb.append('(');
        }
        magnitude.appendTo(sb, 135);
        sb.append(SymbolTable.ANGLE.getSymbol());
        argument.appendTo(sb, 135);
        if (precedence > 135) {
            sb.append(')');
        }
    }

    @Override
    public int precedence() {
        return 135;
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return withContext(ctx);
    }

    /**
     * True only for another polar number whose magnitude and argument are each the same value, so
     * a rectangular number with an equal value never matches here.
     */
    @Override
    public boolean sameValue(AbstractNumber other) {

        boolean sameValue = false;

        if (other instanceof ComplexNumber2) {
            ComplexNumber2 otherC = (ComplexNumber2) other;
            if (magnitude.sameValue(otherC.magnitude) && argument.sameValue(otherC.argument)) {
                sameValue = true;
            }
        }

        return sameValue;
    }

    @Override
    public ComplexNumber trimFormat(CalcContext ctx) {
        return withContext(ctx);
    }

    /**
     * A real number becomes a polar number with that value as its magnitude and a zero argument;
     * any other number is returned unchanged.
     */
    @Override
    public AbstractNumber convert(AbstractNumber other) {
        if (other instanceof RealNumber2) {
            return new ComplexNumber2((RealNumber2) other, IntegerNumber.ZERO);
        } else {
            return other;
        }
    }

    @Override
    public Node simplify() {
        return simplified();
    }

    /**
     * The context is not used and the number comes back as it is; evaluate, evaluateNumeric and
     * trimFormat all route here.
     */
    public ComplexNumber2 withContext(CalcContext ctx) {
        return this;
    }

    @Override
    public AbstractNumber multiply2(AbstractNumber other) {

        return multiplyComplex2(other);
    }

    @Override
    public AbstractNumber divide2(AbstractNumber other) {
        return divideComplex(other);
    }

    @Override
    public boolean isEqualTo(AbstractNumber other) {
        // Against another polar number, magnitude and argument are compared numerically; other
        // kinds fall back to the ComplexNumber comparison.
        if (other instanceof ComplexNumber2) {
            ComplexNumber2 complex = (ComplexNumber2) other;
            return (magnitude.isEqualTo(complex.magnitude) && argument.isEqualTo(complex.argument));
        }
        return super.isEqualTo(other);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that sameValue compares.
        return magnitude.hashCode() ^ argument.hashCode();
    }

    @Override
    public int sign() {
        // The sign follows the magnitude alone and says nothing about the argument's direction.
        return magnitude.sign();
    }
    
    @Override
    public ComplexNumber multiplyComplex(AbstractNumber other) {
        return multiplyComplex2(other);
    }

    /**
     * Multiplies the magnitudes and adds the arguments. A real factor only scales the magnitude,
     * and a rectangular factor is first turned into its absolute value and argument. Unsupported
     * types raise CalcError.
     */
    public ComplexNumber2 multiplyComplex2(AbstractNumber other) {
        RealNumber2 mag = magnitude;
        RealNumber2 arg = argument;
        if (other instanceof RealNumber2) {
            mag = mag.multiply3((RealNumber2) other);

        } else if (other instanceof ComplexNumber2) {
            ComplexNumber2 otherC = (ComplexNumber2) other;
            mag = mag.multiply3(otherC.getMagnitude());
            arg = arg.add3(otherC.getArgument());

        } else if (other instanceof ComplexNumber) {
            ComplexNumber otherC = (ComplexNumber) other;
            mag = mag.multiply3(AbsoluteValue.computeAbs(otherC));
            arg = arg.add3(Arg.computeArg(otherC, null));

        } else {
            throw new CalcError("Missing multiply case: " + other.getClass());
        }
        // A negative real factor makes the magnitude negative, so it is negated and the argument
        // turned by a half turn toward zero. For example, 2∠30 times -3 gives -6∠30 and then
        // 6∠-150.
        if (mag.sign() < 0) {
            mag = mag.negated();
            if (arg.sign() <= 0) {
                arg = HALF_TURN.add3(arg);
            } else {
                arg = arg.subtract3(HALF_TURN);
            }
        }
        // reduce arg to inclusive range
        arg = reduceArgument(arg);
        return new ComplexNumber2(mag, arg);
    }

    /**
     * Mirrors multiplyComplex2: the magnitudes are divided and the divisor's argument is
     * subtracted, followed by the same sign fold and reduction.
     */
    public ComplexNumber2 divideComplex(AbstractNumber other) {
        RealNumber2 mag = magnitude;
        RealNumber2 arg = argument;
        if (other instanceof RealNumber2) {
            mag = mag.divide3((RealNumber2) other);

        } else if (other instanceof ComplexNumber2) {
            ComplexNumber2 otherC = (ComplexNumber2) other;
            mag = mag.divide3(otherC.getMagnitude());
            arg = arg.subtract3(otherC.getArgument());

        } else if (other instanceof ComplexNumber) {
            ComplexNumber otherC = (ComplexNumber) other;
            mag = mag.divide3(AbsoluteValue.computeAbs(otherC));
            arg = arg.subtract3(Arg.computeArg(otherC, null));

        } else {
            throw new CalcError("Missing multiply case: " + other.getClass());
        }
        if (mag.sign() < 0) {
            mag = mag.negated();
            if (arg.sign() <= 0) {
                arg = HALF_TURN.add3(arg);
            } else {
                arg = arg.subtract3(HALF_TURN);
            }
        }
        // reduce arg to inclusive range
        arg = reduceArgument(arg);
        return new ComplexNumber2(mag, arg);
    }

    @Override
    public ComplexNumber negate2() {
        return negatePolar();
    }

    @Override
    public ComplexNumber conjugate() {
        return conjugatePolar();
    }

    @Override
    public AbstractNumber reduce() {
        // An argument whose double value is below 5e-14 in absolute size counts as zero, so the
        // number reduces to its magnitude as a plain real.
        if (Math.abs(NumberUtil.toDouble(argument)) < 5e-14) {
            return magnitude;
        } else {
            return this;
        }
    }

    public RealNumber2 getMagnitude() {
        return magnitude;
    }

    public RealNumber2 getArgument() {
        return argument;
    }

    @Override
    public boolean isApproximate() {
        return magnitude.isApproximate() || argument.isApproximate();
    }

    /**
     * Returns the negation of this number by turning the argument half a turn.
     */
    public ComplexNumber2 negatePolar() {
        // For an argument already in the reduced range, adding a half turn to a non-positive
        // argument and subtracting one from a positive argument keeps the result in that range
        // without reducing again. For example, 0 becomes 180 and 30 becomes -150.
        RealNumber2 arg;
        if (argument.sign() <= 0) {
            arg = HALF_TURN.add3(argument);
        } else {
            arg = argument.subtract3(HALF_TURN);
        }
        return new ComplexNumber2(magnitude, arg);
    }

    @Override
    public AbstractNumber simplified() {
        RealNumber2 r = magnitude.simplify3(),
                i = argument.simplify3();
        // A new instance is built from the simplified parts when either part simplifies to a
        // different object or a format is set; otherwise this object is returned.
        if (magnitude != r || argument != i || format != null) {
            return new ComplexNumber2(r, i);
        } else {
            return this;
        }
    }

    @Override
    public Expression asNode() {
        return simplified();
    }

    /**
     * A half turn of 180 degrees, used by every sign fold and argument reduction.
     */
    public final static Quantity HALF_TURN = new Quantity(new IntegerNumber(180L), AngleMeasure.DEGREE);

    @Override
    public AbstractNumber negate() {
        return negatePolar();
    }

    /**
     * Returns the conjugate of this number: the argument negated and reduced.
     */
    public ComplexNumber2 conjugatePolar() {
        // The negated argument is reduced, so an argument of 180 degrees, negated to -180, comes
        // back as 180.
        RealNumber2 arg2 = reduceArgument(argument.negated());
        return new ComplexNumber2(magnitude, arg2);
    }

    /**
     * Subtracts or adds a whole number of full turns, counted from a double approximation of arg
     * divided by a half turn. For 400 degrees the count is 2.22, ceil((2.22 - 1) / 2) = 1, so the
     * result is 400 - 360 = 40. For -400, floor((1 + 2.22) / 2) = 1 gives -40. For exactly -180,
     * floor((1 + 1) / 2) = 1 gives 180. An argument already in range is returned as the same
     * object.
     */
    protected RealNumber2 reduceArgument(RealNumber2 arg) {
        // reduce arg to inclusive range
        if (arg.compare(HALF_TURN) > 0) {
            double count = NumberUtil.toDouble(arg.divide3(HALF_TURN));
            count = Math.ceil((count - 1) / 2);
            arg = arg.subtract3(HALF_TURN.multiply3(new RealNumber(count * 2)));
        } else if (arg.sign() < 0 && arg.compare(HALF_TURN.negated()) <= 0) {
            double count = NumberUtil.toDouble(arg.divide3(HALF_TURN));
            count = Math.floor((1 - count) / 2);
            arg = arg.add3(HALF_TURN.multiply3(new RealNumber(count * 2)));
        }
        return arg;
    }

    /**
     * Applies the same sign fold and reduction as the arithmetic methods. The reference comparison
     * returns this object when neither step produced a new part.
     */
    public ComplexNumber2 normalizeSign() {
        ComplexNumber2 result = this;
        RealNumber2 mag = magnitude;
        RealNumber2 arg = argument;
        if (mag.sign() < 0) {
            mag = mag.negated();
            if (arg.sign() <= 0) {
                arg = HALF_TURN.add3(arg);
            } else {
                arg = arg.subtract3(HALF_TURN);
            }
        }
        // reduce arg to inclusive range
        arg = reduceArgument(arg);
        if (mag != magnitude || arg != argument) {
            result = new ComplexNumber2(mag, arg);
        }
        return result;
    }
}
