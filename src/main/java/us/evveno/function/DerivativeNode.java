package us.evveno.function;

import java.math.BigInteger;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.parser.FunctionToken;

/**
 * The root of the given order, such as the cube root for order 3. AbsoluteValueNode is the square
 * root and CubeRootFunction the cube root.
 */
public class DerivativeNode extends AbstractFunction {
    protected Expression order;

    public DerivativeNode(Expression argument, Expression order) {
        super("root", argument);
        this.order = order;
    }

    public DerivativeNode(Expression argument, Expression order, FunctionToken token) {
        super("root", argument, token);
        this.order = order;
    }

    public Expression getOrder() {
        return order;
    }

    @Override
    public String format2(boolean parseInput) {
        return name + "[" + order.format2(parseInput) + "](" + argument.format2(parseInput) + ")";
    }

    @Override
    public void appendTo(StringBuilder builder, int priority) {
        builder.append(name).append("[");
        order.appendTo(builder, 0);
        builder.append("](");
        argument.appendTo(builder, 0);
        builder.append(")");
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext context) {
        return evaluateWithContext(argument.evaluateNumeric(context), context);
    }

    /**
     * The order is evaluated in the context. A perfect power of an integer gives its exact
     * integer root, so the square root of 16 is 4; other values are raised to 1/order, which
     * gives 2i for the square root of -4.
     */
    protected AbstractNumber evaluateWithContext(AbstractNumber n, CalcContext context) {
        AbstractNumber k = order.evaluateNumeric(context);
        if (!NumberUtil.isInteger(k)) {
            return n.pow(IntegerNumber.ONE.divide2(k));
        }
        int index = NumberUtil.toIntegerNumber(k).getValue().intValue();
        if (n instanceof IntegerNumber && index > 0) {
            BigInteger value = ((IntegerNumber) n).getValue();
            // An odd root of a negative integer is the negated root of its absolute value.
            if (value.signum() >= 0 || (index & 1) == 1) {
                BigInteger root = BigInteger.valueOf(Math.round(Math.pow(value.abs().doubleValue(), 1.0 / index)));
                if (root.pow(index).equals(value.abs())) {
                    return new IntegerNumber(value.signum() < 0 ? root.negate() : root);
                }
            }
        }
        return n.pow(new Fraction(1, index));
    }

    @Override
    protected AbstractNumber evaluateNumeric(AbstractNumber n) {
        return evaluateWithContext(n, null);
    }

    @Override
    protected LimitValue evaluate(LimitValue argument, LimitPoint limit) {
        return new LimitValue(evaluateNumeric(argument.getValue()));
    }

    /**
     * The chain rule for x^(1/n): u' / (n * root(u)^(n-1)).
     */
    @Override
    protected Expression derive(Expression arg) {
        Expression power = new PowerOpNode(this, Difference.EXPRESSION_COMBINER.create(order, IntegerNumber.ONE));
        return Quotient.EXPRESSION_COMBINER.create(arg, ComposedFunction.EXPLICIT_FACTORY.create(order, power));
    }

    @Override
    protected Expression simplify(Expression arg) {
        if (arg instanceof AbstractNumber && order instanceof AbstractNumber) {
            return evaluateNumeric((AbstractNumber) arg);
        }
        return withArgument(arg);
    }

    /**
     * Orders 2 and 3 give AbsoluteValueNode and CubeRootFunction, other orders DerivativeNode.
     */
    @Override
    protected Expression withArgument(Expression arg) {
        if (order.equivalent(IntegerNumber.TWO)) {
            return new AbsoluteValueNode(arg);
        } else if (order.equivalent(IntegerNumber.THREE)) {
            return new CubeRootFunction(arg);
        }
        return new DerivativeNode(arg, order);
    }
}
