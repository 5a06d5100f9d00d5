/*
 * Represents division in the expression tree, covering the plain, element-wise and implicit forms
 * through two flags stored on each node. The flags choose the displayed symbol and the precedence.
 * The elementwise flag also picks which of two shared DivisionEvaluator instances computes the
 * value and which shared DivisionCombiner simplifies the node. Each evaluator evaluates both
 * operands and dispatches on their value types, using the scalar divider for two numbers and a
 * matrix operation otherwise. Each combiner simplifies both operands and either merges them into
 * one expression or rebuilds a Division, while replace from BinaryExpression rebuilds through
 * build.
 */
package us.evveno.a.operators;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.function.Quotient;
import us.evveno.expr.function.Expression;
import us.evveno.a.function.ElementWiseBinaryOperation;
import us.evveno.a.function.MatrixBinaryOperation;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.a.function.MatrixOperation;
import us.evveno.expr.node.BinaryNode;
import us.evveno.expr.node.ComparisonNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;

/**
 * A division of two expressions.
 */
public class Division extends BinaryExpression implements ComparisonNode<Node,Evaluated> {
    
    /**
     * The two evaluators share the matrix quotient and the number-with-number case; only the
     * flag differs.
     */
    public static final BinaryMapper<Node,Evaluated> scalarEvaluator = new DivisionEvaluator(false);
    public static final BinaryMapper<Node,Evaluated> elementwiseEvaluator = new DivisionEvaluator(true);

    /**
     * Both combiners are built with implicit false, so a Division rebuilt by their fallback always
     * has implicit false.
     */
    public static final BinaryCombiner<Node> scalarCombiner = new DivisionCombiner(false, false);
    public static final BinaryCombiner<Node> elementwiseCombiner = new DivisionCombiner(false, true);
    
    /**
     * implicit selects the empty symbol, precedence 140 and isImplicit. elementwise selects the
     * evaluator, the combiner, the symbol and isElementwise.
     */
    protected boolean implicit;
    protected boolean elementwise;
    
    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     * @param span The position
     */
    public Division(Node left, Node right, Span span) {
        super(left,right,span);
        this.implicit = span.inverted;
        this.elementwise = span.elementwise;
    }

    /**
     * Construct.
     * 
     * @param left The left operand
     * @param right The right operand
     * @param implicit True if written without an operator symbol
     * @param elementwise True for the element-wise operator
     */
    public Division(Node left, Node right, boolean implicit, boolean elementwise) {
        // Used by build and by DivisionCombiner. Nodes built this way carry no span.
        super(left,right);
        this.implicit = implicit;
        this.elementwise = elementwise;
    }
    
    @Override
    public String getOperator() {
        // When both flags are set, implicit wins and the symbol is empty.
        return implicit ? ""
                : elementwise ? SymbolTable.ELEMENTWISE_DIVIDE.symbol() : SymbolTable.DIVIDE.symbol();
    }

    @Override
    protected Node build(Node left, Node right) {
        // Keeps both flags, so substituting a variable into an implicit or element-wise division
        // gives a node of the same form.
        return new Division(left, right, implicit, elementwise);
    }
    
    @Override
    protected boolean equivalentStructure(BinaryNode<?,?> node) {
        // Matches only Division instances. This compares the elementwise flags, because
        // isElementwise returns elementwise. implicit is never compared.
        if (node instanceof Division) {
            return elementwise == ((ComparisonNode<?,?>)node).isElementwise() &&
                    left.equivalent(node.getLeft()) && right.equivalent(node.getRight());
        }
        return false;
    }

    @Override
    public int precedence() {
        // 140 when implicit, the same as implicit Multiplication; 130 otherwise.
        return implicit ? 140 : 130;
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        // implicit plays no part in evaluation.
        return elementwise ? elementwiseEvaluator.evaluate(left, right, context)
                : scalarEvaluator.evaluate(left, right, context);
    }

