package us.evveno.expr.trigonometry;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.AbstractFunction;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.function.ComposedFunction;
import us.evveno.function.PowerOpNode;
import us.evveno.parser.FunctionToken;

/**
 * Base for the functions of one real argument that are computed in double precision: the
 * trigonometric functions, their inverses and the hyperbolic functions. A subclass gives the value
 * at a double, the derivative at the argument and a copy for another argument; this class applies
 * the chain rule, folds exact values when simplifying and takes a limit through the value.
 */
public abstract class TrigonometricFunction extends AbstractFunction {

    public TrigonometricFunction(String name, Expression argument, FunctionToken token) {
        super(name, argument, token);
    }

    /**
     * The value at x, as java.lang.Math gives it.
     */
    protected abstract double apply(double x);

    /**
     * The derivative of the function at x: cos x for sin x.
     */
    protected abstract Expression derivativeAt(Expression x);

    /**
     * The exact value at a number, or null when there is none.
     */
    protected RealNumber2 exactValue(AbstractNumber n) {
        return null;
    }

    /**
     * The argument as a double.
     */
    protected double toDouble(AbstractNumber n) {
        return NumberUtil.toDouble(n);
    }

    /**
     * The number that a value of apply stands for.
     */
    protected AbstractNumber toNumber(double value) {
        return new RealNumber(value);
    }

    protected static Expression square(Expression x) {
        return new PowerOpNode(x, IntegerNumber.TWO);
    }

    protected static Expression sqrt(Expression x) {
        return new AbsoluteValueNode(x);
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        RealNumber2 exact = exactValue(n);
        return exact != null ? exact : toNumber(apply(toDouble(n)));
    }

    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        return new LimitValue(evaluateNumeric(argument.getValue()));
    }

    /**
     * Chain rule: f(u)' = f'(u)*u'.
     */
    @Override
    protected Expression derive(Expression inner) {
        return NumberUtil.isZero(inner) ? IntegerNumber.ZERO
                : ComposedFunction.EXPLICIT_FACTORY.create(derivativeAt(argument), inner);
    }

    /**
     * A number with an exact value folds to it; anything else stays a node, as ln 2 does.
     */
    @Override
    protected Expression simplify(Expression arg) {
        RealNumber2 exact = arg instanceof AbstractNumber ? exactValue((AbstractNumber) arg) : null;
        return exact != null ? exact : withArgument(arg);
    }
}
