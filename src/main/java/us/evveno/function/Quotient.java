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
import us.evveno.expr.node.ComparisonNode;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;

/**
 * The quotient of two number expressions. explicit is true for a division written with its sign,
 * false for a fraction; it picks the sign and the precedence, as implicit does in Division.
 */
public class Quotient extends BinaryFunction implements ComparisonNode<Expression, AbstractNumber> {

    public static final NumberOperation NUMBER_DIVIDER = new NumberOperation() {
        @Override
        public AbstractNumber calculate(AbstractNumber left, AbstractNumber right) {
            return left.divide2(right);
        }
    };

    /**
     * Two numbers are divided, which keeps integers exact: 6 and 4 give 3/2. A zero numerator
     * gives zero and a divisor of one is dropped.
     */
    public static final OperatorFactory EXPRESSION_COMBINER = new OperatorFactory() {
        @Override
        public Expression create(Expression left, Expression right) {
            if (left instanceof AbstractNumber && right instanceof AbstractNumber) {
                return ((AbstractNumber) left).divide2((AbstractNumber) right);
            } else if (NumberUtil.isZero(left)) {
                return IntegerNumber.ZERO;
            } else if (NumberUtil.isOne(right)) {
                return left;
            }
            return new Quotient(left, right);
        }
    };

    protected boolean explicit;

    public Quotient(Expression left, Expression right) {
        this(left, right, false);
    }

    public Quotient(Expression left, Expression right, boolean explicit) {
        super(left, right);
        this.explicit = explicit;
    }

    public Quotient(Expression left, Expression right, Span info) {
        super(left, right, info);
        this.explicit = !info.stacked;
    }

    @Override
    public String getOperator() {
        return explicit ? SymbolTable.DIVIDE.symbol() : "/";
    }

    @Override
    public int precedence() {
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
    public boolean isElementwise() {
        return false;
    }

    @Override
    protected NumberOperation getOperation() {
        return NUMBER_DIVIDER;
    }

    @Override
    protected Expression combine(Expression left, Expression right) {
        return EXPRESSION_COMBINER.create(left, right);
    }

    @Override
    protected Expression withOperands(Expression left, Expression right) {
        return new Quotient(left, right, explicit);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        LimitValue l = left.limitAt(point);
        LimitValue r = right.limitAt(point);
        LimitPoint deeper = point.deeper();
        // 0/0 and inf/inf go on with the quotient of the derivatives (l'Hopital), at most five
        // steps deep.
        if (deeper != null && (l.isZero() && r.isZero() || l.isInfinite() && r.isInfinite())) {
            Variable v = point.getVariable();
            return new Quotient(left.derivative(v), right.derivative(v)).limitAt(deeper);
        }
        return l.divide(r);
    }

    /**
     * The quotient rule: (u/v)' = (u'v - uv')/v^2.
     */
    @Override
    public Expression derivative(Variable var) {
        Expression numerator = Difference.EXPRESSION_COMBINER.create(
                ComposedFunction.EXPLICIT_FACTORY.create(left.derivative(var), right),
                ComposedFunction.EXPLICIT_FACTORY.create(left, right.derivative(var)));
        return EXPRESSION_COMBINER.create(numerator, new PowerOpNode(right, IntegerNumber.TWO));
    }
}
