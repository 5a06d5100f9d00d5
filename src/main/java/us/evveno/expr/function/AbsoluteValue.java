/*
 * Computes abs of numbers through computeAbs, which both the shared EVALUATOR and evaluateNumeric
 * call, and folds a numeric argument into its value when simplifying. A non-numeric argument stays
 * inside a new abs node, and the derivative is built from the argument's derivative, the argument
 * and this node.
 */
package us.evveno.expr.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.ComplexNumber2;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.function.AbstractFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Evaluator;
import us.evveno.function.Quotient;
import us.evveno.parser.FunctionToken;

/**
 * The absolute value abs(x), which is the modulus of a complex number: abs(3+4i) = 5.
 */
public class AbsoluteValue extends AbstractFunction {

    public static final Evaluator EVALUATOR = new Evaluator() {
        @Override
        public AbstractNumber apply(AbstractNumber n) {
            return computeAbs(n);
        }
    };

    public AbsoluteValue(Expression argument) {
        super("abs", argument);
    }

    public AbsoluteValue(Expression argument, FunctionToken token) {
        super("abs", argument, token);
    }

    /**
     * The modulus: a real number without its sign, the magnitude of a polar number, and the
     * square root of re^2+im^2 otherwise, which is exact where that is a perfect square.
     */
    public static RealNumber2 computeAbs(AbstractNumber n) {
        // ComplexNumber2 is checked before ComplexNumber, and its sign is normalized before the
        // magnitude is read.
        if (n instanceof ComplexNumber2) {
            return ((ComplexNumber2) n).normalizeSign().getMagnitude();
        } else if (n instanceof ComplexNumber) {
            RealNumber2 re = ((ComplexNumber) n).getReal();
            RealNumber2 im = ((ComplexNumber) n).getImag();
            RealNumber2 square = re.multiply3(re).add3(im.multiply3(im));
            // For 3+4i the sum of squares is 25; it is handed to an AbsoluteValueNode evaluated
            // with no context, and that value is returned.
            return (RealNumber2) new AbsoluteValueNode(square).evaluateNumeric(null);
        } else if (n instanceof RealNumber2) {
            return n.sign() < 0 ? ((RealNumber2) n).negated() : (RealNumber2) n;
        }
        // Any other number goes through double, so its result is not exact.
        return NumberUtil.fromDouble(Math.abs(NumberUtil.toDouble(n)));
    }

    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        // Only the argument's value at the point is used.
        return new LimitValue(evaluateNumeric(argument.getValue()));
    }

    /**
     * The chain rule for |u|: u' * u / |u|.
     */
    @Override
    protected Expression derive(Expression arg) {
        // The product of the argument's derivative and the argument, built with the explicit
        // factory, is divided by this node.
        return Quotient.EXPRESSION_COMBINER.create(ComposedFunction.EXPLICIT_FACTORY.create(arg, argument), this);
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        return computeAbs(n);
    }

    @Override
    protected Expression simplify(Expression arg) {
        return arg instanceof AbstractNumber ? computeAbs((AbstractNumber) arg) : new AbsoluteValue(arg);
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new AbsoluteValue(arg);
    }
}
