/*
 * Represents binary plus in the expression tree, using one shared evaluator and one shared
 * combiner, neither of which holds state. The evaluator evaluates both operands and then
 * dispatches on the pair of value types: two numbers go to the scalar adder, and any pairing that
 * involves a matrix goes to the matrix adder. The combiner simplifies both operands and then
 * dispatches on which of the two Expression types each operand is. When no branch matches, it
 * falls back to a new Addition of the simplified operands. The node's evaluate and simplify only
 * pass their stored left and right to these two objects.
 */
package us.evveno.a.operators;

import static us.evveno.a.function.Addition.EXPRESSION_ADDER;
import static us.evveno.a.function.Addition.MATRIX_ADDER;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.function.Product;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.expr.node.InfixNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Span;

/**
 * An addition of two expressions.
 */
public class Addition extends BinaryExpression implements InfixNode<Node,Evaluated> {
    
    public static final BinaryMapper<Node,Evaluated> evaluator = new BinaryMapper<Node,Evaluated>() {

        @Override
        @SneakyThrows
        public Evaluated evaluate(Node lValue, Node rValue, CalcContext context) {
            Evaluated evLeft = lValue.evaluate(context);
            Evaluated evRight = rValue.evaluate(context);
            
            Node.ValueType lType = evLeft.type();
            Node.ValueType rType = evRight.type();
            // A number with a number goes to the scalar adder. When one side is a number and the
            // other a matrix, the number side is turned into a matrix with getMatrix, so
            // MATRIX_ADDER always receives two MatrixExpression values in the original left and
            // right order.
            if (lType == Node.ValueType.Number) {
                if (rType == Node.ValueType.Number) {
                    return Product.NUMBER_ADDER.calculate(
                            (AbstractNumber)evLeft, (AbstractNumber)evRight);
                } else if (rType == Node.ValueType.Matrix) {
                    return MATRIX_ADDER.evaluate(evLeft.getMatrix(), (MatrixExpression)evRight, context);
                }
            } else if (lType == Node.ValueType.Matrix) {
                if (rType == Node.ValueType.Number) {
                    return MATRIX_ADDER.evaluate((MatrixExpression)evLeft, evRight.getMatrix(),context);
                } else if (rType == Node.ValueType.Matrix) {
                    return MATRIX_ADDER.evaluate((MatrixExpression)evLeft, (MatrixExpression)evRight, context);
                }
            }
            // Reached when either side is neither Number nor Matrix. The message names both types,
            // left first, for example "Unsupported type: Number|Any".
            throw new CalcException("Unsupported type: "+lType+"|"+rType);
        }
    };

    /**
     * Simplifies bottom-up. Both operands are simplified first, and the result is either an
     * expression merged by one of the adders or, when no branch matches, a rebuilt Addition.
     */
    public static final BinaryCombiner<Node> combiner = new BinaryCombiner<Node>() {
        @Override
        public Node combine(Node lValue, Node rValue) {
            Node left = lValue.simplify();
            Node right = rValue.simplify();
            if (lValue instanceof Expression) {
                if (rValue instanceof Expression) {
                    return Product.EXPRESSION_COMBINER.create(
                            (Expression)left, (Expression)right);
                } else if (rValue instanceof us.evveno.a.function.Expression) {
                    return EXPRESSION_ADDER.apply(
                            MatrixUtils.asMatrix(lValue), (us.evveno.a.function.Expression)rValue);
                }
            } else if (lValue instanceof us.evveno.a.function.Expression) {
                if (rValue instanceof Expression) {
                    return EXPRESSION_ADDER.apply(
                            (us.evveno.a.function.Expression)lValue,
                            MatrixUtils.asMatrix(rValue));
                } else if (rValue instanceof us.evveno.a.function.Expression) {
                    return EXPRESSION_ADDER.apply(
                            (us.evveno.a.function.Expression)left, 
                            (us.evveno.a.function.Expression)right);
                }
            }
            // Fallback for any other node types. It uses the two-argument constructor, so the new
            // node carries no position.
            return new Addition(left, right);
        }
    };

    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     */
    public Addition(Node left, Node right) {
        super(left, right);
    }

    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     * @param span The position
     */
    public Addition(Node left, Node right, Span span) {
        super(left, right, span);
    }

    @Override
    public String getOperator() {
        return "+";
    }

    @Override
    protected Node build(Node left, Node right) {
        return new Addition(left, right);
    }

    @Override
    public int precedence() {
        // Equal to Subtraction's 120 and below the 130 and 140 used by Multiplication and
        // Division.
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
