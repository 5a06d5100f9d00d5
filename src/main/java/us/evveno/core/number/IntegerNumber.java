/*
 * Wraps an arbitrary-precision integer, tied to the Execution it was parsed from when there is
 * one, and does exact arithmetic on it. Operations between two IntegerNumbers stay integral,
 * except division, which yields a reduced Fraction, an IntegerNumber or a signed infinity. For any
 * other operand kind, the work goes through that operand's coerce, because coerce here returns its
 * argument unchanged. copy, withExact and simplify3 drop the notation by building a new instance.
 */
package us.evveno.core.number;

import java.math.BigInteger;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.parser.Execution;

public class IntegerNumber extends RealNumber2 {
    public static final IntegerNumber ZERO = new IntegerNumber(0L);
    public static final IntegerNumber ONE = new IntegerNumber(1L);
    public static final IntegerNumber TWO = new IntegerNumber(2L);
    public static final IntegerNumber THREE = new IntegerNumber(3L);
    protected BigInteger value;
    /**
     * Parse location; format2 prints its text and getLocation returns it.
     */
    protected Execution notation;

    public IntegerNumber(long l) {
        this.value = BigInteger.valueOf(l);
    }

    public IntegerNumber(BigInteger bigInteger) {
        this.value = bigInteger;
    }

    public IntegerNumber(BigInteger bigInteger, Execution execution) {
        this.value = bigInteger;
        this.notation = execution;
    }

    @Override
    public String format2(boolean detailed) {
        return this.notation != null ? this.notation.text : this.value.toString();
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext calcContext) {
        return withExact(calcContext);
    }

    /**
     * Positive exponents up to 1024 that fit in 20 bits give an exact integer when the base's bit
     * length times the exponent times 3/10 is below 2048. Negative exponents within the same
     * limits, with a nonzero base, give 1/(base^-exponent) with the sign moved to the numerator,
     * so (-2)^-3 is -1/8. A zero exponent, larger powers and a zero base with a negative exponent
     * are computed by a DecimalNumber built from this value.
     */
    @Override
    public AbstractNumber pow(AbstractNumber abstractNumber) {
        AbstractNumber result;
        if (abstractNumber instanceof IntegerNumber) {
            IntegerNumber integerNumber = (IntegerNumber) abstractNumber;
            // intValue may truncate, but both conditions also test bitLength, so a truncated
            // exponent is never used.
            int exponent = integerNumber.value.intValue();
            // exact powers only while the result stays reasonably small
            if (exponent <= 0 || exponent > 1024 || integerNumber.value.bitLength() > 20 || this.value.bitLength() * exponent * 3 / 10 >= 2048) {
                if (exponent < 0 && -exponent <= 1024 && integerNumber.value.bitLength() <= 20 && this.value.bitLength() * -exponent * 3 / 10 < 2048 && this.value.signum() != 0) {
                    IntegerNumber integerNumber2 = new IntegerNumber(this.value.pow(-exponent));
                    if (integerNumber2.sign() < 0) {
                        result = new Fraction(ONE.negatedInteger(), integerNumber2.negatedInteger());
                    } else {
                        result = new Fraction(ONE, integerNumber2);
                    }
                } else {
                    result = new DecimalNumber(this).pow(abstractNumber);
                }
            } else {
                result = new IntegerNumber(this.value.pow(exponent));
            }
        } else {
            // Exponent types other than IntegerNumber convert this integer into their own type and
            // raise it there.
            result = abstractNumber.convert(this).pow(abstractNumber);
        }

        return result;
    }

    /**
     * Returns its argument unchanged, so an integer never converts another operand. Conversion for
     * mixed operations is left to the other operand's coerce.
     */
    @Override
    public RealNumber2 coerce(RealNumber2 realNumber) {
        return realNumber;
    }

    @Override
    public void appendTo(StringBuilder builder, int precedence) {
        builder.append(this.value.toString());
    }

