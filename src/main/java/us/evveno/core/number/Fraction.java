/*
 * Holds an exact rational number as a BigInteger numerator and denominator, with the
 * FractionNotation it was written in when there is one, and performs exact arithmetic, comparison
 * and powers on it. The constructors store the parts as given, without reducing or fixing signs,
 * so a zero or negative denominator can reach any method. simplify3 and makeFraction are where
 * results are reduced, sign-normalised and narrowed to an IntegerNumber or an infinity. Each
 * binary operation handles IntegerNumber, Fraction and exact DecimalNumber operands itself; for
 * any other kind it passes this fraction to that operand's coerce, so mixing with a RealNumber
 * ends in double arithmetic.
 */
package us.evveno.core.number;

import java.math.BigInteger;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.parser.Execution;
import us.evveno.parser.FractionNotation;

public class Fraction extends RealNumber2 {
   protected BigInteger numerator;
   protected BigInteger denominator;
   /**
    * Source text of each part; when set, format2 echoes it and the evaluation methods return a
    * copy without it.
    */
   protected FractionNotation notation;

   public Fraction(int numerator, int denominator) {
      this.numerator = BigInteger.valueOf(numerator);
      this.denominator = BigInteger.valueOf(denominator);
   }

   public Fraction(BigInteger numerator, BigInteger denominator) {
      this.numerator = numerator;
      this.denominator = denominator;
   }

   public Fraction(IntegerNumber numerator, IntegerNumber denominator) {
      this.numerator = numerator.value;
      this.denominator = denominator.value;
   }

   public Fraction(IntegerNumber numerator, IntegerNumber denominator, FractionNotation notation) {
      this.numerator = numerator.value;
      this.denominator = denominator.value;
      this.notation = notation;
   }

   /**
    * Prints each part from the notation's text when there is one, so the fraction appears as
    * written, for example unreduced; otherwise it prints the stored BigIntegers.
    */
   @Override
   public String format2(boolean detailed) {
      StringBuilder builder = new StringBuilder();
      if (this.notation != null) {
         builder.append(this.notation.numerator.text);
      } else {
         builder.append(this.numerator.toString());
      }

      builder.append("/");
      if (this.notation != null) {
         builder.append(this.notation.denominator.text);
      } else {
         builder.append(this.denominator.toString());
      }

      return builder.toString();
   }

   /**
    * The notation is dropped before simplifying, so the result is a plain value that may be an
    * IntegerNumber, a signed infinity or a reduced Fraction.
    */
   @Override
   public AbstractNumber evaluateNumeric(CalcContext context) {
      return this.notation != null ? (new Fraction(this.numerator, this.denominator)).simplify3() : this.simplify3();
   }

   /**
    * Integer powers stay exact when the exponent is within ±1024, fits in 20 bits, and the
    * numerator's bit length times the exponent times 3/10 is below 2048. Only the numerator's size
    * is checked: a 100-bit numerator allows exponent 60 (1800) but not 70 (2100). A zero exponent,
    * larger powers, and fraction or decimal exponents use the real value from
    * NumberUtil.rationalToReal.
    */
   @Override
   public AbstractNumber pow(AbstractNumber exponent) {
       AbstractNumber result;
      if (exponent instanceof IntegerNumber) {
         IntegerNumber integer = (IntegerNumber)exponent;
         // intValue can truncate a large exponent, but each condition also tests bitLength, so a
         // truncated value is never used.
         int intExponent = integer.value.intValue();
         // exact powers only while the result stays reasonably small
         if (intExponent > 0 && intExponent <= 1024 && integer.value.bitLength() <= 20 && this.numerator.bitLength() * intExponent * 3 / 10 < 2048) {
            BigInteger powNumerator = this.numerator.pow(intExponent);
            BigInteger powDenominator = this.denominator.pow(intExponent);
            result = new Fraction(powNumerator, powDenominator);
         } else if (intExponent < 0 && -intExponent <= 1024 && integer.value.bitLength() <= 20 && this.numerator.bitLength() * -intExponent * 3 / 10 < 2048 && this.numerator.signum() != 0) {
            BigInteger powNumerator = this.denominator.pow(-intExponent);
            BigInteger powDenominator = this.numerator.pow(-intExponent);
            if (powDenominator.signum() < 0) {
               powNumerator = powNumerator.negate();
               powDenominator = powDenominator.negate();
            }

            result = new Fraction(powNumerator, powDenominator);
         } else {
            result = NumberUtil.rationalToReal(this).pow(exponent);
         }
      } else if (exponent instanceof Fraction) {
         result = NumberUtil.rationalToReal(this).pow(exponent);
      } else if (exponent instanceof DecimalNumber) {
         result = NumberUtil.rationalToReal(this).pow(exponent);
      } else {
         // Other exponent types convert this fraction into their own type and raise that.
         result = exponent.convert(this).pow(exponent);
      }

      return result;
   }

