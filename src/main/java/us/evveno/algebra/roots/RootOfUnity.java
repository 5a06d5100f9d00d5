/*
 * Represents a root of unity as the angle numerator·π/denominator, so the value is i raised to
 * 2·numerator/denominator: 0/1 is 1, 1/2 is i and 1/1 is -1. The constructor stores the pair as
 * given. Each operation that builds a new value (multiply, addConstant, divideExponent, addPeriod,
 * conjugate) calls normalize2, which keeps the numerator in (-denominator, denominator]. Output
 * comes in three forms. format2 and appendTo write special symbols or a power of i, toNumber
 * computes a number, and asNode rewrites the value as 1, -1, ±i or a closed radical form for
 * multiples of π/4 and π/6.
 */
package us.evveno.algebra.roots;

import us.evveno.expr.CalcError;
import us.evveno.expr.Node;
import us.evveno.function.PowerOpNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;

public class RootOfUnity extends Expression
{
   /**
    * 0/1 is the angle 0, so its value is 1.
    */
   public static final RootOfUnity ONE2 = new RootOfUnity(0, 1);
   /**
    * 1/2 is the angle π/2, so its value is i.
    */
   public static final RootOfUnity I = new RootOfUnity(1, 2);

   /**
    * Angle numerator in units of π/denominator; after normalize2 it lies in (-denominator,
    * denominator].
    */
   protected int numerator;
   protected int denominator;

   public RootOfUnity(int n, int d)
   {
      numerator = n;
      denominator = d;
   }

   /**
    * 1, -1, i and -i are spotted by ratio, so unreduced pairs such as 2/2 still print as -1. Any
    * other angle prints as i raised to 2n/d in simplest form: 1/3 gives "i^(2/3)", and an
    * unnormalized 3/2 gives "i^3" without parentheses.
    */
   public String format2(boolean display)
   {
      StringBuilder outbuf = new StringBuilder();
      if (numerator == 0)
      {
         outbuf.append("1");
      }
      else if (numerator == denominator)
      {
         outbuf.append("-1");
      }
      else if (2 * numerator == denominator)
      {
         outbuf.append("i");
      }
      else if (2 * numerator == -denominator)
      {
         outbuf.append("-i");
      }
      else
      {
         RealNumber2 e = new Fraction(2 * numerator, denominator).simplify3();
         outbuf.append("i^");
         if (e instanceof IntegerNumber)
         {
            outbuf.append(e.format2(display));
         }
         else
         {
            outbuf.append("(");
            outbuf.append(e.format2(display));
            outbuf.append(")");
         }
      }
      return outbuf.toString();
   }

   // multiplication of roots of unity corresponds to addition of exponents
   protected RootOfUnity multiply(RootOfUnity value)
   {
      // Adds the two angles as exact fractions, so 1/2 times 1/2 gives the integer 1, and the
      // integer branch stores 1/1. After normalize2 that pair reads as -1, since i·i = -1.
      RealNumber2 e = new Fraction(numerator, denominator)
         .add3(new Fraction(value.numerator, value.denominator));
      RootOfUnity r;
      if (e instanceof Fraction)
      {
         r = new RootOfUnity(((Fraction) e).getNumerator().intValue(),
                             ((Fraction) e).getDenominator().intValue());
      }
      else if (e instanceof IntegerNumber)
      {
         r = new RootOfUnity(((IntegerNumber) e).getValue().intValue(), 1);
      }
      else
      {
         // Only Fraction and IntegerNumber results are converted; any other sum type ends the
         // operation.
         throw new CalcError("Missing multiply case: " + e.getClass());
      }
      r.normalize2();
      return r.self();
   }

   // add a constant to exponent
   public RootOfUnity addConstant(IntegerNumber i)
   {
      // Adds the integer to the numerator only, so the angle grows by i/denominator of π; with 1/4
      // and a constant 1 the result is 2/4.
      RootOfUnity r = new RootOfUnity(numerator + i.getValue().intValue(), denominator);
      r.normalize2();
      return r.self();
   }

   /**
    * Uses the same case order and exponent rule as format2. An integer exponent is written at
    * precedence 180, while a fractional one is wrapped in parentheses and written at precedence 0.
    */
   public void appendTo(StringBuilder outbuf, int precedence)
   {
      if (numerator == 0)
      {
         outbuf.append("1");
      }
      else if (numerator == denominator)
      {
         outbuf.append("-1");
      }
      else if (2 * numerator == denominator)
      {
         outbuf.append("i");
      }
      else if (2 * numerator == -denominator)
      {
         outbuf.append("-i");
      }
      else
      {
         RealNumber2 e = new Fraction(2 * numerator, denominator).simplify3();
         outbuf.append("i^");
         if (e instanceof IntegerNumber)
         {
            e.appendTo(outbuf, 180);
         }
         else
         {
            outbuf.append("(");
            e.appendTo(outbuf, 0);
            outbuf.append(")");
         }
      }
   }

   public int precedence()
   {
      return 180;
   }

