/*
 * Base for the binary operators here. Every such node reports type Any, and replace substitutes a
 * variable in both operands, asking the subclass to build a new node only when an operand changed.
 */
package us.evveno.a.operators;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.parser.Span;

public abstract class BinaryExpression extends us.evveno.expr.node.BinaryExpression<Node,Evaluated> {
    
    public BinaryExpression(Node left, Node right) {
        super(left, right);
    }
    public BinaryExpression(Node left, Node right, Span span) {
        super(left, right, span);
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Any;
    }

    protected abstract Node build(Node left, Node right);

    @Override
    public Node replace(Variable var, Node value) {
        Node a = left.replace(var, value);
        Node b = right.replace(var, value);
        // This is a reference comparison. When neither operand changed, the same node is returned,
        // so unchanged subtrees keep their identity.
        if (a != left || b != right) {
            return build(a,b);
        }
        return this;
    }

}
