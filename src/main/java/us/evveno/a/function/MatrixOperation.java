/*
 * Binary matrix operator whose evaluation multiplies the left operand by the inverse of the right,
 * so A op B yields A·B⁻¹, and whose scalar and element-level cases divide likewise. evaluate2 goes
 * through divisionOperation, expand goes through divisionExpansion, and simplify2 goes through
 * reduction, which in turn delegates to divisionExpansion for its matrix and element cases. The
 * only per-node state is stacked, which rebuild and simplify2 carry over to the nodes they create.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.node.ComparisonNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;

/**
 * Binary matrix operator. Evaluation, simplification and expansion each go through a shared
 * stateless strategy object, and the stacked flag picks the printed symbol, the precedence and
 * isImplicit.
 */
public class MatrixOperation extends BinaryOperation implements ComparisonNode<Expression,MatrixExpression> {

    /**
     * Numeric strategy used by evaluate2. Its apply multiplies by the inverse, and its
     * combineNumbers divides.
     */
    public static final MatrixBinaryOperation divisionOperation = new SumOperation();
    /**
     * Symbolic strategy used by expand and, through ProductReduction, by simplify2. It passes a
     * null CalcContext to every MatrixUtils call.
     */
    public static final ElementWiseOperation divisionExpansion = new ProductOperation();
    /**
     * Strategy used by simplify2. Its rebuild yields an unstacked MatrixOperation that simplify2
     * then rewraps.
     */
    public static final ElementWiseBinaryOperation reduction = new ProductReduction();

    protected boolean stacked;

    /**
     * Leaves stacked false, so the node prints the plain symbol and has precedence 130.
     */
    public MatrixOperation(Expression left, Expression right) {
        super(left, right);
    }

    /**
     * stacked is copied from the parsed span, so the node keeps the symbol it was read with.
     */
    public MatrixOperation(Expression left, Expression right, Span span) {
        super(left, right, span);
        this.stacked = span.stacked;
    }

    public MatrixOperation(Expression left, Expression right, boolean stacked) {
        super(left, right);
        this.stacked = stacked;
    }

