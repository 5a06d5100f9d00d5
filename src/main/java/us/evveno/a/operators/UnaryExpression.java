package us.evveno.a.operators;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.UnaryPrefix;
import us.evveno.parser.Marker;

/**
 * Base for one-operand nodes. The result type depends on the operand's evaluated type, so type()
 * reports Any.
 */
public abstract class UnaryExpression extends UnaryPrefix<Node,Evaluated> {
    
    /**
     * Construct.
     * 
     * @param operand The operand
     */
    public UnaryExpression(Node operand) {
        super(operand);
    }

    /**
     * Construct.
     * 
     * @param operand The operand
     * @param span The position
     */
    public UnaryExpression(Node operand, Marker span) {
        super(operand, span);
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Any;
    }

    /**
     * Calls applyTo only when the operand changed; otherwise returns this so the unchanged tree is
     * shared.
     */
    @Override
    public Node replace(Variable var, Node value) {
        Node op = operand.replace(var, value);
        if (op != operand) {
            return applyTo(op);
        }
        return this;
    }

    /**
     * Construct a node.
     * 
     * @param value The value
     * @return The node
     */
    protected abstract Node applyTo(Node value);

}