   /**
    * A zero numerator over a nonzero denominator gives IntegerNumber.ZERO. Otherwise a negative
    * denominator passes its sign to the numerator, common factors are divided out, and a
    * denominator of one yields an IntegerNumber. For example, 6/-4 becomes -6/4, gcd 2, then -3/2,
    * and 4/2 becomes the integer 2.
    */
   protected RealNumber2 makeFraction(BigInteger numerator, BigInteger denominator) {
       BigInteger num=numerator;
       BigInteger den=denominator;
       RealNumber2 result;

      if (num.signum() == 0 && den.signum() != 0) {
         result = IntegerNumber.ZERO;
      } else {
         if (den.signum() < 0) {
            num = num.negate();
            den = den.negate();
         }

          BigInteger gcd = num.gcd(den);
         // The gcd is zero only when both parts are zero, so 0/0 is kept. A nonzero numerator over
         // zero reduces to 1/0 or -1/0.
         if (gcd.signum() != 0) {
            num = num.divide(gcd);
            den = den.divide(gcd);
         }

         if (BigInteger.ONE.equals(den)) {
            result = new IntegerNumber(num);
         } else {
            result = new Fraction(num, den);
         }
      }

      return result;
   }

   /**
    * Widens an IntegerNumber k to k/1 so that an operation started on the integer's side can
    * continue in exact rational form. Other kinds are returned unchanged.
    */
   @Override
   public RealNumber2 coerce(RealNumber2 number) {
      return number instanceof IntegerNumber ? new Fraction(((IntegerNumber)number).value, BigInteger.ONE) : number;
   }

   /**
    * Writes the raw stored parts and ignores both the notation and the precedence argument.
    */
   @Override
   public void appendTo(StringBuilder builder, int precedence) {
      builder.append(this.numerator.toString());
      builder.append("/");
      builder.append(this.denominator.toString());
   }

   @Override
   public int precedence() {
      return 140;
   }

   /**
    * Adding an integer k gives (numerator + k*denominator)/denominator without makeFraction, so
    * 3/4 + 2 = 11/4. Adding a fraction cross-multiplies and reduces: 1/6 + 1/3 = 9/18, which
    * becomes 1/2. An exact DecimalNumber is first turned into a rational.
    */
   @Override
   public RealNumber2 add3(RealNumber2 other) {
      RealNumber2 result;

      if (other instanceof IntegerNumber) {
         IntegerNumber integer = (IntegerNumber)other;
         BigInteger sumNumerator = this.numerator.add(integer.value.multiply(this.denominator));
         result = new Fraction(sumNumerator, this.denominator);
      } else if (other instanceof Fraction) {
          Fraction fraction = (Fraction)other;
         result = this.makeFraction(this.numerator.multiply(fraction.denominator).add(fraction.numerator.multiply(this.denominator)), this.denominator.multiply(fraction.denominator));
      } else if (other instanceof DecimalNumber && !((DecimalNumber)other).isApproximate()) {
         result = this.add3(NumberUtil.decimalToRational((DecimalNumber)other));
      } else {
         // An approximate decimal or any other kind converts this fraction through its own coerce;
         // for a RealNumber that yields a double, so the sum is computed in floating point.
         result = other.coerce(this).add3(other);
      }

      return result;
   }

   @Override
   public Evaluated evaluate(CalcContext context) {
      return this.evaluateNumeric(context);
   }

   /**
    * Compares the stored parts exactly, so 1/2 and 2/4 count as different. hashCode combines the
    * same two fields, which keeps it consistent with this test.
    */
   @Override
   public boolean sameValue(AbstractNumber other) {
      if (other instanceof Fraction) {
         Fraction fraction = (Fraction)other;
         return this.numerator.equals(fraction.numerator) && this.denominator.equals(fraction.denominator);
      } else {
         return false;
      }
   }

