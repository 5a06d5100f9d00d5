package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.UnaryPrefix;
import us.evveno.parser.Marker;

/**
 * Base for linear operators written with a sign before or after their operand, such as the degree
 * sign x° and the derivative operator. Being linear, the derivative is the operator applied to the
 * derivative of the operand; a subclass gives that, the limit for the limit of the operand and a
 * copy for another operand.
 */
public abstract class TrigFunction extends UnaryPrefix<Expression, AbstractNumber> implements Expression {

    public TrigFunction(Expression operand) {
        super(operand);
    }

    public TrigFunction(Expression operand, Marker info) {
        super(operand, info);
    }

    protected abstract LimitValue evaluate(LimitValue operand, LimitPoint limit) throws CalcException;

    protected abstract Expression derive(Expression operand) throws CalcException;

    protected abstract Expression withArgument(Expression operand);

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return evaluate(operand.limitAt(point), point);
    }

    @Override
    @SneakyThrows
    public Expression derivative(Variable var) {
        return derive(operand.derivative(var));
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        Expression op = operand.substitute(var, node);
        return op != operand ? withArgument(op) : this;
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }
}
