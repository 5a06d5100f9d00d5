/*
 * Base for unary matrix operators: it fixes the result type to Matrix and implements variable
 * substitution by substituting into the operand and rebuilding through the subclass's withOperand.
 */
package us.evveno.a.function;

import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.UnaryPrefix;
import us.evveno.parser.Marker;

/**
 * A unary operation on a single operand whose result is a matrix.
 */
public abstract class MatrixUnaryExpression extends UnaryPrefix<Expression, MatrixExpression> implements Expression {

    public MatrixUnaryExpression(Expression operand) {
        super(operand);
    }

    public MatrixUnaryExpression(Expression operand, Marker pos) {
        super(operand, pos);
    }

    protected abstract Expression withOperand(Expression operand);

    @Override
    public Expression substitute(Variable var, Node expr) {
        // The reference check returns this node unchanged when substitution altered nothing, so no
        // new node is built.
        Expression arg = operand.substitute(var, expr);
        return arg != operand ? withOperand(arg) : this;
    }

    @Override
    public Node replace(Variable var, Node expr) {
        return substitute(var, expr);
    }

    @Override
    public ValueType type() {
        return ValueType.Matrix;
    }

}