   /**
    * Mirrors add3: an integer is subtracted over the same denominator without reduction, so 5/3 -
    * 1 = 2/3, while a fraction is cross-multiplied and reduced through makeFraction.
    */
   @Override
   public RealNumber2 subtract3(RealNumber2 other) {
      RealNumber2 result;
      if (other instanceof IntegerNumber) {
          IntegerNumber integer = (IntegerNumber)other;
          BigInteger differenceNumerator = this.numerator.subtract(integer.value.multiply(this.denominator));
          result = new Fraction(differenceNumerator, this.denominator);
      } else if (other instanceof Fraction) {
          Fraction fraction = (Fraction)other;
          result = this.makeFraction(this.numerator.multiply(fraction.denominator).subtract(fraction.numerator.multiply(this.denominator)), this.denominator.multiply(fraction.denominator));
      } else if (other instanceof DecimalNumber && !((DecimalNumber)other).isApproximate()) {
          result = this.subtract3(NumberUtil.decimalToRational((DecimalNumber) other));
      } else {
          result = other.coerce(this).subtract3(other);
      }

      return result;
   }

   @Override
   public Execution getLocation() {
      return this.getFractionNotation();
   }

   /**
    * An argument that is not a RealNumber2 fails with a ClassCastException.
    */
   @Override
   public int compareTo(Object other) {
      return this.compare((RealNumber2)other);
   }

   @Override
   public Node simplify() {
      return this.simplify3();
   }

   /**
    * Dividing by an integer multiplies the denominator without reducing or moving the sign, so 1/2
    * divided by -3 is stored as 1/-6. Dividing by a fraction multiplies by its reciprocal through
    * makeFraction. A zero divisor leaves a zero denominator: (1/2)/(0/3) gives 3/0, reduced to
    * 1/0, which simplify3 turns into positive infinity.
    */
   @Override
   public RealNumber2 divide3(RealNumber2 other) {
      RealNumber2 result;

      if (other instanceof IntegerNumber) {
         IntegerNumber integer = (IntegerNumber)other;
         BigInteger quotientDenominator = this.denominator.multiply(integer.value);
         result = new Fraction(this.numerator, quotientDenominator);
      } else if (other instanceof Fraction) {
          Fraction fraction = (Fraction)other;
         result = this.makeFraction(this.numerator.multiply(fraction.denominator), this.denominator.multiply(fraction.numerator));
      } else if (other instanceof DecimalNumber && !((DecimalNumber)other).isApproximate()) {
         result = this.divide3(NumberUtil.decimalToRational((DecimalNumber)other));
      } else {
         result = other.coerce(this).divide3(other);
      }

      return result;
   }

   /**
    * Unlike add3 and subtract3, integer products go through makeFraction, so 1/2 times 4 becomes
    * the IntegerNumber 2.
    */
   @Override
   public RealNumber2 multiply3(RealNumber2 other) {
       RealNumber2 result;

      if (other instanceof IntegerNumber) {
         IntegerNumber integer = (IntegerNumber)other;
         result = this.makeFraction(this.numerator.multiply(integer.value), this.denominator);
      } else if (other instanceof Fraction) {
         Fraction fraction = (Fraction)other;
         result = this.makeFraction(this.numerator.multiply(fraction.numerator), this.denominator.multiply(fraction.denominator));
      } else if (other instanceof DecimalNumber && !((DecimalNumber)other).isApproximate()) {
         result = this.multiply3(NumberUtil.decimalToRational((DecimalNumber)other));
      } else {
         result = other.coerce(this).multiply3(other);
      }

      return result;
   }

   /**
    * A zero denominator is treated as an infinity signed by the numerator, and 0/0 throws
    * ArithmeticException. Finite values are compared by cross-multiplication. The result is then
    * multiplied by the denominators' signs, which keeps the order right when a denominator is
    * negative.
    */
   @Override
   public int compare(RealNumber2 other) {
       int result=1;

       if (other instanceof IntegerNumber) {
           if (this.denominator.signum() == 0) {
              if (this.numerator.signum() > 0) {
                 result = 1;
              } else {
                 if (this.numerator.signum() >= 0) {
                    throw new ArithmeticException("Division by zero");
                 }

                 result = -1;
              }
           } else {
              BigInteger scaled = ((IntegerNumber)other).value.multiply(this.denominator);
              // n/d against k compares n with k*d, and a negative d flips the order. For 1/-2
              // against 0, comparing 1 with 0 gives 1, and the sign of -2 turns that into -1.
              result = this.numerator.compareTo(scaled) * this.denominator.signum();
           }
       }
       else
           if (other instanceof Fraction) {
           Fraction fraction = (Fraction)other;
           // An infinite value is above or below any finite fraction by its numerator's sign.
           // Comparing it with another infinity, or having 0/0 on either side, throws.
           if (this.denominator.signum() == 0) {
              if (fraction.denominator.signum() != 0) {
                  if (this.numerator.signum() > 0) {
                    return 1;
                 }

                  if (this.numerator.signum() < 0) {
                    return -1;
                 }
              }

              throw new ArithmeticException("Division by zero");
           }
           else
              if (fraction.denominator.signum() == 0) {
              // A finite value is below a positive infinity and above a negative one.
              if (fraction.numerator.signum() > 0) {
                 result = -1;
              } else {
                 if (fraction.numerator.signum() >= 0) {
                    throw new ArithmeticException("Division by zero");
                 }

                 result = 1;
              }
           }
           else
              {
              // For 1/-3 against 1/2, comparing 2 with -3 gives 1, and the sign of -3 turns it
              // into -1.
              result = this.numerator.multiply(fraction.denominator).compareTo(fraction.numerator.multiply(this.denominator)) * this.denominator.signum() * fraction.denominator.signum();
           }
       }
       else
           {
              // Any other kind compares from its own side, and the answer is negated.
              result = -other.compare(this);
       }

      return result;
   }

