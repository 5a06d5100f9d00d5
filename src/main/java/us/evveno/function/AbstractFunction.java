package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.parser.FunctionToken;

/**
 * Base for functions of one number argument, such as ln, ceil or conj. A subclass gives the value
 * for a number, the limit for the limit of the argument, the derivative for the derivative of the
 * argument (the chain rule), the simplified form for a simplified argument, and a copy for another
 * argument; this class applies them to the argument.
 */
public abstract class AbstractFunction extends UnaryFunction<Expression, AbstractNumber> implements Expression {

    public AbstractFunction(String name, Expression argument) {
        super(name, argument);
    }

    public AbstractFunction(String name, Expression argument, FunctionToken info) {
        super(name, argument, info);
    }

    protected abstract LimitValue evaluate(LimitValue argument, LimitPoint limit) throws CalcException;

    protected abstract Expression derive(Expression argument) throws CalcException;

    protected abstract AbstractNumber evaluateNumeric(AbstractNumber argument);

    protected abstract Expression simplify(Expression argument) throws CalcException;

    protected abstract Expression withArgument(Expression argument);

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return evaluateNumeric(argument.evaluateNumeric(ctx));
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return evaluate(argument.limitAt(point), point);
    }

    @Override
    @SneakyThrows
    public Expression derivative(Variable var) {
        return derive(argument.derivative(var));
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        Expression arg = argument.substitute(var, node);
        // Reference check: when the argument did not change, this node is kept.
        return arg != argument ? withArgument(arg) : this;
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public Expression asNode() throws CalcException {
        return simplify(argument.asNode());
    }

    @Override
    @SneakyThrows
    public Node simplify() {
        return asNode();
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }
}
