/*
 * Represents a real number as a BigDecimal with an approximate flag, an optional display format
 * and an optional notation, and implements arithmetic, powers, comparison, simplification and text
 * output for it. Add, subtract, multiply and divide with an IntegerNumber or another DecimalNumber
 * first try an exact result and fall back to 24 significant digits, marking the result
 * approximate. Fractions are handled either as rationals or as reals, depending on whether this
 * value is exact. Any other operand type is handled by having the operand coerce this value and
 * then redoing the operation on that type. Decimal results from these four operations keep this
 * operand's format, drop the notation, and are rendered by formatValue.
 */
package us.evveno.core.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.function.Expression;
import us.evveno.expr.Node;
import us.evveno.graph.DisplayOptions.NumberFormat2;
import us.evveno.parser.Execution;
import us.evveno.piecewise.MathService;

public class DecimalNumber extends RealNumber2 {

    public static final DecimalNumber ZERO = new DecimalNumber(BigDecimal.ZERO);

    /**
     * Fallback context of 24 significant digits with half-even rounding, used when an exact result
     * is impossible or an operand is already approximate.
     */
    protected static final MathContext PRECISION_CONTEXT = new MathContext(24, RoundingMode.HALF_EVEN);
    /**
     * With UNNECESSARY rounding, any result needing more than 200 digits throws
     * ArithmeticException instead of rounding; the arithmetic methods catch that and redo the step
     * with PRECISION_CONTEXT.
     */
    protected static final MathContext EXACT_CONTEXT = new MathContext(200, RoundingMode.UNNECESSARY);

    protected BigDecimal value;
    /**
     * Set on rounded results and copied into later results, where it sends arithmetic straight to
     * 24-digit rounding.
     */
    protected boolean approximate;
    /**
     * Chooses the rendering in formatValue, with null meaning plain or exponent output; a non-null
     * format also keeps simplify3 from returning an IntegerNumber.
     */
    protected NumberFormat2 format;
    /**
     * When set, format2 returns its text and getLocation returns it; withContext, simplify3,
     * negatedCopy and arithmetic results drop it.
     */
    protected Execution notation;

    /**
     * Fields a constructor does not take keep their defaults: approximate false, format and
     * notation null.
     */
    public DecimalNumber(BigDecimal value, Execution notation) {
        this.value = value;
        this.notation = notation;
    }

    public DecimalNumber(BigDecimal value) {
        this.value = value;
    }

    /**
     * A BigInteger source gives scale 0, so the value is integral as far as fitsPlain and
     * simplify3 are concerned.
     */
    public DecimalNumber(BigInteger bi, NumberFormat2 format) {
        this.value = new BigDecimal(bi);
        this.format = format;
    }

    public DecimalNumber(BigInteger value, NumberFormat2 format, Execution notation) {
        this.value = new BigDecimal(value);
        this.format = format;
        this.notation = notation;
    }

    public DecimalNumber(BigDecimal value, boolean approximate) {
        this.value = value;
        this.approximate = approximate;
    }

    public DecimalNumber(BigDecimal value, NumberFormat2 format) {
        this.value = value;
        this.format = format;
    }

    public DecimalNumber(BigDecimal value, NumberFormat2 format, Execution notation) {
        this.value = value;
        this.format = format;
        this.notation = notation;
    }

    public DecimalNumber(BigDecimal value, NumberFormat2 format, boolean approximate) {
        this.value = value;
        this.format = format;
        this.approximate = approximate;
    }

    /**
     * The result is exact with scale 0, taken from the IntegerNumber's value field.
     */
    public DecimalNumber(IntegerNumber iv) {
        this.value = new BigDecimal(iv.value);
    }

