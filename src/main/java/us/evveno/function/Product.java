/*
 * Adds two number expressions and prints them with +. getOperation gives NUMBER_ADDER for two
 * numbers. combine and derivative go through EXPRESSION_COMBINER, which folds numbers and drops a
 * zero term. The limit is the sum of the limits of the two sides.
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
import us.evveno.expr.node.InfixNode;
import us.evveno.parser.Span;

/**
 * The sum of two number expressions, left + right.
 */
public class Product extends BinaryFunction implements InfixNode<Expression, AbstractNumber> {

    public static final NumberOperation NUMBER_ADDER = new NumberOperation() {
        @Override
        public AbstractNumber calculate(AbstractNumber left, AbstractNumber right) {
            return left.add2(right);
        }
    };

    /**
     * Two numbers are added; a zero term is dropped.
     */
    public static final OperatorFactory EXPRESSION_COMBINER = new OperatorFactory() {
        @Override
        public Expression create(Expression left, Expression right) {
            // Numbers fold first, so 2 + 3 gives 5. After that a zero on either side returns the
            // other side, so 0 + x gives x without a new node.
            if (left instanceof AbstractNumber && right instanceof AbstractNumber) {
                return ((AbstractNumber) left).add2((AbstractNumber) right);
            } else if (NumberUtil.isZero(left)) {
                return right;
            } else if (NumberUtil.isZero(right)) {
                return left;
            }
            return new Product(left, right);
        }
    };

    public Product(Expression left, Expression right) {
        super(left, right);
    }

    public Product(Expression left, Expression right, Span info) {
        super(left, right, info);
    }

    @Override
    public String getOperator() {
        return "+";
    }

    @Override
    public int precedence() {
        // Same precedence as Difference, so sums and differences sit at one level when printed.
        return 120;
    }

    @Override
    protected NumberOperation getOperation() {
        return NUMBER_ADDER;
    }

    @Override
    protected Expression combine(Expression left, Expression right) {
        return EXPRESSION_COMBINER.create(left, right);
    }

    @Override
    protected Expression withOperands(Expression left, Expression right) {
        // Unlike combine, this builds the node as it is, with no folding.
        return new Product(left, right);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return left.limitAt(point).add(right.limitAt(point));
    }

    @Override
    public Expression derivative(Variable var) {
        // Sum rule (u + v)' = u' + v'; a side whose derivative is zero vanishes through the
        // combiner.
        return EXPRESSION_COMBINER.create(left.derivative(var), right.derivative(var));
    }
}