   // divide exponent by a constant
   public RootOfUnity divideExponent(IntegerNumber i)
   {
      // Multiplies the denominator, which divides the angle: 1/2 divided by 3 becomes 1/6. A zero
      // divisor makes normalize2 throw ArithmeticException from the remainder by zero.
      RootOfUnity r = new RootOfUnity(numerator, denominator * i.getValue().intValue());
      r.normalize2();
      return r.self();
   }

   public Expression fix()
   {
      return self();
   }

   @Override
   public Expression multiply(Expression e)
   {
      // Only another RootOfUnity is combined by angle addition; every other factor goes to the
      // superclass.
      return (e instanceof RootOfUnity) ? multiply((RootOfUnity) e) : super.multiply(e);
   }

   public Node simplify()
   {
      return asNode();
   }

   /**
    * Compares the raw fields, so 1/2 and 2/4 are not the same even though both stand for i.
    */
   public boolean isSameAs(Expression e)
   {
      boolean ret = false;
      if (e instanceof RootOfUnity)
      {
         RootOfUnity r = (RootOfUnity) e;
         ret = (denominator == r.denominator) && (numerator == r.numerator);
      }
      return ret;
   }

   public Expression normalize()
   {
      return copy();
   }

   public boolean isEquivalentTo(Expression e)
   {
      boolean ret = false;
      if (e instanceof RootOfUnity)
      {
         RootOfUnity r = (RootOfUnity) e;
         ret = (denominator == r.denominator) && (numerator == r.numerator);
      }
      return ret;
   }

   /**
    * Returns -1 when the angle is an odd multiple of π (the value -1) or when the numerator is
    * negative. For example, 1/2 (i) gives 1, while -1/2 (-i) gives -1.
    */
   public int sign()
   {
      return (Math.abs(numerator % (2 * denominator)) != denominator) && (numerator >= 0) ? 1 : -1;
   }

   public Expression negated()
   {
      // Multiplying by -1 is the same as turning the angle by π.
      return addPeriod();
   }

   /**
    * Reduces modulo 2·denominator and then shifts into (-d, d]. For example, 5/4 goes 5 % 8 = 5,
    * which is above 4, so the result is -3/4. A half turn such as 4/4 stays at 4, and -4/4 becomes
    * 4/4.
    */
   protected void normalize2()
   {
      numerator %= 2 * denominator;
      if (numerator > denominator)
      {
         numerator -= 2 * denominator;
      }
      else if (numerator <= -denominator)
      {
         numerator += 2 * denominator;
      }
   }

   // rotate by PI, i.e. multiply the value by -1
   public RootOfUnity addPeriod()
   {
      // Adding denominator to the numerator adds π: 1/2 becomes 3/2, which normalizes to -1/2,
      // that is -i.
      RootOfUnity r = new RootOfUnity(denominator + numerator, denominator);
      r.normalize2();
      return r.self();
   }

   public Expression reciprocal()
   {
      // A root of unity has modulus one, so its reciprocal equals its conjugate.
      return conjugate();
   }

   // negate the exponent
   public RootOfUnity conjugate()
   {
      // Negating the numerator mirrors the angle: 1/3 becomes -1/3, which is already in range.
      RootOfUnity r = new RootOfUnity(-numerator, denominator);
      r.normalize2();
      return r.self();
   }

   public Expression asTerm()
   {
      // asNode gives a plain number, this object (when no closed form applies), or a built sum. A
      // number becomes a constant Polynomial, the root itself becomes a Polynomial holding it to
      // the first power, and a sum is returned as is.
      us.evveno.expr.function.Expression e = asNode();
      Expression ret;
      if (e instanceof AbstractNumber)
      {
         ret = new Polynomial((AbstractNumber) e);
      }
      else if (e instanceof RootOfUnity)
      {
         Polynomial t = new Polynomial();
         t.multiplyRoot((Expression) e, 1);
         ret = t;
      }
      else
      {
         ret = (Expression) e;
      }
      return ret;
   }

   /**
    * Same special cases as asNode. Other angles are computed as i to the power 2n/d through
    * PowerOpNode, so 1/3 becomes i^(2/3).
    */
   public AbstractNumber toNumber()
   {
      AbstractNumber ret;
      if (numerator == 0)
      {
         ret = IntegerNumber.ONE;
      }
      else if (numerator == denominator)
      {
         ret = IntegerNumber.ONE.negatedInteger();
      }
      else if (2 * numerator == denominator)
      {
         ret = ComplexNumber.I;
      }
      else if (2 * numerator == -denominator)
      {
         ret = ComplexNumber.I.negate2();
      }
      else
      {
         RealNumber2 e = new Fraction(2 * numerator, denominator).simplify3();
         ret = PowerOpNode.INSTANCE.calculate(ComplexNumber.I, e);
      }
      return ret;
   }

   public Expression asSimplified()
   {
      return copy();
   }

   public Expression asFixed()
   {
      return self();
   }

   /**
    * Prints the raw stored pair unsimplified, so 1/3 gives "i^1/3", unlike the doubled exponent
    * that format2 shows.
    */
   public String formatFraction()
   {
      return "i^" + numerator + "/" + denominator;
   }