    /**
     * Writes an optional minus sign, the prefix, and the integer part in uppercase digits. If
     * there is a fraction, it then writes the separator and up to maxIters digits, each found by
     * multiplying the remaining fraction by base and taking the integer part. For example, 2.5 in
     * base 16 gives 2, then 0.5 × 16 = 8.0, producing 0x2.8.
     */
    protected String formatInBase(DecimalFormatSymbols sym, int base, String prefix, int maxIters) {
        String ret;
        int scale = value.scale();
        int sign = value.signum();

        // A scale of zero or below means there are no fractional digits. The sign goes only into
        // the leading minus, so -255 in base 16 becomes -0xFF.
        if (scale <= 0) {
            BigInteger intValue = value.toBigInteger();
            StringBuilder builder = new StringBuilder();
            if (sign < 0) {
                builder.append(sym.getMinusSign());
                intValue = intValue.negate();
            }
            builder.append(prefix).append(intValue.toString(base).toUpperCase(Locale.US));
            ret = builder.toString();
        } else {
            // Dividing by one truncates toward zero, so a negative value gives two negative parts:
            // -2.75 gives -2 and -0.75, and each part is negated separately.
            BigDecimal[] intAndRem = value.divideAndRemainder(BigDecimal.ONE);
            BigDecimal intPart = intAndRem[0];
            StringBuilder builder = new StringBuilder();
            if (sign < 0) {
                builder.append(sym.getMinusSign());
                intPart = intPart.negate();
            }
            builder.append(prefix).append(intPart.toBigInteger().toString(base).toUpperCase(Locale.US));
            BigDecimal remainder = intAndRem[1];
            int remSign = remainder.signum();
            if (remSign != 0) {
                BigDecimal frac = remSign < 0 ? remainder.negate() : remainder;
                builder.append(sym.getDecimalSeparator());
                BigDecimal baseValue = BigDecimal.valueOf(base);
                // Stops as soon as the fraction reaches zero; otherwise exactly maxIters digits
                // are written, with the rest cut off rather than rounded.
                for (int i = 0; i < maxIters; i++) {
                    BigDecimal[] fracAndRem = frac.multiply(baseValue).divideAndRemainder(BigDecimal.ONE);
                    int fracDigit = fracAndRem[0].intValue();
                    // Maps 0–9 to '0'–'9' and 10 upward to 'A' onward, so base 16 uses 0–F.
                    fracDigit = (fracDigit < 10) ? '0' + fracDigit : 'A' + fracDigit - 10;
                    builder.append((char) fracDigit);
                    frac = fracAndRem[1];
                    if (frac.signum() == 0) {
                        break;
                    }
                }
            }
            ret = builder.toString();
        }
        return ret;
    }

    @Override
    public void appendTo(StringBuilder sb, int ignore) {
        // The int argument is not used, and the digits are written even when a notation is set.
        sb.append(formatValue());
    }

    public void setFormat(NumberFormat2 format) {
        this.format = format;
    }

    /**
     * True when the value has no fractional digits, at most six zeros folded into a negative
     * scale, and a whole digit count (precision minus scale) within MathService.CONTEXT's
     * precision. For example, 1.2E+3 is unscaled 12 with scale -2, which counts as 4 digits.
     */
    protected boolean fitsPlain(int scale) {
        final int precision = MathService.CONTEXT.getPrecision();

        return scale <= 0
                && scale >= -6
                && value.precision() - scale <= precision;
    }

    /**
     * Returns this value plus number. The result is exact only when both operands are exact and
     * the sum fits in 200 digits. Otherwise it is rounded to 24 digits and marked approximate. The
     * format of this operand is kept and the notation is dropped.
     */
    @Override
    public RealNumber2 add3(RealNumber2 number) {
        RealNumber2 result;
        if (number instanceof IntegerNumber) {
            BigDecimal bi = new BigDecimal(((IntegerNumber) number).value);
            if (!approximate) {
                try {
                    // If the 200-digit limit is exceeded, the catch lets control fall through to
                    // the rounded sum below.
                    BigDecimal newVal = value.add(bi, EXACT_CONTEXT);
                    return new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                }
            }
            BigDecimal newVal = value.add(bi, PRECISION_CONTEXT);
            result = new DecimalNumber(newVal, format, true);
        } else if (number instanceof Fraction) {
            // An approximate value turns the fraction into a real and re-enters add3. An exact
            // value turns itself into a rational so the fraction is added without rounding.
            if (approximate) {
                RealNumber2 real = NumberUtil.rationalToReal((Fraction) number);
                result = this.add3(real);
            } else {
                result = NumberUtil.decimalToRational(this).add3(number);
            }
        } else if (number instanceof DecimalNumber) {
            DecimalNumber newTerm = (DecimalNumber) number;
            // Bitwise | evaluates both flags; the exact attempt runs only when neither operand is
            // approximate.
            if (!(approximate | newTerm.approximate)) {
                try {
                    BigDecimal newVal = value.add(newTerm.value, EXACT_CONTEXT);
                    return new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                }
            }
            BigDecimal newVal = value.add(newTerm.value, PRECISION_CONTEXT);
            result = new DecimalNumber(newVal, format, true);
        } else {
            // The operand's coerce converts this value into a type matching the operand, whose
            // add3 then does the work.
            result = number.coerce(this).add3(number);
        }
        return result;
    }

