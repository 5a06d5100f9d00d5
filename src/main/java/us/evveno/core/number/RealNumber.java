/*
 * Represents a real number as a double, with an optional Execution for its source text and an
 * approximate flag. Arithmetic with IntegerNumber, Fraction or DecimalNumber converts those
 * operands to double and returns a new plain RealNumber; other operand kinds take over through
 * their own coerce. pow chooses between Math.pow, a DecimalNumber retry when an integer power of a
 * finite base overflows, and a ComplexNumber with zero imaginary part when a negative base meets a
 * non-integral exponent. Other overflows throw ArithmeticException. Formatting prints the double
 * without a trailing ".0".
 */
package us.evveno.core.number;

import java.math.BigDecimal;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.measure.Quantity;
import us.evveno.parser.Execution;

public class RealNumber extends RealNumber2 {
   /**
    * Fraction.simplify3 returns these two constants for n/0.
    */
   public static final RealNumber POSITIVE_INFINITY =
      new RealNumber(Double.POSITIVE_INFINITY);
   public static final RealNumber NEGATIVE_INFINITY =
      new RealNumber(Double.NEGATIVE_INFINITY);
   public static final RealNumber ZERO = new RealNumber(0.0D);
   public static final RealNumber NAN = new RealNumber(Double.NaN);
   protected double value;
   protected Execution notation;
   /**
    * Reported by isApproximate. Only the boolean constructor sets it.
    */
   protected boolean approximate;

   public RealNumber(double value) {
      this.value = value;
   }

   public RealNumber(double value, Execution notation) {
      this.value = value;
      this.notation = notation;
   }

   public RealNumber(double value, boolean approximate) {
      this.value = value;
      this.approximate = approximate;
   }

   /**
    * Trims only a trailing ".0" from Double.toString, so 3.0 prints as 3, -0.0 as -0 and 2.5
    * unchanged. 1.0E10 keeps its form because it does not end in ".0".
    */
   public static String formatDouble(double number) {
      String text = Double.toString(number);
      if (text.endsWith(".0")) {
         text = text.substring(0, text.length() - 2);
      }

      return text;
   }

   /**
    * Arithmetic results are built here, without notation and with the approximate flag false.
    */
   private RealNumber ofDouble(double number) {
       return new RealNumber(number);
   }

   private RealNumber fromNumeric(RealNumber2 number) {
       return new RealNumber(NumberUtil.toDouble(number));
   }

   @Override
   public String format2(boolean detailed) {
      return this.notation != null ? this.notation.text : formatDouble(this.value);
   }

   @Override
   public AbstractNumber evaluateNumeric(CalcContext context) {
      return this.withExact(context);
   }

