/*
 * Holds a fraction that can be shown as a whole part plus a proper fraction. The value always
 * lives in the inherited numerator and denominator; a stored whole part or notation only changes
 * how it is written. Without a stored whole part, formatting, precedence and getWholePart derive
 * the split from the numerator and denominator whenever the fraction is improper.
 */
package us.evveno.core.number;

import java.math.BigInteger;

import us.evveno.parser.FractionNotation;

public class MixedNumber extends Fraction {
    private IntegerNumber wholePart;

    public MixedNumber(Fraction f) {
        super(f.numerator, f.denominator);
    }

    public MixedNumber(IntegerNumber whole, Fraction f, FractionNotation notation) {
        // The numerator becomes the whole part's absolute value times the denominator plus the
        // fraction's numerator, negated for a negative whole part. For example, whole -2 with 1/3
        // gives -7/3.
        super(whole.value.abs().multiply(f.denominator).add(f.numerator),
                f.denominator);
        if (whole.sign() < 0)
            numerator = numerator.negate();
        wholePart = whole;
        this.notation = notation;
    }

    @Override
    public String format2(boolean trimTrailing) {
        String fs;

        if (notation != null) {
            // A stored notation is written back from its token texts and takes priority over any
            // computed form.
            fs = notation.whole.text + " " + notation.numerator.text + "/" + notation.denominator.text;

        } else if (wholePart != null) {
            // Recovers the fraction part from the stored whole part. For -7/3 with whole -2, -7 -
            // (-6) = -1, which is negated to 1, giving "-2 1/3".
            BigInteger bn = numerator.subtract(wholePart.value
                    .multiply(denominator));
            if (wholePart.sign() < 0)
                bn = bn.negate();
            Fraction f = new Fraction(new IntegerNumber(bn), new IntegerNumber(denominator));
            fs = wholePart.format2(trimTrailing) + ' ' + f.format2(trimTrailing);

        } else if (numerator.abs().compareTo(denominator) >= 0
                && denominator.signum() != 0) {
            // divideAndRemainder truncates toward zero, so -7/3 gives quotient -2 and remainder
            // -1. For a negative remainder the first character of the fraction's text is dropped
            // so the minus sign shows once, as "-2 1/3".
            BigInteger[] bb = numerator.divideAndRemainder(denominator);
            Fraction f = new Fraction(new IntegerNumber(bb[1]), new IntegerNumber(denominator));
            fs = bb[1].signum() >= 0 ?
                        new IntegerNumber(bb[0]).format2(trimTrailing) + ' ' + f.format2(trimTrailing) :
                        new IntegerNumber(bb[0]).format2(trimTrailing) + ' ' + f.format2(trimTrailing).substring(1);

        } else
            fs = super.format2(trimTrailing);

        return fs;
    }

    @Override
    public void appendTo(StringBuilder sb, int precedence) {
        if (wholePart != null) {
            BigInteger bn = numerator.subtract(wholePart.value
                    .multiply(denominator));
            if (wholePart.sign() < 0)
                bn = bn.negate();
            Fraction f = new Fraction(new IntegerNumber(bn), new IntegerNumber(denominator));
            wholePart.appendTo(sb, 120);
            sb.append(" ");
            f.appendTo(sb, 120);

        } else if (numerator.abs().compareTo(denominator) >= 0
                && denominator.signum() != 0) {
            BigInteger[] bb = numerator.divideAndRemainder(denominator);
            // Here the remainder's absolute value is taken instead of trimming the text
            // afterwards.
            Fraction f = new Fraction(new IntegerNumber(bb[1].abs()), new IntegerNumber(denominator));
            sb.append(bb[0].toString());
            sb.append(" ");
            f.appendTo(sb, 120);
            
        } else
            super.appendTo(sb, precedence);
    }

    @Override
    public int precedence() {
        // A mixed form reports precedence 10, so surrounding operators wrap it; a proper fraction
        // keeps Fraction's precedence.
        return wholePart == null && (numerator.abs().compareTo(denominator) < 0 || denominator.signum() == 0) ?
            super.precedence() : 10;
    }

    public IntegerNumber getWholePart() {
        if (wholePart != null)
            return wholePart;
        else if (numerator.abs().compareTo(denominator) >= 0
                && denominator.signum() != 0) {
            // When no whole part is stored, it is the truncated quotient: 7/3 gives 2, and a
            // proper fraction gives zero.
            BigInteger[] bb = numerator.divideAndRemainder(denominator);
            return new IntegerNumber(bb[0]);
        } else
            return IntegerNumber.ZERO;
    }

    public boolean isMixed() {
        return wholePart != null || (denominator.signum() != 0 && numerator.abs().compareTo(denominator.abs()) >= 0);
    }
}