   /**
    * Uses the parts as stored, so the result is zero only for 0/0.
    */
   public BigInteger getGcd() {
      return this.numerator.gcd(this.denominator);
   }

   @Override
   public int hashCode() {
      return this.numerator.hashCode() ^ this.denominator.hashCode();
   }

   /**
    * A zero denominator counts as positive, so 1/0 gives 1, -1/0 gives -1 and 0/0 gives 0.
    * Otherwise a negative denominator flips the numerator's sign.
    */
   @Override
   public int sign() {
      int numeratorSign = this.numerator.signum();
      int denominatorSign = this.denominator.signum() == 0 ? 1 : this.denominator.signum();
      return numeratorSign * denominatorSign;
   }

    @Override
    public RealNumber2 negated() {
        return this.negatedFraction();
    }

   public BigInteger getNumerator() {
      return this.numerator;
   }

   public BigInteger getDenominator() {
      return this.denominator;
   }

   public FractionNotation getFractionNotation() {
      return this.notation;
   }

   /**
    * Negates only the numerator and drops the notation; the denominator keeps its stored sign.
    */
   public Fraction negatedFraction() {
      return new Fraction(this.numerator.negate(), this.denominator);
   }

   @Override
   public boolean isApproximate() {
      return false;
   }

   /**
    * Maps a zero denominator to the signed infinity (0/0 stays a fraction), a zero numerator to
    * IntegerNumber.ZERO, and a denominator of one to an IntegerNumber. A negative denominator
    * always has its sign moved up and is then reduced. A positive one is reduced only when the gcd
    * exceeds one; a fraction already in lowest terms is returned itself, or as a copy when it has
    * a notation. Example: 6/-3 becomes -6/3 with gcd 3, and since the gcd equals the denominator
    * it becomes the integer -2; 6/4 becomes 3/2.
    */
   @Override
   public RealNumber2 simplify3() {
       RealNumber2 result=this;
      if (this.denominator.signum() == 0) {
         if (this.numerator.signum() > 0) {
            result = RealNumber.POSITIVE_INFINITY;
         } else if (this.numerator.signum() < 0) {
            result = RealNumber.NEGATIVE_INFINITY;
         } else if (this.notation != null) {
            result = new Fraction(this.numerator, this.denominator);
         }
      } else if (this.numerator.signum() == 0) {
         result = IntegerNumber.ZERO;
      } else if (BigInteger.ONE.equals(this.denominator)) {
         result = new IntegerNumber(this.numerator);
      } else {
         BigInteger num = this.numerator;
         BigInteger den = this.denominator;
         BigInteger gcd = num.gcd(den);
         if (this.denominator.signum() < 0) {
            num = num.negate();
            den = den.negate();
         } else if (gcd.equals(BigInteger.ONE)) {
            if (this.notation != null) {
               result = new Fraction(this.numerator, this.denominator);
            }

            return result;
         }

         BigInteger reducedNumerator = num.divide(gcd);
         if (gcd.equals(den)) {
            result = new IntegerNumber(reducedNumerator);
         } else {
            BigInteger reducedDenominator = den.divide(gcd);
            result = new Fraction(reducedNumerator, reducedDenominator);
         }
      }

      return result;
   }

   /**
    * simplified, asNode and simplify all return the result of simplify3.
    */
   @Override
   public AbstractNumber simplified() {
      return this.simplify3();
   }

   @Override
   public Expression asNode() {
      return this.simplify3();
   }

   @Override
   public AbstractNumber negate() {
      return this.negatedFraction();
   }

}