   @Override
   public AbstractNumber pow(AbstractNumber exponent) {
       AbstractNumber result;

      // An exponent under 32 bits fits an int exactly. Larger ones are taken as doubles and fail
      // with Overflow only if even the double is infinite.
      if (exponent instanceof IntegerNumber) {
         IntegerNumber integer = (IntegerNumber)exponent;
         if (integer.value.bitLength() < 32) {
            int intExponent = integer.value.intValue();
            double power = Math.pow(this.value, intExponent);
            // Overflow from a finite base, such as 10.0^400, is retried on a DecimalNumber of the
            // same value. An infinite base keeps the infinite double.
            if (Double.isInfinite(power) && !Double.isInfinite(this.value)) {
               result = (new DecimalNumber(BigDecimal.valueOf(this.value), true)).pow(exponent);
            } else {
               result = new RealNumber(power);
            }
         } else {
            double doubleExponent = integer.value.doubleValue();
            if (Double.isInfinite(doubleExponent)) {
               throw new ArithmeticException("Overflow");
            }

            double power = Math.pow(this.value, doubleExponent);
            if (Double.isInfinite(power) && !Double.isInfinite(this.value)) {
               result = (new DecimalNumber(BigDecimal.valueOf(this.value), true)).pow(exponent);
            } else {
               result = new RealNumber(power);
            }
         }
      } else if (exponent instanceof Fraction) {
         // The exponent is reduced first. If it becomes an integer, zero or an infinity, pow runs
         // again with that value.
         RealNumber2 reduced = ((Fraction)exponent).simplify3();
         if (reduced instanceof Fraction) {
            Fraction fraction = (Fraction)reduced;
            double doubleExponent;
            if (this.value < 0.0D) {
               // a negative base only has a real power for an odd denominator
               if (fraction.getDenominator().testBit(0)) {
                  double rootExponent = NumberUtil.toDouble(fraction);
                  double power = Math.pow(-this.value, rootExponent);
                  if (Double.isInfinite(power) && !Double.isInfinite(this.value)) {
                     throw new ArithmeticException("Overflow");
                  }

                  // The root is taken of the magnitude, and the sign is restored when the reduced
                  // numerator is odd: (-8)^(1/3) gives -2, while (-8)^(2/3) gives 4.
                  if (fraction.numerator.testBit(0)) {
                     power = -power;
                  }

                  result = new RealNumber(power);
               } else {
                  // An even denominator, as in (-4)^(1/2), has no real value, so the work goes to
                  // ComplexNumber with a zero imaginary part.
                  result = (new ComplexNumber(this, IntegerNumber.ZERO)).pow(fraction);
               }
            } else {
               doubleExponent = NumberUtil.toDouble(fraction);
               double power = Math.pow(this.value, doubleExponent);
               if (Double.isInfinite(power) && !Double.isInfinite(this.value)) {
                  throw new ArithmeticException("Overflow");
               }

               result = new RealNumber(power);
            }
         } else {
            result = this.pow(reduced);
         }
      } else {
         double otherValue;
         double num;
         if (exponent instanceof DecimalNumber) {
            BigDecimal decimal = ((DecimalNumber)exponent).value;
            // The route depends only on the BigDecimal scale. A negative base with a scale-0
            // exponent such as 3 uses Math.pow; with any positive scale it goes to ComplexNumber.
            if (this.value < 0.0D && decimal.scale() > 0) {
               result = (new ComplexNumber(this, IntegerNumber.ZERO)).pow(exponent);
            } else {
               num = decimal.doubleValue();
               double power = Math.pow(this.value, num);
               if (Double.isInfinite(power) && !Double.isInfinite(this.value)) {
                  throw new ArithmeticException("Overflow");
               }

               result = new RealNumber(power);
            }
         } else if (exponent instanceof RealNumber) {
             otherValue = ((RealNumber)exponent).value;
             // useBigDecimal is true when the base or the exponent is infinite; in that case an
             // infinite Math.pow result is kept instead of being reported as Overflow.
             boolean useBigDecimal = Double.isInfinite(this.value) || Double.isInfinite(otherValue);
             // Math.pow is used for a non-negative base, an integral exponent or any infinity. A
             // negative finite base with a fractional exponent, such as (-2.0)^0.5, goes to
             // ComplexNumber.
             if (!(this.value < 0.0D) || NumberUtil.isInteger(exponent) || useBigDecimal) {
                 num = Math.pow(this.value, otherValue);
               if (Double.isInfinite(num) && !useBigDecimal) {
                  throw new ArithmeticException("Overflow");
               } else {
                  result = new RealNumber(num);
               }
            }
            else {
                result = (new ComplexNumber(this, IntegerNumber.ZERO)).pow(exponent);
            }
         } else {
            // Other exponent kinds convert this number into their own type and raise it there.
            result = exponent.convert(this).pow(exponent);
         }
      }

      return result;
   }

   /**
    * Turns an IntegerNumber, Fraction or DecimalNumber into a double RealNumber, so the other
    * side's operation continues in floating point; other kinds pass through. For example, 1/3 +
    * 0.5 ends as the double sum of 0.333… and 0.5.
    */
   @Override
   public RealNumber2 coerce(RealNumber2 number) {
       RealNumber2 arg=number;
       if (number instanceof IntegerNumber)
           arg=fromNumeric(arg);
       else if (number instanceof Fraction)
           arg=fromNumeric(arg);
       else if (number instanceof DecimalNumber)
           arg=fromNumeric(arg);

       return arg;
   }

