/*
 * Represents a complex number as a pair of real parts whose concrete kinds can differ: integer,
 * fraction, decimal or floating real. Before parts of different kinds are combined, arithmetic
 * lifts one operand to the other's kind through convert. Integer powers with small exponents stay
 * exact, while every other power is computed in double precision through polar form and then
 * passed through reduce. Optional format flags change only how format2 prints the number;
 * evaluation, simplification, negation and the arithmetic results all produce copies without them.
 * Results are not collapsed to real numbers unless reduce or simplified is called.
 */
package us.evveno.core.number;

import java.util.Comparator;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcError;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.measure.Quantity;
import us.evveno.parser.Execution;
import us.evveno.parser.FormatFlags;

public class ComplexNumber extends AbstractNumber {
    public static final ComplexNumber ZERO = new ComplexNumber(IntegerNumber.ZERO,
            IntegerNumber.ZERO);

    /**
     * pow compares against ONE by identity, using it as the marker for a result that has not been
     * set yet.
     */
    public static final ComplexNumber ONE = new ComplexNumber(IntegerNumber.ONE,
            IntegerNumber.ZERO);

    public static final ComplexNumber I = new ComplexNumber(IntegerNumber.ZERO,
            IntegerNumber.ONE);

    /**
     * Stored as given by the constructors; it is neither normalised nor reduced.
     */
    protected RealNumber2 real;

    protected RealNumber2 imag;

    /**
     * This is null for numbers built with the two-argument constructor. It is the only state that
     * the format-stripping paths discard.
     */
    protected FormatFlags format;

    /**
     * Sorts by real part first and uses the imaginary part only to break ties. An operand that is
     * not complex must be a RealNumber2 and is treated as having a zero imaginary part. For
     * example, 1+5i sorts before 2, because comparing the real parts 1 and 2 already decides the
     * order.
     */
    public static final Comparator<AbstractNumber> COMPARATOR = new Comparator<AbstractNumber>() {
        @Override
        public int compare(AbstractNumber o1, AbstractNumber o2) {
            return compareNumbers(o1, o2);
        }

        public int compareNumbers(AbstractNumber o1, AbstractNumber o2) {
            RealNumber2 a = o1 instanceof ComplexNumber ? ((ComplexNumber) o1).getReal() : (RealNumber2) o1;
            RealNumber2 b = o1 instanceof ComplexNumber ? ((ComplexNumber) o1).getImag() : IntegerNumber.ZERO;
            RealNumber2 c = o2 instanceof ComplexNumber ? ((ComplexNumber) o2).getReal() : (RealNumber2) o2;
            RealNumber2 d = o2 instanceof ComplexNumber ? ((ComplexNumber) o2).getImag() : IntegerNumber.ZERO;

            int comparison = a.compare(c);
            if (comparison != 0) {
                return comparison;
            } else {
                return b.compare(d);
            }
        }
    };

    /**
     * No format flags are set, so the number prints through the default branch of format2.
     */
    public ComplexNumber(RealNumber2 real, RealNumber2 imag) {
        this.real = real;
        this.imag = imag;
    }

    /**
     * The flags are read only by format2 and toFormat; trimFormat and simplified produce
     * copies without them.
     */
    public ComplexNumber(RealNumber2 real, RealNumber2 imag, FormatFlags format) {
        this.real = real;
        this.imag = imag;
        this.format = format;
    }

    @Override
    public String format2(boolean pretty) {
        // When flags are present, each piece is emitted only if its flag field is non-null, and
        // the imaginary coefficient appears only when imaginary.left is set. Without flags, the
        // parts 3 and -2 print as "(3-2i)", 0 and 1 as "i", 0 and -1 as "-i", and any zero
        // imaginary part prints as just the real part.
        String r = null;
        if (format != null) {
            StringBuilder sb = new StringBuilder();
            if (format.real != null) {
                sb.append(real.format2(pretty));
            }
            if (format.separator != null) {
                sb.append(format.separator);
            }
            if (format.imaginary != null) {
                if (format.imaginary.left != null) {
                    sb.append(imag.format2(pretty));
                }
                sb.append("i");
            }
            r = sb.toString();
        } else {
            if (NumberUtil.isZero(imag)) {
                r = real.format2(pretty);
            } else {
                String realString = real.format2(pretty);
                String imagString = imag.format2(pretty);
                if (NumberUtil.isZero(real)) {
                    if (NumberUtil.isOne(imag)) {
                        r = "i";
                    } else if (imagString.equals("-1")) {
                        r = "-i";
                    } else {
                        r = imagString + "i";
                    }
                } else {
                    // The "-1" test must come before the startsWith("-") test; otherwise a
                    // coefficient of -1 would print as "-1i" instead of "-i".
                    if (imagString.equals("-1")) {
                        r = "(" + realString + "-i)";
                    } else if (imagString.startsWith("-")) {
                        r = "(" + realString + imagString + "i)";
                    } else if (imagString.equals("1")) {
                        r = "(" + realString + "+i)";
                    } else {
                        r = "(" + realString + "+" + imagString + "i)";
                    }
                }
            }
        }
        return r;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext context) {
        // Numeric evaluation changes nothing except dropping the format flags.
        return trimFormat(context);
    }