    /**
     * Returns this value minus number, with the same exact-then-24-digit rule and flag handling as
     * add3.
     */
    @Override
    public RealNumber2 subtract3(RealNumber2 number) {
        RealNumber2 result;
        if (number instanceof IntegerNumber) {
            BigDecimal bi = new BigDecimal(((IntegerNumber) number).value);
            if (!approximate) {
                try {
                    BigDecimal newVal = value.subtract(bi, EXACT_CONTEXT);
                    return new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                }
            }
            BigDecimal newVal = value.subtract(bi, PRECISION_CONTEXT);
            result = new DecimalNumber(newVal, format, true);
        } else if (number instanceof Fraction) {
            if (approximate) {
                RealNumber2 real = NumberUtil.rationalToReal((Fraction) number);
                // The real's coerce converts this value, so the subtraction keeps the order this
                // minus real.
                result = real.coerce(this).subtract3(real);
            } else {
                result = NumberUtil.decimalToRational(this).subtract3(number);
            }
        } else if (number instanceof DecimalNumber) {
            DecimalNumber newTerm = (DecimalNumber) number;
            if (!(approximate | newTerm.approximate)) {
                try {
                    BigDecimal newVal = value.subtract(newTerm.value, EXACT_CONTEXT);
                    return new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                }
            }
            BigDecimal newVal = value.subtract(newTerm.value, PRECISION_CONTEXT);
            result = new DecimalNumber(newVal, format, true);
        } else {
            // The coerced copy of this value stays on the left, so the result is still this minus
            // number.
            result = number.coerce(this).subtract3(number);
        }
        return result;
    }

    @Override
    public RealNumber2 coerce(RealNumber2 number) {
        // An IntegerNumber becomes an exact scale-0 decimal, and a Fraction becomes a real only
        // when this value is approximate. Anything else is returned unchanged.
        RealNumber2 result = number;
        if (number instanceof IntegerNumber) {
            result = new DecimalNumber((IntegerNumber) number);
        } else if (number instanceof Fraction && isApproximate()) {
            result = NumberUtil.rationalToReal((Fraction) number);
        }
        return result;
    }

