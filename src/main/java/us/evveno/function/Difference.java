/*
 * Subtracts one number expression from another. getOperation gives NUMBER_SUBTRACTOR for
 * evaluating two numbers. combine and derivative both go through EXPRESSION_COMBINER, which folds
 * numbers and drops zeros before it builds a new node. The limit is the limit of the left side
 * minus the limit of the right side.
 */
package us.evveno.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.function.OperatorFactory;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.PowerNode;
import us.evveno.parser.Span;

/**
 * The difference of two number expressions, left - right.
 */
public class Difference extends BinaryFunction implements PowerNode<Expression, AbstractNumber> {

    public static final NumberOperation NUMBER_SUBTRACTOR = new NumberOperation() {
        @Override
        public AbstractNumber calculate(AbstractNumber left, AbstractNumber right) {
            return left.subtract2(right);
        }
    };

    /**
     * Two numbers are subtracted; subtracting zero gives the left side, and zero minus a term its
     * negation.
     */
    public static final OperatorFactory EXPRESSION_COMBINER = new OperatorFactory() {
        @Override
        public Expression create(Expression left, Expression right) {
            // Checked first, so two numbers always fold into one. Only after that are zero sides
            // tested, so 5 - 0 gives the result of subtract2 rather than the left side.
            if (left instanceof AbstractNumber && right instanceof AbstractNumber) {
                return ((AbstractNumber) left).subtract2((AbstractNumber) right);
            } else if (NumberUtil.isZero(right)) {
                return left;
            } else if (NumberUtil.isZero(left)) {
                // Zero minus a term goes through the negator, which cancels a double negation, so
                // 0 - (-x) gives x rather than a new negation node.
                return Reciprocal.EXPRESSION_NEGATOR.negate(right);
            }
            return new Difference(left, right);
        }
    };

    public Difference(Expression left, Expression right) {
        super(left, right);
    }

    public Difference(Expression left, Expression right, Span info) {
        super(left, right, info);
    }

    @Override
    public String getOperator() {
        return "-";
    }

    @Override
    public int precedence() {
        return 120;
    }

    @Override
    protected NumberOperation getOperation() {
        return NUMBER_SUBTRACTOR;
    }

    @Override
    protected Expression combine(Expression left, Expression right) {
        return EXPRESSION_COMBINER.create(left, right);
    }

    @Override
    protected Expression withOperands(Expression left, Expression right) {
        return new Difference(left, right);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return left.limitAt(point).subtract(right.limitAt(point));
    }

    @Override
    public Expression derivative(Variable var) {
        // (u - v)' = u' - v'. Because the combiner is used, a zero derivative on the right is
        // dropped, and a zero derivative on the left turns the result into a negation.
        return EXPRESSION_COMBINER.create(left.derivative(var), right.derivative(var));
    }
}