    @Override
    public AbstractNumber pow(AbstractNumber n) {
        AbstractNumber r;
        // Integer exponents from 1 to 1024 use exact repeated squaring. The bit-length limit keeps
        // a large exponent from taking this path just because its int conversion happens to land
        // in that range.
        if (n instanceof IntegerNumber) {
            int p = ((IntegerNumber) n).value.intValue();
            // Do t^p using repeated multiplication, where p is an int
            if (p > 0 && p <= 1024 && ((IntegerNumber) n).value.bitLength() <= 20) {
                ComplexNumber m = ComplexNumber.ONE;
                r = m;
                ComplexNumber s = this;
                
                while (p > 0) {
                    if ((p & 1) != 0) {
                        // The first set bit copies the current square instead of multiplying it by
                        // one. For p = 5 (binary 101), r becomes z, s is squared twice to z⁴, and
                        // the second set bit gives r = z·z⁴ = z⁵.
                        if (r == ComplexNumber.ONE) {
                            r = m = s;
                        } else {
                            r = m = m.multiplyComplex(s);
                        }
                        // Leaving the loop as soon as p reaches zero skips one unneeded squaring
                        // of s. Because p is odd here, decrementing it does not change the result
                        // of the following halving.
                        if (--p == 0) {
                            break;
                        }
                    }
                    s = s.multiplyComplex(s);
                    p /= 2;
                }

                return r;
            }
        }
        // Every other exponent, including zero, negative integers and complex values, is computed
        // in doubles. w is the modulus and q the argument of this number. Any operand that is not
        // a RealNumber2 is cast to ComplexNumber.
        double a = NumberUtil.toDouble(real);
        double b = NumberUtil.toDouble(imag);
        double w = Math.hypot(a, b);
        double q = Math.atan2(b, a);
        double c, d;
        if (n instanceof RealNumber2) {
            c = NumberUtil.toDouble(n);
            d = 0;
        } else {
            c = NumberUtil.toDouble(((ComplexNumber) n).real);
            d = NumberUtil.toDouble(((ComplexNumber) n).imag);
        }
        // For z = w·e^(iq) raised to c+di, the result has modulus w^c·e^(−dq) and argument cq +
        // d·ln w.
        double e = Math.pow(w, c) * Math.exp(-d * q);
        // When the modulus is zero, such as a zero base with a positive exponent, the result is an
        // integer zero and the argument, which would need log(0), is never computed.
        if (e == 0) {
            r = IntegerNumber.ZERO;
        } else {
            double g = c * q + d * Math.log(w);
            double x = Math.cos(g);
            double y = Math.sin(g);
            r = new ComplexNumber(new RealNumber(x * e), new RealNumber(y * e)).reduce();
        }
        return r;
    }

    @Override
    public void appendTo(StringBuilder sb, int precedence) {
        // A full a+bi is wrapped in parentheses only when the surrounding precedence is above 120.
        // The real part is written at 120 and the imaginary coefficient at 140, so those parts add
        // their own parentheses whenever their levels require it.
        if (NumberUtil.isZero(imag)) {
            real.appendTo(sb, precedence);
        } else {
            String imagString = imag.toString();
            if (NumberUtil.isZero(real)) {
                // only imaginary part
                if (NumberUtil.isOne(imag)) {
                    sb.append('i');
                } else if (imagString.equals("-1")) {
                    sb.append("-i");
                } else {
                    imag.appendTo(sb, 140);
                    sb.append('i');
                }
            } else {
                if (precedence > 120) {
                    sb.append('(');
                }

                // Format real part
                real.appendTo(sb, 120);

                // Format imaginary part
                if (imagString.equals("-1")) {
                    sb.append("-i");
                } else if (imagString.startsWith("-")) {
                    imag.appendTo(sb, 140);
                    sb.append('i'); // imagString already negative
                } else if (imagString.equals("1")) {
                    sb.append("+i");
                } else {
                    sb.append('+');
                    imag.appendTo(sb, 140);
                    sb.append('i');
                }

                if (precedence > 120) {
                    sb.append(')');
                }
            }
        }
    }