    /**
     * Integer exponents within int range get an exact BigDecimal power where the digit estimates
     * allow, and a rounded one for negative exponents. Every other case goes through double
     * Math.pow and returns a RealNumber or a complex result.
     */
    @Override
    public AbstractNumber pow(AbstractNumber e) {
        AbstractNumber result = this;
        if (e instanceof IntegerNumber) {
            IntegerNumber rightInt = (IntegerNumber) e;
            // A bitLength below 32 means intValue loses nothing.
            if (rightInt.value.bitLength() < 32) {
                int ri = rightInt.value.intValue();
                if (ri == 0) return IntegerNumber.ONE;
                if (ri == 1) return this;
                // The exact power is used only if the estimated digit count (precision times
                // exponent) stays within 2048; a 10-digit value squared counts as 20. The result
                // keeps the approximate flag but not the format.
                if (ri > 1 && ri <= 1024 && value.precision() * ri <= 1024 * 2) {
                    BigDecimal power = value.pow(ri);
                    return new DecimalNumber(power.stripTrailingZeros(), this.approximate);
                }
                // A zero value is excluded because its reciprocal would throw.
                if (ri < 0 && -ri <= 1024 && value.signum() != 0) {
                    if (!approximate) {
                        try {
                            // Division without a context throws when 1/value does not terminate,
                            // as for 3; 1/4 gives 0.25 exactly.
                            BigDecimal oneOver = BigDecimal.ONE.divide(value);
                            if (oneOver.precision() * -ri <= 1024 * 2) {
                                BigDecimal power = oneOver.pow(-ri);
                                return new DecimalNumber(power.stripTrailingZeros(), this.format, false);
                            }
                        } catch (ArithmeticException e1) {
                            // falls back to the approximate power
                        }
                    }
                    // With a negative exponent and a context, BigDecimal.pow computes the
                    // reciprocal power rounded to 24 digits.
                    BigDecimal power = value.pow(ri, PRECISION_CONTEXT);
                    return new DecimalNumber(power, this.format, true);
                }
            }
            // Reached when the exponent is outside int range, above 1024 in size, or the digit
            // estimate is too large.
            double left = value.doubleValue();
            // A value with real fractional digits whose double is 0, 1 or -1 has lost all its
            // precision, so it is rejected. For example, 1.0000000000000000001 has the double 1.0,
            // while 1.00 passes because stripping zeros leaves scale 0.
            if ((left == 0 || left == 1 || left == -1) && value.scale() > 0 && value.stripTrailingZeros().scale() > 0) {
                throw new ArithmeticException("Underflow");
            }
            double p = Math.pow(left, ((IntegerNumber) e).value.doubleValue());
            // A zero base with a negative exponent gives an infinity, which is returned rather
            // than thrown.
            if (Double.isInfinite(p) && value.signum() != 0) {
                throw new ArithmeticException("Overflow");
            }
            result = new RealNumber(p);
        } else if (e instanceof Fraction) {
            // The fraction is reduced first, and an integer or real outcome is routed to the
            // matching branch.
            RealNumber2 rf = ((Fraction) e).simplify3();
            if (rf instanceof IntegerNumber) {
                return this.pow((AbstractNumber) rf);
            } else if (rf instanceof RealNumber) {
                return rf.coerce(this).pow((AbstractNumber) rf);
            }
            Fraction f = ((Fraction) rf);
            double d = NumberUtil.toDouble(rf);
            if (value.signum() < 0) {
                // A clear bit 0 means an even denominator, as in (-8)^(1/2), which has no real
                // value, so the power is taken as a complex number.
                if (!f.getDenominator().testBit(0)) {
                    // negative number raised to a fraction with an even denominator
                    return new ComplexNumber(this, IntegerNumber.ZERO)
                            .pow(new RealNumber(d));
                } else {
                    // With an odd denominator, the power of the magnitude is computed and negated
                    // for an odd numerator. For example, (-8)^(1/3) gives about -2 and (-8)^(2/3)
                    // gives about 4.
                    double p = Math.pow(-value.doubleValue(), d);
                    if (Double.isInfinite(p)) {
                        throw new ArithmeticException("Overflow");
                    }
                    if (f.numerator.testBit(0)) {
                        p = -p;
                    }
                    return new RealNumber(p);
                }
            } else {
                double left = value.doubleValue();
                if ((left == 0 || left == 1 || left == -1) && value.scale() > 0 && value.stripTrailingZeros().scale() > 0) {
                    throw new ArithmeticException("Underflow");
                }
                double p = Math.pow(left, d);
                // Here an infinite result is thrown even for a zero base, so 0 raised to a
                // negative fraction is reported as overflow.
                if (Double.isInfinite(p)) {
                    throw new ArithmeticException("Overflow");
                }
                return new RealNumber(p);
            }
        } else if (e instanceof DecimalNumber) {
            BigDecimal right = ((DecimalNumber) e).value;
            // Any exponent with a positive scale, such as 0.5 or 2.0, counts as fractional here
            // and sends a negative base to the complex path.
            if (value.signum() < 0 && right.scale() > 0) {
                return new ComplexNumber(this, IntegerNumber.ZERO).pow(e);
            }
            double left = value.doubleValue();
            if ((left == 0 || left == 1 || left == -1) && value.scale() > 0 && value.stripTrailingZeros().scale() > 0) {
                throw new ArithmeticException("Underflow");
            }
            double p = Math.pow(left, right.doubleValue());
            if (Double.isInfinite(p) && value.signum() != 0) {
                throw new ArithmeticException("Overflow");
            }
            result = new RealNumber(p);
        } else {
            // The exponent's convert turns this value into the exponent's type, and that type's
            // pow does the work.
            return e.convert(this).pow(e);
        }
        return result;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext context) {
        // The context argument is not used here, nor in evaluate; both just drop any notation.
        return withContext(context);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return withContext(context);
    }

