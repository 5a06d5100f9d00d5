/*
 * Natural logarithm node. LOG_OPERATOR computes the value in double precision: a ComplexNumber for
 * complex or negative input, otherwise a RealNumber. Both numeric evaluation and limits go through
 * it. simplify cancels ln against e and exp: ln e gives 1, ln(exp u) gives u, and a polynomial
 * that is a single term over base e gives the entry stored for e. As a Transformer, toEquality
 * turns ln(argument) = t into argument = e^t.
 */
package us.evveno.function;

import java.util.SortedMap;

import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Transformer;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.function.Expression;
import us.evveno.algebra.roots.Polynomial;
import us.evveno.algebra.sets.EmptySet;
import us.evveno.parser.FunctionToken;

/**
 * The natural logarithm function
 */
public class LnFunction extends AbstractFunction implements Transformer
{
    public static final Evaluator LOG_OPERATOR = new Evaluator() {

        @Override
        public AbstractNumber apply(final AbstractNumber arg) {
            AbstractNumber result;
            if (arg instanceof ComplexNumber) {
                // Complex input takes the principal branch, ln|z| + i·atan2(y, x). For example, z
                // = -1 + 0i gives r=1, ln=0 and theta=π, so the result is iπ.
                final double x = NumberUtil.toDouble(((ComplexNumber) arg).getReal());
                final double y = NumberUtil.toDouble(((ComplexNumber) arg).getImag());
                final double r = Math.hypot(x, y);
                final double theta = Math.atan2(y, x);
                double ln = Math.log(r);
                // A magnitude within 1E-14 of zero is set to exactly zero, so a unit modulus gives
                // a real part of 0 rather than rounding noise.
                if (Math.abs(ln) < 1E-14) {
                    ln = 0D;
                }
                result = new ComplexNumber(new RealNumber(ln), new RealNumber(theta));
            }
            else {
                double ln;
                final double val = NumberUtil.toDouble(arg);
                // A negative real gives ln|val| + iπ. For example, -1 gives 0 + iπ.
                if (val < 0D) {
                    ln = Math.log(-val);
                    if (Math.abs(ln) < 1E-14) {
                        ln = 0D;
                    }
                    result = new ComplexNumber(new RealNumber(ln), ConstantNode.PI);
                }
                else {
                    // Within 0.01 of 1, log1p is applied to arg - 1, with the subtraction done in
                    // the number type, which keeps precision that Math.log would lose there. For
                    // example, 1.001 becomes log1p(0.001). Zero falls to Math.log and gives
                    // negative infinity.
                    if (Math.abs(val - 1D) < 0.01D) {
                        ln = Math.log1p(NumberUtil.toDouble(arg.subtract2(IntegerNumber.ONE)));
                    }
                    else {
                        ln = Math.log(val);
                    }
                    if (Math.abs(ln) < 1E-14) {
                        ln = 0D;
                    }
                    result = new RealNumber(ln);
                }
            }
            return result;
        }
    };

    public LnFunction(final Expression argument) {
        super("ln", argument);
    }

    public LnFunction(final Expression argument, final FunctionToken token) {
        super("ln", argument, token);
    }

    @Override
    protected LimitValue evaluate(final LimitValue argument, final LimitPoint limit) {
        // Evaluate to negative infinity if the limit is on the right side
        return (NumberUtil.isZero(argument.getValue())) ?
            (limit.isRight() ? LimitValue.NEG_INFINITY : LimitValue.NAN) :
            new LimitValue(LOG_OPERATOR.apply(argument.getValue()));
    }

    @Override
    protected Expression derive(Expression arg) {
        // Forms arg / argument, which is u'/u when arg is the argument's derivative. A zero arg
        // gives 0 at once.
        return (NumberUtil.isZero(arg)) ? IntegerNumber.ZERO : new Quotient(arg, this.argument);
    }

    @Override
    protected AbstractNumber evaluateNumeric(final AbstractNumber arg) {
        return LOG_OPERATOR.apply(arg);
    }

    @Override
    public Equality toEquality(final Expression t) {
        // A right side that is exactly 1 gives argument = e. Any other t gives argument = exp(t).
        return (t instanceof AbstractNumber) && NumberUtil.isOne(t) ?
            new Equality(argument, EulerConstant.E) :
            new Equality(argument, new Exponential(t));
    }

    /**
     * Simplifies the expression.
     */
    @Override
    protected Expression simplify(Expression arg) throws CalcException {
        if (arg instanceof AbstractExpression) {
            // ln e = 1.
            if (arg instanceof EulerConstant) {
                return IntegerNumber.ONE;
            }
        }
        else if (arg instanceof Polynomial) {
            final Polynomial ply = (Polynomial) arg;
            // Reduces only a polynomial with a unit coefficient, no roots and a single term whose
            // base is e. It returns that term's stored entry as a node.
            if (NumberUtil.isOne(ply.getCoefficient()) && (ply.getRoots().size() == 0)) {
                final SortedMap<AbstractExpression, us.evveno.algebra.roots.Expression> terms = ply.getTerms();
                if (terms.size() == 1) {
                    AbstractExpression base = terms.firstKey();
                    if (base instanceof EulerConstant) {
                        return terms.get(base).asNode();
                    }
                }
            }
        }
        else if (arg instanceof Exponential) {
            // ln(exp u) = u.
            return ((Exponential) arg).getArgument();
        }

        // When no rule applies, a new ln node wraps the already simplified argument.
        return new LnFunction(arg);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new LnFunction(arg);
    }

    @Override
    public Equality defaultEquality() {
        return new Equality(argument, EmptySet.INSTANCE);
    }
}
