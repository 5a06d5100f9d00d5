package us.evveno.expr.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.TrigFunction;
import us.evveno.parser.Marker;
import us.evveno.parser.SymbolTable;

/**
 * The derivative written with a prime after its operand, f' or f'' for the second derivative. It
 * is taken with respect to variable, or to x when none is given.
 */
public class Prime extends TrigFunction {
    protected Variable variable;
    protected boolean second;

    public Prime(Expression operand, Variable variable) {
        super(operand);
        this.variable = variable;
    }

    public Prime(Expression operand, Variable variable, boolean second, Marker info) {
        super(operand, info);
        this.variable = variable;
        this.second = second;
    }

    protected Variable getVariable() {
        return variable != null ? variable : new ConstantDefinition("x", null);
    }

    /**
     * The derivative that this node stands for.
     */
    public Expression toDerivative() {
        Expression result = operand.derivative(getVariable());
        return second ? result.derivative(getVariable()) : result;
    }

    @Override
    public String getOperator() {
        return second ? SymbolTable.DOUBLE_PRIME.getText() : SymbolTable.PRIME.getText();
    }

    @Override
    public boolean isPrefix() {
        return false;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return toDerivative().evaluateNumeric(ctx);
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return toDerivative().limitAt(point);
    }

    @Override
    protected LimitValue evaluate(LimitValue operand, LimitPoint limit) throws CalcException {
        return toDerivative().limitAt(limit);
    }

    /**
     * Differentiation is linear, so the derivative of u' is the prime of u's derivative.
     */
    @Override
    protected Expression derive(Expression arg) {
        return withArgument(arg);
    }

    @Override
    protected Expression withArgument(Expression operand) {
        return new Prime(operand, variable, second, null);
    }

    @Override
    public Expression asNode() throws CalcException {
        return toDerivative().asNode();
    }

    @Override
    @SneakyThrows
    public Node simplify() {
        return asNode();
    }
}