    @Override
    public int precedence() {
        // A number with a zero imaginary part takes its real part's level. A bare i is 200, a
        // coefficient times i is 140 whichever sign the coefficient has, and a full a+bi is 190.
        int precedence;
        if (NumberUtil.isZero(imag)) {
            precedence = real.precedence();
        } else if (NumberUtil.isZero(real)) {
            if (NumberUtil.isOne(imag)) {
                precedence = 200;
            } else if (imag.sign() > 0) { // positive coefficient
                precedence = 140;
            } else { // negative coefficient
                precedence = 140;
            }
        } else {
            precedence = 190;
        }
        return precedence;
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        // Evaluating the number returns the same value with its format removed.
        return trimFormat(context);
    }

    @Override
    public boolean sameValue(AbstractNumber n) {
        boolean value;
        // This requires an exact match of both parts with another ComplexNumber that is not a
        // ComplexNumber2. Unlike isEqualTo, it gives false for a plain real operand even when this
        // number's imaginary part is zero.
        if (n instanceof ComplexNumber && !(n instanceof ComplexNumber2)) {
            ComplexNumber n2 = (ComplexNumber) n;
            value = real.sameValue(n2.real) && imag.sameValue(n2.imag);
        } else {
            value = false;
        }
        return value;
    }

    public ComplexNumber trimFormat(CalcContext context) {
        // Returning this when there is no format keeps identity, so callers see no new object for
        // numbers that are already plain.
        if (format != null) {
            // Remove format (leaving as real and imaginary)
            return new ComplexNumber(real, imag);
        } else {
            return this;
        }
    }

    @Override
    public AbstractNumber convert(AbstractNumber n) {
        // Each real kind is lifted with a zero imaginary part: a decimal zero for DecimalNumber,
        // RealNumber.ZERO for RealNumber and an integer zero for the other kinds. Any other input,
        // including a complex number, is returned unchanged.
        if (n instanceof IntegerNumber) {
            n = new ComplexNumber((RealNumber2) n, IntegerNumber.ZERO);
        } else if (n instanceof Fraction) {
            n = new ComplexNumber((RealNumber2) n, IntegerNumber.ZERO);
        } else if (n instanceof DecimalNumber) {
            n = new ComplexNumber((RealNumber2) n, DecimalNumber.ZERO);
        } else if (n instanceof RealNumber) {
            n = new ComplexNumber((RealNumber2) n, RealNumber.ZERO);
        } else if (n instanceof Quantity) {
            n = new ComplexNumber((RealNumber2) n, IntegerNumber.ZERO);
        }
        return n;
    }

    @Override
    public Node simplify() {
        return simplified();
    }

    @Override
    public AbstractNumber add2(AbstractNumber n) {
        AbstractNumber a = real;
        AbstractNumber b = imag;
        AbstractNumber c;
        // An integer is passed straight to the real part's own add2. Every other real kind first
        // converts the real part to its own kind, and a real operand never touches the imaginary
        // part.
        if (n instanceof IntegerNumber) {
            c = a.add2(n);
        } else if (n instanceof Fraction) {
            c = n.convert(a).add2(n);
        } else if (n instanceof DecimalNumber) {
            c = n.convert(a).add2(n);
        } else if (n instanceof RealNumber) {
            c = n.convert(a).add2(n);
        } else if (n instanceof Quantity) {
            c = n.convert(a).add2(n);
        } else if (n instanceof ComplexNumber) {
            // Each part is lifted to the kind of the matching operand part before adding, so
            // (1+2i)+(3+4i) gives 4+6i.
            ComplexNumber n2 = (ComplexNumber) n;
            c = n2.real.convert(a).add2(n2.real);
            b = n2.imag.convert(b).add2(n2.imag);
        } else {
            throw new CalcError("Missing add case: " + n.getClass());
        }
        // The result is not reduced, so an imaginary part that cancels to zero stays complex until
        // simplified is called.
        return new ComplexNumber((RealNumber2) c, (RealNumber2) b);
    }