   @Override
   public void appendTo(StringBuilder builder, int precedence) {
      builder.append(formatDouble(this.value));
   }

   /**
    * Exact operands are added as doubles, and the result comes from ofDouble, so neither the
    * notation nor the approximate flag carries over.
    */
   @Override
   public RealNumber2 add3(RealNumber2 other) {
      RealNumber2 result;
      if (other instanceof IntegerNumber) {
         result = this.ofDouble(this.value + ((IntegerNumber)other).value.doubleValue());
      } else if (other instanceof Fraction) {
         result = this.ofDouble(NumberUtil.toDouble(other) + this.value);
      } else if (other instanceof DecimalNumber) {
         result = this.ofDouble(this.value + ((DecimalNumber)other).value.doubleValue());
      } else if (other instanceof RealNumber) {
         result = this.ofDouble(this.value + ((RealNumber)other).value);
      } else {
         result = other.coerce(this).add3(other);
      }

      return result;
   }

   @Override
   public Evaluated evaluate(CalcContext context) {
      return this.withExact(context);
   }

   /**
    * Compares bit patterns, so NaN matches NaN while 0.0 and -0.0 differ. hashCode folds the same
    * bits, which keeps it consistent with this test.
    */
   @Override
   public boolean sameValue(AbstractNumber other) {
      if (other instanceof RealNumber) {
         RealNumber number = (RealNumber)other;
         return Double.doubleToLongBits(this.value) == Double.doubleToLongBits(number.value);
      } else {
         return false;
      }
   }

   /**
    * Strips the notation but keeps value and approximate flag. Without a notation, this instance
    * itself is returned. The context is not used.
    */
   public RealNumber withExact(CalcContext context) {
      return this.notation != null ? new RealNumber(this.value, this.approximate) : this;
   }

   @Override
   public RealNumber2 subtract3(RealNumber2 other) {
      RealNumber2 result;
      if (other instanceof IntegerNumber) {
          result = this.ofDouble(this.value - ((IntegerNumber)other).value.doubleValue());
      } else if (other instanceof Fraction) {
          double otherValue = NumberUtil.toDouble(other);
          result = this.ofDouble(this.value - otherValue);
      } else if (other instanceof DecimalNumber) {
          result = this.ofDouble(this.value - ((DecimalNumber)other).value.doubleValue());
      } else if (other instanceof RealNumber) {
          result = this.ofDouble(this.value - ((RealNumber)other).value);
      } else {
          result = other.coerce(this).subtract3(other);
      }

      return result;
   }

   @Override
   public Execution getLocation() {
      return this.notation;
   }

   @Override
   public int compareTo(Object other) {
      return this.compare((RealNumber2)other);
   }

   @Override
   public Node simplify() {
      return this.copy();
   }

   /**
    * Follows IEEE double rules, so dividing by integer zero gives an infinity, or NaN for 0/0,
    * instead of throwing.
    */
   @Override
   public RealNumber2 divide3(RealNumber2 other) {
      RealNumber2 result;
      if (other instanceof IntegerNumber) {
          result = this.ofDouble(this.value / ((IntegerNumber)other).value.doubleValue());
      } else if (other instanceof Fraction) {
          double otherValue = NumberUtil.toDouble(other);
          result = this.ofDouble(this.value / otherValue);
      } else if (other instanceof DecimalNumber) {
          result = this.ofDouble(this.value / ((DecimalNumber)other).value.doubleValue());
      } else if (other instanceof RealNumber) {
          result = this.ofDouble(this.value / ((RealNumber)other).value);
      } else {
          result = other.coerce(this).divide3(other);
      }

      return result;
   }