    @Override
    public String format2(boolean b) {
        // The notation text replaces the digits here, while appendTo always writes the digits.
        return (notation != null) ? notation.text : formatValue();
    }

    @Override
    public boolean sameValue(AbstractNumber e) {
        // BigDecimal.equals also compares scale, so 2.0 and 2.00 are not the same value here even
        // though compare returns 0 for them.
        if (e instanceof DecimalNumber) {
            return value.equals(((DecimalNumber) e).value);
        }
        return false;
    }

    @Override
    public int compare(RealNumber2 n) {
        int ret;
        // Integers and decimals are compared by compareTo, which ignores scale. Fractions are
        // turned into a real and compared again, and other types compare from their own side with
        // the sign flipped.
        if (n instanceof IntegerNumber) {
            ret = value.compareTo(new BigDecimal(((IntegerNumber) n).value));
        } else if (n instanceof Fraction) {
            ret = compare(NumberUtil.rationalToReal((Fraction) n));
        } else if (n instanceof DecimalNumber) {
            ret = value.compareTo(((DecimalNumber) n).value);
        } else {
            ret = -n.compare(this);
        }
        return ret;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a RealNumber2 fails the cast with ClassCastException.
        return compare((RealNumber2) o);
    }

    public BigDecimal getValue() {
        return value;
    }

    public NumberFormat2 getFormat() {
        return format;
    }

    /**
     * Returns this unchanged unless a notation is set, in which case a copy without the notation
     * is made.
     */
    public DecimalNumber withContext(CalcContext context) {
        return notation != null ? new DecimalNumber(value, format, approximate) : this;
    }

    @Override
    public Execution getLocation() {
        return notation;
    }

    @Override
    public boolean isApproximate() {
        return approximate;
    }

    @Override
    public AbstractNumber negate() {
        // negate and negated both return negatedCopy, so neither keeps the notation.
        return negatedCopy();
    }

    @Override
    public int hashCode() {
        // BigDecimal.hashCode also depends on scale, in line with sameValue's use of equals.
        return value.hashCode();
    }

    @Override
    public int sign() {
        return value.signum();
    }

    /**
     * The copy keeps format and approximate flag but not the notation.
     */
    public DecimalNumber negatedCopy() {
        return new DecimalNumber(value.negate(), format, approximate);
    }

    @Override
    public RealNumber2 negated() {
        return negatedCopy();
    }

