/*
 * Represents unary minus as a prefix node. Its shared evaluator evaluates the operand, then
 * negates a number with the scalar negator or a matrix with the matrix negation function. Its
 * shared combiner simplifies the operand first, then negates a scalar or matrix expression
 * directly, wrapping any other result in a new Negation. Variable substitution through the
 * inherited replace builds the new node with applyTo.
 */
package us.evveno.a.operators;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.function.Reciprocal;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.NegationFunction;
import us.evveno.expr.node.NegatableNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Marker;

public class Negation extends UnaryExpression implements NegatableNode<Node,Evaluated> {
    
    public static final UnaryMapper<Node,Evaluated> evaluator = new UnaryMapper<Node,Evaluated>() {

            @Override
            @SneakyThrows
            public Evaluated evaluate(Node value, CalcContext context) {
                // A value of type Any, or any type other than Number and Matrix, ends in the
                // exception below, with its type in the message.
                Evaluated op = value.evaluate(context);
                Node.ValueType type = op.type();
                if (type == Node.ValueType.Number) {
                    return Reciprocal.NUMBER_NEGATOR.negate((AbstractNumber)op);
                } else if (type == Node.ValueType.Matrix) {
                    return NegationFunction.evaluator.evaluate(
                            (MatrixExpression)op, context);
                }
                throw new CalcException("Unsupported type: "+type);
            }
        };

        public static final UnaryTransform<Node> combiner = new UnaryTransform<Node>() {
        @Override
        public Node transform(Node value) {
            // The type checks run on the simplified operand, so an operand that only becomes an
            // expression after simplification is still negated directly rather than wrapped.
            Node result = value.simplify();
            if (result instanceof Expression) {
                return Reciprocal.EXPRESSION_NEGATOR.negate((Expression)result);
            } else if (result instanceof us.evveno.a.function.Expression) {
                return NegationFunction.simplifier.transform((us.evveno.a.function.Expression)result);
            }
            return new Negation(result);
        }
    };
    
    /**
     * Construct the negation of an expression.
     * 
     * @param operand The operand
     */
    public Negation(Node operand) {
        super(operand);
    }
    
    /**
     * Construct the negation of an expression.
     * 
     * @param operand The operand
     * @param span The position
     */
    public Negation(Node operand, Marker span) {
        super(operand,span);
    }
    
    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluator.evaluate(operand, context);
    }
    
    @Override
    protected Node applyTo(Node op) {
        // Called by replace when the operand changed. The node is rebuilt through
        // NegatableNodeFactory with a null position.
        return NegatableNodeFactory.create(op, null);
    }

    @Override
    public Node simplify() {
        return combiner.transform(operand);
    }
    
    @Override
    public String getOperator() {
        return "-";
    }

    @Override
    public boolean isPrefix() {
        // The minus sign is printed before the operand.
        return true;
    }
    
}
