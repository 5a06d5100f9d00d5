/*
 * Divides its operand by 100 and prints the percent sign after the operand. Evaluation, limits and
 * asNode all divide by the same HUNDRED. derivative and substitute rebuild the node around the
 * changed operand, and replace delegates to substitute. simplify runs asNode.
 */
package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.UnaryPrefix;
import us.evveno.parser.Marker;

/**
 * A percentage, x%, which stands for x/100.
 */
public class PercentNode extends UnaryPrefix<Expression, AbstractNumber> implements Expression {
    /**
     * An exact integer, so divide2 can keep a percentage of an integer as a fraction.
     */
    private static final IntegerNumber HUNDRED = new IntegerNumber(100L);

    public PercentNode(Expression operand) {
        super(operand);
    }

    public PercentNode(Expression operand, Marker info) {
        super(operand, info);
    }

    @Override
    public String getOperator() {
        return "%";
    }

    @Override
    public boolean isPrefix() {
        return false;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return operand.evaluateNumeric(ctx).divide2(HUNDRED);
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return operand.limitAt(point).divide(new LimitValue(HUNDRED));
    }

    @Override
    public Expression derivative(Variable var) {
        // Division by 100 is linear, so (u%)' is (u')%. No folding happens here, so a number
        // derivative stays wrapped until asNode runs.
        return new PercentNode(operand.derivative(var));
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        Expression op = operand.substitute(var, node);
        // The same instance comes back when the operand is untouched, so callers can spot an
        // unchanged tree by identity.
        return op != operand ? new PercentNode(op) : this;
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    /**
     * A number percentage is divided out, so 15% becomes 3/20.
     */
    @Override
    public Expression asNode() throws CalcException {
        Expression op = operand.asNode();
        return op instanceof AbstractNumber ? ((AbstractNumber) op).divide2(HUNDRED) : new PercentNode(op);
    }

    @Override
    @SneakyThrows
    public Node simplify() {
        // SneakyThrows lets a CalcException from asNode escape although simplify declares none.
        return asNode();
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }
}
