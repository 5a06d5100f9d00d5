/*
 * Acts as the identity on its single operand. Numeric and general evaluation go straight through
 * the operand, and limits pass through unchanged. asNode and simplify drop the plus and give back
 * the operand's own node, so no UnaryPlus survives conversion.
 */
package us.evveno.expr.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.TrigFunction;
import us.evveno.parser.Marker;

/**
 * A plus sign written before its operand, +x, which stands for x itself.
 */
public class UnaryPlus extends TrigFunction {

    public UnaryPlus(Expression operand) {
        super(operand);
    }

    public UnaryPlus(Expression operand, Marker info) {
        super(operand, info);
    }

    @Override
    public String getOperator() {
        return "+";
    }

    @Override
    public boolean isPrefix() {
        // the operator is printed in front of the operand
        return true;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return operand.evaluateNumeric(ctx);
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    protected LimitValue evaluate(LimitValue operand, LimitPoint limit) {
        return operand;
    }

    @Override
    protected Expression derive(Expression arg) {
        return arg;
    }

    @Override
    protected Expression withArgument(Expression operand) {
        return new UnaryPlus(operand);
    }

    @Override
    public Expression asNode() throws CalcException {
        return operand.asNode();
    }

    @Override
    @SneakyThrows
    public Node simplify() {
        return asNode();
    }
}