   @Override
   public RealNumber2 multiply3(RealNumber2 other) {
      RealNumber2 result;
      if (other instanceof IntegerNumber) {
          result = this.ofDouble(this.value * ((IntegerNumber)other).value.doubleValue());
      } else if (other instanceof Fraction) {
          double otherValue = NumberUtil.toDouble(other);
          result = this.ofDouble(this.value * otherValue);
      } else if (other instanceof DecimalNumber) {
          result = this.ofDouble(this.value * ((DecimalNumber)other).value.doubleValue());
      } else if (other instanceof RealNumber) {
          result = this.ofDouble(this.value * ((RealNumber)other).value);
      } else {
          result = other.coerce(this).multiply3(other);
      }

      return result;
   }

   /**
    * Rejects a NaN receiver with CalcException before ordering, because compare alone would place
    * NaN through Double.compare.
    */
   @Override
   public int compareValue(RealNumber2 other) throws CalcException {
      if (Double.isNaN(this.value)) {
         throw new CalcException("NaN");
      } else {
         return this.compare(other);
      }
   }

    @Override
    public int compare(RealNumber2 other) {
        double own = this.value;
        int result;

      if (other instanceof IntegerNumber) {
         // beyond 52 bits the integer may not be exact as a double
         if (((IntegerNumber)other).value.bitLength() > 52) {
            if (own == Double.POSITIVE_INFINITY) {
               result = 1;
            } else if (own == Double.NEGATIVE_INFINITY) {
               result = -1;
            } else {
               // new BigDecimal(double) takes the exact binary value, so the comparison with the
               // integer is exact. The infinities are handled first because BigDecimal cannot hold
               // them.
               BigDecimal ownDecimal = new BigDecimal(own);
               result = ownDecimal.compareTo(new BigDecimal(((IntegerNumber)other).value));
            }
         } else {
            result = Double.compare(own, ((IntegerNumber)other).value.doubleValue());
         }
      } else if (other instanceof Fraction) {
         result = Double.compare(own, NumberUtil.toDouble(other));
      } else if (other instanceof DecimalNumber) {
         double decimalValue = ((DecimalNumber)other).value.doubleValue();
         // A decimal too large for a double is compared exactly against this value, unless this
         // value is itself infinite.
         if (Double.isInfinite(decimalValue)) {
            if (own == Double.POSITIVE_INFINITY) {
               result = 1;
            } else if (own == Double.NEGATIVE_INFINITY) {
               result = -1;
            } else {
               result = (new BigDecimal(own)).compareTo(((DecimalNumber)other).value);
            }
         } else {
            result = Double.compare(own, decimalValue);
         }
      } else if (other instanceof RealNumber) {
          double otherValue = ((RealNumber)other).value;
         // The == test makes 0.0 and -0.0 equal, which Double.compare alone would order. NaN fails
         // == and falls to Double.compare, which places it above every other value.
         if (own == otherValue) {
            result = 0;
         } else {
            result = Double.compare(own, otherValue);
         }
      } else {
         // A Quantity is compared through the value returned by its toBase. Other kinds compare
         // from their own side, and the answer is negated.
         result = other instanceof Quantity ? this.compare(((Quantity)other).toBase()) : -other.compare(this);
      }

      return result;
   }

   public double getValue() {
      return this.value;
   }

   @Override
   public int hashCode() {
      long bits = Double.doubleToLongBits(this.value);
      return (int)(bits ^ bits >>> 32);
   }

   /**
    * -0.0 gives 0, and NaN passes neither test, so it gives 1.
    */
   @Override
   public int sign() {
      return this.value == 0.0D ? 0 : (this.value < 0.0D ? -1 : 1);
   }

   @Override
   public RealNumber2 negated() {
      return this.negative();
   }

   /**
    * Keeps the approximate flag, unlike negative and the arithmetic results.
    */
   public RealNumber copy() {
      return this.notation != null ? new RealNumber(this.value, this.approximate) : this;
   }

   /**
    * Built through ofDouble, so the notation and the approximate flag are dropped.
    */
   public RealNumber negative() {
      return this.ofDouble(-this.value);
   }

   @Override
   public boolean isApproximate() {
      return this.approximate;
   }

   @Override
   public RealNumber2 simplify3() {
      return this.copy();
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
      return this.negative();
   }

}
