/*
 * Computes n! as a postfix operator on a number expression. Natural numbers from 0 to LIMIT are
 * multiplied out exactly in BigInteger, and every other value, whether a fraction, a negative or a
 * larger integer, is passed as n+1 to GammaFunction. Evaluation, limits and folding in asNode all
 * go through compute, while derive builds the derivative from a digamma term.
 */
package us.evveno.expr.function;

import java.math.BigInteger;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Product;
import us.evveno.function.TrigFunction;
import us.evveno.parser.Marker;
import us.evveno.special.DigammaFunction;
import us.evveno.special.GammaFunction;

/**
 * The factorial n!, written after its operand. A natural number up to LIMIT gives the exact
 * product 1*2*...*n; any other number gives gamma(n+1).
 */
public class Factorial extends TrigFunction {
    /**
     * Largest integer that is still multiplied out exactly; 1001 and above go through gamma. The
     * bound also keeps intValue in the loop exact.
     */
    private static final int LIMIT = 1000;

    public Factorial(Expression operand) {
        super(operand);
    }

    public Factorial(Expression operand, Marker info) {
        super(operand, info);
    }

    public static AbstractNumber compute(AbstractNumber n) {
        if (NumberUtil.isInteger(n)) {
            BigInteger value = NumberUtil.toIntegerNumber(n).getValue();
            // Example: 5 passes, and the loop gives 2*3*4*5 = 120; 0 and 1 skip the loop and give
            // 1; -3 or 2.5 fall through to gamma.
            if (value.signum() >= 0 && value.compareTo(BigInteger.valueOf(LIMIT)) <= 0) {
                BigInteger result = BigInteger.ONE;
                for (int i = 2; i <= value.intValue(); i++) {
                    result = result.multiply(BigInteger.valueOf(i));
                }
                return new IntegerNumber(result);
            }
        }
        // For 2.5 this evaluates gamma(3.5).
        return new GammaFunction(n.add2(IntegerNumber.ONE)).evaluateNumeric((CalcContext) null);
    }

    @Override
    public String getOperator() {
        return "!";
    }

    @Override
    public boolean isPrefix() {
        return false;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return compute(operand.evaluateNumeric(ctx));
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    protected LimitValue evaluate(LimitValue operand, LimitPoint limit) {
        // The limit is the factorial at the operand's limit value, with no distinction between
        // sides.
        return new LimitValue(compute(operand.getValue()));
    }

    /**
     * (u!)' = u! * digamma(u+1) * u'.
     */
    @Override
    protected Expression derive(Expression arg) {
        Expression digamma = new DigammaFunction(Product.EXPRESSION_COMBINER.create(operand, IntegerNumber.ONE));
        // This node itself serves as the u! factor; the nested composition joins it with the
        // digamma term and then with the operand's derivative arg.
        return ComposedFunction.EXPLICIT_FACTORY.create(ComposedFunction.EXPLICIT_FACTORY.create(this, digamma), arg);
    }

    @Override
    protected Expression withArgument(Expression operand) {
        return new Factorial(operand);
    }

    @Override
    public Expression asNode() throws CalcException {
        Expression op = operand.asNode();
        // Folds to a number only when the simplified operand is one; otherwise a new factorial
        // wraps the simplified operand.
        return op instanceof AbstractNumber ? compute((AbstractNumber) op) : new Factorial(op);
    }

    @Override
    @SneakyThrows
    public Node simplify() {
        // SneakyThrows lets a CalcException from asNode pass out unchecked, since simplify
        // declares none.
        return asNode();
    }
}
