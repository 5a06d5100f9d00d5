/*
 * Represents multiplication in the expression tree, either explicit or implicit, as recorded in
 * one flag per node. Evaluation is the same for both forms: one shared MultiplicationEvaluator
 * evaluates both operands and dispatches on their value types. Simplification uses one of two
 * shared MultiplicationCombiner instances, chosen by the flag. That combiner's fallback rebuilds a
 * Multiplication with the same flag, just as build does when replace changes an operand.
 */
package us.evveno.a.operators;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.expr.function.OperatorFactory;
import us.evveno.function.ComposedFunction;
import us.evveno.a.function.ElementWiseBinaryOperation;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.a.function.VectorProduct;
import us.evveno.expr.node.RelationalNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;

/**
 * A multiplication of two expressions.
 */
public class Multiplication extends BinaryExpression implements RelationalNode<Node,Evaluated> {
    
    /**
     * One evaluator serves both forms, because evaluate never reads implicit.
     */
    public static final BinaryMapper<Node,Evaluated> evaluator = new MultiplicationEvaluator();

    /**
     * The two combiners differ in the factory that merges two scalar expressions and in the flag
     * their fallback node carries.
     */
    public static final BinaryCombiner<Node> implicitCombiner = new MultiplicationCombiner(true);
    public static final BinaryCombiner<Node> explicitCombiner = new MultiplicationCombiner(false);
    
    /**
     * Chooses the symbol, the precedence, the combiner and isImplicit; build carries it over to
     * rebuilt nodes.
     */
    protected boolean implicit;
    
    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     * @param span The position
     */
    public Multiplication(Node left, Node right, Span span) {
        super(left,right,span);
        // The form is read from the parser's span, so a parsed node keeps the form it was written
        // in.
        this.implicit = span.implicit;
    }

    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     * @param implicit Explicit vs. implicit
     */
    public Multiplication(Node left, Node right, boolean implicit) {
        super(left,right);
        this.implicit = implicit;
    }
    
    @Override
    public String getOperator() {
        return implicit ? SymbolTable.IMPLICIT_MULTIPLY.symbol() : SymbolTable.MULTIPLY.symbol();
    }

    @Override
    protected Node build(Node left, Node right) {
        return new Multiplication(left, right, implicit);
    }

    @Override
    public int precedence() {
        // Implicit multiplication gets 140, above the 130 of the explicit form and of explicit
        // Division, and equal to implicit Division.
        return implicit ? 140 : 130;
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluator.evaluate(left, right, context);
    }

    @Override
    public Node simplify() {
        return implicit ? implicitCombiner.combine(left, right)
                : explicitCombiner.combine(left, right);
    }

    @Override
    public boolean isImplicit() {
        return implicit;
    }
    
    /**
     * Holds no state. A number times a number goes to the scalar multiplier, and any pairing with
     * a matrix goes to VectorProduct.crossOperation, with a number operand first converted by
     * getMatrix on its own side.
     */
    public static final class MultiplicationEvaluator implements BinaryMapper<Node, Evaluated> {

        @Override
        @SneakyThrows
        public Evaluated evaluate(Node lValue, Node rValue, CalcContext context) {
            Evaluated evLeft = lValue.evaluate(context);
            Evaluated evRight = rValue.evaluate(context);

            Node.ValueType lType = evLeft.type();
            Node.ValueType rType = evRight.type();
            if (lType == Node.ValueType.Number) {
                if (rType == Node.ValueType.Number) {
                    return ComposedFunction.NUMBER_MULTIPLIER.calculate(
                            (AbstractNumber)evLeft, (AbstractNumber)evRight);
                } else if (rType == Node.ValueType.Matrix) {
                    return VectorProduct.crossOperation.evaluate(
                            evLeft.getMatrix(), (MatrixExpression)evRight, context);
                }
            } else if (lType == Node.ValueType.Matrix) {
                if (rType == Node.ValueType.Number) {
                    return VectorProduct.crossOperation.evaluate(
                            (MatrixExpression)evLeft, evRight.getMatrix(),context);
                } else if (rType == Node.ValueType.Matrix) {
                    return VectorProduct.crossOperation.evaluate(
                            (MatrixExpression)evLeft,
                            (MatrixExpression)evRight, context);
                }
            }
            // Reached when either side is neither Number nor Matrix. The message names both types,
            // left first.
            throw new CalcException("Unsupported type: "+lType+"|"+rType);
        }
    };

    /**
     * The implicit flag picks the factory for two scalar expressions and sets the flag of the
     * fallback node. The operator field handles any pairing with the matrix Expression type.
     */
    public static final class MultiplicationCombiner implements BinaryCombiner<Node> {
        private boolean implicit;
        private ElementWiseBinaryOperation operator;
        private OperatorFactory operatorFactory;
        
        public MultiplicationCombiner(boolean implicit) {
            this.implicit = implicit;
            if (implicit) {
                operator = VectorProduct.crossReduction;
                operatorFactory = ComposedFunction.IMPLICIT_FACTORY;
            } else {
                operator = VectorProduct.crossReduction;
                operatorFactory = ComposedFunction.EXPLICIT_FACTORY;
            }
        }
        
        @Override
        public Node combine(Node lValue, Node rValue) {
            Node left = lValue.simplify();
            Node right = rValue.simplify();
            // Two scalar expressions go to the factory chosen at construction. A scalar paired
            // with a matrix expression is wrapped by MatrixUtils.asMatrix before operator merges
            // them.
            if (lValue instanceof Expression) {
                if (rValue instanceof Expression) {
                    return operatorFactory.create((Expression)left, (Expression)right);
                } else if (rValue instanceof us.evveno.a.function.Expression) {
                    return operator.apply(MatrixUtils.asMatrix(lValue),
                            (us.evveno.a.function.Expression)rValue);
                }
            } else if (lValue instanceof us.evveno.a.function.Expression) {
                if (rValue instanceof Expression) {
                    return operator.apply(
                            (us.evveno.a.function.Expression)lValue,
                            MatrixUtils.asMatrix(rValue));
                } else if (rValue instanceof us.evveno.a.function.Expression) {
                    return operator.apply(
                            (us.evveno.a.function.Expression)left, 
                            (us.evveno.a.function.Expression)right);
                }
            }
            // No merge applied, so the simplified operands are rebuilt with this combiner's flag
            // and without a span.
            return new Multiplication(left, right, implicit);
        }
    }
    
}
