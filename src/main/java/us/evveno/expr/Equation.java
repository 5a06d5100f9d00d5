/*
 * A boolean expression for an equation between two Node operands, printed with "=" at precedence
 * 20. Its evaluate and simplify methods pass straight through to check and simplified.
 */
package us.evveno.expr;

import us.evveno.core.number.BooleanConstant;

public class Equation extends BooleanExpression {

    public Equation(final Node left, final Node right) {
        super(left, right);
    }

    @Override
    public String getOperator() { return "="; }

    /**
     * Recombined operands stay an Equation, which takes general Node operands, unlike Equality.
     */
    @Override
    protected Expression combineOperands(Node left, Node right)
    {
        return new Equation(left, right);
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
