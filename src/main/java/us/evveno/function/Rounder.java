package us.evveno.function;

import java.math.BigDecimal;
import java.math.BigInteger;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.measure.Quantity;

/**
 * Rounding of numbers to integers, shared by the rounding functions.
 */
public class Rounder {

    /**
     * One way of rounding: round takes a decimal to an integer, and divide gives the rounded
     * quotient of two integers, which rounds a fraction exactly.
     */
    public abstract static class Mode {
        public abstract BigInteger round(BigDecimal d);

        public abstract BigInteger divide(BigInteger a, BigInteger b);

        /**
         * Integers are returned as they are; an infinite or NaN double and any number that is not
         * real stay unchanged, except that a complex number has both parts rounded.
         */
        public AbstractNumber apply(AbstractNumber n) {
            if (n instanceof Fraction) {
                Fraction f = (Fraction) n;
                // A zero denominator has no integer part.
                if (f.getDenominator().signum() == 0) {
                    return n;
                }
                return new IntegerNumber(divide(f.getNumerator(), f.getDenominator()));
            } else if (n instanceof DecimalNumber) {
                return new IntegerNumber(round(((DecimalNumber) n).getValue()));
            } else if (n instanceof RealNumber) {
                double d = ((RealNumber) n).getValue();
                if (Double.isInfinite(d) || Double.isNaN(d)) {
                    return n;
                }
                return new IntegerNumber(round(BigDecimal.valueOf(d)));
            } else if (n instanceof Quantity) {
                Quantity q = (Quantity) n;
                return q.withValue((RealNumber2) apply(q.getValue()));
            } else if (n instanceof ComplexNumber) {
                ComplexNumber c = (ComplexNumber) n;
                return new ComplexNumber((RealNumber2) apply(c.getReal()), (RealNumber2) apply(c.getImag()));
            }
            return n;
        }
    }
}
