/*
 * Static helpers that convert, round, reformat and test numbers by dispatching on the concrete
 * number type through instanceof chains. They recurse into the parts of quantities, complex
 * numbers and sequences. Fractions become decimals through rationalToReal and rationalToDecimal,
 * which map a zero denominator to an infinity or NaN. The tests isZero, isOne and isInteger also
 * look into symbolic expressions, polynomials and sums, answering false whenever they cannot
 * settle the value.
 */
package us.evveno.core.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import us.evveno.expr.CalcError;
import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.measure.Quantity;
import us.evveno.algebra.roots.Polynomial;
import us.evveno.algebra.roots.Sum;
import us.evveno.algebra.sets.Sequence;
import us.evveno.graph.DisplayOptions;

/**
 * Utilities for generic AbstractNumber objects.
 *
 */
public abstract class NumberUtil {

    /**
     * Converts a numeric value to a double.
     *
     * @param value Any numeric value
     * @return double approximation of numeric value
     * @throws CalcError if no known conversion is available
     */
    public static double toDouble(AbstractNumber value) {
        // NaN is the result when no conversion applies: a null value, a complex number with a
        // nonzero imaginary part, a sequence without exactly one item, or a value outside the
        // double range.
        double result = Double.NaN;
        if (value instanceof IntegerNumber) {
            double r = ((IntegerNumber) value).value.doubleValue();
            // An integer beyond the double range converts to infinity, which is left as NaN rather
            // than returned.
            if (!Double.isInfinite(r)) {
                result = r;
            }

        } else if (value instanceof Fraction) {
            // Goes through the decimal conversion, so 1/0 gives positive infinity and 0/0 gives
            // NaN.
            result = NumberUtil.toDouble(rationalToReal((Fraction) value));

        } else if (value instanceof DecimalNumber) {
            double r = ((DecimalNumber) value).value.doubleValue();
            if (!Double.isInfinite(r)) {
                result = r;
            }
        } else if (value instanceof Quantity) {
            // A quantity is converted in its base unit.
            result = NumberUtil.toDouble(((Quantity) value).toBase());

        } else if (value instanceof RealNumber) {
            result = ((RealNumber) value).value;

        } else if (value instanceof ComplexNumber) {
            ComplexNumber complex = (ComplexNumber) value;
            if (NumberUtil.isZero(complex.getImag())) {
                result = NumberUtil.toDouble(complex.getReal());
            }

        } else if (value instanceof Sequence) {
            Sequence sequence = (Sequence) value;
            if (sequence.size() == 1) {
                result = NumberUtil.toDouble((AbstractNumber) sequence.getItems().iterator().next());
            }

        } else if (value != null) {
            // Only a non-null value of an unlisted type raises an error; null falls through to
            // NaN.
            throw new CalcError("Unsupported number value: " + value.getClass());
        }
        return result;
    }

    /**
     * Returns null for a zero denominator. An exact quotient is tried first; BigDecimal.divide
     * without a context throws ArithmeticException when the expansion does not terminate, as for
     * 1/3.
     */
    protected static DecimalNumber rationalToDecimal(Fraction fraction) {
        DecimalNumber result;
        if (fraction.denominator.signum() == 0) {
            result = null;

        } else {
            BigDecimal bnum = new BigDecimal(fraction.numerator);
            BigDecimal bden = new BigDecimal(fraction.denominator);
            try {
                result = new DecimalNumber(bnum.divide(bden));

            } catch (java.lang.ArithmeticException e) {
                // unlimited expansion decimal number
                int precision = bnum.precision() + (int) Math.ceil(bden.precision() * 10 / 3.0);
                // The fallback precision is the numerator's digit count plus ten thirds of the
                // denominator's, rounded up: 1/3 gives 1 + ceil(10/3) = 5. The larger of this and
                // the PRECISION_CONTEXT precision is used, and the result is built with the flag
                // set to true.
                if (precision > DecimalNumber.PRECISION_CONTEXT.getPrecision()) {
                    result = new DecimalNumber(bnum.divide(bden, new MathContext(precision)), true);
                } else {
                    result = new DecimalNumber(bnum.divide(bden, DecimalNumber.PRECISION_CONTEXT), true);
                }
            }
        }
        return result;
    }