    @Override
    public AbstractNumber subtract2(AbstractNumber n) {
        AbstractNumber a = real;
        AbstractNumber b = imag;
        AbstractNumber c;
        if (n instanceof IntegerNumber) {
            c = a.subtract2(n);
        } else if (n instanceof Fraction) {
            c = n.convert(a).subtract2(n);
        } else if (n instanceof DecimalNumber) {
            c = n.convert(a).subtract2(n);
        } else if (n instanceof RealNumber) {
            c = n.convert(a).subtract2(n);
        } else if (n instanceof Quantity) {
            c = n.convert(a).subtract2(n);
        } else if (n instanceof ComplexNumber) {
            ComplexNumber n2 = (ComplexNumber) n;
            c = n2.real.convert(a).subtract2(n2.real);
            b = n2.imag.convert(b).subtract2(n2.imag);
        } else {
            throw new CalcError("Missing subtract case: " + n.getClass());
        }
        return new ComplexNumber((RealNumber2) c, (RealNumber2) b);
    }

    @Override
    public AbstractNumber multiply2(AbstractNumber n) {
        return multiplyComplex(n);
    }

    @Override
    public AbstractNumber divide2(AbstractNumber n) {
        AbstractNumber a = real;
        AbstractNumber b = imag;
        AbstractNumber c, d;
        // Dividing by zero returns the double quotient of the real part by 0. That is positive or
        // negative infinity, or NaN when the real part is zero, converted by
        // NumberUtil.fromDouble; the imaginary part is dropped.
        if (NumberUtil.isZero(n)) {
            c = NumberUtil.fromDouble(NumberUtil.toDouble(real) / 0);
        } else {
            if (n instanceof IntegerNumber) {
                c = a.divide2(n);
                d = b.divide2(n);
            } else if (n instanceof Fraction) {
                c = n.convert(a).divide2(n);
                d = n.convert(b).divide2(n);
            } else if (n instanceof DecimalNumber) {
                c = n.convert(a).divide2(n);
                d = n.convert(b).divide2(n);
            } else if (n instanceof RealNumber) {
                c = n.convert(a).divide2(n);
                d = n.convert(b).divide2(n);
            } else if (n instanceof Quantity) {
                c = n.convert(a).divide2(n);
                d = n.convert(b).divide2(n);
            } else if (n instanceof ComplexNumber) {
                // This uses (a+bi)/(c+di) = ((ac+bd) + (bc−ad)i)/(c²+d²), after lifting a and b to
                // both kinds of the divisor's parts. For example, (1+2i)/(3+4i) gives z = 25, a
                // real part of 11/25 and an imaginary part of 2/25.
                ComplexNumber n2 = (ComplexNumber) n;
                AbstractNumber t = n2.real.convert(a);
                AbstractNumber u = n2.imag.convert(t);
                AbstractNumber v = n2.real.convert(b);
                AbstractNumber w = n2.imag.convert(v);
                RealNumber2 z = n2.real.multiply3(n2.real).add3(n2.imag.multiply3(n2.imag));
                c = (u.multiply2(n2.real).add2(w.multiply2(n2.imag))).divide2(z);
                d = (w.multiply2(n2.real).subtract2(u.multiply2(n2.imag))).divide2(z);
            } else {
                throw new CalcError("Missing divide case: " + n.getClass());
            }
            // c is reused here to hold the complex result, so both branches return through the
            // same variable.
            c = new ComplexNumber((RealNumber2) c, (RealNumber2) d);
        }
        return c;
    }

    public RealNumber2 getReal() {
        return real;
    }

    @Override
    public boolean isEqualTo(AbstractNumber n) {
        boolean value;
        if (n instanceof RealNumber2) {
            RealNumber2 n2 = (RealNumber2) n;
            // A real operand is equal only when this number's imaginary part is zero. Any operand
            // that is neither real nor complex raises CalcError.
            value = real.isEqualTo(n2) && NumberUtil.isZero(imag);
        } else if (n instanceof ComplexNumber) {
            ComplexNumber n2 = (ComplexNumber) n;
            value = real.isEqualTo(n2.real) && imag.isEqualTo(n2.imag);
        } else {
            throw new CalcError("Missing case: " + n.getClass());
        }
        return value;
    }

