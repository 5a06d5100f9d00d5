/*
 * Turns a parsed input into a chain of steps joined by "=", each step a rewritten form of the one
 * before, and for a polynomial equation into the input followed by its solutions. For an
 * expression, simplifyEquation records the input, then appendSimplified runs evaluateOperand once
 * and calls simplifyWithContext repeatedly in appendEvaluated. Each call rewrites the tree by one
 * level, and every pass whose text differs is recorded. The last form then picks the tail of the
 * chain: fraction, mixed-number and decimal forms, a factorization of a polynomial from its
 * solutions, or a numeric approximation. The arithmetic helpers build unevaluated nodes such as
 * (2·3 + 1)/3 so that later passes show the work. The shared MathService does input wrapping,
 * solving, numeric evaluation and rounding, and the caller's CalcContext receives the last
 * evaluated step.
 */
package us.evveno.piecewise;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import us.evveno.graph.DisplayOptions;
import us.evveno.expr.Annotated;
import us.evveno.expr.ApproxEquals;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Implies;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Placeholder;
import us.evveno.expr.Variable;
import us.evveno.expr.algebra.Algebraic;
import us.evveno.expr.algebra.Composite;
import us.evveno.expr.algebra.ExpressionUtil;
import us.evveno.algebra.roots.Factors;
import us.evveno.algebra.roots.Expressions;
import us.evveno.expr.algebra.Monomial;
import us.evveno.algebra.roots.Polynomial;
import us.evveno.expr.algebra.Ratio;
import us.evveno.expr.algebra.Sum;
import us.evveno.algebra.roots.WrappedExpression;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.function.BinaryFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.function.CubeRootFunction;
import us.evveno.expr.function.AnswerVariable;
import us.evveno.function.DerivativeNode;
import us.evveno.function.Difference;
import us.evveno.function.Exponential;
import us.evveno.expr.function.Expression;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Factorial;
import us.evveno.expr.function.GroupedExpression;
import us.evveno.expr.function.AbsoluteValue;
import us.evveno.expr.function.PercentSum;
import us.evveno.function.PercentNode;
import us.evveno.expr.function.PercentDifference;
import us.evveno.function.PowerOpNode;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.function.Reciprocal;
import us.evveno.expr.node.BinaryNode;
import us.evveno.expr.node.NamedFunction;
import us.evveno.expr.node.PrefixNode;
import us.evveno.function.AbstractExpression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.MixedNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.algebra.sets.ExpressionSet;
import us.evveno.core.sets.SolutionSet;
import us.evveno.parser.Parser;

/**
 * Holds no state between calls apart from the two fields set by the constructor, so one instance
 * can serve several inputs with the same display options.
 */
public class ExpressionSimplifier {
   /**
    * Receives, at FINE level, the exceptions that simplifyEquation and appendSimplified catch
    * before they fall back to formatting or to a numeric approximation.
    */
   private static final Logger log = Logger.getLogger("FractionService");
   /**
    * 13 significant digits, rounding half up. It is read only in appendSumTerms, to clean the last
    * digits of a quadratic factor's constant term.
    */
   private static final MathContext mathContext =
      new MathContext(13, RoundingMode.HALF_UP);
   private DisplayOptions session;
   /**
    * Built from the same display options as the session. Every wrapping, solving, numeric
    * evaluation, rounding and final formatting step in this class goes through it.
    */
   private MathService normalizer;

   public ExpressionSimplifier(DisplayOptions dispOptions) {
      session = dispOptions;
      normalizer = new MathService(dispOptions);
   }

   /**
    * Expands the product of two term lists into an unevaluated sum. Each pair m·n becomes a
    * ComposedFunction (the node simplifyWithContext evaluates with multiplyValues), and the pairs
    * are chained left to right with Product, the node it evaluates with addValues. With f = [a, b]
    * and g = [c, d] the result is ((a·c + a·d) + b·c) + b·d. Terms are used as given, without
    * normalizing.
    */
   protected Expression crossProduct(List<Monomial> f, List<Monomial> g) {
      Expression h = null;
      for (Monomial m : f) {
         for (Monomial n : g) {
            ComposedFunction fg = new ComposedFunction(m, n);
            h = h == null ? fg : new Product(h, fg);
         }
      }
      // An empty list on either side leaves h null, and the product of an empty sum is reported as
      // the integer zero.
      return h == null ? IntegerNumber.ZERO : h;
   }

   /**
    * Like crossProduct, but with a single right-hand term, and both sides are normalized first.
    * For f = [x, 1] and term 2y this gives x·2y + 1·2y.
    */
   protected Expression expandWithTerm(List<Monomial> f, Monomial term) {
      BinaryFunction h = null;
      for (Monomial m : f) {
         ComposedFunction fg = new ComposedFunction(m.normalize(),
            term.normalize());
         h = h == null ? fg : new Product(h, fg);
      }
      // An empty term list still yields a BinaryFunction, 0·term, so the declared type of h holds
      // on every path.
      if (h == null)
         h = new ComposedFunction(IntegerNumber.ZERO, term.normalize());
      return h;
   }

