package us.evveno.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.OperatorNode;
import us.evveno.parser.Span;

/**
 * A power of number expressions, left ^ right.
 */
public class PowerOpNode extends BinaryFunction implements OperatorNode<Expression, AbstractNumber> {

    /**
     * Raises the left number to the right one.
     */
    public static final NumberOperation INSTANCE = new NumberOperation() {
        @Override
        public AbstractNumber calculate(AbstractNumber base, AbstractNumber exponent) {
            return base.pow(exponent);
        }
    };

    public PowerOpNode(Expression base, Expression exponent) {
        super(base, exponent);
    }

    public PowerOpNode(Expression base, Expression exponent, Span info) {
        super(base, exponent, info);
    }

    @Override
    public String getOperator() {
        return "^";
    }

    @Override
    public int precedence() {
        return 180;
    }

    /**
     * The base is bracketed even at equal precedence and the exponent only at lower, so a^(b^c)
     * prints as a^b^c and (a^b)^c keeps its brackets, as in Power.
     */
    @Override
    public String format2(boolean mm) {
        String l = left.format2(mm);
        String r = right.format2(mm);
        if (left.precedence() <= precedence()) {
            l = "(" + l + ")";
        }
        if (right.precedence() < precedence()) {
            r = "(" + r + ")";
        }
        return l + getOperator() + r;
    }

    @Override
    public void appendTo(StringBuilder sb, int precedence) {
        int prec = precedence();
        if (left.precedence() > prec) {
            left.appendTo(sb, prec + 1);
        } else {
            sb.append("(");
            left.appendTo(sb, 0);
            sb.append(")");
        }
        sb.append(getOperator());
        if (right.precedence() >= prec) {
            right.appendTo(sb, prec);
        } else {
            sb.append("(");
            right.appendTo(sb, 0);
            sb.append(")");
        }
    }

    @Override
    protected NumberOperation getOperation() {
        return INSTANCE;
    }

    /**
     * Two numbers are raised at once; an exponent of one gives the base and of zero gives one.
     */
    @Override
    protected Expression combine(Expression base, Expression exponent) {
        if (base instanceof AbstractNumber && exponent instanceof AbstractNumber) {
            return ((AbstractNumber) base).pow((AbstractNumber) exponent);
        } else if (NumberUtil.isZero(exponent)) {
            return IntegerNumber.ONE;
        } else if (NumberUtil.isOne(exponent)) {
            return base;
        }
        return new PowerOpNode(base, exponent);
    }

    @Override
    protected Expression withOperands(Expression base, Expression exponent) {
        return new PowerOpNode(base, exponent);
    }

    /**
     * Taken from the limits of base and exponent; only finite number limits are raised, and an
     * undefined one gives an undefined limit.
     */
    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        LimitValue base = left.limitAt(point);
        LimitValue exponent = right.limitAt(point);
        if (base.isNaN() || exponent.isNaN()) {
            return LimitValue.NAN;
        }
        if (base.isFinite() && exponent.isFinite()) {
            return new LimitValue(base.getValue().pow(exponent.getValue()));
        }
        throw new CalcException("Not supported");
    }

    /**
     * A number exponent n gives n*u^(n-1)*u'. Otherwise (u^v)' = u^v*(v'*ln u + v*u'/u).
     */
    @Override
    public Expression derivative(Variable var) {
        Expression du = left.derivative(var);
        if (right instanceof AbstractNumber) {
            AbstractNumber n = (AbstractNumber) right;
            Expression power = combine(left, n.subtract2(IntegerNumber.ONE));
            return ComposedFunction.EXPLICIT_FACTORY.create(
                    ComposedFunction.EXPLICIT_FACTORY.create(n, power), du);
        }
        Expression inner = Product.EXPRESSION_COMBINER.create(
                ComposedFunction.EXPLICIT_FACTORY.create(right.derivative(var), new LnFunction(left)),
                ComposedFunction.EXPLICIT_FACTORY.create(right, Quotient.EXPRESSION_COMBINER.create(du, left)));
        return ComposedFunction.EXPLICIT_FACTORY.create(this, inner);
    }
}
