/*
 * Boolean-valued binary node whose substitution rebuilds the node through a subclass hook, but
 * only when an operand actually changed. Otherwise it returns the same instance.
 */
package us.evveno.expr;

import us.evveno.expr.node.BinaryExpression;
import us.evveno.core.number.BooleanConstant;
import us.evveno.parser.Span;

/**
 * The class BooleanExpression
 */
public abstract class BooleanExpression extends BinaryExpression<Node, BooleanConstant> implements Expression {

    public BooleanExpression(Node lt, Node rt) {
        super(lt, rt);
    }
    public BooleanExpression(Node lt, Node rt, Span token) {
        super(lt, rt, token);
    }

    /**
     * Subclass hook that builds a new node of the same kind from the replaced operands. It is
     * called only when at least one operand differs by reference.
     */
    protected abstract Expression combineOperands(Node left, Node right);

    @Override
    public Expression substitute(Variable var, Node expr) {
        Node l = left.replace(var, expr);
        Node r = right.replace(var, expr);
        if (l != left || r != right) {
            return combineOperands(l, r);
        }
        return this;
    }

    @Override
    public Node replace(Variable var, Node expr) {
        return substitute(var, expr);
    }

    @Override public ValueType type() {
        return ValueType.Boolean;
    }
}