    @Override
    public Node simplify() {
        // For implicit nodes, a fresh combiner is built on each call with implicit true, so its
        // fallback Division stays implicit. The shared combiners below serve explicit nodes only.
        if (implicit) {
            return new DivisionCombiner(true, elementwise).combine(left, right);
        }
        return elementwise ? elementwiseCombiner.combine(left, right)
                : scalarCombiner.combine(left, right);
    }

    @Override
    public boolean isImplicit() {
        return implicit;
    }

    @Override
    public boolean isElementwise() {
        return elementwise;
    }

    /**
     * Computes the value of a division. The matrix operation is fixed at construction and reused
     * for every case in which either operand is a matrix.
     */
    public static final class DivisionEvaluator implements BinaryMapper<Node, Evaluated> {
        boolean elementwise;
        MatrixBinaryOperation operator;
        
        public DivisionEvaluator(boolean elementwise) {
            this.elementwise = elementwise;
            if (elementwise) {
                operator = MatrixOperation.divisionOperation;
            } else {
                operator = MatrixOperation.divisionOperation;
            }
        }
        
        @Override
        @SneakyThrows
        public Evaluated evaluate(Node lValue, Node rValue, CalcContext context) {
            // Both operands are evaluated, left then right, before their types are checked.
            Evaluated evLeft = lValue.evaluate(context);
            Evaluated evRight = rValue.evaluate(context);

            Node.ValueType lType = evLeft.type();
            Node.ValueType rType = evRight.type();
            // Two numbers go to the scalar divider. A number paired with a matrix is first turned
            // into a matrix with getMatrix on whichever side it sits, so operator always receives
            // two MatrixExpression values with the operand order kept.
            if (lType == Node.ValueType.Number) {
                if (rType == Node.ValueType.Number) {
                    return Quotient.NUMBER_DIVIDER.calculate(
                            (AbstractNumber)evLeft, (AbstractNumber)evRight);
                } else if (rType == Node.ValueType.Matrix) {
                    return operator.evaluate(
                            evLeft.getMatrix(), (MatrixExpression)evRight, context);
                }
            } else if (lType == Node.ValueType.Matrix) {
                if (rType == Node.ValueType.Number) {
                    return operator.evaluate(
                            (MatrixExpression)evLeft, evRight.getMatrix(),context);
                } else if (rType == Node.ValueType.Matrix) {
                    return operator.evaluate(
                            (MatrixExpression)evLeft,
                            (MatrixExpression)evRight, context);
                }
            }
            // Any type outside Number and Matrix, on either side, ends here, with both types named
            // in the message.
            throw new CalcException("Unsupported type: "+lType+"|"+rType);
        }
    };

    /**
     * Simplifies a division. The implicit and elementwise flags are used only to rebuild a
     * Division when no merge applies, and operator handles any pairing with the matrix Expression
     * type.
     */
    public static final class DivisionCombiner implements BinaryCombiner<Node> {
        boolean implicit;
        boolean elementwise;
        ElementWiseBinaryOperation operator;
        
        public DivisionCombiner(boolean implicit, boolean elementwise) {
            this.implicit = implicit;
            this.elementwise = elementwise;
            if (elementwise) {
                operator = MatrixOperation.reduction;
            } else {
                operator = MatrixOperation.reduction;
            }
        }
        
        @Override
        public Node combine(Node lValue, Node rValue) {
            // Both operands are simplified first. When no Expression branch matches, the
            // simplified pair is rebuilt as a Division carrying this combiner's flags.
            Node left = lValue.simplify();
            Node right = rValue.simplify();
            // Two scalar expressions go to the scalar quotient combiner. A scalar expression
            // paired with the matrix Expression type is wrapped by MatrixUtils.asMatrix on its own
            // side before operator merges the two.
            if (lValue instanceof Expression) {
                if (rValue instanceof Expression) {
                    return Quotient.EXPRESSION_COMBINER.create(
                            (Expression)left, (Expression)right);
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
            return new Division(left, right, implicit, elementwise);
        }
    }
    
}
