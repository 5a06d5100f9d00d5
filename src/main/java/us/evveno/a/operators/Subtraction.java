/*
 * Represents binary minus in the expression tree, using one shared evaluator and one shared
 * combiner, neither of which holds state. The evaluator evaluates left and then right, subtracts
 * two numbers with the scalar subtractor, and sends every pairing that involves a matrix to
 * numericOp, after turning a number side into a matrix with getMatrix. The combiner simplifies
 * both operands, merges two scalar expressions with the scalar difference combiner, and hands any
 * pairing with the matrix Expression type to symbolicOp. Otherwise it rebuilds a Subtraction.
 * Every branch keeps the left operand first, which matters because the result depends on the
 * order.
 */
package us.evveno.a.operators;

import static us.evveno.a.function.Subtraction.numericOp;
import static us.evveno.a.function.Subtraction.symbolicOp;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.function.Difference;
import us.evveno.expr.function.Expression;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.expr.node.PowerNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Span;

/**
 * A subtraction of two expressions.
 */
public class Subtraction extends BinaryExpression implements PowerNode<Node,Evaluated> {
    
    public static final BinaryMapper<Node,Evaluated> evaluator = new BinaryMapper<Node,Evaluated>() {

        @Override
        @SneakyThrows
        public Evaluated evaluate(Node lValue, Node rValue, CalcContext context) {
            Evaluated evLeft = lValue.evaluate(context);
            Evaluated evRight = rValue.evaluate(context);
            
            Node.ValueType lType = evLeft.type();
            Node.ValueType rType = evRight.type();
            if (lType == Node.ValueType.Number) {
                if (rType == Node.ValueType.Number) {
                    return Difference.NUMBER_SUBTRACTOR.calculate(
                            (AbstractNumber)evLeft, (AbstractNumber)evRight);
                } else if (rType == Node.ValueType.Matrix) {
                    // A number on the left becomes the left matrix, so 5 - M is passed as (matrix
                    // of 5, M), not reversed.
                    return numericOp.evaluate(evLeft.getMatrix(), (MatrixExpression)evRight, context);
                }
            } else if (lType == Node.ValueType.Matrix) {
                if (rType == Node.ValueType.Number) {
                    return numericOp.evaluate((MatrixExpression)evLeft, evRight.getMatrix(),context);
                } else if (rType == Node.ValueType.Matrix) {
                    return numericOp.evaluate((MatrixExpression)evLeft, (MatrixExpression)evRight, context);
                }
            }
            // The message names both types, left first, for example "Unsupported type:
            // Number|Any".
            throw new CalcException("Unsupported type: "+lType+"|"+rType);
        }
    };

    public static final BinaryCombiner<Node> combiner = new BinaryCombiner<Node>() {
        @Override
        public Node combine(Node lValue, Node rValue) {
            Node left = lValue.simplify();
            Node right = rValue.simplify();
            if (lValue instanceof Expression) {
                if (rValue instanceof Expression) {
                    return Difference.EXPRESSION_COMBINER.create(
                            (Expression)left, (Expression)right);
                } else if (rValue instanceof us.evveno.a.function.Expression) {
                    // The scalar side is wrapped by MatrixUtils.asMatrix, so symbolicOp always
                    // gets two matrix expressions in the original order.
                    return symbolicOp.apply(
                            MatrixUtils.asMatrix(lValue), (us.evveno.a.function.Expression)rValue);
                }
            } else if (lValue instanceof us.evveno.a.function.Expression) {
                if (rValue instanceof Expression) {
                    return symbolicOp.apply(
                            (us.evveno.a.function.Expression)lValue,
                            MatrixUtils.asMatrix(rValue));
                } else if (rValue instanceof us.evveno.a.function.Expression) {
                    return symbolicOp.apply(
                            (us.evveno.a.function.Expression)left, 
                            (us.evveno.a.function.Expression)right);
                }
            }
            // No merge applied, so the simplified operands are rebuilt with no span.
            return new Subtraction(left, right);
        }
    };
    
    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     */
    public Subtraction(Node left, Node right) {
        super(left, right);
    }

    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     * @param span The position
     */
    public Subtraction(Node left, Node right, Span span) {
        super(left, right, span);
    }

    @Override
    public String getOperator() {
        // Negation uses the same symbol. The two differ in arity, since Negation is a prefix unary
        // node.
        return "-";
    }

    @Override
    protected Node build(Node left, Node right) {
        // Called by replace in BinaryExpression. The rebuilt node has no position.
        return new Subtraction(left, right);
    }

    @Override
    public int precedence() {
        // Same level as Addition, so a chain mixing plus and minus shares one precedence.
        return 120;
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluator.evaluate(left, right, context);
    }

    @Override
    public Node simplify() {
        return combiner.combine(left, right);
    }
    
}