   public int getDenominator()
   {
      return denominator;
   }

   public int getNumerator()
   {
      return numerator;
   }

   /**
    * Returns a new object with the same pair, which the copy-returning methods normalize and
    * asSimplified rely on.
    */
   public RootOfUnity copy()
   {
      return new RootOfUnity(numerator, denominator);
   }

   public RootOfUnity self()
   {
      return this;
   }

   /**
    * Starts from this object and replaces it only when a closed form is found. Because every test
    * compares ratios, unreduced pairs such as 1/3 and 2/6 take the same branch.
    */
   public us.evveno.expr.function.Expression asNode()
   {
      us.evveno.expr.function.Expression ret = this;
      if (numerator == 0)
      {
         ret = IntegerNumber.ONE;
      }
      else if (numerator == denominator)
      {
         ret = IntegerNumber.ONE.negatedInteger();
      }
      else if (2 * numerator == denominator)
      {
         ret = ComplexNumber.I;
      }
      else if (2 * numerator == -denominator)
      {
         ret = ComplexNumber.I.negate2();
      }
      else
      {
         // angles that are multiples of PI/4
         if ((4 * numerator) % denominator == 0)
         {
            // With 4n divisible by d and the cases 0, ±2d and 4d already handled earlier, a
            // normalized numerator leaves only 4n = ±d and ±3d. Each of these is written as
            // (±root2 ± i·root2)/2; for example, 1/4 takes the first branch and -3/4 takes the
            // last.
            Product root2 = new Product(IntegerNumber.TWO, 2);
            Fraction half = new Fraction(1, 2);
            if (4 * numerator == denominator)
            {
               ret = (new Sum(root2, new Polynomial(ComplexNumber.I).multiply(root2)))
                  .multiply((AbstractNumber) half);
            }
            else if (4 * numerator == 3 * denominator)
            {
               ret = (new Sum(root2.negated(), new Polynomial(ComplexNumber.I).multiply(root2)))
                  .multiply((AbstractNumber) half);
            }
            else if (4 * numerator == -denominator)
            {
               ret = (new Sum(root2, new Polynomial(ComplexNumber.I).multiply(root2).negated()))
                  .multiply((AbstractNumber) half);
            }
            else if (4 * numerator == -3 * denominator)
            {
               ret = (new Sum(root2.negated(), new Polynomial(ComplexNumber.I).multiply(root2)
                  .negated())).multiply((AbstractNumber) half);
            }
         }
         // angles that are multiples of PI/6
         else if ((6 * numerator) % denominator == 0)
         {
            // With 6n divisible by d, the ±d and ±5d cases are (±root3 ± i)/2, and the ±2d and ±4d
            // cases are (±1 ± i·root3)/2. For example, 1/6 gives (root3 + i)/2, and 1/3 (6 = 2·3)
            // gives (i·root3 + 1)/2.
            Product root3 = new Product(IntegerNumber.THREE, 2);
            Fraction half = new Fraction(1, 2);
            if (6 * numerator == denominator)
            {
               ret = (new Sum(root3, new Polynomial(ComplexNumber.I))).multiply((AbstractNumber) half);
            }
            else if (6 * numerator == 2 * denominator)
            {
               ret = (new Sum(new Polynomial(ComplexNumber.I).multiply(root3), new Polynomial(
                  IntegerNumber.ONE))).multiply((AbstractNumber) half);
            }
            else if (6 * numerator == 4 * denominator)
            {
               ret = (new Sum(new Polynomial(ComplexNumber.I).multiply(root3), new Polynomial(
                  IntegerNumber.ONE.negatedInteger()))).multiply((AbstractNumber) half);
            }
            else if (6 * numerator == 5 * denominator)
            {
               ret = (new Sum(root3.negated(), new Polynomial(ComplexNumber.I)))
                  .multiply((AbstractNumber) half);
            }
            else if (6 * numerator == -denominator)
            {
               ret = (new Sum(root3, new Polynomial(ComplexNumber.I.negate2())))
                  .multiply((AbstractNumber) half);
            }
            else if (6 * numerator == -2 * denominator)
            {
               ret = (new Sum(new Polynomial(ComplexNumber.I.negate2()).multiply(root3),
                  new Polynomial(IntegerNumber.ONE))).multiply((AbstractNumber) half);
            }
            else if (6 * numerator == -4 * denominator)
            {
               ret = (new Sum(new Polynomial(ComplexNumber.I.negate2()).multiply(root3), new Polynomial(
                  IntegerNumber.ONE.negatedInteger()))).multiply((AbstractNumber) half);
            }
            else if (6 * numerator == -5 * denominator)
            {
               ret = (new Sum(root3.negated(), new Polynomial(ComplexNumber.I.negate2())))
                  .multiply((AbstractNumber) half);
            }
         }
      }
      return ret;
   }

   @Override
   public int hashCode()
   {
      // Uses the same two fields that isSameAs compares, so equal pairs get equal hashes.
      return numerator ^ denominator;
   }
}
