/*
 * Multiplies two number expressions. The two ProductFactory instances fold constants and drop
 * factors of one or zero while building, the explicit flag picks the printed sign and precedence,
 * and the limit and derivative follow the product rules.
 */
package us.evveno.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.function.OperatorFactory;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.RelationalNode;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;

/**
 * The product of two number expressions. explicit is false for a product written without a sign,
 * as in 2x; it picks the sign and the precedence.
 */
public class ComposedFunction extends BinaryFunction implements RelationalNode<Expression, AbstractNumber> {

    /**
     * Used by BinaryFunction.evaluateNumeric to multiply the two evaluated operands.
     */
    public static final NumberOperation NUMBER_MULTIPLIER = new NumberOperation() {
        @Override
        public AbstractNumber calculate(AbstractNumber left, AbstractNumber right) {
            return left.multiply2(right);
        }
    };

    /**
     * IMPLICIT_FACTORY builds products written without a sign, as in 2x; EXPLICIT_FACTORY builds
     * products written with the sign. Derivatives here and in TrigonometricFunction use the
     * explicit one.
     */
    public static final OperatorFactory IMPLICIT_FACTORY = new ProductFactory(false);
    public static final OperatorFactory EXPLICIT_FACTORY = new ProductFactory(true);

    /**
     * Picks the operator symbol and the precedence, and is kept by withOperands and combine.
     */
    protected boolean explicit;

    public ComposedFunction(Expression left, Expression right) {
        this(left, right, true);
    }

    public ComposedFunction(Expression left, Expression right, boolean explicit) {
        super(left, right);
        this.explicit = explicit;
    }

    public ComposedFunction(Expression left, Expression right, Span info) {
        super(left, right, info);
        // A product parsed without a sign has a Span marked implicit, so this node is not
        // explicit.
        this.explicit = !info.implicit;
    }

    @Override
    public String getOperator() {
        return explicit ? SymbolTable.MULTIPLY.symbol() : SymbolTable.IMPLICIT_MULTIPLY.symbol();
    }

    /**
     * Explicit products get 130 and implicit ones 140.
     */
    @Override
    public int precedence() {
        // The implicit form binds tighter, as in Multiplication.
        return explicit ? 130 : 140;
    }

    public boolean isExplicit() {
        return explicit;
    }

    @Override
    public boolean isImplicit() {
        return !explicit;
    }

    @Override
    protected NumberOperation getOperation() {
        return NUMBER_MULTIPLIER;
    }

    @Override
    protected Expression combine(Expression left, Expression right) {
        // The factory that matches this node's form, so simplifying 2x keeps it written without a
        // sign.
        return explicit ? EXPLICIT_FACTORY.create(left, right) : IMPLICIT_FACTORY.create(left, right);
    }

    @Override
    protected Expression withOperands(Expression left, Expression right) {
        return new ComposedFunction(left, right, explicit);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        // The limit of each factor, multiplied through LimitValue.multiply.
        return left.limitAt(point).multiply(right.limitAt(point));
    }

    /**
     * The product rule: (uv)' = u'v + uv'.
     */
    @Override
    public Expression derivative(Variable var) {
        // Each term goes through EXPLICIT_FACTORY, so zero derivatives vanish. For 3·x, the term
        // 0·x folds to 0 and 3·1 folds to 3, and the two terms are then summed.
        return Product.EXPRESSION_COMBINER.create(
                EXPLICIT_FACTORY.create(left.derivative(var), right),
                EXPLICIT_FACTORY.create(left, right.derivative(var)));
    }

    /**
     * Two numbers are multiplied; a factor of zero gives zero and a factor of one is dropped.
     */
    protected static class ProductFactory implements OperatorFactory {
        /**
         * Passed to each ComposedFunction this factory makes.
         */
        private final boolean explicit;

        protected ProductFactory(boolean explicit) {
            this.explicit = explicit;
        }

        @Override
        public Expression create(Expression left, Expression right) {
            // Two numbers are multiplied at once, so 2 and 3 give 6.
            if (left instanceof AbstractNumber && right instanceof AbstractNumber) {
                return ((AbstractNumber) left).multiply2((AbstractNumber) right);
            } else if (NumberUtil.isZero(left) || NumberUtil.isZero(right)) {
                return IntegerNumber.ZERO;
            } else if (NumberUtil.isOne(left)) {
                return right;
            } else if (NumberUtil.isOne(right)) {
                return left;
            }
            // No folding applies, so a node is built in the factory's form.
            return new ComposedFunction(left, right, explicit);
        }
    }
}
