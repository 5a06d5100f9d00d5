/*
 * A boolean expression for implication between two nodes, printed "->" at precedence 10, below
 * Equation's 20. Its evaluate and simplify methods pass straight through to check and simplified.
 */
package us.evveno.expr;

import us.evveno.core.number.BooleanConstant;

public class Implies extends BooleanExpression {

    public Implies(final Node left, final Node right) {
        super(left, right);
    }

    @Override
    public String getOperator() { return "->"; }

    @Override
    protected Expression combineOperands(Node left, Node right)
    {
        return new Implies(left, right);
    }

    @Override
    public BooleanConstant check(CalcContext ctx) {
        return null;
    }

    @Override
    public int precedence() {
        return 10;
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
        // Simplification leaves the implication unchanged and returns this instance.
        return this;
    }
}