    @Override
    public int hashCode() {
        return real.hashCode() ^ imag.hashCode();
    }

    @Override
    public int sign() {
        // The sign of a+bi is the sign of its real part, or the sign of the imaginary part when
        // the real part is zero, so 0−3i counts as negative.
        return NumberUtil.isZero(real) ? imag.sign() : real.sign();
    }

    public ComplexNumber multiplyComplex(AbstractNumber n) {
        AbstractNumber a = real;
        AbstractNumber b = imag;
        AbstractNumber c, d;
        // A real operand scales both parts and uses the same conversion rules as add2.
        if (n instanceof IntegerNumber) {
            c = a.multiply2(n);
            d = b.multiply2(n);
        } else if (n instanceof Fraction) {
            c = n.convert(a).multiply2(n);
            d = n.convert(b).multiply2(n);
        } else if (n instanceof DecimalNumber) {
            c = n.convert(a).multiply2(n);
            d = n.convert(b).multiply2(n);
        } else if (n instanceof RealNumber) {
            c = n.convert(a).multiply2(n);
            d = n.convert(b).multiply2(n);
        } else if (n instanceof Quantity) {
            c = n.convert(a).multiply2(n);
            d = n.convert(b).multiply2(n);
        } else if (n instanceof ComplexNumber) {
            // This computes (a+bi)(c+di) = (ac−bd) + (bc+ad)i. x holds a, and w holds b, lifted to
            // each other's kind as well as to both operand part kinds. For example, (1+2i)(3+4i)
            // gives −5+10i.
            ComplexNumber n2 = (ComplexNumber) n;
            AbstractNumber t = n2.real.convert(a);
            AbstractNumber u = n2.imag.convert(t);
            AbstractNumber v = n2.real.convert(b);
            AbstractNumber w = n2.imag.convert(v);
            AbstractNumber x = w.convert(u);
            c = x.multiply2(n2.real).subtract2(w.multiply2(n2.imag));
            d = w.multiply2(n2.real).add2(x.multiply2(n2.imag));
        } else {
            throw new CalcError("Missing multiply case: " + n.getClass());
        }
        return new ComplexNumber((RealNumber2) c, (RealNumber2) d);
    }

    public RealNumber2 getImag() {
        return imag;
    }

    public FormatFlags getFormat() {
        return format;
    }

    public ComplexNumber negate2() {
        // The result is a new instance without format flags.
        return new ComplexNumber(real.negated(), imag.negated());
    }

    public ComplexNumber conjugate() {
        return new ComplexNumber(real, imag.negated());
    }

    /**
     * A part is dropped when it is under a relative 5e-14 of the other. For a = 1 and b = 1e-15,
     * the real part is returned on its own. When a is 0 and b is not, 0/b is 0, so the result is
     * 0+bi. When both are zero, both tests see NaN and this is returned unchanged.
     */
    public AbstractNumber reduce() {
        AbstractNumber value = this;
        double a = NumberUtil.toDouble(real);
        double b = NumberUtil.toDouble(imag);
        if (Math.abs(b / a) < 5e-14) {
            value = real;
        } else if (Math.abs(a / b) < 5e-14) {
            value = new ComplexNumber(IntegerNumber.ZERO, imag);
        }
        return value;
    }

    @Override
    public boolean isApproximate() {
        // The number counts as approximate if either of its parts does.
        return real.isApproximate() || imag.isApproximate();
    }

    @Override
    public AbstractNumber simplified() {
        AbstractNumber value;
        // A zero imaginary part collapses to the simplified real part. Otherwise, a new object is
        // made only when a part simplified to a different instance or a format has to be stripped.
        if (NumberUtil.isZero(imag)) {
            value = real.simplify3();
        } else {
            RealNumber2 newReal = real.simplify3();
            RealNumber2 newImag = imag.simplify3();
            if (newReal != real || newImag != imag || format != null) {
                value = new ComplexNumber(newReal, newImag);
            } else {
                // No change
                value = this;
            }
        }
        return value;
    }

    /**
     * A complex number used as an expression node is given in its simplified form.
     */
    @Override
    public Expression asNode() {
        return simplified();
    }

    @Override
    public AbstractNumber negate() {
        return negate2();
    }

    /**
     * The format flags also serve as the location, so this is null for numbers built without
     * flags.
     */
    @Override
    public Execution getLocation() {
        return getFormat();
    }

}
