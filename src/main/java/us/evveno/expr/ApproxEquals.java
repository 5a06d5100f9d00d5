/*
 * A boolean expression relating two nodes with the approximately-equal sign "≈", at precedence 20.
 * Its evaluate and simplify methods pass straight through to check and simplified.
 */
package us.evveno.expr;

import us.evveno.core.number.BooleanConstant;

public class ApproxEquals extends BooleanExpression {

    public ApproxEquals(final Node left, final Node right) {
        super(left, right);
    }

    @Override
    public String getOperator() { return "\u2248"; }

    /**
     * Rebuilds the same approximate-equality relation from new operands, so recombining the sides
     * keeps the relation kind.
     */
    @Override
    protected Expression combineOperands(Node left, Node right)
    {
        return new ApproxEquals(left, right);
    }

    @Override
    public BooleanConstant check(CalcContext ctx) {
        return null;
    }

    @Override
    public int precedence() {
        return 20;
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return check(ctx);
    }

    @Override
    public Node simplify() {
        return simplified();
    }

    @Override
    public Expression simplified() {
        return null;
    }
}