    /**
     * Uses US symbols whatever the default locale. The engineering and scientific patterns allow
     * up to 16 fractional digits and drop an exponent of zero: scientific 5 prints 5E0 and is
     * trimmed to 5, while engineering 12345 gives 12.345E3.
     */
    protected String formatValue() {
        String ret;
        final DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(Locale.US);
        String sep = sym.getExponentSeparator();
        if (format == NumberFormat2.ENGINEERING) {
            DecimalFormat df = new DecimalFormat("##0.################E0", sym);
            String f = df.format(value);
            ret = f.endsWith(sep + "0") ? f.substring(0, f.length() - 2) : f;
        } else if (format == NumberFormat2.SCIENTIFIC) {
            DecimalFormat df = new DecimalFormat("0.################E0", sym);
            String f = df.format(value);
            ret = f.endsWith(sep + "0") ? f.substring(0, f.length() - 2) : f;
        } else if (format == NumberFormat2.HEXADECIMAL) {
            // The fraction digit limit grows with the decimal scale: one hex digit, four thirds of
            // an octal digit (integer division), or four binary digits per decimal place. A scale
            // of 3 allows 3, 4 or 12 digits.
            ret = formatInBase(sym, 16, "0x", value.scale());
        } else if (format == NumberFormat2.OCTAL) {
            ret = formatInBase(sym, 8, "0o", value.scale() * 4 / 3);
        } else if (format == NumberFormat2.BINARY) {
            ret = formatInBase(sym, 2, "0b", value.scale() * 4);
        } else {
            int scale = value.scale();
            // Integral values in the plain range print all their digits, so 1.2E+3 becomes 1200.
            if (fitsPlain(scale)) {
                ret = value.toPlainString();
            } else {
                // toString uses exponent form when the scale is negative or the adjusted exponent
                // is below -6, as for 1.2E+10 or 1E-7, and plain digits otherwise.
                ret = value.toString();
                int index = ret.indexOf(sep);
                if (index != -1) {
                    // remove the plus
                    if (ret.charAt(index + sep.length()) == '+') {
                        // Turns 1.2E+10 into 1.2E10; a negative exponent keeps its minus.
                        ret = ret.substring(0, index + sep.length()) + ret.substring(index + sep.length() + 1);
                    }
                } else {
                    // strip trailing zeros and a dangling decimal point
                    if (scale > 0 & ret.endsWith("0")) {
                        for (int i = ret.length() - 1; true; --i) {
                            if (ret.charAt(i) != '0') {
                                if (ret.charAt(i) == '.') {
                                    ret = ret.substring(0, i);
                                } else {
                                    ret = ret.substring(0, i + 1);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * simplified, asNode and simplify all return simplify3, so each may yield an IntegerNumber.
     */
    @Override
    public AbstractNumber simplified() {
        return simplify3();
    }

    @Override
    public Expression asNode() {
        return simplify3();
    }

    @Override
    public Node simplify() {
        return simplify3();
    }

    /**
     * Only values without a format become IntegerNumber. That covers an integer within the plain
     * range (1.2E+3 gives 1200) and a positive-scale integral value ending in zero, such as 3.00.
     * 3.10 also ends in zero but stays decimal. Any notation is dropped.
     */
    @Override
    public RealNumber2 simplify3() {
        RealNumber2 result = this;
        int scale = value.scale();
        if (format == null) {
            if (scale <= 0) {
                if (fitsPlain(scale)) {
                    return new IntegerNumber(value.toBigInteger());
                }
            } else {
                if (value.toString().endsWith("0")
                        && NumberUtil.isInteger(this)) {
                    return new IntegerNumber(value.toBigInteger());
                }
            }
        }
        if (notation != null) {
            result = new DecimalNumber(value, format, approximate);
        }
        return result;
    }

    /**
     * Division by any zero NumberUtil.isZero accepts is done in double arithmetic and passed to
     * fromDouble, so 3/0 gives positive infinity and 0/0 gives NaN.
     */
    @Override
    public RealNumber2 divide3(RealNumber2 number) {
        RealNumber2 result;
        if (NumberUtil.isZero(number)) {
            result = NumberUtil.fromDouble(value.doubleValue() / 0.0);
        } else if (number instanceof IntegerNumber) {
            BigDecimal bi = new BigDecimal(((IntegerNumber) number).value);
            if (!approximate) {
                try {
                    // Division without a context either is exact or throws when the quotient does
                    // not terminate, as for 1/3; in that case the 24-digit quotient below is used.
                    BigDecimal newVal = value.divide(bi);
                    return new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                }
            }
            BigDecimal newVal = value.divide(bi, PRECISION_CONTEXT);
            result = new DecimalNumber(newVal, format, true);
        } else if (number instanceof Fraction) {
            Fraction fr = (Fraction) number;
            if (fr.numerator.signum() == 0) {
                result = new RealNumber(value.doubleValue() / NumberUtil.toDouble(fr));
            } else {
                // value ÷ (n/d) is computed as (value × d) ÷ n, so 1.5 ÷ (3/4) becomes 6.0 ÷ 3 =
                // 2.0.
                BigDecimal f1 = value.multiply(new BigDecimal(fr.denominator));
                BigDecimal f2 = new BigDecimal(fr.numerator);
                if (!approximate) {
                    try {
                        BigDecimal newVal = f1.divide(f2);
                        result = new DecimalNumber(newVal, format, false);
                    } catch (ArithmeticException e) {
                        // A quotient that does not terminate, such as 1 ÷ (3/2), is computed on
                        // the rational form of this value instead of being rounded.
                        result = NumberUtil.decimalToRational(this).divide3(number);
                    }
                } else {
                    BigDecimal newVal = f1.divide(f2, PRECISION_CONTEXT);
                    result = new DecimalNumber(newVal, format, true);
                }
            }
        } else if (number instanceof DecimalNumber) {
            BigDecimal bi = ((DecimalNumber) number).value;
            if (bi.signum() == 0) {
                result = new RealNumber(value.doubleValue() / bi.doubleValue());
            } else {
                if (!(approximate |
                        ((DecimalNumber) number).approximate)) {
                    try {
                        BigDecimal newVal = value.divide(bi);
                        result = new DecimalNumber(newVal, format, false);
                    } catch (ArithmeticException e) {
                        // As with fractions, an exact pair whose quotient does not terminate goes
                        // through the rational form, unlike the integer case above, which rounds.
                        result = NumberUtil.decimalToRational(this).divide3(number);
                    }
                } else {
                    BigDecimal newVal = value.divide(bi, PRECISION_CONTEXT);
                    result = new DecimalNumber(newVal, format, true);
                }
            }
        } else {
            result = number.coerce(this).divide3(number);
        }
        return result;
    }

    @Override
    public RealNumber2 multiply3(RealNumber2 number) {
        RealNumber2 result;
        if (number instanceof IntegerNumber) {
            BigDecimal bi = new BigDecimal(((IntegerNumber) number).value);
            if (!approximate) {
                try {
                    BigDecimal newVal = value.multiply(bi, EXACT_CONTEXT);
                    return new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                }
            }
            BigDecimal newVal = value.multiply(bi, PRECISION_CONTEXT);
            result = new DecimalNumber(newVal, format, true);
        } else if (number instanceof Fraction) {
            Fraction fr = (Fraction) number;
            // A zero denominator leaves the product to double arithmetic.
            if (fr.denominator.signum() == 0) {
                result = new RealNumber(value.doubleValue() * NumberUtil.toDouble(fr));
            } else if (!approximate) {
                try {
                    // The numerator product is limited to 200 digits, and the division by the
                    // denominator must terminate. For example, 0.5 × 1/3 fails that test and is
                    // multiplied on the rational form instead.
                    BigDecimal newVal = value.multiply(new BigDecimal(fr.numerator), EXACT_CONTEXT)
                            .divide(new BigDecimal(fr.denominator));
                    result = new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                    result = NumberUtil.decimalToRational(this).multiply3(number);
                }
            } else {
                // Only the division by the denominator is rounded; the numerator product is exact.
                BigDecimal newVal = value.multiply(new BigDecimal(fr.numerator))
                        .divide(new BigDecimal(fr.denominator), PRECISION_CONTEXT);
                result = new DecimalNumber(newVal, format, true);
            }
        } else if (number instanceof DecimalNumber) {
            if (!(approximate | ((DecimalNumber) number).approximate)) {
                try {
                    BigDecimal newVal = value.multiply(((DecimalNumber) number).value, EXACT_CONTEXT);
                    return new DecimalNumber(newVal, format, false);
                } catch (ArithmeticException e) {
                }
            }
            // Reached when either operand is approximate or the exact product needs more than 200
            // digits.
            BigDecimal newVal = value.multiply(((DecimalNumber) number).value, PRECISION_CONTEXT);
            result = new DecimalNumber(newVal, format, true);
        } else {
            result = number.coerce(this).multiply3(number);
        }
        return result;
    }

}
