/*
 * Unary minus over matrix expressions. Evaluation negates every entry of the evaluated operand.
 * Simplification negates entry by entry when the simplified operand is already a matrix, and
 * otherwise keeps a NegationFunction around it. Expansion maps the operand through the same
 * element-wise mapper, and the instance methods delegate to these static strategies.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.node.NegatableNode;
import us.evveno.expr.node.UnaryPrefix;
import us.evveno.parser.Marker;

/**
 * Negation function implementation.
 *
 */
public class NegationFunction extends MatrixUnaryExpression implements NegatableNode<Expression,MatrixExpression> {

    /**
     * Evaluates the operand and maps every entry through MatrixUtils.negateEntries with a null
     * context.
     */
    public static final UnaryPrefix.UnaryMapper<Expression,MatrixExpression> evaluator = new UnaryPrefix.UnaryMapper<Expression,MatrixExpression>() {
        @Override
        public MatrixExpression evaluate(Expression operand, CalcContext context) {
            MatrixExpression result = operand.evaluate2(context);
            return MatrixUtils.negateEntries(result, null);
        }
    };

    /**
     * Per-entry mapper shared by simplify2, through simplifier, and by expand.
     */
    public static final ElementwiseMapper negateMatrix = new ElementwiseMapper() {
        @Override
        protected us.evveno.expr.function.Expression mapElement(us.evveno.expr.function.Expression e) {
            // Each entry is replaced by MatrixUtils.negateExpr with a null context.
            return MatrixUtils.negateExpr(e, null);
        }
    };

    public static final UnaryPrefix.UnaryTransform<Expression> simplifier = new UnaryPrefix.UnaryTransform<Expression>() {
        @Override
        public Expression transform(Expression operand) {
            Expression result = operand.simplify2();
            // When the operand simplifies to a matrix, each entry is replaced by negateExpr of it,
            // so no NegationFunction node remains. Any other result stays wrapped in a new
            // NegationFunction.
            return result instanceof MatrixExpression ? negateMatrix.mapElements((MatrixExpression) result) : new NegationFunction(result);
        }
    };

    public NegationFunction(Expression operand) {
        super(operand);
    }

    public NegationFunction(Expression operand, Marker position) {
        super(operand, position);
    }

    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        return evaluator.evaluate(operand, context);
    }

    @Override
    protected Expression withOperand(Expression operand) {
        // The rebuilt node is created without the source Marker.
        return new NegationFunction(operand);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluate2(context);
    }

    @Override
    public Node simplify() {
        return simplify2();
    }

    @Override
    public String getOperator() {
        return "-";
    }

    @Override
    public boolean isPrefix() {
        return true;
    }

    @Override
    public Expression simplify2() {
        return simplifier.transform(operand);
    }

    @Override
    public MatrixExpression expand() {
        // Unlike simplify2, which simplifies the operand first, expand hands the operand itself to
        // negateMatrix.apply.
        return negateMatrix.apply(operand);
    }
}