    public static Fraction decimalToRational(DecimalNumber dec) {
        BigDecimal value = dec.getValue();
        // A non-positive scale means no fractional digits, so 1.2E+3 becomes 1200/1. Otherwise the
        // unscaled digits go over a power of ten, so 1.25 becomes 125/100, with no reduction here.
        if (value.scale() <= 0) {
            return new Fraction(value.toBigInteger(), BigInteger.ONE);
        } else {
            return new Fraction(value.unscaledValue(), BigInteger.TEN.pow(value.scale()));
        }
    }

    /**
     * Rounds each numeric part to the digits of mc, recursing into quantities, both parts of polar
     * and rectangular complex numbers, and every sequence item. Infinite or NaN doubles and
     * unlisted types come back unchanged.
     */
    public static AbstractNumber roundTo(AbstractNumber value, MathContext mc) {
        if (value instanceof DecimalNumber) {
            DecimalNumber dec = (DecimalNumber) value;
            BigDecimal d = dec.getValue().round(mc);
            // Keeps the format and approximate flag, and only the digits are rounded.
            return new DecimalNumber(d, dec.getFormat(), dec.isApproximate());

        } else if (value instanceof RealNumber) {
            double d = ((RealNumber) value).getValue();
            if (!(Double.isInfinite(d) || Double.isNaN(d))) {
                // The double's shortest decimal text is rounded, so 3.14159 at precision 3 gives
                // 3.14.
                BigDecimal bnum = new BigDecimal(Double.toString(d), mc);
                return new RealNumber(bnum.doubleValue());
            }

        } else if (value instanceof Quantity) {
            Quantity q = (Quantity) value;
            return q.withValue((RealNumber2) roundTo(q.getValue(), mc));

        } else if (value instanceof ComplexNumber2) {
            // The polar case is tested before the general ComplexNumber case, since ComplexNumber2
            // extends ComplexNumber and would otherwise be rounded through its rectangular parts.
            ComplexNumber2 complex = (ComplexNumber2) value;
            return new ComplexNumber2((RealNumber2) roundTo(complex.getMagnitude(), mc),
                    (RealNumber2) roundTo(complex.getArgument(), mc));

        } else if (value instanceof ComplexNumber) {
            ComplexNumber complex = (ComplexNumber) value;
            return new ComplexNumber(
                    (RealNumber2) roundTo(complex.getReal(), mc),
                    (RealNumber2) roundTo(complex.getImag(), mc));

        } else if (value instanceof Sequence) {
            Sequence sequence = (Sequence) value;
            List<AbstractNumber> items = new ArrayList<>();
            for (AbstractNumber number : sequence.getItems()) {
                items.add(roundTo(number, mc));
            }
            return (AbstractNumber) sequence.withItems(items);
        }
        return value;
    }

    /**
     * Attaches a display format, converting to a decimal where needed: a fraction is divided out
     * and a finite double becomes a decimal from its shortest text. An integer is converted only
     * for a format other than DECIMAL. A fraction with a zero denominator stays an infinite or NaN
     * real without a format.
     */
    public static AbstractNumber withFormat(AbstractNumber value, DisplayOptions.NumberFormat2 format) {
        if (value instanceof Fraction) {
            RealNumber2 real = rationalToReal((Fraction) value);
            if (real instanceof DecimalNumber) {
                DecimalNumber dec = (DecimalNumber) real;
                // setFormat changes the decimal that rationalToReal just produced.
                dec.setFormat(format);
                value = dec;
            } else {
                value = real;
            }
        } else if (value instanceof IntegerNumber) {
            if (format != DisplayOptions.NumberFormat2.DECIMAL) {
                value = new DecimalNumber(((IntegerNumber) value).value, format);
            }
        } else if (value instanceof DecimalNumber) {
            DecimalNumber dec = (DecimalNumber) value;
            value = new DecimalNumber(dec.getValue(), format, dec.isApproximate());

        } else if (value instanceof Quantity) {
            Quantity q = (Quantity) value;
            value = q.withValue((RealNumber2) withFormat(q.getValue(), format));

        } else if (value instanceof RealNumber) {
            double d = ((RealNumber) value).getValue();
            if (!(Double.isInfinite(d) || Double.isNaN(d))) {
                value = new DecimalNumber(BigDecimal.valueOf(d), format);
            }

        } else if (value instanceof ComplexNumber2) {
            ComplexNumber2 complex = (ComplexNumber2) value;
            // Only the magnitude of a polar number takes the format; the argument is reused as it
            // is.
            RealNumber2 mag = (RealNumber2) withFormat(complex.getMagnitude(), format);
            RealNumber2 arg = complex.getArgument();
            value = new ComplexNumber2(mag, arg);

        } else if (value instanceof ComplexNumber) {
            ComplexNumber complex = (ComplexNumber) value;
            RealNumber2 real = (RealNumber2) withFormat(complex.getReal(), format);
            RealNumber2 imag = (RealNumber2) withFormat(complex.getImag(), format);
            value = new ComplexNumber(real, imag);
        }

        return value;
    }

