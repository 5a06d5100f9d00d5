/*
 * Adds a percentage of the left operand to that operand. With the right operand as a fraction,
 * 200+10% gives 200 + 200*0.1 = 220. Numbers fold through NUMBER_ADDER, and limits and derivatives
 * are taken on expanded. combine builds left together with the composition of left and right
 * through EXPRESSION_COMBINER.
 */
package us.evveno.expr.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Product;
import us.evveno.parser.Span;

/**
 * A percentage added to a value, a+b%, which is a plus b percent of a: 200+10% = 220.
 */
public class PercentSum extends Product {

    public static final NumberOperation NUMBER_ADDER = new NumberOperation() {
        @Override
        public AbstractNumber calculate(AbstractNumber left, AbstractNumber right) {
            // Example: left 50 and right 0.2 give 50 + 10 = 60; a negative right lowers the
            // result.
            return left.add2(left.multiply2(right));
        }
    };

    public PercentSum(Expression left, Expression right) {
        super(left, right);
    }

    public PercentSum(Expression left, Expression right, Span info) {
        super(left, right, info);
    }

    /**
     * a + a*b%, the sum that this stands for.
     */
    protected Expression expanded() {
        // Rebuilt from the current operands on every call; only limitAt and derivative use it.
        return new Product(left, new ComposedFunction(left, right));
    }

    @Override
    protected NumberOperation getOperation() {
        return NUMBER_ADDER;
    }

    @Override
    protected Expression combine(Expression left, Expression right) {
        return EXPRESSION_COMBINER.create(left, ComposedFunction.EXPLICIT_FACTORY.create(left, right));
    }

    @Override
    protected Expression withOperands(Expression left, Expression right) {
        return new PercentSum(left, right);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return expanded().limitAt(point);
    }

    @Override
    public Expression derivative(Variable var) {
        return expanded().derivative(var);
    }
}