   /**
    * Normalizes a child node before simplifyWithContext looks at it. It removes one
    * GroupedExpression layer, folds a real and a purely imaginary number into one ComplexNumber,
    * and turns a number times a ConstantDefinition into a Monomial. The result can be a new object
    * even when nothing is simplified, so callers compare against this method's output, not against
    * the original child.
    */
   protected Expression simplifyNode(Expression e) {
      // Fold a real number combined with a purely imaginary number into a
      // single complex number.
      if (e instanceof GroupedExpression)
         e = ((GroupedExpression) e).getContent();
      // A Product of a real and a ComplexNumber with zero real part is a sum such as 3 + 2i, which
      // becomes ComplexNumber(3, 2). A full complex operand such as 1 + (2 + 3i) is left for
      // addValues.
      if (e instanceof Product) {
         Product p = (Product) e;

         Expression l = p.getLeft(), r = p.getRight();
         if (l instanceof RealNumber2 && r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber) r;
            if (c.getReal().sign() == 0)
               e = new ComplexNumber((RealNumber2) l, c.getImag());
         }
         else if (l instanceof ComplexNumber && r instanceof RealNumber2) {
            ComplexNumber c = (ComplexNumber) l;
            if (c.getReal().sign() == 0)
               e = new ComplexNumber((RealNumber2) r, c.getImag());
         }
      }
      else if (e instanceof Difference) {
         // For a Difference the imaginary part changes sign when it is subtracted: 5 - 4i becomes
         // ComplexNumber(5, -4). With the complex number first, 4i - 5 becomes ComplexNumber(-5,
         // 4).
         Difference p = (Difference) e;

         Expression l = p.getLeft(), r = p.getRight();
         if (l instanceof RealNumber2 && r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber) r;
            if (c.getReal().sign() == 0)
               e = new ComplexNumber((RealNumber2) l, c.getImag().negated());
         }
         else if (l instanceof ComplexNumber && r instanceof RealNumber2) {
            ComplexNumber c = (ComplexNumber) l;
            if (c.getReal().sign() == 0)
               e = new ComplexNumber(((RealNumber2) r).negated(), c.getImag());
         }
      }
      else if (e instanceof ComposedFunction) {
         // Only the number-first order is folded: 3·x becomes the normalized Monomial 3x with x at
         // exponent 1, while x·3 stays a ComposedFunction.
         ComposedFunction b = (ComposedFunction) e;

         Expression l = b.getLeft(), r = b.getRight();
         if (l instanceof AbstractNumber && r instanceof ConstantDefinition)
            e = new Monomial((AbstractNumber) l)
               .addFactor((ConstantDefinition) r, IntegerNumber.ONE).normalize();
      }
      // This runs after every branch above, including on a ComplexNumber just built there. So 3 +
      // 0i, or a complex with a zero imaginary part arriving directly, collapses to its real part,
      // for example 3.
      if (e instanceof ComplexNumber) {
         ComplexNumber c = (ComplexNumber) e;
         if (c.getImag().sign() == 0)
            e = c.getReal();
      }
      return e;
   }

   /**
    * Performs one pass of simplification and returns the same instance when nothing changed;
    * appendEvaluated relies on that identity to stop. For a binary node both children are
    * normalized and simplified first. Only when neither child changed is the node itself
    * evaluated, so each call moves the innermost changing level by one step and the caller can
    * record each step. When a child did change, the node is rebuilt around the new children.
    */
   protected Expression simplifyWithContext(Expression e, CalcContext context)
      throws CalcException {
      if (e instanceof BinaryNode) {
         BinaryNode p = (BinaryNode)e;
         // l2 and rr2, not the original children, are the reference for the change test below. A
         // rewrite made only by simplifyNode, such as 3 + 2i folding to a ComplexNumber, therefore
         // does not count as a step, and the node is evaluated in the same pass.
         Expression l2 = simplifyNode((Expression)p.getLeft());
         Expression rr2 = simplifyNode((Expression)p.getRight());
         Expression ld = simplifyWithContext(l2, context);
         Expression rd = simplifyWithContext(rr2, context);
         // This is an identity test: a child that simplifies to an equal but new object still
         // counts as changed, and the node is only rebuilt in this pass.
         if (l2 == ld && rr2 == rd) {
            // For two numbers the node class picks the method: Product goes to addValues,
            // Difference to subtractValues, ComposedFunction to multiplyValues, Quotient to
            // divideValues and PowerOpNode to raisePower. Two integers therefore give their sum,
            // difference, product or a Fraction, and the algebraic branch below keeps the same
            // mapping.
            if (ld instanceof AbstractNumber && rd instanceof AbstractNumber) {
               if (e instanceof Product)
                  e = addValues((AbstractNumber)ld, (AbstractNumber)rd);
               else if (e instanceof Difference)
                  e = subtractValues((AbstractNumber)ld, (AbstractNumber)rd);
               else if (e instanceof ComposedFunction)
                  e = multiplyValues((AbstractNumber)ld, (AbstractNumber)rd);
               else if (e instanceof Quotient)
                  e = divideValues((AbstractNumber)ld, (AbstractNumber)rd);
               else if (e instanceof PowerOpNode) {
                  // raisePower returns null when it has no rewrite, for example an integer base
                  // with a complex exponent. The node is then kept as it is, which ends
                  // appendEvaluated's loop.
                  Expression r = raisePower((AbstractNumber)ld, (AbstractNumber)rd);
                  e = r == null ? e : r;
               }
               else
                  throw new CalcException("Unexpected binary op: "+e);
            }
            else if (ExpressionUtil.isAlgebraic((Node)ld)
               && ExpressionUtil.isAlgebraic((Node)rd)) {
               Algebraic<?> la = ExpressionUtil.asAlgebraic((Node)ld);
               Algebraic<?> ra = ExpressionUtil.asAlgebraic((Node)rd);
               if (e instanceof Product)
                  e = addOperands(la, ra);
               else if (e instanceof Difference)
                  e = subtractOperands(la, ra);
               else if (e instanceof ComposedFunction)
                  e = multiplyOperands(la, ra);
               else if (e instanceof Quotient)
                  e = divideOperands(la, ra);
               else if (e instanceof PowerOpNode) {
                  // expandPower gives null for integer exponents beyond 20 in size and for shapes
                  // it does not support, so those powers stay unexpanded.
                  Expression r = expandPower(la, ra);
                  if (r != null)
                     e = r;
               }
               else
                  throw new CalcException("Unexpected binary op: "+e);
            }
         }
         else if (e instanceof Product) {
            // Rebuilding through subtractOrAdd moves a negative right operand's sign into the
            // node: x + (-3) is rebuilt as x - 3.
            e = subtractOrAdd(ld, rd);
         }
         else if (e instanceof Difference) {
            e = differenceOrSum(ld, rd);
         }
         else if (e instanceof ComposedFunction) {
            // A number or AbstractExpression on the right clears the explicit flag of the rebuilt
            // ComposedFunction; any other right operand keeps the flag it had.
            boolean explicit = ((ComposedFunction)e).isExplicit();
            if (explicit && (rd instanceof AbstractNumber || rd instanceof AbstractExpression))
               explicit = false;
            e = new ComposedFunction(ld, rd, explicit);
         }
         else if (e instanceof Quotient) {
            // Two integer operands become a Fraction at once, without waiting for a later
            // divideValues pass. 6/4 becomes Fraction(6, 4), which the Fraction branch later
            // handles.
            if (ld instanceof IntegerNumber && rd instanceof IntegerNumber)
               e = new Fraction((IntegerNumber)ld, (IntegerNumber)rd);
            else
               e = new Quotient(ld, rd, ((Quotient)e).isExplicit());
         }
         else if (e instanceof PowerOpNode) {
            e = new PowerOpNode(ld, rd);
         }
         else
            throw new CalcException("Unexpected binary op: "+e);
      }
      else if (e instanceof PrefixNode) {
         // A prefix operator's operand is normalized and simplified once. As with binary nodes, a
         // changed operand only rebuilds the node, and the operator is applied in a later pass
         // when the operand no longer changes.
         PrefixNode p = (PrefixNode)e;
         Node f = p.getOperand();
         if (f instanceof Expression) {
            Expression fe = simplifyNode((Expression)f);
            Expression fp = simplifyWithContext(fe, context);
            // A stable IntegerNumber operand is replaced by its factorial value. Any other stable
            // operand leaves the Factorial node untouched.
            if (p instanceof Factorial) {
               if (fe != fp)
                  e = new Factorial(fp, p.getInfo());
               else if (fp instanceof IntegerNumber)
                  e = ((IntegerNumber)fp).factorial();
            }
            else if (p instanceof Reciprocal) {
               // A Reciprocal is resolved by negation: a stable number gives negate() and a stable
               // algebraic value gives its negated algebraic form turned back into a node.
               // differenceOrSum and subtractOrAdd read it the same way.
               if (fe != fp)
                  e = new Reciprocal(fp);
               else if (fp instanceof AbstractNumber)
                  e = ((AbstractNumber)fp).negate();
               else if (ExpressionUtil.isAlgebraic((Node)fp))
                  e = (Expression)ExpressionUtil.asAlgebraic((Node)fp).negate().asNode();
            }
            else if (p instanceof Exponential) {
               // A reducible exponent is tried before the change check, so it wins even when the
               // operand changed in this pass.
               if (ExpressionUtil.isExponentReducible(fp))
                  e = ExpressionUtil.reduceExponential(new Exponential(fp));
               else if (fe != fp)
                  e = new Exponential(fp);
            }
            else if (p instanceof PercentNode) {
               // There is no change check here, so a PercentNode is always replaced. An integer
               // percent such as 25% becomes Fraction(25, 100), which is reduced later. Anything
               // else becomes operand·(1/100).
               if (fp instanceof IntegerNumber)
                  e = new Fraction((IntegerNumber)fp, new IntegerNumber(100L));
               else
                  e = new ComposedFunction(fp, new Fraction(1, 100));
            }
         }
      }
      else if (e instanceof NamedFunction) {
         // A named function's argument gets the same single-step treatment. Only AbsoluteValue and
         // DerivativeNode are rewritten here; any other NamedFunction is returned unchanged.
         NamedFunction p = (NamedFunction)e;
         Node f = p.getArgument();
         if (f instanceof Expression) {
            Expression fe = simplifyNode((Expression)f);
            Expression fp = simplifyWithContext(fe, context);
            // A changed argument rebuilds the AbsoluteValue node and keeps its info. A stable
            // negative real is negated, so |-5| gives 5.
            if (p instanceof AbsoluteValue) {
               if (fe != fp) {
                  e = new AbsoluteValue(fp, p.getInfo());
               }
               else if (fp instanceof RealNumber2) {
                  RealNumber2 n = (RealNumber2)fp;
                  // Only a real argument is evaluated here; other stable arguments keep the
                  // AbsoluteValue node.
                  e = (n.sign() < 0) ? n.negated() : n;
               }
            }
            else if (p instanceof DerivativeNode) {
               // A DerivativeNode is the node raisePower builds for the exponent 1/order. When the
               // argument changed it is rebuilt: order 2 as AbsoluteValueNode, order 3 as
               // CubeRootFunction, and any other order as a DerivativeNode with the same order.
               DerivativeNode d = (DerivativeNode)p;
               Expression order = d.getOrder();
               if (fe != fp) {
                  if (order.equivalent(IntegerNumber.TWO))
                     e = new AbsoluteValueNode(fp);
                  else if (order.equivalent(IntegerNumber.THREE))
                     e = new CubeRootFunction(fp);
                  else
                     e = new DerivativeNode(fp, order);
               }
               else if (fp instanceof AbstractNumber && order instanceof IntegerNumber) {
                  // A stable numeric argument with an integer order goes to factorPower, which
                  // pulls perfect powers out. With order 2 and argument 72 it returns 6 times
                  // Polynomial(2, 2). A null result keeps the node.
                  Expression evaluated = factorPower((AbstractNumber)fp, (IntegerNumber)order);
                  if (evaluated != null)
                     e = evaluated;
               }
               else
                  e = d;
            }
         }
      }
      else if (e instanceof GroupedExpression) {
         // The group is removed only when its content changed in this pass. An unchanged content
         // keeps the group, so the pass reports no change and the loop in appendEvaluated can end.
         GroupedExpression g = (GroupedExpression)e;
         Expression f = g.getContent();
         Expression fp = simplifyWithContext(f, context);
         // An unchanged inner expression keeps the GroupedExpression instance, so the caller sees no step.
         if (f != fp) {
            e = fp;
         }
      }
      else if (e instanceof Fraction){
         // A MixedNumber also passes the three value tests below before the mixed conversion is
         // tried. A plain Fraction such as 6/4 is not reduced here; appendFractionTerms does that
         // after the loop.
         Fraction f = (Fraction)e;
         BigInteger numerator = f.getNumerator();
         BigInteger denominator = f.getDenominator();
         // 0/d becomes 0 only for a nonzero d, so 0/0 is left as a Fraction.
         if (numerator.signum() == 0) {
            if (denominator.signum() != 0)
               e = IntegerNumber.ZERO;
         } else if (numerator.equals(denominator)) {
            // Equal parts give 1 and opposite parts give -1, so 4/4 → 1 and 4/-4 → -1.
            e = IntegerNumber.ONE;
         } else if (numerator.equals(denominator.negate())) {
            e = IntegerNumber.ONE.negatedInteger();
         }
         else if (e instanceof MixedNumber)
            e = simplifyMixedFraction((MixedNumber)e);
      }
      else if (e instanceof IntegerNumber) {
         // Integers are evaluated against the context; whether a new instance comes back decides
         // whether the parent sees a change.
         e = (Expression) e.evaluate(context);
      }
      else if (e instanceof DecimalNumber) {
         // simplifyDecimal turns 1.25 into 125/100 and 1200 into an integer, and it returns the
         // same instance only for very large values without a location.
         e = simplifyDecimal((DecimalNumber)e);
      }
      else if (e instanceof Monomial) {
         Expression ep = simplifyMonomial((Monomial)e, context);
         if (ep != null)
            e = ep;
      }
      return e;
   }

   /**
    * Builds the sum node e1 + e2 (a Product, the node addValues evaluates), but moves a negative
    * sign from the second operand into a Difference. x + (-3) becomes x - 3, a negative algebraic
    * value such as -2y gives x - 2y, and a Reciprocal operand (negation, as simplifyWithContext
    * resolves it) gives x - y for Reciprocal(y).
    */
   protected Expression subtractOrAdd(Expression e1, Expression e2) {
      // A negative second operand is turned into the subtraction of its
      // negation.
      if (e2 instanceof AbstractNumber) {
         AbstractNumber n = (AbstractNumber)e2;
         if (n.sign() < 0)
            return new Difference(e1, n.negate());
      } else if (e2 instanceof Algebraic) {
         Algebraic<?> a = (Algebraic<?>)e2;
         if (a.sign() < 0)
            return new Difference(e1, (Expression)a.negate().asNode());
      } else if (e2 instanceof Reciprocal)
         return new Difference(e1, ((Reciprocal)e2).getOperand());
      return new Product(e1, e2);
   }

   /**
    * Distributes one monomial over a list of terms. For m = 2x and f = [x, 1] the result is 2x·x +
    * 2x·1, with both sides normalized and pairs chained left to right.
    */
   protected Expression distributeTerms(Monomial m, List<Monomial> f) {
      BinaryFunction e = null;
      for (Monomial n : f) {
         ComposedFunction fg = new ComposedFunction(m.normalize(), n.normalize());
         e = (e == null) ? fg : new Product(e, fg);
      }
      // An empty term list gives m·0, so callers always receive a BinaryFunction.
      if (e == null)
         e = new ComposedFunction(m.normalize(), IntegerNumber.ZERO);
      return e;
   }

   /**
    * Rewrites wrapped factors raised to a positive integer power so that their parts become
    * ordinary factors. Inside the loop, p holds the new base and r its exponent, and p = null
    * means the factor is left alone. Every rewrite divides the wrapped factor out of the current m
    * and adds the parts back, so m accumulates the rewrites.
    */
   protected Expression simplifyMonomial(Monomial m, CalcContext context)
      throws CalcException {
      // The entry set is taken once from the monomial passed in. The loop keeps walking those
      // original factors while m is replaced by each rewrite, and divideOutFactor works on the
      // latest m.
      for (Map.Entry<ConstantDefinition, RealNumber2> me : m.factors().entrySet()) {
         ConstantDefinition v = me.getKey();
         RealNumber2 power = me.getValue();
         // Only a WrappedExpression factor with a positive integer exponent is considered; all
         // other factors pass through unchanged.
         if (v instanceof WrappedExpression && power instanceof IntegerNumber && power.sign() > 0) {
            WrappedExpression wp = (WrappedExpression)v;
            Expression p = wp.getWrapped();
            RealNumber2 r = IntegerNumber.ONE;
            // This is the exponent-above-one branch. Each shape below either folds the exponent
            // into the base (so r stays 1) or carries it in r.
            if (!NumberUtil.isOne(power)) {
               // The new exponent is left as the unevaluated product a·b inside the PowerOpNode. r
               // stays 1, so the whole power becomes a factor at exponent 1.
               if (p instanceof PowerOpNode) {
                  // Transform {x^^a}^^b to x^^{a * b}
                  PowerOpNode pp = (PowerOpNode)p;
                  Expression pr = simplifyNode(pp.getRight());
                  p = new PowerOpNode(pp.getLeft(), new ComposedFunction(pr, power));
               }
               else if (p instanceof Exponential) {
                  // Transform exp(x)^^b to exp(x * b)
                  Expression operand = simplifyNode(((Exponential)p).getArgument());
                  p = new Exponential(new ComposedFunction(operand, power));
               }
               else if (p instanceof AbsoluteValueNode) {
                  // Only an even exponent n of the node raisePower builds for a square root is
                  // rewritten. The argument becomes the factor with exponent n/2: sqrt(x)^4 gives
                  // x^2 and sqrt(x)^2 gives x. An odd exponent leaves p null and the factor
                  // unchanged.
                  BigInteger n = ((IntegerNumber)power).getValue();
                  WrappedExpression radicand;
                  if (!n.testBit(0)) {
                     // An even power of the root becomes a power of its
                     // argument.
                     AbsoluteValueNode fn = (AbsoluteValueNode)p;
                     radicand = new WrappedExpression(fn.getArgument());
                     // For n = 2 the exponent stays ONE instead of computing 2/2.
                     r = !n.equals(BigInteger.valueOf(2L)) ? power.divide3(IntegerNumber.TWO) : r;
                  }
                  else
                     radicand = null;
                  p = radicand;
               }
               else if (p instanceof ComposedFunction) {
                  // Transform (2 a)^^x to 2^^x * a^^x
                  r = power;
               } else
                  p = null;
            }
            else if (p instanceof PowerOpNode) {
               // This is the exponent-one branch. If the wrapped power's exponent simplifies to a
               // real number k, the factor becomes its base at exponent k; a non-numeric change
               // rebuilds the power; no change leaves it.
               PowerOpNode pp = (PowerOpNode)p;
               Expression pr = simplifyNode(pp.getRight());
               Expression pd = simplifyWithContext(pr, context);
               if (pd instanceof RealNumber2) {
                  r = (RealNumber2)pd;
                  p = pp.getLeft();
               }
               else if (pd != pr)
                  p = new PowerOpNode(pp.getLeft(), pd);
               else
                  p = null;
            }
            else if (p instanceof Exponential) {
               // A wrapped Exponential is replaced only when its argument simplifies to something
               // new.
               Expression operand = simplifyNode(((Exponential)p).getArgument());
               Expression od = simplifyWithContext(operand, context);
               Exponential simplified = null;
               if (od != operand)
                  simplified = new Exponential(od);
               p = simplified;
            }
            else if (!(p instanceof ComposedFunction))
               p = null;
            // By here p is a ConstantDefinition, a ComposedFunction to split, or another
            // expression that must be wrapped to serve as a factor.
            if (p != null) {
               // Replace the wrapped factor by its parts raised to the
               // new exponent.
               Monomial reduced = m.divideOutFactor(wp, power);
               // Both sides of a wrapped product are simplified and each is placed by its kind, so
               // with r = 3, (2a)^3 becomes 8·a^3.
               if (p instanceof ComposedFunction) {
                  ComposedFunction pp = (ComposedFunction)p;
                  Expression l = simplifyWithContext(pp.getLeft(), context);
                  Expression ll = simplifyWithContext(pp.getRight(), context);
                  Monomial withLeft;
                  // A numeric part is folded into the coefficient as its r-th power, so (2a)^3
                  // gives 8·a^3. A ConstantDefinition becomes a factor, and anything else is wrapped to
                  // serve as one.
                  if (l instanceof AbstractNumber)
                     withLeft = reduced.times((AbstractNumber)((AbstractNumber)l).pow(r));
                  else if (l instanceof ConstantDefinition)
                     withLeft = reduced.addFactor((ConstantDefinition)l, r);
                  else
                     withLeft = reduced.addFactor(new WrappedExpression(l), r);

                  // The right side follows the same three rules as the left, applied to the
                  // monomial that already holds the left side.
                  if (ll instanceof AbstractNumber)
                     m = withLeft.times((AbstractNumber)((AbstractNumber)ll).pow(r));
                  else if (ll instanceof ConstantDefinition)
                     m = withLeft.addFactor((ConstantDefinition)ll, r);
                  else
                     m = withLeft.addFactor(new WrappedExpression(ll), r);
               }
               else {
                  // A non-product base goes back in at exponent r, either as a plain
                  // ConstantDefinition or wrapped.
                  if (p instanceof ConstantDefinition)
                     m = reduced.addFactor((ConstantDefinition)p, r);
                  else
                     m = reduced.addFactor(new WrappedExpression(p), r);
               }
            }
         }
      }
      // The result is normalized even when no factor was rewritten, so the caller gets a new
      // object and sees a change.
      return m.normalize();
   }

   /**
    * Divides a monomial by an algebraic value. Dividing by a Ratio n/d multiplies by its flip: 2 /
    * ((x + 1)/x) gives (2·x)/(x + 1), the numerator coming from distributeTerms over the ratio's
    * denominator. A Composite is first turned into one Ratio, and anything else is left to
    * Algebraic division.
    */
   protected Expression divideMonomial(Monomial m1, Algebraic<?> m2) {
      Expression f;
      if (m2 instanceof Ratio) {
         Ratio ratio = (Ratio)m2;
         Expression numerator = distributeTerms(m1, ratio.denominator().terms());
         f = new Quotient(numerator, ratio.numerator());
      }
      else if (m2 instanceof Composite) {
         // With a Composite the monomial times the whole denominator stays a single
         // ComposedFunction, not a distributed sum.
         Ratio ratio = ((Composite)m2).toRatio();
         ComposedFunction numerator = new ComposedFunction(m1, ratio.denominator());
         f = new Quotient(numerator, ratio.numerator());
      }
      else
         f = m1.divide(m2).asNode();
      return f;
   }

   /**
    * Adds two algebraic values and writes any pair involving a Ratio over the Ratio's denominator.
    * m + n/d becomes (m·d + n)/d, and a/b + c/d becomes (a·d + b·c)/(b·d). Pairs with no Ratio
    * give null here and are handled by Algebraic add.
    */
   protected Expression addOperands(Algebraic<?> l, Algebraic<?> r) {
      Expression e;
      if (l instanceof Monomial) {
         Monomial m = (Monomial)l;
         // A Monomial is combined only with a Ratio; Monomial plus Sum and other pairs are left to
         // the fallback below.
         if (r instanceof Ratio) {
            Ratio ratio = (Ratio)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = distributeTerms(m, denominator.terms());
            e = new Quotient(subtractOrAdd(cross, numerator), denominator);
         }
         else
            e = null;
      }
      else if (l instanceof Sum) {
         List<Monomial> terms = ((Sum)l).terms();
         if (r instanceof Ratio) {
            Ratio ratio = (Ratio)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = crossProduct(terms, denominator.terms());
            e = new Quotient(subtractOrAdd(cross, numerator), denominator);
         }
         else
            e = null;
      }
      else if (l instanceof Ratio) {
         Ratio ratio = (Ratio)l;
         List<Monomial> terms = ratio.numerator().terms();
         // With the Ratio on the left the numerator comes first, n/d + m becomes (n + m·d)/d,
         // which keeps the operand order of the input.
         if (r instanceof Monomial) {
            Monomial m = (Monomial)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = distributeTerms(m, denominator.terms());
            e = new Quotient(subtractOrAdd(numerator, cross), denominator);
         }
         else if (r instanceof Sum) {
            Sum sum = (Sum)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = crossProduct(sum.terms(), denominator.terms());
            e = new Quotient(subtractOrAdd(numerator, cross), denominator);
         }
         else if (r instanceof Ratio) {
            // Two Ratios take the product of the denominators as common denominator, with no
            // search for a smaller one. 1/x + 1/y becomes (1·y + x·1)/(x·y).
            Ratio other = (Ratio)r;
            List<Monomial> otherTerms = other.numerator().terms();
            Expression numerator = subtractOrAdd(
               crossProduct(terms, other.denominator().terms()),
               crossProduct(ratio.denominator().terms(), otherTerms));
            Expression denominator = crossProduct(ratio.denominator().terms(),
               other.denominator().terms());
            e = new Quotient(numerator, denominator);
         }
         else
            e = null;
      }
      else
         e = null;
      // Every shape that the branches above do not handle reaches Algebraic add here.
      if (e == null)
         e = l.add(r).asNode();
      // The result goes back to node form so the next pass can inspect it; an exact coefficient is fixed
      // instead.
      if (e instanceof Algebraic)
         e = (Expression)((Algebraic<?>)e).asNode();
      else if (e instanceof us.evveno.algebra.roots.Expression)
         e = ((us.evveno.algebra.roots.Expression)e).fix();
      return e;
   }

   /**
    * Multiplies a Sum by an algebraic value into an unevaluated expansion. Sum times Sum and Sum
    * times a Ratio's numerator use crossProduct. A Composite contributes its polynomial part plus
    * one quotient per fraction, chained with Product. A null result, for a Composite with no parts
    * or an unsupported type, makes multiplyOperands fall back to Algebraic multiply.
    */
   protected Expression multiplyPolynomial(Sum p, Algebraic<?> m) {
      Expression ep;
      List<Monomial> terms = p.terms();
      if (m instanceof Monomial) {
         // A Sum with one term is multiplied directly, since expanding a single term would only
         // add a step with no content.
         if (p.termCount() > 1)
            ep = expandWithTerm(terms, (Monomial)m);
         else
            ep = p.multiply(m).asNode();
      }
      else if (m instanceof Sum) {
         ep = crossProduct(terms, ((Sum)m).terms());
      }
      else if (m instanceof Ratio) {
         // Only the numerator is expanded; the Ratio's denominator is carried over as it is.
         Ratio ratio = (Ratio)m;
         Expression numerator = crossProduct(terms, ratio.numerator().terms());
         ep = new Quotient(numerator, ratio.denominator());
      }
      else if (m instanceof Composite) {
         // The polynomial part is skipped when it has no terms, and the first fraction's quotient
         // then starts the chain.
         Composite c = (Composite)m;
         Sum polynomial = c.polynomial();
         ep = polynomial.termCount() > 0 ? crossProduct(terms, polynomial.terms()) : null;
         for (Ratio ratio : c.fractions()) {
            Expression numerator = crossProduct(terms, ratio.numerator().terms());
            Quotient q = new Quotient(numerator, ratio.denominator());
            ep = ep == null ? q : new Product(ep, q);
         }
      }
      else
         ep = null;
      return ep;
   }

   /**
    * Multiplies a Ratio by an algebraic value, always giving a quotient or a sum of quotients. The
    * ratio's numerator is expanded against the other numerator-like part. For two Ratios both
    * numerators and denominators are cross-multiplied: (a/b)·(c/d) becomes (a·c)/(b·d).
    */
   protected Expression multiplyRatio(Ratio r, Algebraic<?> m) {
      List<Monomial> terms = r.numerator().terms();
      BinaryFunction ep;
      if (m instanceof Monomial) {
         Expression numerator = expandWithTerm(terms, (Monomial)m);
         ep = new Quotient(numerator, r.denominator());
      }
      else if (m instanceof Sum) {
         Expression numerator = crossProduct(terms, ((Sum)m).terms());
         ep = new Quotient(numerator, r.denominator());
      }
      else if (m instanceof Ratio) {
         Ratio other = (Ratio)m;
         Expression numerator = crossProduct(terms, other.numerator().terms());
         Expression denominator = crossProduct(r.denominator().terms(),
            other.denominator().terms());
         ep = new Quotient(numerator, denominator);
      }
      else if (m instanceof Composite) {
         Composite c = (Composite)m;
         Sum polynomial = c.polynomial();
         // With no polynomial part first stays null and the first fraction starts the chain, so ep
         // is null only for a Composite with no parts at all.
         Quotient first = null;
         if (polynomial.termCount() > 0) {
            Expression numerator = crossProduct(terms, polynomial.terms());
            first = new Quotient(numerator, r.denominator());
         }
         ep = first;
         for (Ratio other : c.fractions()) {
            Expression numerator = crossProduct(terms, other.numerator().terms());
            Expression denominator = crossProduct(r.denominator().terms(),
               other.denominator().terms());
            BinaryFunction q = new Quotient(numerator, denominator);
            if (ep != null)
               q = new Product(ep, q);
            ep = q;
         }
      }
      else
         ep = null;
      return ep;
   }

   /**
    * Simplifies both parts of a complex number with simplifyNumber. If neither part changed, the
    * same instance is returned, which callers use as the "nothing to show" signal. The parts can
    * stop being plain reals when a mixed number becomes a quotient, and then the value is spelled
    * out as a sum or difference with i.
    */
   protected Expression simplifyComplex(ComplexNumber re) {
      Expression e = re;
      RealNumber2 real = re.getReal();
      RealNumber2 imag = re.getImag();
      Expression simpleReal = simplifyNumber(real);
      Expression simpleImag = simplifyNumber(imag);
      // Identity comparison: a part counts as changed when simplifyNumber returned any new object,
      // including one that only dropped a location.
      if (real != simpleReal || imag != simpleImag) {
         // Both parts still real: one ComplexNumber is rebuilt, for example 1.5 + 2i with real
         // part 15/10.
         if (simpleReal instanceof RealNumber2 && simpleImag instanceof RealNumber2)
            e = new ComplexNumber((RealNumber2)simpleReal, (RealNumber2)simpleImag);
         else if (simpleReal instanceof RealNumber2
            && ((RealNumber2)simpleReal).sign() == 0) {
            e = new ComposedFunction(simpleImag, ComplexNumber.I);
         }
         else if (simpleImag instanceof RealNumber2) {
            // A real imaginary part whose real part has become an expression gives real + ki, or
            // real - ki with the sign moved into a Difference when k is negative.
            RealNumber2 imaginary = (RealNumber2)simpleImag;
            e = (imaginary.sign() < 0)
               ? new Difference(simpleReal,
                  new ComplexNumber(IntegerNumber.ZERO, imaginary.negated()))
               : new Product(simpleReal,
                  new ComplexNumber(IntegerNumber.ZERO, imaginary));
         }
         else {
            e = new Product(simpleReal,
               new ComposedFunction(simpleImag, ComplexNumber.I));
         }
      }
      return e;
   }

   /**
    * Replaces a decimal by an exact number read off its BigDecimal scale. Positive scale: 1.25 has
    * unscaled value 125 and scale 2, giving the unreduced Fraction 125/100. Scale from 0 down to
    * -9999: the value is an integer, so 1.2E+3 (scale -1) gives 1200. Below that the decimal is
    * kept, and it is rebuilt only to drop its location; without one the same instance is returned.
    */
   protected Expression simplifyDecimal(DecimalNumber d) {
      RealNumber2 de = d;
      BigDecimal dec = d.getValue();
      int r = dec.scale();
      if (r > 0) {
         BigInteger u = dec.unscaledValue();
         BigInteger m = BigInteger.TEN.pow(r);
         de = new Fraction(u, m);
      } else if (r > -10000) {
         // toBigInteger is exact here because a non-positive scale means there is no fractional
         // part.
         de = new IntegerNumber(dec.toBigInteger());
      } else {
         // very large value: stays a decimal, only its notation is dropped
         if (d.getLocation() != null) {
            de = new DecimalNumber(d.getValue());
         }
      }
      return de;
   }

   /**
    * Writes a mixed number as one quotient whose numerator shows the whole part times the
    * denominator. m is the numerator minus whole·denominator: numerator 7, denominator 3 and whole
    * part 2 give m = 1 and (2·3 + 1)/3. A zero whole part returns the same instance, so callers
    * see no change.
    */
   protected Expression simplifyMixedFraction(MixedNumber n) {
      Expression fract = n;
      IntegerNumber whole = n.getWholePart();
      int r = whole.sign();
      if (r != 0) {
         IntegerNumber d = new IntegerNumber(n.getDenominator());
         IntegerNumber m = new IntegerNumber(n.getNumerator()
            .subtract(whole.getValue().multiply(n.getDenominator())));
         // A negative whole part is negated together with m, and the quotient is wrapped in a
         // Reciprocal (negation). Numerator -7, denominator 3 and whole part -2 give m = -1 and
         // the negation of (2·3 + 1)/3.
         if (r > 0) {
            // write the mixed number as a single fraction
            Product df = new Product(
               new ComposedFunction(whole, d), m);
            fract = new Quotient(df, d);
         } else {
            // negate and convert
            Product df = new Product(
               new ComposedFunction(whole.negatedInteger(), d), m.negatedInteger());
            fract = new Reciprocal(new Quotient(df, d));
         }
      }
      return fract;
   }

   /**
    * Rebuilds a number in plain form, without its input notation or location. It returns the same
    * instance when there is nothing to drop, and evaluateOperand and simplifyComplex use that
    * identity to decide whether a step happened.
    */
   protected Expression simplifyNumber(AbstractNumber n) {
      Expression p = n;
      // MixedNumber is tested first so it gets the mixed conversion rather than the Fraction
      // rebuild.
      if (n instanceof MixedNumber) {
         p = simplifyMixedFraction((MixedNumber)n);
      }
      else if (n instanceof Fraction) {
         Fraction fn = (Fraction)n;
         // A Fraction is rebuilt only when it carries a fraction notation; one without it is
         // returned as it is.
         if (fn.getFractionNotation() != null) {
            n = new Fraction(fn.getNumerator(), fn.getDenominator());
            p = n;
         }
      }
      else if (n instanceof IntegerNumber) {
         IntegerNumber in = (IntegerNumber)n;
         // Only an integer with a location is rebuilt, which drops the location while keeping the
         // value.
         if (in.getLocation() != null) {
            n = new IntegerNumber(in.getValue());
            p = n;
         }
      }
      else if (n instanceof DecimalNumber) {
         p = simplifyDecimal((DecimalNumber)n);
      }
      else if (n instanceof ComplexNumber) {
         p = simplifyComplex((ComplexNumber)n);
      }
      return p;
   }

   /**
    * Takes the root of index power of an integer or fraction and pulls perfect powers out, or
    * returns null. Indexes from 1 to 1023 are accepted (at most 10 bits, positive). For 72 =
    * 2^3·3^2 and index 2: count 1 for prime 2 and 1 for prime 3, so r = 6 and the remaining
    * radicand is 2, giving 6 times Polynomial(2, 2). A remaining radicand of 1 gives an integer,
    * so 36 yields 6.
    */
   protected Expression factorPower(AbstractNumber n, IntegerNumber power) {
      Expression f;
      if (power.getValue().bitLength() <= 10 && power.sign() > 0) {
         if (n instanceof IntegerNumber) {
            // factors holds pairs, a prime at even positions and its exponent right after it; null
            // means no factorization is available and the method returns null.
            int[] factors = Factors.factorize(n);
            if (factors != null) {
               final int p = power.getValue().intValue();
               int r = 1;
               // For each prime, exponent / index copies of the prime move into r and the exponent
               // keeps the remainder. r is a Java int and grows by repeated multiplication.
               for (int k = 0; k < factors.length; k+=2) {
                  int count = factors[k+1] / p;
                  if (count > 0) {
                     // move term^^(count * p) out of the root
                     int term = factors[k];
                     for (int j = 0; j < count; ++j)
                        r *= term;
                     factors[k+1] -= count * p;
                  }
               }

               // The leftover primes are multiplied back into the radicand that stays under the
               // root.
               final RealNumber2 newPower = Factors.fromFactors(factors, 1);
               if (newPower.isEqualTo(IntegerNumber.ONE)) {
                  // The sign is read from n itself, not from the factorization.
                  if (n.sign() < 0) {
                     if (p % 2 == 0) {
                        // An even root of a negative number stays a root.
                        us.evveno.algebra.roots.Expression root = new Polynomial(
                           power.getValue().intValue(), IntegerNumber.ONE.negatedInteger());
                        return (r != 1
                           ? root.multiply((AbstractNumber)new IntegerNumber(r))
                           : root).fix();
                     }
                     // An odd root of a negative perfect power is negative: index 3 of -8 gives
                     // -2.
                     return new IntegerNumber(-r);
                  }
                  return new IntegerNumber(r);
               }

               // A radicand that remains keeps the sign of n, so index 3 of -16 gives 2 times
               // Polynomial(3, -2).
               final RealNumber2 base = (n.sign() < 0)
                  ? newPower.negated() : newPower;
               us.evveno.algebra.roots.Expression root = new Polynomial(power.getValue().intValue(), base);
               return (r != 1
                  ? root.multiply((AbstractNumber)new IntegerNumber(r))
                  : root).fix();
            }
         }
         else if (n instanceof Fraction) {
            Fraction frac = (Fraction)n;
            // An unreduced fraction is reduced first and the whole method is run again on the
            // result, so 8/18 is treated as 4/9.
            RealNumber2 f2 = frac.simplify3();
            if (f2 != frac)
               return factorPower(f2, power);
            BigInteger r0 = frac.getNumerator();
            BigInteger d0 = frac.getDenominator();
            // take the root of numerator and denominator separately
            Expression r1 = factorPower(new IntegerNumber(r0), power);
            Expression d1 = factorPower(new IntegerNumber(d0), power);
            if (r1 != null && d1 != null) {
               // Two roots of the same index are joined into one product with the denominator's
               // reciprocal. When both radicands are 1 (both parts were perfect powers) null is
               // returned instead.
               if (r1 instanceof Polynomial && d1 instanceof Polynomial) {
                  Polynomial pr1 = (Polynomial)r1;
                  Polynomial pd1 = (Polynomial)d1;
                  if (pr1.getIndex() == pd1.getIndex()) {
                     return pr1.getRadicand().isEqualTo(IntegerNumber.ONE)
                        && pd1.getRadicand().isEqualTo(IntegerNumber.ONE)
                        ? null : pr1.multiply(pd1.reciprocal());
                  }
               }
               // In the other cases, such as an integer over a root, the parts are shown as a
               // quotient, so 4/9 with index 2 gives 2/3 as a Quotient.
               return new Quotient(r1, d1);
            }
         }
         f = null;
      }
      else
         f = null;
      return f;
   }

   /**
    * Adds two numbers, the operation the simplifier runs for a Product node of two numbers.
    * Integer pairs give their sum at once. Cases with fractions build an unevaluated quotient over
    * a common denominator so later passes show the work. Pairs it does not cover throw
    * CalcException, which appendSimplified turns into a numeric approximation.
    */
   protected Expression addValues(AbstractNumber l, AbstractNumber r)
      throws CalcException {
      Expression p;
      if (l instanceof IntegerNumber) {
         IntegerNumber il = (IntegerNumber)l;
         if (r instanceof IntegerNumber) {
            p = il.add3((IntegerNumber)r);
         } else if (r instanceof Fraction) {
            // n + a/d becomes (n·d + a)/d: 2 + 1/3 gives (2·3 + 1)/3. A negative numerator is
            // moved out by subtractOrAdd, so 2 + (-1)/3 gives (2·3 - 1)/3.
            Fraction fr = (Fraction)r;
            IntegerNumber d = new IntegerNumber(fr.getDenominator());
            Expression numerator = subtractOrAdd(new ComposedFunction(il, d),
               new IntegerNumber(fr.getNumerator()));
            p = new Quotient(numerator, d);
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            // Only the real part of the complex operand is added to; a zero real part is replaced
            // by the integer without an addition.
            p = real.sign() == 0 ? new ComplexNumber(il, imag)
               : new ComplexNumber(il.add3(real), imag);
         } else if (r instanceof DecimalNumber) {
            // A decimal right operand is added directly, so this case shows no intermediate step.
            p = il.add3((DecimalNumber)r);
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof Fraction) {
         Fraction fl = (Fraction)l;
         BigInteger den = fl.getDenominator();
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            IntegerNumber d = new IntegerNumber(den);
            BinaryFunction numerator;
            // a/d + n becomes (a + n·d)/d, with a negative n moved out as a subtraction: 1/3 +
            // (-2) gives (1 - 2·3)/3 and 1/3 + 2 gives (1 + 2·3)/3.
            if (ir.sign() < 0) {
               ComposedFunction scaled = new ComposedFunction(ir.negatedInteger(), d);
               numerator = new Difference(new IntegerNumber(fl.getNumerator()), scaled);
            } else {
               ComposedFunction scaled = new ComposedFunction(ir, d);
               numerator = new Product(new IntegerNumber(fl.getNumerator()), scaled);
            }
            p = new Quotient(numerator, d);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            BigInteger den2 = fr.getDenominator();
            BigInteger gcd = den.gcd(den2);
            // With a common factor in the denominators, equal denominators add their numerators
            // over the shared denominator: 1/4 + 3/4 gives (1 + 3)/4.
            if (gcd.compareTo(BigInteger.ONE) > 0) {
               if (den.equals(den2)) {
                  Expression numerator = subtractOrAdd(new IntegerNumber(fl.getNumerator()),
                     new IntegerNumber(fr.getNumerator()));
                  p = new Quotient(numerator, new IntegerNumber(den));
               } else {
                  // Otherwise each side is scaled up to the least common denominator, shown
                  // unevaluated. 1/4 + 1/6 has gcd 2 and scales 3 and 2, giving (1·3)/(4·3) +
                  // (1·2)/(6·2). A side whose scale is 1 is kept as it is.
                  IntegerNumber scaleLeft = new IntegerNumber(den2.divide(gcd));
                  IntegerNumber scaleRight = new IntegerNumber(den.divide(gcd));
                  Expression left = !scaleLeft.isEqualTo(IntegerNumber.ONE)
                     ? new Quotient(new ComposedFunction(new IntegerNumber(fl.getNumerator()), scaleLeft),
                        new ComposedFunction(new IntegerNumber(den), scaleLeft))
                     : fl;
                  Expression right = !scaleRight.isEqualTo(IntegerNumber.ONE)
                     ? new Quotient(new ComposedFunction(new IntegerNumber(fr.getNumerator()), scaleRight),
                        new ComposedFunction(new IntegerNumber(den2), scaleRight))
                     : fr;
                  p = new Product(left, right);
               }
            } else {
               // Coprime denominators use their product: 1/2 + 1/3 becomes (1·3 + 2·1)/(2·3).
               IntegerNumber d1 = new IntegerNumber(den);
               IntegerNumber d2 = new IntegerNumber(den2);
               ComposedFunction left = new ComposedFunction(new IntegerNumber(fl.getNumerator()), d2);
               BigInteger num2 = fr.getNumerator();
               BinaryFunction numerator;
               // A negative first denominator writes the second term as a subtraction of d1 times
               // the negated numerator, which has the same value as the sum.
               if (d1.sign() < 0) {
                  ComposedFunction right = new ComposedFunction(d1, new IntegerNumber(num2.negate()));
                  numerator = new Difference(left, right);
               } else {
                  ComposedFunction right = new ComposedFunction(d1, new IntegerNumber(num2));
                  numerator = new Product(left, right);
               }
               p = new Quotient(numerator, new ComposedFunction(d1, d2));
            }
         } else if (r instanceof ComplexNumber) {
            // A fraction plus a complex number adds to the real part only, as in the integer case.
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            p = real.sign() == 0 ? new ComplexNumber(fl, imag)
               : new ComplexNumber(fl.add3(real), imag);
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof ComplexNumber) {
         ComplexNumber c = (ComplexNumber)l;
         RealNumber2 real = c.getReal();
         RealNumber2 imag = c.getImag();
         if (r instanceof IntegerNumber) {
            // A complex left operand adds componentwise; the imaginary part changes only when the
            // right side is also complex.
            p = new ComplexNumber(real.add3((IntegerNumber)r), imag);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            // The real part is coerced to the fraction's form before add3.
            p = new ComplexNumber(fr.coerce(real).add3(fr), imag);
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c2 = (ComplexNumber)r;
            p = new ComplexNumber(real.add3(c2.getReal()), imag.add3(c2.getImag()));
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else
         throw new CalcException("Unexpected left value: "+l);
      return p;
   }

   /**
    * Builds the steps that simplify an expression; other nodes are
    * formatted by the normalizer.
    *
    * @param expr the node to simplify
    * @param parser the parser that produced the node
    * @param context the calculation context; receives the last evaluated result
    * @return the steps of the simplification or the formatted node
    */
   public Node simplifyEquation(Node expr, Parser parser, CalcContext context) {
      // Expression input: the chain starts with the wrapped input, and appendSimplified appends
      // every later step to the same set. addUnlessRepeat keeps a step that repeats the one before
      // from appearing twice.
      if (expr instanceof Expression) {
         // The set's separator "=" is what joins the steps when the chain is shown.
         ExpressionSet result = ExpressionSet.ofSeparator("=");
         result.addUnlessRepeat(normalizer
            .wrapInput(expr, parser.endLocation()));
         appendSimplified((Expression) expr, result, context);
         List<Node> key = result.getElements();
         // The search below runs from the end, so the result recorded in the context is the last
         // step that is an Evaluated value.
         int n = key.size();
         // start with last result assumed not evaluated
         context.setResult((Node) null);
         // ApproxEquals is looked through to its right side, the rounded value, and an Annotated
         // step to its wrapped node. A chain with no Evaluated step leaves the result null, as set
         // just above.
         for (int i = n - 1; i >= 0; --i) {
            Node endExpr = key.get(i);
            if (endExpr instanceof ApproxEquals)
               endExpr = ((ApproxEquals)endExpr).getRight();
            // The input alone (a number typed as it is) is a line's value too.
            if (endExpr instanceof Annotated)
               endExpr = ((Annotated)endExpr).getWrapped();
            if (endExpr instanceof Evaluated) {
               // stop search with last result evaluated
               context.setResult(endExpr);
               break;
            }
         }
         // Display settings are applied to the last step only, and only when there is at least one
         // step after the input.
         if (n > 1)
            key.set(n - 1, normalizer.wrapWithSettings(key.get(n - 1)));
         return result;
      }
      if (expr instanceof Equality) {
         // A polynomial equation is solved for its first variable, as appendSumTerms factors: the
         // input implies its solutions. Any other equation is formatted below.
         Equality eq = (Equality) expr;
         try {
            Sum p = Expressions.toPolynomial(new Difference(eq.getLeft(), eq.getRight()));
            // The equation is moved to one side as left - right. A polynomial with no variable
            // makes iterator().next() throw NoSuchElementException, which the catch below treats
            // like any other failure.
            SolutionSet solutions = normalizer.solveSymbolic(p, p.variables().iterator().next(), context);
            List<Node> shown = new ArrayList<>();
            // numbers are rounded as appendSumTerms rounds its zeros
            for (Expression s : solutions.getSolutions())
               shown.add(s instanceof AbstractNumber
                  ? normalizer.roundWithPrecision((AbstractNumber) s, solutions.isApproximate()) : s);
            // The answer is the input implying the list of its solutions; a failure in conversion,
            // solving or rounding falls through to plain formatting.
            return new Implies(normalizer.wrapInput(expr, parser.endLocation()), ExpressionSet.ofList(shown));
         } catch (CalcException | RuntimeException ex) {
            log.log(Level.FINE, "", ex);
         }
      }
      // Reached by input that is neither an Expression nor an Equality, and by an equation that
      // could not be solved above.
      return normalizer.formatResult(expr, parser, context);
   }

   /**
    * Divides a Ratio a/b by an algebraic value. Dividing by a Sum S gives a/(b·S), with the
    * denominator expanded by crossProduct. Dividing by c/d, or by a Composite turned into one
    * Ratio, gives (a·d)/(b·c) as unexpanded products. A Monomial divisor is left to Algebraic
    * division.
    */
   protected Expression divideRatio(Ratio r, Algebraic<?> m) {
      Expression ep;
      if (m instanceof Sum) {
         List<Monomial> terms = ((Sum)m).terms();
         Expression denominator = crossProduct(r.denominator().terms(), terms);
         ep = new Quotient(r.numerator(), denominator);
      }
      else if (m instanceof Ratio) {
         Ratio other = (Ratio)m;
         ComposedFunction numerator = new ComposedFunction(r.numerator(), other.denominator());
         ComposedFunction denominator = new ComposedFunction(r.denominator(), other.numerator());
         ep = new Quotient(numerator, denominator);
      }
      else if (m instanceof Composite) {
         Ratio other = ((Composite)m).toRatio();
         ComposedFunction numerator = new ComposedFunction(r.numerator(), other.denominator());
         ComposedFunction denominator = new ComposedFunction(r.denominator(), other.numerator());
         ep = new Quotient(numerator, denominator);
      }
      else
         ep = r.divide(m).asNode();
      return ep;
   }

   /**
    * Divides a Sum S by a Ratio n/d as (S·d)/n, with the numerator expanded term by term. A
    * Composite divisor is first made one Ratio, and S times its denominator stays unexpanded.
    * Monomial and Sum divisors use Algebraic division.
    */
   protected Expression divideSum(Sum p, Algebraic<?> m) {
      Expression ep;
      if (m instanceof Ratio) {
         Ratio ratio = (Ratio)m;
         List<Monomial> terms = ratio.denominator().terms();
         Expression numerator = crossProduct(p.terms(), terms);
         ep = new Quotient(numerator, ratio.numerator());
      }
      else if (m instanceof Composite) {
         Ratio ratio = ((Composite)m).toRatio();
         ComposedFunction numerator = new ComposedFunction(p, ratio.denominator());
         ep = new Quotient(numerator, ratio.numerator());
      }
      else
         ep = p.divide(m).asNode();
      return ep;
   }

   /**
    * Appends the steps that follow the input. A number goes straight to the number-specific steps.
    * Anything else first gets evaluateOperand's one-time rewrites (percent, small factorials,
    * answer values) and then the repeated passes of appendEvaluated. Any CalcException or
    * RuntimeException keeps the steps already added and appends a numeric approximation of the
    * original expression instead.
    */
   protected void appendSimplified(Expression e, ExpressionSet result,
      CalcContext context) {
      try {
         if (e instanceof AbstractNumber) {
            appendNumberWithContext((AbstractNumber) e, result, context);
         }
         else {
            Expression e2 = evaluateOperand(e, context);
            // The rewritten form is compared by text, so a rebuild that prints the same is not
            // shown as a step.
            if (!e2.toString().equals(e.toString()))
               result.addUnlessRepeat(e2);
            appendEvaluated(e2, result, context);
         }
      } catch (CalcException ex) {
         log.log(Level.FINE, "", ex);
         // appendFactored swallows its own failures, so an expression that cannot be evaluated
         // numerically ends with no extra step.
         appendFactored(e, result, context);
      } catch (RuntimeException ex) {
         log.log(Level.FINE, "", ex);
         appendFactored(e, result, context);
      }
   }

   /**
    * Appends a factorization of a polynomial of degree above 1 in its first variable, built from
    * its solutions. Exact but non-numeric solutions are evaluated and checked by substitution. A
    * failed check for a cubic triggers a numeric solve. Conjugate complex pairs merge into a real
    * quadratic factor, and adjacent equal roots merge into a power. A factorization that is
    * inexact and does not expand back to the polynomial is shown as an approximation of the last
    * step.
    */
   protected void appendSumTerms(Sum p, ExpressionSet result) throws CalcException {
      ConstantDefinition v = (ConstantDefinition)p.variables().iterator().next();
      // Linear and constant polynomials are left as they are; only degree 2 and up are factored.
      if (p.degreeOf(v).compare(IntegerNumber.ONE) > 0) {
         p.normalize();
         // A fresh CalcContext is used, so values stored in the caller's context do not reach the
         // solver.
         SolutionSet fullResult =
            normalizer.solveSymbolic(p, v, new CalcContext());
         fullResult.setDisplay((DisplayOptions) null);
         List<Expression> zeros = fullResult.getSolutions();
         int sols = zeros.size();
         // No solutions, or a Placeholder as the first one, means there is nothing to factor and
         // nothing is appended.
         if (sols > 0 && !(zeros.get(0) instanceof Placeholder)) {
            // Conjugate pairing is only tried with more than two solutions, so a quadratic with
            // complex roots keeps them as two linear factors.
            boolean hasComplex = (sols > 2);
            final Expression[] zeroArray = new Expression[sols];
            List<Expression> factors = new ArrayList<>();
            boolean approximate = fullResult.isApproximate();
            // hasError starts as true when the solver reported an approximate result; any failed
            // substitution check below also sets it.
            boolean hasError = approximate;
            for (int i = 0; i < sols; ++i) {
               Expression obj = zeros.get(i);
               if (obj instanceof AbstractNumber) {
                  zeroArray[i] = obj;
               } else {
                  // A symbolic solution is evaluated numerically, rounded and substituted back. A
                  // solution that fails to evaluate keeps its node form and does not mark an
                  // error.
                  zeroArray[i] = obj.asNode();
                  if (!(zeroArray[i] instanceof AbstractNumber)) {
                     // Evaluate the solution numerically and check that it
                     // is a zero of the polynomial.
                     try {
                        CalcContext subCtx = new CalcContext();
                        AbstractNumber root =
                           normalizer.evaluateExpression(obj, subCtx);
                        zeroArray[i] = normalizer
                           .roundWithPrecision(root, approximate);
                        subCtx.setVariable(v, zeroArray[i]);
                        // The check needs the polynomial to evaluate to exactly zero under
                        // NumberUtil.isZero after rounding the root; any other value marks the
                        // factorization inexact.
                        if (!NumberUtil.isZero((Expression)p.evaluate(subCtx)))
                           hasError = true;
                     } catch (CalcException | RuntimeException ex) {
                        // keep the solution as it is
                     }
                  }
               }
            }
            // Only cubics get the numeric fallback. Its roots replace all three solutions, sorted
            // with ComplexNumber.COMPARATOR, and hasError is then true only if one of them fails
            // substitution.
            if (hasError && sols == 3) {
               // Solve the cubic numerically and verify those roots.
               AbstractNumber[] roots =
                  normalizer.solveNumericRoots(p, (Variable) v, sols);
               for (int i = 0; i < sols; ++i)
                  roots[i] = normalizer.roundWithPrecision(roots[i], true);
               Arrays.sort(roots, ComplexNumber.COMPARATOR);
               for (int i = 0; i < sols; ++i)
                  zeroArray[i] = roots[i];
               CalcContext subCtx = new CalcContext();
               boolean allZero = true;
               for (int i = 0; i < sols; ++i) {
                  subCtx.setVariable(v, zeroArray[i]);
                  if (!NumberUtil.isZero((Expression)p.evaluate(subCtx)))
                     allZero = false;
               }
               hasError = !allZero;
            }
            // A null entry is the conjugate already merged into an earlier quadratic factor.
            for (int i = 0; i < sols; ++i) {
               if (zeroArray[i] == null)
                  continue;
               Expression h;
               // A zero root gives the variable alone rather than v - 0.
               if (NumberUtil.isZero(zeroArray[i])) {
                  h = v;
               }
               else if (hasComplex
                  && (zeroArray[i] instanceof ComplexNumber)) {
                  // A pair of conjugate solutions is shown as one real
                  // quadratic factor.
                  final ComplexNumber cri = (ComplexNumber)zeroArray[i];
                  Expression zeroTimesConj = null;
                  for (int j = i + 1; j < sols; ++j) {
                     if (zeroArray[j] instanceof ComplexNumber) {
                        final ComplexNumber crj = (ComplexNumber)zeroArray[j];
                        // Two solutions form a pair when the first is within a relative distance
                        // of 1e-15 of the second's conjugate. For 1 + 2i and 1 - 2i the distance
                        // is 0, the x coefficient is -2·1 = -2 and the constant is (1 + 2i)(1 -
                        // 2i) = 5, giving x^2 - 2x + 5.
                        double zeroOfConj =
                           NumberUtil.toDouble(AbsoluteValue
                              .computeAbs((ComplexNumber)cri.subtract2(crj.conjugate())))
                           / NumberUtil.toDouble(AbsoluteValue.computeAbs(cri));
                        if (zeroOfConj < 1e-15) {
                           Sum square =
                              new Sum().addTerm(new Monomial()
                                 .addFactor(v, IntegerNumber.TWO));

                           // coefficient of x is -2 * real part
                           RealNumber2 b = cri.getReal().multiply3(IntegerNumber.TWO)
                              .negated();
                           Sum quadratic = square.addTerm(new Monomial(b.simplify3())
                              .addFactor(v, IntegerNumber.ONE));

                           // constant term is the product of the pair
                           AbstractNumber c = normalizer
                              .roundWithPrecision(cri.multiplyComplex(crj), approximate);
                           // The product of a conjugate pair is real in exact terms, so only the
                           // real part of a rounded complex product is kept.
                           if (c instanceof ComplexNumber)
                              c = ((ComplexNumber)c).getReal();
                           String cstr = c.toString();
                           // A constant that prints as 4.999999999999999 or 5.000000000000001 is
                           // rounded to 13 significant digits. Then 5.000000000000 has no nonzero
                           // fraction digits and becomes the integer 5; a value with fraction
                           // digits stays a DecimalNumber.
                           if (cstr.contains(".000000000000")
                              || cstr.contains(".999999999999")) {
                              // drop the rounding noise in the last digits
                              BigDecimal d = null;
                              if (c instanceof DecimalNumber)
                                 d = ((DecimalNumber)c).getValue()
                                    .round(mathContext);
                              else if (c instanceof RealNumber) {
                                 double e = ((RealNumber)c).getValue();
                                 d = new BigDecimal(Double.toString(e),
                                    mathContext);
                              }
                              if (d != null) {
                                 if (d.stripTrailingZeros().scale() <= 0) {
                                    c = new IntegerNumber(d.toBigInteger());
                                 } else {
                                    c = new DecimalNumber(d);
                                 }
                              }
                           }

                           // The quadratic is built by adding the x^2, x and constant terms in
                           // that order and then normalized or fixed, depending on the form asNode
                           // returns.
                           zeroTimesConj = quadratic.addTerm(new Monomial(c)).asNode();
                           if (zeroTimesConj instanceof Sum)
                              zeroTimesConj = ((Sum)zeroTimesConj).normalize();
                           else if (zeroTimesConj instanceof us.evveno.algebra.roots.Expression)
                              zeroTimesConj = ((us.evveno.algebra.roots.Expression)zeroTimesConj).fix();
                           // the conjugate is already part of this factor
                           zeroArray[j] = null;
                           break;
                        }
                     }
                  }
                  h = zeroTimesConj != null ? zeroTimesConj
                     : differenceOrSum(v, zeroArray[i]);
               }
               else
                  h = differenceOrSum(v, zeroArray[i]);
               // Equal adjacent roots grow the previous factor's exponent. Roots 2, 2, 2 give (x -
               // 2), then (x - 2)^2, then (x - 2)^3. Roots that are equal but not adjacent stay
               // separate factors.
               if (i > 0 && zeroArray[i].equivalent(zeroArray[i - 1])) {
                  // Convert from (z-foo)*(z-foo) to (z-foo)^^2
                  int last = factors.size() - 1;
                  Expression h0 = factors.get(last);
                  if (h0 instanceof PowerOpNode) {
                     PowerOpNode pn = (PowerOpNode)h0;
                     h0 = new PowerOpNode(h,
                        ((IntegerNumber)pn.getRight()).add3(IntegerNumber.ONE));
                  } else
                     h0 = new PowerOpNode(h, IntegerNumber.TWO);
                  factors.set(last, h0);
               } else
                  factors.add(h);
            }
            // The first term's coefficient after the normalize call above scales the product of
            // factors, since the factors are built from roots only.
            us.evveno.algebra.roots.Expression coeffExpr = p.terms().get(0).coefficient();
            Expression fexpr = factors.get(0);

            if (!NumberUtil.isOne(coeffExpr)) {
               // A coefficient printed as "-1" becomes a Reciprocal (negation) of the first factor
               // rather than a multiplication by -1.
               if (coeffExpr.toString().equals("-1")) {
                  fexpr = new Reciprocal(fexpr);
               } else {
                  fexpr = new ComposedFunction(coeffExpr, fexpr);
               }
            }

            // The factors are chained left to right with ComposedFunction, the node
            // simplifyWithContext evaluates as multiplication.
            for (int i = 1; i < factors.size(); ++i)
               fexpr = new ComposedFunction(fexpr, factors.get(i));
            // an inexact factorization is shown as an approximation unless
            // it expands back to the polynomial
            boolean showApprox = hasError
               && ExpressionUtil.expand(fexpr.asNode()).equivalent((Node) p)
               ? false : hasError;
            // An inexact factorization replaces the last step with ApproxEquals(last step,
            // factorization). An exact one is appended as a new step.
            if (showApprox)
               replaceLastWith(result, fexpr);
            else
               result.addUnlessRepeat(fexpr);
         }
      }
   }

   /**
    * Picks the tail for a Sum: a numeric approximation when it has no variables, a factorization
    * when it has more than one term and ExpressionUtil.isCombinable accepts it, and nothing
    * otherwise.
    */
   protected void appendSumWithContext(Sum p, ExpressionSet result,
         CalcContext context) throws CalcException {
      if (p.variables().isEmpty()) {
         // It is a constant
         appendFactored(p, result, context);
      }
      else if (p.termCount() > 1 && ExpressionUtil.isCombinable(p)) {
         appendSumTerms(p, result);
      }
   }

   /**
    * Turns the last step into an approximate equality with e. The list must not be empty: removing
    * at index -1 throws IndexOutOfBoundsException. simplifyEquation always adds the input first,
    * which satisfies this.
    */
   protected void replaceLastWith(ExpressionSet result, Expression e) {
      List<Node> siblings = result.getElements();
      Node last = siblings.remove(siblings.size() - 1);
      result.addUnlessRepeat(new ApproxEquals(last, e));
   }

   /**
    * Appends the steps for a complex result: the parts reduced, then a mixed-number form when
    * either part is an improper fraction, then the real-valued parts. A fraction is exact in
    * decimal form only if the converted value times the denominator equals the numerator again:
    * 1/4 gives 0.25 exactly, while 1/3 gives 0.333…, whose triple is not 1. In that case the last
    * step is replaced by a rounded approximation.
    */
   protected void appendCollectedTerms(ComplexNumber a, ExpressionSet steps) {
      RealNumber2 imagRoot = null;
      boolean showRoots = true;
      RealNumber2 real = a.getReal();
      RealNumber2 imag = a.getImag();
      RealNumber2 realRoot = real.simplify3();
      RealNumber2 imagSimplify = imag.simplify3();

      // The reduced form is shown only if simplify3 returned a new object for one of the parts.
      if (real != realRoot || imag != imagSimplify)
         steps.addUnlessRepeat(new ComplexNumber(realRoot, imagSimplify));
      boolean simplifiedRealTerms;
      boolean approximate;
      RealNumber2 realMixed;
      boolean showMixed;
      // A fractional real part drives both the mixed form and the decimal form; a real part of any
      // other kind is carried as it is, with neither.
      if (realRoot instanceof Fraction) {
         final Fraction f = (Fraction)realRoot;
         if (isImproper(f)) {
            realMixed = new MixedNumber(f);
            showMixed = true;
         } else {
            realMixed = realRoot;
            showMixed = false;
         }
         // A zero denominator skips the decimal conversion, and no decimal step is then shown when
         // the imaginary part is not a fraction either.
         if (f.getDenominator().signum() != 0) {
            realRoot = NumberUtil.rationalToReal(f);
            RealNumber2 f2 =
               realRoot.multiply3(new IntegerNumber(f.getDenominator()));
            simplifiedRealTerms = true;
            approximate = realRoot.isApproximate()
               || f2.compare(new IntegerNumber(f.getNumerator())) != 0;
         } else {
            realRoot = null;
            approximate = false;
            simplifiedRealTerms = false;
         }
      } else {
         approximate = false;
         showMixed = false;
         simplifiedRealTerms = false;
         realMixed = realRoot;
      }
      // The imaginary part gets the same tests. An improper imaginary fraction also turns on the
      // mixed step, and a zero denominator there turns off the decimal step entirely.
      if (imagSimplify instanceof Fraction) {
         final Fraction f = (Fraction)imagSimplify;
         if (isImproper(f)) {
            imagSimplify = new MixedNumber(f);
            showMixed = true;
         }
         if (f.getDenominator().signum() != 0) {
            imagRoot = NumberUtil.rationalToReal(f);
            RealNumber2 f2 =
               imagRoot.multiply3(new IntegerNumber(f.getDenominator()));
            if (imagRoot.isApproximate() || f2.compare(new IntegerNumber(f.getNumerator())) != 0)
               approximate = true;
         } else {
            showRoots = false;
         }
      } else {
         imagRoot = imagSimplify;
         // With a non-fraction imaginary part, the decimal step appears only if the real part was
         // converted from a fraction above.
         showRoots = simplifiedRealTerms;
      }
      // The mixed step combines the real part's mixed or plain form with the imaginary part's,
      // which may itself be mixed.
      if (showMixed) {
         // mixed number notation of the parts
         steps.addUnlessRepeat(new ComplexNumber(realMixed, imagSimplify));
      }
      // An approximate decimal form is rounded for display and attached to the previous step as
      // ApproxEquals instead of becoming a step of its own.
      if (showRoots) {
         if (approximate) {
            // rounded for display as MathService.formatResult rounds a result
            replaceLastWith(steps, normalizer.roundResult(
               normalizer.roundForDisplay(new ComplexNumber(realRoot, imagRoot), false, true)));
         }
         else
            steps.addUnlessRepeat(new ComplexNumber(realRoot, imagRoot));
      }
   }

   /**
    * Appends the reduction steps for a fraction. For 12/18, with gcd 6, it shows (2·6)/(3·6), then
    * 2/3, then the approximate decimal attached to 2/3. An improper result also shows its mixed
    * form: 18/12 gives (3·6)/(2·6), 3/2, the mixed form of 3/2, then 1.5 as an exact step. A
    * fraction that reduces to a non-Fraction, such as 6/3 → 2, stops after that value.
    */
   protected void appendFractionTerms(Fraction p, ExpressionSet steps) {
      RealNumber2 reduced = p.simplify3();
      Fraction frac;
      if (reduced != p) {
         // Show the common factor of numerator and denominator.
         BigInteger g = p.getNumerator().gcd(p.getDenominator());
         // The product form is skipped for a gcd of 1 and for a fraction whose reduced value is
         // zero.
         if (g.signum() > 0 && !g.equals(BigInteger.ONE)
            && reduced.sign() != 0) {
            BigInteger absn = p.getNumerator();
            BigInteger absd = p.getDenominator();

            // With a negative denominator the shown common factor takes its sign, so both
            // cofactors come out with the reduced fraction's signs.
            if (absd.signum() < 0)
               g = g.negate();
            IntegerNumber gig = new IntegerNumber(g);
            Expression rn;
            // If the GCD is equal to the numerator then do not show the
            // product form.
            if (absn.equals(g))
               rn = new IntegerNumber(absn);
            else {
               rn = new ComposedFunction(new IntegerNumber(absn.divide(g)), gig);
            }
            Expression rd;
            // If the GCD is equal to the denominator then do not show
            // the product form.
            if (absd.equals(g))
               rd = new IntegerNumber(absd);
            else {
               rd = new ComposedFunction(new IntegerNumber(absd.divide(g)), gig);
            }
            // When numerator and denominator both equal the gcd there is no product to show, and
            // the quotient step is skipped.
            if (!(rn instanceof IntegerNumber) || !(rd instanceof IntegerNumber))
               steps.addUnlessRepeat(new Quotient(rn, rd));
         }

         steps.addUnlessRepeat(reduced);
         if (reduced instanceof Fraction)
            frac = (Fraction)reduced;
         else
            return;
      } else
         frac = p;
      // An improper fraction is also shown as a mixed number.
      if (isImproper(frac))
         steps.addUnlessRepeat(new MixedNumber(frac));
      // The decimal form needs a nonzero denominator, as in appendCollectedTerms.
      if (frac.getDenominator().signum() != 0) {
         RealNumber2 r = NumberUtil.rationalToReal(frac);
         RealNumber2 f = r.multiply3(new IntegerNumber(frac.getDenominator()));
         if (r.isApproximate() || f.compare(new IntegerNumber(frac.getNumerator())) != 0) {
            replaceLastWith(steps, normalizer.roundResult(normalizer.roundForDisplay(r, false, true)));
         } else
            steps.addUnlessRepeat(r);
      }
   }

   /**
    * Appends the prime factorization of an integer, and then the steps that multiply it back out
    * through appendSimplified. A result that is still an IntegerNumber (for example a prime) or a
    * missing factorization adds nothing.
    */
   protected void appendFactorTerms(IntegerNumber p, ExpressionSet e, CalcContext context) {
      int[] factors = Factors.factorize(p);
      if (factors != null) {
         Expression result = Factors.rebuild(factors, p.sign());
         if (!(result instanceof IntegerNumber)) {
            e.addUnlessRepeat(result);
            appendSimplified(result, e, context);
         }
      }
   }

   /**
    * Only fractions and complex numbers get extra steps at the end of the chain; other numbers end
    * it as they are.
    */
   protected void appendNumberTerms(AbstractNumber n, ExpressionSet e) {
      if (n instanceof Fraction) {
         appendFractionTerms((Fraction) n, e);
      } else if (n instanceof ComplexNumber) {
         appendCollectedTerms((ComplexNumber) n, e);
      }
   }

   /**
    * Starts the chain for a number typed alone: an integer shows its factorization, and a mixed
    * number, decimal or complex number shows its exact rewrite (when one happened) and then the
    * usual passes. Number kinds not listed add nothing.
    */
   protected void appendNumberWithContext(AbstractNumber p, ExpressionSet e,
         CalcContext context) throws CalcException {
      Expression r = p;
      if (p instanceof IntegerNumber) {
         appendFactorTerms((IntegerNumber) p, e, context);
      } else if (p instanceof Fraction) {
         if (p instanceof MixedNumber) {
            r = simplifyMixedFraction((MixedNumber) p);
            if (r != p)
               e.addUnlessRepeat(r);
         }
         appendEvaluated(r, e, context);
      } else if (p instanceof DecimalNumber) {
         Expression d = simplifyDecimal((DecimalNumber) p);
         if (d != p)
            e.addUnlessRepeat(d);
         appendEvaluated(d, e, context);
      } else if (p instanceof ComplexNumber) {
         Expression c = simplifyComplex((ComplexNumber) p);
         if (c != p)
            e.addUnlessRepeat(c);
         appendEvaluated(c, e, context);
      }
   }

   /**
    * True when the numerator's magnitude is at least the denominator and the denominator is
    * nonzero: 7/3, -7/3 and 3/3 are improper, 2/3 and 5/0 are not.
    */
   protected boolean isImproper(final Fraction f) {
      BigInteger n = f.getNumerator(), d = f.getDenominator();
      return n.abs().compareTo(d) >= 0 && d.signum() != 0;
   }

   /**
    * Makes the one-time rewrites that come before the repeated passes. It resolves answer
    * variables, drops notation from numbers, spells out small factorials, and turns a percent
    * added to or taken from a value into a factor. A node is rebuilt only when one of its children
    * came back as a new object; otherwise the same instance is returned.
    */
   protected Expression evaluateOperand(Expression p, CalcContext context) {
      if (p instanceof BinaryNode) {
         BinaryNode b = (BinaryNode)p;
         Expression leftOper = (Expression)b.getLeft(), rightOper = (Expression)b.getRight();
         Expression l = evaluateOperand(leftOper, context);
         Expression r = evaluateOperand(rightOper, context);

         if (leftOper != l || rightOper != r) {
            // PercentSum and PercentDifference are tested before Product and Difference, so they
            // get the percent rewrite rather than the plain one.
            if (p instanceof PercentSum) {
               // x + p% becomes x * (100 + p)%
               Expression factor;
               // An integer percent has already become p/100 on the right, so 50 + 20% gives
               // 50·(120/100), by adding 100 to the numerator over the same denominator.
               if (r instanceof Fraction) {
                  Fraction fr = (Fraction) r;
                  factor = new Fraction(fr.getNumerator().add(BigInteger.valueOf(100L)),
                     fr.getDenominator());
               } else {
                  // A percent that is not an integer is written as (100 + p)% with the original
                  // percent operand.
                  Expression percent = ((PercentNode) rightOper).getOperand();
                  factor = new PercentNode(subtractOrAdd(new IntegerNumber(100L), percent));
               }
               p = new ComposedFunction(l, factor);
            }
            else if (p instanceof Product) {
               p = subtractOrAdd(l, r);
            }
            else if (p instanceof PercentDifference) {
               // x - p% becomes x * (100 - p)%
               Expression factor;
               // 50 - 20% gives 50·((100 - 20)/100), with the subtraction left unevaluated for the
               // next passes.
               if (r instanceof Fraction) {
                  Fraction fr = (Fraction) r;
                  factor = new Quotient(differenceOrSum(new IntegerNumber(100L),
                     new IntegerNumber(fr.getNumerator())),
                     new IntegerNumber(fr.getDenominator()));
               } else {
                  Expression percent = ((PercentNode) rightOper).getOperand();
                  factor = new PercentNode(differenceOrSum(new IntegerNumber(100L), percent));
               }
               p = new ComposedFunction(l, factor);
            }
            else if (p instanceof Difference) {
               p = differenceOrSum(l, r);
            }
            else if (p instanceof ComposedFunction) {
               p = new ComposedFunction(l, r, ((ComposedFunction) p).isExplicit());
            }
            else if (p instanceof Quotient) {
               // Two integer children form a Fraction at once, as in simplifyWithContext.
               if (l instanceof IntegerNumber && r instanceof IntegerNumber)
                  p = new Fraction((IntegerNumber) l, (IntegerNumber) r);
               else
                  p = new Quotient(l, r, ((Quotient) p).isExplicit());
            }
            else if (p instanceof PowerOpNode) {
               p = new PowerOpNode(l, r);
            }
         }
      }
      else if (p instanceof PrefixNode) {
         PrefixNode q = (PrefixNode)p;
         Node operand = q.getOperand();
         if (operand instanceof Expression) {
            Expression value = evaluateOperand((Expression) operand, context);
            // Percent is resolved whether or not the operand changed: 25% becomes 25/100 and
            // anything else becomes value·(1/100).
            if (q instanceof PercentNode) {
               if (value instanceof IntegerNumber)
                  p = new Fraction((IntegerNumber) value, new IntegerNumber(100L));
               else
                  p = new ComposedFunction(value, new Fraction(1, 100));
            }
            else if (q instanceof Factorial) {
               // small factorials are written out as products
               Expression product = p;
               boolean expanded = false;
               // Factorials from 3! to 10! are written out from 2 upward: 5! becomes ((2·3)·4)·5.
               // 1!, 2! and larger factorials are only rebuilt if their operand changed.
               if (value instanceof IntegerNumber) {
                  BigInteger n = ((IntegerNumber) value).getValue();
                  if (n.signum() > 0 && n.compareTo(BigInteger.TEN) <= 0) {
                     int count = n.intValue();
                     if (count > 2) {
                        ComposedFunction terms =
                           new ComposedFunction(IntegerNumber.TWO, IntegerNumber.THREE);
                        for (int k = 4; k <= count; k++)
                           terms = new ComposedFunction(terms, new IntegerNumber(k));
                        product = terms;
                        expanded = true;
                     }
                  }
               }
               // An expanded product replaces the Factorial even when the operand was unchanged.
               p = !expanded && operand != value ? new Factorial(value, q.getInfo()) : product;
            }
            else if (operand != value && q instanceof Reciprocal) {
               p = new Reciprocal(value);
            }
         }
      }
      else if (p instanceof NamedFunction) {
         // Among named functions only DerivativeNode is rebuilt here, with the same order mapping
         // as in simplifyWithContext; the others keep their old argument even if it would change.
         NamedFunction f = (NamedFunction)p;
         Node argument = f.getArgument();
         if (argument instanceof Expression) {
            Expression value = evaluateOperand((Expression) argument, context);
            if (argument != value && f instanceof DerivativeNode) {
               Expression order = ((DerivativeNode) f).getOrder();
               if (order.equivalent(IntegerNumber.TWO))
                  p = new AbsoluteValueNode(value);
               else if (order.equivalent(IntegerNumber.THREE))
                  p = new CubeRootFunction(value);
               else
                  p = new DerivativeNode(value, order);
            }
         }
      }
      else if (p instanceof AbstractNumber) {
         // simplifyNumber returns the same instance when there is no notation or location to drop,
         // so plain numbers do not count as changed.
         p = simplifyNumber((AbstractNumber) p);
      }
      else if (p instanceof GroupedExpression) {
         Expression inner = ((GroupedExpression) p).getContent();
         Expression value = evaluateOperand(inner, context);
         // A changed content is regrouped with the original group, so the grouping stays visible
         // after this first rewrite.
         if (inner != value)
            p = new GroupedExpression(value, ((GroupedExpression) p).getGroup());
      }
      else if (p instanceof AnswerVariable) {
         // An AnswerVariable without a value stays as it is.
         Expression value = ((AnswerVariable) p).getAnswer();
         // The answer variable is replaced by the stored answer.
         if (value != null)
            p = value;
      }
      return p;
   }

   /**
    * Builds l - r, but a negative second operand turns into an addition of its negation: x - (-3)
    * becomes x + 3, and x - Reciprocal(y) becomes x + y. A Reciprocal is read as negation, the way
    * simplifyWithContext resolves it.
    */
   protected Expression differenceOrSum(Expression l, Expression r) {
      // A negative second operand is turned into the addition of its
      // negation.
      if (r instanceof AbstractNumber) {
         AbstractNumber n = (AbstractNumber)r;
         if (n.sign() < 0)
            return new Product(l, n.negate());
      } else if (r instanceof Algebraic) {
         Algebraic<?> a = (Algebraic<?>)r;
         if (a.sign() < 0)
            return new Product(l, (Expression)a.negate().asNode());
      } else if (r instanceof Reciprocal)
         return new Product(l, ((Reciprocal)r).getOperand());
      return new Difference(l, r);
   }

   /**
    * Same shapes as addOperands for subtraction: m - n/d becomes (m·d - n)/d. Pairs without a
    * Ratio fall back to subtract().
    */
   protected Expression subtractOperands(Algebraic<?> l, Algebraic<?> r) {
      Expression e;
      if (l instanceof Monomial) {
         Monomial m = (Monomial)l;
         if (r instanceof Ratio) {
            Ratio ratio = (Ratio)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = distributeTerms(m, denominator.terms());
            e = new Quotient(differenceOrSum(cross, numerator), denominator);
         }
         else
            e = null;
      }
      else if (l instanceof Sum) {
         List<Monomial> terms = ((Sum)l).terms();
         if (r instanceof Ratio) {
            Ratio ratio = (Ratio)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = crossProduct(terms, denominator.terms());
            e = new Quotient(differenceOrSum(cross, numerator), denominator);
         }
         else
            e = null;
      }
      else if (l instanceof Ratio) {
         Ratio ratio = (Ratio)l;
         List<Monomial> terms = ratio.numerator().terms();
         if (r instanceof Monomial) {
            Monomial m = (Monomial)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = distributeTerms(m, denominator.terms());
            // With the Ratio on the left the numerator stays first: n/d - m becomes (n - m·d)/d.
            e = new Quotient(differenceOrSum(numerator, cross), denominator);
         }
         else if (r instanceof Sum) {
            Sum sum = (Sum)r;
            Sum numerator = ratio.numerator();
            Sum denominator = ratio.denominator();
            Expression cross = crossProduct(sum.terms(), denominator.terms());
            e = new Quotient(differenceOrSum(numerator, cross), denominator);
         }
         else if (r instanceof Ratio) {
            Ratio other = (Ratio)r;
            List<Monomial> otherTerms = other.numerator().terms();
            // Two Ratios subtract over the product of their denominators: a/b - c/d becomes (a·d -
            // b·c)/(b·d).
            Expression numerator = differenceOrSum(
               crossProduct(terms, other.denominator().terms()),
               crossProduct(ratio.denominator().terms(), otherTerms));
            Expression denominator = crossProduct(ratio.denominator().terms(),
               other.denominator().terms());
            e = new Quotient(numerator, denominator);
         }
         else
            e = null;
      }
      else
         e = null;
      if (e == null)
         e = l.subtract(r).asNode();
      if (e instanceof Algebraic)
         e = (Expression)((Algebraic<?>)e).asNode();
      else if (e instanceof us.evveno.algebra.roots.Expression)
         e = ((us.evveno.algebra.roots.Expression)e).fix();
      return e;
   }

   /**
    * The subtraction counterpart of addValues: two integers give il.subtract3(r), and the fraction
    * cases mirror addValues with the signs swapped. For example 2 - 1/3 becomes (2·3 - 1)/3.
    */
   protected Expression subtractValues(AbstractNumber l, AbstractNumber r)
      throws CalcException {
      Expression p;
      if (l instanceof IntegerNumber) {
         IntegerNumber il = (IntegerNumber)l;
         if (r instanceof IntegerNumber) {
            p = il.subtract3((IntegerNumber)r);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            IntegerNumber d = new IntegerNumber(fr.getDenominator());
            Expression numerator = differenceOrSum(new ComposedFunction(il, d),
               new IntegerNumber(fr.getNumerator()));
            p = new Quotient(numerator, d);
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            p = real.sign() == 0 ? new ComplexNumber(il, imag.negated())
               : new ComplexNumber(il.subtract3(real), imag.negated());
         } else if (r instanceof DecimalNumber) {
            // The integer is converted to the decimal's type before subtract2, so no intermediate
            // step is shown.
            p = r.convert(il).subtract2(r);
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof Fraction) {
         Fraction fl = (Fraction)l;
         BigInteger den = fl.getDenominator();
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            IntegerNumber d = new IntegerNumber(den);
            BinaryFunction numerator;
            // Subtracting a negative integer turns into addition: 1/3 - (-2) gives (1 + 2·3)/3,
            // and 1/3 - 2 gives (1 - 2·3)/3.
            if (ir.sign() < 0) {
               ComposedFunction scaled = new ComposedFunction(ir.negatedInteger(), d);
               numerator = new Product(new IntegerNumber(fl.getNumerator()), scaled);
            } else {
               ComposedFunction scaled = new ComposedFunction(ir, d);
               numerator = new Difference(new IntegerNumber(fl.getNumerator()), scaled);
            }
            p = new Quotient(numerator, d);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            BigInteger den2 = fr.getDenominator();
            BigInteger gcd = den.gcd(den2);
            if (gcd.compareTo(BigInteger.ONE) > 0) {
               if (den.equals(den2)) {
                  Expression numerator = differenceOrSum(new IntegerNumber(fl.getNumerator()),
                     new IntegerNumber(fr.getNumerator()));
                  p = new Quotient(numerator, new IntegerNumber(den));
               } else {
                  IntegerNumber scaleLeft = new IntegerNumber(den2.divide(gcd));
                  IntegerNumber scaleRight = new IntegerNumber(den.divide(gcd));
                  Expression left = !scaleLeft.isEqualTo(IntegerNumber.ONE)
                     ? new Quotient(new ComposedFunction(new IntegerNumber(fl.getNumerator()), scaleLeft),
                        new ComposedFunction(new IntegerNumber(den), scaleLeft))
                     : fl;
                  Expression right = !scaleRight.isEqualTo(IntegerNumber.ONE)
                     ? new Quotient(new ComposedFunction(new IntegerNumber(fr.getNumerator()), scaleRight),
                        new ComposedFunction(new IntegerNumber(den2), scaleRight))
                     : fr;
                  // Scaled to the least common denominator and left as a difference: 1/4 - 1/6
                  // gives (1·3)/(4·3) - (1·2)/(6·2).
                  p = new Difference(left, right);
               }
            } else {
               IntegerNumber d1 = new IntegerNumber(den);
               IntegerNumber d2 = new IntegerNumber(den2);
               ComposedFunction left = new ComposedFunction(new IntegerNumber(fl.getNumerator()), d2);
               BigInteger num2 = fr.getNumerator();
               BinaryFunction numerator;
               // A negative first denominator writes the second term as an addition of d1 times
               // the negated numerator, which has the same value as the difference.
               if (d1.sign() < 0) {
                  ComposedFunction right = new ComposedFunction(d1, new IntegerNumber(num2.negate()));
                  numerator = new Product(left, right);
               } else {
                  ComposedFunction right = new ComposedFunction(d1, new IntegerNumber(num2));
                  numerator = new Difference(left, right);
               }
               p = new Quotient(numerator, new ComposedFunction(d1, d2));
            }
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            // Subtracting a complex number negates its imaginary part, and only a nonzero real
            // part is subtracted.
            p = real.sign() == 0 ? new ComplexNumber(fl, imag.negated())
               : new ComplexNumber(fl.subtract3(real), imag.negated());
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof ComplexNumber) {
         ComplexNumber c = (ComplexNumber)l;
         RealNumber2 real = c.getReal();
         RealNumber2 imag = c.getImag();
         if (r instanceof IntegerNumber) {
            p = new ComplexNumber(real.subtract3((IntegerNumber)r), imag);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            // The real part is coerced to the fraction's form before subtract3.
            p = new ComplexNumber(fr.coerce(real).subtract3(fr), imag);
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c2 = (ComplexNumber)r;
            p = new ComplexNumber(real.subtract3(c2.getReal()), imag.subtract3(c2.getImag()));
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else
         throw new CalcException("Unexpected left value: "+l);
      return p;
   }

   /**
    * Runs simplifyWithContext until a pass returns the same instance, and records each pass whose
    * text differs from the one before. For 2 + 1/3 addValues yields (2·3 + 1)/3, later passes
    * multiply, add and form the Fraction 7/3, and the fraction steps then follow. The kind of the
    * last form picks the ending: number steps, polynomial factoring, or a numeric approximation.
    */
   protected void appendEvaluated(Expression e, ExpressionSet result, CalcContext context)
      throws CalcException {
      // Counts consecutive passes that return a new object with unchanged text. After more than 10
      // such passes the loop stops, so repeated rebuilding without a visible change cannot keep it
      // running.
      int matchStreak = 0;
      Expression e1 = e;
      Expression e2 = simplifyWithContext(e1, context);
      // The loop ends on an identity match, which is why simplifyWithContext must return the very
      // same object when nothing changes.
      while(e2 != e1) {
         if (!e1.toString().equals(e2.toString())) {
            result.addUnlessRepeat(e2);
            matchStreak = 0;
         }
         else if (++matchStreak > 10)
            // stop when the simplification no longer changes the text
            break;
         e1 = e2;
         e2 = simplifyWithContext(e2, context);
      }
      // e1 is the last form the loop kept; when the loop broke on the streak guard it can still be
      // one that would rebuild again.
      if (e1 instanceof AbstractNumber)
         appendNumberTerms((AbstractNumber)e1, result);
      else if (e1 instanceof Sum)
         appendSumWithContext((Sum)e1, result, context);
      else
         appendFactored(e1, result, context);
   }

   /**
    * Appends the input's numeric value, rounded for display and formatted as an approximation. Any
    * CalcException or RuntimeException from evaluation or formatting adds nothing.
    */
   protected void appendFactored(Expression p, ExpressionSet e, CalcContext context) {
      try {
         AbstractNumber value = normalizer.evaluateExpression(p, context);
         AbstractNumber rounded = normalizer.roundForDisplay(value, false, true);
         AbstractNumber result = normalizer.roundResult(rounded);
         e.addUnlessRepeat(normalizer.formatApproximation(null, value, rounded, result, context));
      } catch (CalcException | RuntimeException ex) {
         // no numeric value: the steps stay as they are
      }
   }

   /**
    * Multiplies two algebraic values into an unevaluated expansion. A Monomial is distributed over
    * a Sum of several terms, a Ratio's numerator, or each part of a Composite: 2x·(x + 1) gives
    * 2x·x + 2x·1. A Sum, Ratio or Composite on the left goes through multiplyPolynomial or
    * multiplyRatio. Anything left null falls back to Algebraic multiply.
    */
   protected Expression multiplyOperands(Algebraic<?> l, Algebraic<?> r) {
      Expression e = null;
      if (l instanceof Monomial) {
         Monomial m = (Monomial)l;
         // A single-term Sum is not distributed, so monomial times monomial-like values multiply
         // directly.
         if (r instanceof Sum && ((Sum)r).termCount() > 1) {
            e = distributeTerms(m, ((Sum)r).terms());
         } else if (r instanceof Ratio) {
            Ratio ratio = (Ratio)r;
            Expression numerator = distributeTerms(m, ratio.numerator().terms());
            e = new Quotient(numerator, ratio.denominator());
         } else if (r instanceof Composite) {
            Composite c = (Composite)r;
            Sum polynomial = c.polynomial();
            e = polynomial.termCount() > 0 ? distributeTerms(m, polynomial.terms()) : e;
            for (Ratio ratio : c.fractions()) {
               Expression numerator = distributeTerms(m, ratio.numerator().terms());
               Quotient q = new Quotient(numerator, ratio.denominator());
               e = e == null ? q : new Product(e, q);
            }
         } else
            e = null;
      } else if (l instanceof Sum) {
         e = multiplyPolynomial((Sum)l, r);
      } else if (l instanceof Ratio) {
         e = multiplyRatio((Ratio)l, r);
      } else if (l instanceof Composite) {
         // A Composite on the left multiplies its polynomial part and each fraction separately and
         // adds the pieces with Product.
         Composite c = (Composite)l;
         Sum polynomial = c.polynomial();
         if (polynomial.termCount() > 0)
            e = multiplyPolynomial(polynomial, r);
         for (Ratio ratio : c.fractions()) {
            Expression part = multiplyRatio(ratio, r);
            if (e != null)
               part = new Product(e, part);
            e = part;
         }
      } else
         e = null;
      if (e == null)
         e = l.multiply(r).asNode();
      if (e instanceof Algebraic)
         e = (Expression)((Algebraic<?>)e).asNode();
      else if (e instanceof us.evveno.algebra.roots.Expression)
         e = ((us.evveno.algebra.roots.Expression)e).fix();
      return e;
   }

   /**
    * Multiplication of two numbers. Two integers give il.multiply3(r), and fractions become one
    * quotient of products, so 2/3 · 4/5 becomes (2·4)/(3·5).
    */
   protected Expression multiplyValues(AbstractNumber l, AbstractNumber r)
      throws CalcException {
      Expression e;
      if (l instanceof IntegerNumber) {
         IntegerNumber il = (IntegerNumber)l;
         if (r instanceof IntegerNumber) {
            e = il.multiply3((IntegerNumber)r);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            IntegerNumber d = new IntegerNumber(fr.getDenominator());
            ComposedFunction numerator = new ComposedFunction(il, new IntegerNumber(fr.getNumerator()));
            e = new Quotient(numerator, d);
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            // An integer times a purely imaginary number keeps the real part at zero without a
            // multiplication.
            e = real.sign() == 0 ? new ComplexNumber(IntegerNumber.ZERO, il.multiply3(imag))
               : new ComplexNumber(il.multiply3(real), il.multiply3(imag));
         } else if (r instanceof DecimalNumber) {
            e = il.multiply3((DecimalNumber)r);
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof Fraction) {
         Fraction fl = (Fraction)l;
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            IntegerNumber d = new IntegerNumber(fl.getDenominator());
            // a/d·n is shown as (a·n)/d, and 2·(3/4) as (2·3)/4, before later passes evaluate the
            // numerator.
            ComposedFunction numerator = new ComposedFunction(new IntegerNumber(fl.getNumerator()), ir);
            e = new Quotient(numerator, d);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            IntegerNumber d1 = new IntegerNumber(fl.getDenominator());
            IntegerNumber d2 = new IntegerNumber(fr.getDenominator());
            ComposedFunction numerator = new ComposedFunction(new IntegerNumber(fl.getNumerator()),
               new IntegerNumber(fr.getNumerator()));
            e = new Quotient(numerator, new ComposedFunction(d1, d2));
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            e = real.sign() == 0 ? new ComplexNumber(IntegerNumber.ZERO, fl.multiply3(imag))
               : new ComplexNumber(fl.multiply3(real), fl.multiply3(imag));
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof ComplexNumber) {
         ComplexNumber c = (ComplexNumber)l;
         RealNumber2 real = c.getReal();
         RealNumber2 imag = c.getImag();
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            // A complex number times an integer or fraction scales both parts after coercing them
            // to the multiplier's form; a zero real part stays zero.
            e = real.sign() == 0
               ? new ComplexNumber(IntegerNumber.ZERO, ir.coerce(imag).multiply3(ir))
               : new ComplexNumber(ir.coerce(real).multiply3(ir), ir.coerce(imag).multiply3(ir));
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            e = real.sign() == 0
               ? new ComplexNumber(IntegerNumber.ZERO, fr.coerce(imag).multiply3(fr))
               : new ComplexNumber(fr.coerce(real).multiply3(fr), fr.coerce(imag).multiply3(fr));
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c2 = (ComplexNumber)r;
            RealNumber2 real2 = c2.getReal();
            RealNumber2 imag2 = c2.getImag();
            // Complex times complex: when both operands have one zero part, multiplyComplex gives
            // the value at once. Otherwise the product is written as a sum of partial products.
            // For example 3·(2 + 5i), with 3 as a complex of zero imaginary part, gives 3·2 +
            // 3·5i, and (2 + 3i)·4i gives 2·4i + 3i·4i.
            if (real.sign() == 0) {
               if (real2.sign() == 0) {
                  e = c.multiplyComplex(c2);
               } else if (imag2.sign() == 0) {
                  e = c.multiplyComplex(c2);
               } else {
                  ComposedFunction t1 = new ComposedFunction(
                     new ComplexNumber(IntegerNumber.ZERO, imag), real2);
                  ComposedFunction t2 = new ComposedFunction(
                     new ComplexNumber(IntegerNumber.ZERO, imag),
                     new ComplexNumber(IntegerNumber.ZERO, imag2));
                  e = new Product(t1, t2);
               }
            } else if (imag.sign() == 0) {
               // A purely real left operand times a purely imaginary or purely real right one is
               // multiplied at once.
               if (real2.sign() == 0) {
                  e = c.multiplyComplex(c2);
               } else if (imag2.sign() == 0) {
                  e = c.multiplyComplex(c2);
               } else {
                  ComposedFunction t1 = new ComposedFunction(real, real2);
                  ComposedFunction t2 = new ComposedFunction(real,
                     new ComplexNumber(IntegerNumber.ZERO, imag2));
                  e = new Product(t1, t2);
               }
            } else if (real2.sign() == 0) {
               ComposedFunction t1 = new ComposedFunction(real,
                  new ComplexNumber(IntegerNumber.ZERO, imag2));
               ComposedFunction t2 = new ComposedFunction(
                  new ComplexNumber(IntegerNumber.ZERO, imag),
                  new ComplexNumber(IntegerNumber.ZERO, imag2));
               e = new Product(t1, t2);
            } else if (imag2.sign() == 0) {
               ComposedFunction t1 = new ComposedFunction(real, real2);
               ComposedFunction t2 = new ComposedFunction(
                  new ComplexNumber(IntegerNumber.ZERO, imag), real2);
               e = new Product(t1, t2);
            } else {
               // (a + bi)(c + di) written out term by term
               ComposedFunction t1 = new ComposedFunction(real, real2);
               ComposedFunction t2 = new ComposedFunction(real,
                  new ComplexNumber(IntegerNumber.ZERO, imag2));
               ComposedFunction t3 = new ComposedFunction(
                  new ComplexNumber(IntegerNumber.ZERO, imag), real2);
               ComposedFunction t4 = new ComposedFunction(
                  new ComplexNumber(IntegerNumber.ZERO, imag),
                  new ComplexNumber(IntegerNumber.ZERO, imag2));
               Product s1 = new Product(t1, t2);
               Product s2 = new Product(s1, t3);
               e = new Product(s2, t4);
            }
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else
         throw new CalcException("Unexpected left value: "+l);
      return e;
   }

   /**
    * Divides two algebraic values by the kind of the dividend. A Composite divides its polynomial
    * part and each fraction separately and adds the pieces with Product. Anything left null falls
    * back to Algebraic division.
    */
   protected Expression divideOperands(Algebraic<?> l, Algebraic<?> r) {
      Expression e;
      if (l instanceof Monomial) {
         e = divideMonomial((Monomial)l, r);
      } else if (l instanceof Sum) {
         e = divideSum((Sum)l, r);
      } else if (l instanceof Ratio) {
         e = divideRatio((Ratio)l, r);
      } else if (l instanceof Composite) {
         Composite c = (Composite)l;
         Sum polynomial = c.polynomial();
         e = polynomial.termCount() > 0 ? divideSum(polynomial, r) : null;
         for (Ratio ratio : c.fractions()) {
            Expression part = divideRatio(ratio, r);
            if (e != null)
               part = new Product(e, part);
            e = part;
         }
      } else
         e = null;
      if (e == null)
         e = l.divide(r).asNode();
      if (e instanceof Algebraic)
         e = (Expression)((Algebraic<?>)e).asNode();
      else if (e instanceof us.evveno.algebra.roots.Expression)
         e = ((us.evveno.algebra.roots.Expression)e).fix();
      return e;
   }

   /**
    * Divides two numbers, the operation for a Quotient node of two numbers. Integer over integer
    * becomes an unreduced Fraction, 6/4 staying 6/4 for appendFractionTerms. Division by a
    * fraction multiplies by its flip, unevaluated: 2/(3/4) becomes (2·4)/3. Division by a complex
    * number clears the imaginary unit from the denominator.
    */
   protected Expression divideValues(AbstractNumber l, AbstractNumber r)
      throws CalcException {
      Expression e;
      if (l instanceof IntegerNumber) {
         IntegerNumber il = (IntegerNumber)l;
         if (r instanceof IntegerNumber) {
            e = new Fraction(il, (IntegerNumber)r);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            IntegerNumber n = new IntegerNumber(fr.getNumerator());
            ComposedFunction numerator = new ComposedFunction(il, new IntegerNumber(fr.getDenominator()));
            e = new Quotient(numerator, n);
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            // A purely imaginary divisor is cleared by multiplying top and bottom by i: 2/(3i)
            // becomes (2·i)/(3i·i).
            if (real.sign() == 0) {
               ComposedFunction numerator = new ComposedFunction(il, ComplexNumber.I);
               ComposedFunction denominator = new ComposedFunction(c, ComplexNumber.I);
               e = new Quotient(numerator, denominator);
            } else {
               // multiply by the conjugate
               ComplexNumber conj = new ComplexNumber(real, imag.negated());
               // A general complex divisor is cleared with its conjugate: 2/(1 + 2i) becomes (2·(1
               // - 2i))/((1 + 2i)·(1 - 2i)).
               ComposedFunction numerator = new ComposedFunction(il, conj);
               ComposedFunction denominator = new ComposedFunction(c, conj);
               e = new Quotient(numerator, denominator);
            }
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof Fraction) {
         Fraction fl = (Fraction)l;
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            IntegerNumber n = new IntegerNumber(fl.getNumerator());
            // (a/b)/n becomes a/(b·n): (1/2)/3 gives 1/(2·3).
            ComposedFunction denominator = new ComposedFunction(new IntegerNumber(fl.getDenominator()), ir);
            e = new Quotient(n, denominator);
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            IntegerNumber d1 = new IntegerNumber(fl.getDenominator());
            IntegerNumber n2 = new IntegerNumber(fr.getNumerator());
            // (a/b)/(c/d) becomes (a·d)/(b·c): (1/2)/(3/4) gives (1·4)/(2·3).
            ComposedFunction numerator = new ComposedFunction(new IntegerNumber(fl.getNumerator()),
               new IntegerNumber(fr.getDenominator()));
            e = new Quotient(numerator, new ComposedFunction(d1, n2));
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber)r;
            RealNumber2 real = c.getReal();
            RealNumber2 imag = c.getImag();
            if (real.sign() == 0) {
               ComposedFunction numerator = new ComposedFunction(fl, ComplexNumber.I);
               ComposedFunction denominator = new ComposedFunction(c, ComplexNumber.I);
               e = new Quotient(numerator, denominator);
            } else {
               ComplexNumber conj = new ComplexNumber(real, imag.negated());
               ComposedFunction numerator = new ComposedFunction(fl, conj);
               ComposedFunction denominator = new ComposedFunction(c, conj);
               e = new Quotient(numerator, denominator);
            }
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof ComplexNumber) {
         ComplexNumber c = (ComplexNumber)l;
         RealNumber2 real = c.getReal();
         RealNumber2 imag = c.getImag();
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            // A complex number over an integer or fraction divides both parts after coercing them
            // to the divisor's form.
            e = real.sign() == 0
               ? new ComplexNumber(IntegerNumber.ZERO, ir.coerce(imag).divide3(ir))
               : new ComplexNumber(ir.coerce(real).divide3(ir), ir.coerce(imag).divide3(ir));
         } else if (r instanceof Fraction) {
            Fraction fr = (Fraction)r;
            e = real.sign() == 0
               ? new ComplexNumber(IntegerNumber.ZERO, fr.coerce(imag).divide3(fr))
               : new ComplexNumber(fr.coerce(real).divide3(fr), fr.coerce(imag).divide3(fr));
         } else if (r instanceof ComplexNumber) {
            ComplexNumber c2 = (ComplexNumber)r;
            RealNumber2 real2 = c2.getReal();
            RealNumber2 imag2 = c2.getImag();
            if (real.sign() == 0) {
               if (real2.sign() == 0) {
                  // Two purely imaginary numbers divide to a real value: 6i/3i gives 2.
                  e = imag.divide3(imag2);
               } else if (imag2.sign() == 0) {
                  // A purely imaginary dividend over a real divisor keeps a zero real part: 6i/3
                  // gives 2i.
                  e = new ComplexNumber(IntegerNumber.ZERO, imag.divide3(real2));
               } else {
                  ComplexNumber conj = new ComplexNumber(real2, imag2.negated());
                  ComposedFunction numerator = new ComposedFunction(c, conj);
                  ComposedFunction denominator = new ComposedFunction(c2, conj);
                  e = new Quotient(numerator, denominator);
               }
            } else if (imag.sign() == 0) {
               if (real2.sign() == 0) {
                  // A real dividend over a purely imaginary divisor is multiplied by i on top and
                  // bottom.
                  ComposedFunction numerator = new ComposedFunction(real, ComplexNumber.I);
                  ComposedFunction denominator = new ComposedFunction(c2, ComplexNumber.I);
                  e = new Quotient(numerator, denominator);
               } else if (imag2.sign() == 0) {
                  e = real.divide3(real2);
               } else {
                  ComplexNumber conj = new ComplexNumber(real2, imag2.negated());
                  ComposedFunction numerator = new ComposedFunction(real, conj);
                  ComposedFunction denominator = new ComposedFunction(c2, conj);
                  e = new Quotient(numerator, denominator);
               }
            } else if (real2.sign() == 0) {
               ComposedFunction numerator = new ComposedFunction(c, ComplexNumber.I);
               ComposedFunction denominator = new ComposedFunction(c2, ComplexNumber.I);
               e = new Quotient(numerator, denominator);
            } else if (imag2.sign() == 0) {
               // A general complex number over a purely real divisor is converted and divided
               // directly, with no intermediate step.
               e = real2.convert(c).divide2(real2);
            } else {
               ComplexNumber conj = new ComplexNumber(real2, imag2.negated());
               ComposedFunction numerator = new ComposedFunction(c, conj);
               ComposedFunction denominator = new ComposedFunction(c2, conj);
               e = new Quotient(numerator, denominator);
            }
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else
         throw new CalcException("Unexpected left value: "+l);
      return e;
   }

   /**
    * Raises an algebraic value to a numeric exponent. Integer exponents are handled up to 20 in
    * size: 0 gives 1 and 1 returns the base. A fractional exponent applies only to a Monomial
    * whose polynomial coefficient has no radicals and a real rational part, and whose factors all have
    * exponent 1. Everything else returns null.
    */
   protected Expression expandPower(Algebraic<?> l, Algebraic<?> r) {
      Expression ep = l;
      Expression exponent = r.asNode();
      if (exponent instanceof IntegerNumber) {
         BigInteger n = ((IntegerNumber)exponent).getValue();
         // The bound is checked on the double value, so an exponent of any size is compared safely
         // before intValue is used.
         if (Math.abs(n.doubleValue()) <= 20.0) {
            int count = n.intValue();
            if (count == 0)
               return IntegerNumber.ONE;
            if (count != 1) {
               // Exponent -1 divides 1 by the base through divideMonomial, and 2 multiplies the base
               // out through multiplyOperands.
               if (count == -1)
                  ep = divideMonomial(new Monomial().normalize(), l);
               else if (count == 2)
                  ep = multiplyOperands(l, l);
               else {
                  // A negative exponent other than -1 raises the reciprocal base: x^-3 becomes
                  // (1/x)^3.
                  if (count < 0) {
                     l = l.reciprocal();
                     count = -count;
                  }
                  ep = ExpressionUtil.power(l, count);
               }
               if (ep instanceof Algebraic)
                  ep = (Expression)((Algebraic<?>)ep).asNode();
               else if (ep instanceof us.evveno.algebra.roots.Expression)
                  ep = ((us.evveno.algebra.roots.Expression)ep).fix();
            }
            return ep;
         }
      } else if (exponent instanceof Fraction) {
         Fraction fr = (Fraction)exponent;
         if (l instanceof Monomial && fr.getDenominator().signum() != 0) {
            Monomial m = (Monomial)l;
            us.evveno.algebra.roots.Expression coeff = m.coefficient();
            // A fractional exponent needs the monomial's coefficient to be a Polynomial with no
            // roots and a real rational coefficient. The coefficient is raised to the fraction's
            // numerator and put under a root whose index is the fraction's denominator, the
            // Polynomial(index, radicand) form factorPower also builds. For 4x with exponent 1/2
            // this gives Polynomial(2, 4) times x^(1/2).
            if (coeff instanceof Polynomial) {
               Polynomial pc = (Polynomial)coeff;
               if (pc.getRoots().size() > 0)
                  return null;
               us.evveno.algebra.roots.Expression scaled = us.evveno.algebra.roots.Expression.ONE;
               AbstractNumber rational = pc.getCoefficient();
               if (!(rational instanceof RealNumber2))
                  return null;
               // A coefficient of 1 adds no root, so x^(1/2) stays a bare factor.
               if (!NumberUtil.isOne(rational)) {
                  AbstractNumber raised = rational.pow(new IntegerNumber(fr.getNumerator()));
                  scaled = scaled.multiply(new Polynomial(fr.getDenominator().intValue(),
                     (RealNumber2)raised));
               }
               Monomial result = new Monomial(scaled);
               for (Map.Entry<ConstantDefinition, RealNumber2> me : m.factors().entrySet()) {
                  ConstantDefinition key = me.getKey();
                  RealNumber2 value = me.getValue();
                  // Any factor with an exponent other than 1 makes the result null, so only the
                  // exponents of such factors are multiplied by the fraction.
                  if (!NumberUtil.isOne(value))
                     return null;
                  result = result.addFactor(key, value.multiply3(fr));
               }
               return result.normalize();
            }
            return null;
         }
      }
      return null;
   }

   /**
    * Raises a number to a numeric power, often as a rewritten node rather than a value, and
    * returns null when it has no rewrite. An unreduced fraction exponent is first reduced in its
    * own step: 2^(2/4) becomes 2^(1/2). Integer bases handle integer and fraction exponents, and
    * fraction and complex bases handle only integer exponents.
    */
   protected Expression raisePower(AbstractNumber l, AbstractNumber r) throws CalcException {
      Expression base = l;
      Expression p = null;
      if (r instanceof Fraction) {
         Fraction fr = (Fraction)r;
         RealNumber2 reduced = fr.simplify3();
         if (fr != reduced)
            return new PowerOpNode(l, reduced);
      }
      if (l instanceof IntegerNumber) {
         IntegerNumber il = (IntegerNumber)l;
         // A base of 1 gives 1 for every exponent, complex exponents included.
         if (l.isEqualTo(IntegerNumber.ONE)) {
            p = IntegerNumber.ONE;
         } else if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            final int sign = ir.sign();
            if (sign > 0) {
               p = il.pow((AbstractNumber)ir);
            } else if (sign == 0) {
               // A zero exponent gives 1, including for a zero base.
               p = IntegerNumber.ONE;
            } else {
               IntegerNumber positive = ir.negatedInteger();
               // Exponent -1 gives a Fraction, 2^-1 → 1/2; other negatives give a quotient over
               // the positive power, 2^-3 → 1/(2^3).
               if (positive.isEqualTo(IntegerNumber.ONE))
                  p = new Fraction(IntegerNumber.ONE, il);
               else
                  p = new Quotient(IntegerNumber.ONE, new PowerOpNode(il, positive));
            }
         } else if (r instanceof Fraction) {
            // x^^(a/b) is written as the b-th root of x^^a
            Fraction fr = (Fraction)r;
            // The sign is removed first and restored at the end as 1 over the root, so 8^(-2/3)
            // becomes 1 over the index-3 root of 8^2.
            final int sign = fr.sign();
            if (sign < 0)
               fr = fr.negatedFraction();
            BigInteger numerator = fr.getNumerator();
            IntegerNumber index = new IntegerNumber(fr.getDenominator());
            if (!numerator.equals(BigInteger.ONE))
               base = new PowerOpNode(l, new IntegerNumber(numerator));
            DerivativeNode root;
            // Index 2 uses AbsoluteValueNode, as simplifyWithContext does for order 2: 9^(1/2)
            // becomes AbsoluteValueNode(9).
            if (index.isEqualTo(IntegerNumber.TWO))
               root = new AbsoluteValueNode(base);
            else
               root = new DerivativeNode(base, index);
            p = sign < 0 ? new Quotient(IntegerNumber.ONE, root) : root;
         } else if (r instanceof ComplexNumber) {
            // A complex exponent gives null, which keeps the power unchanged.
            p = null;
         } else
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof Fraction) {
         Fraction fl = (Fraction)l;
         Expression value = fl;
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            final int sign = ir.sign();
            if (sign > 0) {
               // Exponent 1 keeps the fraction itself. (2/3)^2 becomes 2^2/3^2, and (1/3)^2
               // becomes 1/(3^2).
               if (!ir.isEqualTo(IntegerNumber.ONE)) {
                  value = fl.getNumerator().equals(BigInteger.ONE)
                     ? new Quotient(IntegerNumber.ONE,
                        new PowerOpNode(new IntegerNumber(fl.getDenominator()), ir))
                     : new Quotient(new PowerOpNode(new IntegerNumber(fl.getNumerator()), ir),
                        new PowerOpNode(new IntegerNumber(fl.getDenominator()), ir));
               }
            } else if (sign == 0) {
               value = IntegerNumber.ONE;
            } else {
               // A negative exponent flips the fraction: (2/3)^-1 gives 3/2 and (2/3)^-2 gives
               // (3/2)^2.
               Fraction inverse = new Fraction(fl.getDenominator(), fl.getNumerator());
               IntegerNumber positive = ir.negatedInteger();
               if (positive.isEqualTo(IntegerNumber.ONE))
                  value = inverse;
               else
                  value = new PowerOpNode(inverse, positive);
            }
            p = value;
         } else if (!(r instanceof Fraction) && !(r instanceof ComplexNumber))
            throw new CalcException("Unexpected right value: "+r);
      } else if (l instanceof ComplexNumber) {
         Expression value = (ComplexNumber)l;
         if (r instanceof IntegerNumber) {
            IntegerNumber ir = (IntegerNumber)r;
            final int sign = ir.sign();
            // Squares and cubes of a complex base are spelled out as products; higher powers are
            // split by parity. z^4 becomes (z·z)^2 and z^5 becomes z·z^4, so each later pass
            // halves or reduces the exponent.
            if (sign > 0) {
               if (!ir.isEqualTo(IntegerNumber.ONE)) {
                  // Squares and cubes are written out as products, which the next pass multiplies
                  // with multiplyValues.
                  if (ir.isEqualTo(IntegerNumber.TWO)) {
                     value = new ComposedFunction(value, value);
                  } else if (ir.isEqualTo(IntegerNumber.THREE)) {
                     value = new ComposedFunction(new ComposedFunction(value, value), value);
                  } else {
                     BigInteger n = ir.getValue();
                     if (!n.testBit(0)) {
                        // z^^2k = (z * z)^^k
                        ComposedFunction square = new ComposedFunction(value, value);
                        value = new PowerOpNode(square, new IntegerNumber(n.shiftRight(1)));
                     } else {
                        // z^^(2k+1) = z * z^^2k
                        PowerOpNode even = new PowerOpNode(value,
                           new IntegerNumber(n.subtract(BigInteger.ONE)));
                        value = new ComposedFunction(value, even);
                     }
                  }
               }
            } else if (sign == 0) {
               // A zero exponent gives 1 for a complex base as well.
               value = IntegerNumber.ONE;
            } else {
               // A negative exponent puts the positive power under 1: z^-1 becomes 1/z and z^-2
               // becomes 1/(z^2).
               IntegerNumber positive = ir.negatedInteger();
               if (positive.isEqualTo(IntegerNumber.ONE)) {
                  value = new Quotient(IntegerNumber.ONE, value);
               } else {
                  PowerOpNode power = new PowerOpNode(value, positive);
                  value = new Quotient(IntegerNumber.ONE, power);
               }
            }
            p = value;
         } else if (!(r instanceof Fraction) && !(r instanceof ComplexNumber))
            throw new CalcException("Unexpected right value: "+r);
      } else
         throw new CalcException("Unexpected left value: "+l);
      return p;
   }

}