    public static RealNumber2 fromDouble(double d) {
        RealNumber2 result;
        // Infinity and NaN stay RealNumber because BigDecimal cannot hold them. Finite doubles
        // become decimals from the exact binary value rounded to PRECISION_CONTEXT, with the flag
        // set to true, so 0.1 keeps as many of its binary error digits as fit.
        if (Double.isInfinite(d) || Double.isNaN(d)) {
            result = new RealNumber(d);
        } else {
            result = new DecimalNumber(new BigDecimal(d, DecimalNumber.PRECISION_CONTEXT), true);

        }
        return result;
    }

    public static RealNumber2 fromDoubleNumber(RealNumber rnum) {
        RealNumber2 result;
        double d = rnum.getValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            result = rnum;
        } else {
            // Unlike fromDouble, BigDecimal.valueOf uses the double's shortest decimal text, so
            // 0.1 becomes exactly 0.1.
            result = new DecimalNumber(BigDecimal.valueOf(d));
        }
        return result;
    }

    public static boolean isZero(Expression value) {
        if (value instanceof IntegerNumber) {
            return ((IntegerNumber) value).value.signum() == 0;
        } else if (value instanceof Fraction) {
            Fraction fraction = (Fraction) value;
            // A fraction counts as zero only with a nonzero denominator, so 0/0 is not zero.
            return (fraction.numerator.signum() == 0 && fraction.denominator.signum() != 0);
        } else if (value instanceof DecimalNumber) {
            return ((DecimalNumber) value).sign() == 0;
        } else if (value instanceof RealNumber) {
            return ((RealNumber) value).value == 0;
        } else if (value instanceof Quantity) {
            return isZero(((Quantity) value).getValue());
        } else if (value instanceof ComplexNumber) {
            ComplexNumber complex = (ComplexNumber) value;
            return isZero(complex.real) && isZero(complex.imag);
        } else if (value instanceof us.evveno.algebra.roots.Expression) {
            us.evveno.algebra.roots.Expression expr = (us.evveno.algebra.roots.Expression) value;
            // A symbolic expression counts as zero only if asNode reduces it to a number. A
            // CalcException means it cannot be reduced, and the answer is false.
            try {
                Expression asNode = expr.asNode();
                if (asNode instanceof AbstractNumber) {
                    return isZero(asNode);
                }
            } catch (CalcException e) {
                // not reducible to a number
            }
            return false;
        } else if (value instanceof Polynomial) {
            return isZero(((Polynomial) value).getCoefficient());
        } else if (value instanceof Sum) {
            // A sum with no terms is zero, and a single term is tested on its own. With two or
            // more terms the answer is false, without checking whether they cancel.
            int count = ((Sum) value).termCount();
            if (count == 0) {
                return true;
            } else if (count == 1) {
                return isZero((Expression) ((Sum) value).getTerms().get(0));
            } else {
                return false;
            }
        }
        return false;
    }

    public static RealNumber2 rationalToReal(Fraction fraction) {
        RealNumber2 result;
        // A zero denominator is mapped by the numerator's sign: 1/0 gives positive infinity, -1/0
        // negative infinity and 0/0 NaN. Other fractions go through rationalToDecimal.
        if (fraction.denominator.signum() == 0) {
            int signum = fraction.numerator.signum();
            switch (signum) {
                case 1:
                    result = RealNumber.POSITIVE_INFINITY;
                    break;
                case -1:
                    result = RealNumber.NEGATIVE_INFINITY;
                    break;
                case 0:
                    result = RealNumber.NAN;
                    break;
                default:
                    throw new CalcError("Unsupported signum: " + signum);
            }
        } else {
            result = rationalToDecimal(fraction);
        }
        return result;
    }

    /**
     * Fractions and decimals are simplified before the comparison with one, so 2/2 and 1.00 both
     * count. A polynomial must have no terms and a coefficient of one, and a sum must have exactly
     * one term equal to one.
     */
    public static boolean isOne(Expression value) {
        if (value instanceof IntegerNumber) {
            return (((IntegerNumber) value).isEqualTo(IntegerNumber.ONE));

        } else if (value instanceof Fraction) {
            Fraction f = (Fraction) value;
            return f.simplify3().isEqualTo(IntegerNumber.ONE);

        } else if (value instanceof DecimalNumber) {
            DecimalNumber dec = (DecimalNumber) value;
            return dec.simplify3().isEqualTo(IntegerNumber.ONE);

        } else if (value instanceof RealNumber) {
            return ((RealNumber) value).value == 1;
        } else if (value instanceof Quantity) {
            return isOne(((Quantity) value).getValue());
        } else if (value instanceof ComplexNumber) {
            ComplexNumber complex = (ComplexNumber) value;
            return isOne(complex.real) && isZero(complex.imag);
        } else if (value instanceof us.evveno.algebra.roots.Expression) {
            us.evveno.algebra.roots.Expression expr = (us.evveno.algebra.roots.Expression) value;
            try {
                Expression asNode = expr.asNode();
                if (asNode instanceof AbstractNumber) {
                    return isOne(asNode);
                }
            } catch (CalcException e) {
                // not reducible to a number
            }
            return false;
        } else if (value instanceof Polynomial) {
            Polynomial expr = (Polynomial) value;
            return expr.getTerms().size() == 0 && isOne(expr.getCoefficient());
        } else if (value instanceof Sum) {
            Sum expr = (Sum) value;
            return expr.termCount() == 1 && isOne((Expression) expr.getTerms().get(0));
        }
        return false;
    }

    public static boolean isInteger(Expression value) {
        if (value instanceof IntegerNumber) {
            return true;
        } else if (value instanceof Fraction) {
            return (((Fraction) value).simplify3() instanceof IntegerNumber);
        } else if (value instanceof DecimalNumber) {
            BigDecimal bnum = ((DecimalNumber) value).value;
            // Zero is accepted first. Otherwise, stripping trailing zeros leaves a non-positive
            // scale only for whole values: 2.000 passes and 2.5 does not.
            return bnum.signum() == 0 || bnum.stripTrailingZeros().scale() <= 0;

        } else if (value instanceof RealNumber) {
            double d = ((RealNumber) value).value;
            // Casting to long truncates, so the check holds only for whole values within the long
            // range; NaN, infinities and values such as 1e20 fail it.
            return d == (long) d;
        } else if (value instanceof Quantity) {
            return isInteger(((Quantity) value).getValue());
        } else if (value instanceof ComplexNumber) {
            ComplexNumber complex = (ComplexNumber) value;
            return isInteger(complex.real) && isZero(complex.imag);
        }
        return false;
    }

    /**
     * Converts without rounding: decimals and doubles are truncated toward zero, so 2.7 and -2.7
     * give 2 and -2. A fraction must simplify to an integer for the cast to succeed, and a complex
     * value needs a zero imaginary part. Any other value raises CalcError.
     */
    public static IntegerNumber toIntegerNumber(Expression value) {
        IntegerNumber result;

        if (value instanceof IntegerNumber) {
            result = (IntegerNumber) value;

        } else if (value instanceof Fraction) {
            result = (IntegerNumber) ((Fraction) value).simplify3();

        } else if (value instanceof DecimalNumber) {
            DecimalNumber decNumber = (DecimalNumber) value;
            BigDecimal bigDec = decNumber.value;

            result = new IntegerNumber(bigDec.toBigInteger());

        } else if (value instanceof RealNumber) {
            // BigDecimal.valueOf throws NumberFormatException for a NaN or infinite double.
            BigDecimal bigDec = BigDecimal.valueOf(((RealNumber) value).value);

            result = new IntegerNumber(bigDec.toBigInteger());

        } else if (value instanceof Quantity) {
            result = NumberUtil.toIntegerNumber(((Quantity) value).getValue());

        } else if (value instanceof ComplexNumber) {
            ComplexNumber complex = (ComplexNumber) value;
            if (NumberUtil.isZero(complex.imag)) {
                return NumberUtil.toIntegerNumber(complex.real);
            } else {
                throw new CalcError("Unexpected value: " + value);
            }
        } else {
            throw new CalcError("Unexpected value: " + value);
        }

        return result;
    }
}
