package us.evveno.function;

import us.evveno.a.function.MatrixUtils;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.parser.ResultInfo;

/**
 * A Variable that stands for a number, so it can be used inside number expressions: the counter of
 * a sum, the x of a graph or a named constant.
 */
public class ConstantDefinition extends Variable implements Expression {

    public ConstantDefinition(String name, Node value) {
        super(name, value);
    }

    public ConstantDefinition(String name, Node value, ResultInfo ext) {
        super(name, value, ext);
    }

    public ConstantDefinition(Variable var) {
        super(var.getName(), var.getValue());
    }

    /**
     * The value bound in the context, which must be a number.
     */
    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        Evaluated value = evaluate(ctx);
        if (value instanceof AbstractNumber) {
            return (AbstractNumber) value;
        }
        throw sneakyThrow(new CalcException("Expected number: " + this));
    }

    /**
     * At its own point the variable approaches the point's value, and at zero the side it comes
     * from gives the sign; another variable counts as constant when it is bound to a number.
     */
    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        if (sameAs(point.getVariable())) {
            AbstractNumber value = point.getValue();
            return NumberUtil.isZero(value) ? LimitValue.fromSign(point.isRight() ? 1 : -1) : new LimitValue(value);
        }
        Node value = getValue();
        if (value instanceof AbstractNumber) {
            return new LimitValue((AbstractNumber) value);
        }
        throw new CalcException("Not constant: " + this);
    }

    @Override
    public Expression derivative(Variable var) {
        return sameAs(var) ? IntegerNumber.ONE : IntegerNumber.ZERO;
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        return MatrixUtils.toExpression(super.replace(var, node));
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public Expression asNode() {
        return this;
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