    /**
     * Two integers are summed exactly. Otherwise the other operand's coerce converts this integer:
     * 2 + 1/3 becomes 2/1 + 1/3 = 7/3, and 2 + 0.5 as a RealNumber becomes the double 2.5.
     */
    @Override
    public RealNumber2 add3(RealNumber2 realNumber) {
        RealNumber2 result;
        if (realNumber instanceof IntegerNumber) {
            result=new IntegerNumber(this.value.add(((IntegerNumber)realNumber).value));
        } else {
            result=realNumber.coerce(this).add3(realNumber);
        }

        return result;
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return this.withExact(context);
    }

    @Override
    public boolean sameValue(AbstractNumber other) {
        if (other instanceof IntegerNumber) {
            IntegerNumber integer = (IntegerNumber) other;
            return this.value.equals(integer.value);
        } else {
            return false;
        }
    }

    /**
     * Returns this when there is no notation, otherwise a plain copy; the context is not used.
     */
    public IntegerNumber withExact(CalcContext calcContext) {

        return this.notation != null ? new IntegerNumber(this.value) : this;

    }

    @Override
    public RealNumber2 subtract3(RealNumber2 other) {
        return other instanceof IntegerNumber ? new IntegerNumber(this.value.subtract(((IntegerNumber) other).value)) : other.coerce(this).subtract3(other);
    }

    @Override
    public Execution getLocation() {
        return this.notation;
    }

    @Override
    public int compareTo(Object other) {
        return this.compare((RealNumber2) other);
    }

    @Override
    public Node simplify() {
        return this.copy();
    }

    /**
     * Builds value/divisor and simplifies it, so 6/3 gives 2, 6/4 gives 3/2 and 6/-4 gives -3/2. A
     * zero divisor gives a signed infinity, and 0/0 stays a Fraction.
     */
    @Override
    public RealNumber2 divide3(RealNumber2 realNumber) {
        return realNumber instanceof IntegerNumber
            ? new Fraction(this.value, ((IntegerNumber) realNumber).value).simplify3()
            : realNumber.coerce(this).divide3(realNumber);
    }

    @Override
    public RealNumber2 multiply3(RealNumber2 realNumber) {
        return realNumber instanceof IntegerNumber ? new IntegerNumber(this.value.multiply(((IntegerNumber) realNumber).value)) : realNumber.coerce(this).multiply3(realNumber);
    }

    /**
     * Exact for two integers. For other kinds, the other side compares and the result is negated.
     */
    @Override
    public int compare(RealNumber2 realNumber) {
        return realNumber instanceof IntegerNumber ? this.value.compareTo(((IntegerNumber) realNumber).value) : -realNumber.compare(this);
    }

    public IntegerNumber copy() {
        return this.notation != null ? new IntegerNumber(this.value) : this;
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public int sign() {
        return this.value.signum();
    }

    @Override
    public RealNumber2 negated() {
        return this.negatedInteger();
    }

    public IntegerNumber negatedInteger() {
        return new IntegerNumber(this.value.negate());
    }

    /**
     * Accepts only 0 to 1000; the 31-bit test makes intValue exact before it is compared with
     * 1000. 0! returns ONE, 1! skips the loop and gives 1, and 5! multiplies 2·3·4·5 = 120.
     */
    public AbstractNumber factorial() {
        int intValue = this.value.intValue();
        if (this.value.signum() >= 0 && this.value.bitLength() <= 31 && intValue <= 1000) {
            if (this.value.signum() == 0) {
                return ONE;
            } else {
                BigInteger bigInteger = BigInteger.ONE;

                for (int factor = 2; factor <= intValue; ++factor) {
                    bigInteger = bigInteger.multiply(BigInteger.valueOf(factor));
                }

                return new IntegerNumber(bigInteger);
            }
        } else {
            // sneakyThrow throws the CalcException itself. The outer throw only lets the compiler
            // treat the branch as ending.
            throw sneakyThrow(new CalcException());
        }
    }

    public BigInteger getValue() {
        return this.value;
    }

    @Override
    public boolean isApproximate() {
        return false;
    }

    @Override
    public RealNumber2 simplify3() {
        return copy();
    }

    @Override
    public AbstractNumber simplified() {
        return this.copy();
    }

    @Override
    public Expression asNode() {
        return this.copy();
    }

    @Override
    public AbstractNumber negate() {
        return this.negatedInteger();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