    @Override
    public String getOperator() {
        return stacked ? SymbolTable.MATRIX_OP_STACKED.getText() : SymbolTable.MATRIX_OP.getText();
    }

    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        return divisionOperation.evaluate(left, right, context);
    }

    @Override
    protected Expression rebuild(Expression left2, Expression right2) {
        // Keeps stacked, so rewrites that go through rebuild do not change the printed symbol or
        // the precedence.
        return new MatrixOperation(left2, right2, stacked);
    }

    @Override
    public int precedence() {
        // The stacked form binds tighter (140) than the plain form (130).
        return stacked ? 140 : 130;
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
    public boolean isImplicit() {
        return stacked;
    }

    @Override
    public boolean isElementwise() {
        // Reports false because the operator combines whole matrices through inversion and
        // multiplication rather than entry by entry.
        return false;
    }

    @Override
    public Expression simplify2() {
        Expression result = reduction.apply(left, right);
        // reduction builds unstacked nodes, so an operation result is rebuilt with this node's
        // stacked flag. Any other result, such as a computed matrix, is returned as is.
        if (result instanceof MatrixOperation) {
            MatrixOperation mo = (MatrixOperation) result;
            return new MatrixOperation(mo.left, mo.right, stacked);
        }
        return result;
    }

    @Override
    public MatrixExpression expand() {
        return divisionExpansion.apply(left, right);
    }

    public static final class SumOperation extends MatrixBinaryOperation {

        @Override
        public MatrixExpression apply(MatrixExpression left, MatrixExpression right, CalcContext context) {
            // For example, left [[1,2]] and right [[2,0],[0,4]] give right⁻¹ = [[1/2,0],[0,1/4]],
            // so the result is [[1/2,1/2]].
            return MatrixUtils.multiply(left, MatrixUtils.inverse(right, context), context);
        }

        @Override
        protected MatrixExpression combineScalarWith(AbstractNumber scalar, MatrixExpression expr, CalcContext context) {
            // The matrix is inverted first, and each entry of the inverse is then multiplied by
            // the scalar, giving s·M⁻¹. Entries are evaluated numerically in the given context.
            MatrixExpression matrix = MatrixUtils.inverse(expr, context);
            int rows = matrix.rows();
            List<VectorExpression> result = new ArrayList<VectorExpression>(rows);
            // product starts as the scalar but is reassigned on every entry, so each conversion
            // starts from the form left by the previous entry rather than from the original
            // scalar.
            AbstractNumber product = scalar;
            for (int i = 0; i < rows; i++) {
                int cols = matrix.countAt(i);
                List<us.evveno.expr.function.Expression> row = new ArrayList<us.evveno.expr.function.Expression>(cols);
                for (int j = 0; j < cols; j++) {
                    AbstractNumber n = matrix.elementAt(i, j).evaluateNumeric(context);
                    // the scalar in the entry's form, multiplied by the entry
                    product = n.convert(product);
                    row.add(product.multiply2(n));
                }
                result.add(new VectorExpression(row));
            }
            // A VectorExpression input yields the first built row as a VectorExpression. Any other
            // input yields a Matrix2 of all rows.
            return expr instanceof VectorExpression ? result.get(0) : new Matrix2(result);
        }

        @Override
        protected AbstractNumber combineNumbers(AbstractNumber p, AbstractNumber q) {
            // Returns p / q, so p 2 and q 4 give 2 / 4.
            return q.convert(p).divide2(q);
        }
    }

    public static final class ProductOperation extends ElementWiseOperation {

        @Override
        protected MatrixExpression apply(MatrixExpression left, MatrixExpression right) {
            // Computes the same A·B⁻¹ product as SumOperation.apply, but passes a null CalcContext
            // to both calls.
            return MatrixUtils.multiply(left, MatrixUtils.inverse(right, null), null);
        }

        @Override
        protected MatrixExpression scalarLeft(us.evveno.expr.function.Expression expr, MatrixExpression matrix) {
            // Builds expr·M⁻¹ entry by entry with multiplyExpr, keeping expr as an expression
            // instead of evaluating it to a number.
            MatrixExpression inverse = MatrixUtils.inverse(matrix, null);
            int rows = inverse.rows();
            List<VectorExpression> result = new ArrayList<VectorExpression>(rows);
            for (int i = 0; i < rows; i++) {
                int cols = inverse.countAt(i);
                List<us.evveno.expr.function.Expression> row = new ArrayList<us.evveno.expr.function.Expression>(cols);
                for (int j = 0; j < cols; j++) {
                    row.add(MatrixUtils.multiplyExpr(expr, inverse.elementAt(i, j), null));
                }
                result.add(new VectorExpression(row));
            }
            // Uses the same vector-or-matrix result rule as SumOperation.combineScalarWith.
            return matrix instanceof VectorExpression ? result.get(0) : new Matrix2(result);
        }

        @Override
        protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
            // Element pairs are divided, left over right, with a null context.
            return MatrixUtils.divideExpr(left, right, null);
        }
    }

    private static final class ProductReduction extends ElementWiseBinaryOperation {
        @Override
        public MatrixExpression apply(MatrixExpression left, MatrixExpression right) {
            // Delegates to divisionExpansion and returns the copy of its result.
            return divisionExpansion.apply(left, right).copy();
        }

        @Override
        @SneakyThrows
        protected MatrixExpression scalarLeft(us.evveno.expr.function.Expression scalar, MatrixExpression matrix) {
            // Repeats the s·M⁻¹ construction of ProductOperation.scalarLeft, but converts each
            // product with asNode before storing it in the row.
            MatrixExpression expr = MatrixUtils.inverse(matrix, null);
            int rows = expr.rows();
            List<VectorExpression> result = new ArrayList<VectorExpression>(rows);
            for (int i = 0; i < rows; i++) {
                int cols = expr.countAt(i);
                List<us.evveno.expr.function.Expression> row = new ArrayList<us.evveno.expr.function.Expression>(cols);
                for (int j = 0; j < cols; j++) {
                    row.add(MatrixUtils.multiplyExpr(scalar, expr.elementAt(i, j), null).asNode());
                }
                result.add(new VectorExpression(row));
            }
            return matrix instanceof VectorExpression ? result.get(0) : new Matrix2(result);
        }

        @Override
        protected Expression rebuild(Expression left2, Expression right2) {
            // Uses the two-argument constructor; stacked is restored by MatrixOperation.simplify2.
            return new MatrixOperation(left2, right2);
        }

        @Override
        @SneakyThrows
        protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
            // Reuses divisionExpansion's left-over-right division of two entries and converts the
            // result with asNode.
            return divisionExpansion.combineElements(left, right).asNode();
        }
    }

}
