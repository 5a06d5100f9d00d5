/*
 * Binary product of two matrix expressions that acts as a cross or dot product for vector operands
 * and as a matrix product otherwise. The dot flag chooses between paired static strategies, each
 * built with the matching flag, for evaluation, expansion and simplification. implicit only
 * affects printing, precedence and isImplicit. simplify2 rebuilds product results so that this
 * node's implicit flag survives, because the reduction strategy builds them with implicit false.
 * Expansion and reduction both send their whole-operand case back to the evaluating CrossOperation
 * instances with a null context.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.node.BinaryNode;
import us.evveno.expr.node.RelationalNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;

/**
 * Vector product implementation.
 *
 */
public class VectorProduct extends BinaryOperation implements RelationalNode<Expression,MatrixExpression> {

    /**
     * Both CrossOperation instances share one class. With dot false, apply computes the cross
     * product of two vectors, and with dot true it computes the dot product.
     */
    public static final MatrixBinaryOperation crossOperation = new CrossOperation(false);
    public static final MatrixBinaryOperation dotOperation = new CrossOperation(true);
    /**
     * Expansion strategies. apply evaluates through the CrossOperation with the same flag and a
     * null context, and element pairs are multiplied.
     */
    public static final ElementWiseOperation crossExpansion = new ScalarProduct(false);
    public static final ElementWiseOperation dotExpansion = new ScalarProduct(true);
    /**
     * Reduction strategies used by simplify2. Their rebuild makes VectorProduct nodes with
     * implicit false.
     */
    public static final ElementWiseBinaryOperation crossReduction = new VectorReduction(false);
    public static final ElementWiseBinaryOperation dotReduction = new VectorReduction(true);

    /**
     * Both flags default to false with the two-argument constructor, so such a node is a cross
     * product printed with the cross symbol.
     */
    protected boolean implicit;
    protected boolean dot;

    public VectorProduct(Expression left, Expression right) {
        super(left, right);
    }

    /**
     * Both flags are read from the parsed span, so the node keeps the form it was written in.
     */
    public VectorProduct(Expression left, Expression right, Span span) {
        super(left, right, span);
        this.implicit = span.implicit;
        this.dot = span.dot;
    }

    public VectorProduct(Expression left, Expression right, boolean implicit, boolean dot) {
        super(left, right);
        this.implicit = implicit;
        this.dot = dot;
    }

    @Override
    public String getOperator() {
        // In implicit mode the operator prints as an empty string.
        return implicit ? "" : dot ? SymbolTable.DOT_PRODUCT.getText() : SymbolTable.CROSS.getText();
    }

    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        // dot selects the strategies built with the flag true (dotOperation,
        // dotReduction, dotExpansion), and the others are used otherwise.
        return dot ? dotOperation.evaluate(left, right, context) : crossOperation.evaluate(left, right,
                context);
    }

    @Override
    protected Expression rebuild(Expression left2, Expression right2) {
        // Keeps both flags, unlike VectorReduction.rebuild, which resets implicit.
        return new VectorProduct(left2, right2, implicit, dot);
    }

    @Override
    protected boolean matchesStructure(BinaryNode<?,?> other) {
        // Matches another VectorProduct whose isDot equals dot and whose operands are
        // equivalent.
        return other instanceof VectorProduct ? dot == ((VectorProduct) other).isDot() && left.equivalent(other.getLeft())
                && right.equivalent(other.getRight()) : false;
    }

    @Override
    public int precedence() {
        // Implicit products, which print with no symbol, bind tighter, at 140 against 130.
        return implicit ? 140 : 130;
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
        return implicit;
    }

    public boolean isDot() {
        return dot;
    }

    @Override
    public Expression simplify2() {
        Expression result = dot ? dotReduction.apply(left, right) : crossReduction.apply(left, right);
        if (result instanceof VectorProduct) {
            VectorProduct vp = (VectorProduct) result;
            // The dot flag is kept from the reduced node, and implicit is taken from this node.
            // Any result that is not a VectorProduct, such as a computed vector, passes through.
            return new VectorProduct(vp.left, vp.right, implicit, vp.dot);
        }
        return result;
    }

    @Override
    public MatrixExpression expand() {
        return dot ? dotExpansion.apply(left, right) : crossExpansion.apply(left, right);
    }

    public static final class CrossOperation extends MatrixBinaryOperation {
        /**
         * Set at construction, and consulted by apply only when both operands are vectors.
         */
        boolean dot;

        public CrossOperation(boolean dot) {
            this.dot = dot;
        }

        @SneakyThrows
        @Override
        public MatrixExpression apply(MatrixExpression left, MatrixExpression right, CalcContext context) {
            MatrixExpression result;
            // A vector product is taken only when both sides are VectorExpression. A matrix on
            // either side falls back to MatrixUtils.multiply for both the dot and the cross case.
            if (left instanceof VectorExpression && right instanceof VectorExpression) {
                VectorExpression vleft = (VectorExpression) left;
                VectorExpression vright = (VectorExpression) right;
                if (dot) {
                    result = dotProduct(vleft, vright, context);
                } else {
                    // A cross product accepts at most three entries per vector. A longer vector
                    // raises CalcException, which escapes unchecked through @SneakyThrows.
                    if (vleft.count() > 3 || vright.count() > 3) {
                        throw new CalcException();
                    }
                    result = crossProduct(vleft, vright, context);
                }
            } else {
                result = MatrixUtils.multiply(left, right, context);
            }
            return result;
        }

        /**
         * Each component combines two entry pairs with MatrixUtils.multiplyExpr and MatrixUtils.subtractExpr,
         * using the index pattern of a 3D cross product: x from (1,2) and (2,1), y from (2,0) and
         * (0,2), z from (0,1) and (1,0). The result always has 3 entries.
         */
        protected VectorExpression crossProduct(VectorExpression l, VectorExpression r, CalcContext context) throws CalcException {
            // With l = (1,0,0) and r = (0,1,0), x is 0·0−0·1 = 0, y is 0·0−1·0 = 0 and z is
            // 1·1−0·0 = 1, giving (0,0,1).
            List<us.evveno.expr.function.Expression> result = new ArrayList<us.evveno.expr.function.Expression>(3);
            us.evveno.expr.function.Expression x, y, z;
            x = MatrixUtils.subtractExpr(MatrixUtils.multiplyExpr(l.get(1), r.get(2), context),
                    MatrixUtils.multiplyExpr(l.get(2), r.get(1), context), context).asNode();
            y = MatrixUtils.subtractExpr(MatrixUtils.multiplyExpr(l.get(2), r.get(0), context),
                    MatrixUtils.multiplyExpr(l.get(0), r.get(2), context), context).asNode();
            z = MatrixUtils.subtractExpr(MatrixUtils.multiplyExpr(l.get(0), r.get(1), context),
                    MatrixUtils.multiplyExpr(l.get(1), r.get(0), context), context).asNode();
            result.add(x);
            result.add(y);
            result.add(z);
            return new VectorExpression(result);
        }

        protected ScalarExpression dotProduct(VectorExpression l, VectorExpression r, CalcContext context) throws CalcException {
            // The sum starts at integer zero and runs over the shorter vector's length, so extra
            // entries of the longer vector are ignored: (1,2,3)·(4,5) gives 0+4+10 = 14, and an
            // empty vector gives 0.
            us.evveno.expr.function.Expression sum = IntegerNumber.ZERO;
            int min = Math.min(l.count(), r.count());
            for (int i = 0; i < min; i++) {
                sum = MatrixUtils.addExpr(sum, MatrixUtils.multiplyExpr(l.get(i), r.get(i), context), context);
            }
            // The sum is wrapped as a ScalarExpression so that the dot result can be returned
            // where a MatrixExpression is expected.
            return new ScalarExpression(sum.asNode());
        }

        @Override
        protected AbstractNumber combineNumbers(AbstractNumber left, AbstractNumber right) {
            // Numeric pairs are multiplied for both dot and cross, without consulting the flag.
            return left.multiply2(right);
        }
    }

    public static final class ScalarProduct extends ElementWiseOperation {
        boolean dot;

        public ScalarProduct(boolean dot) {
            this.dot = dot;
        }

        @Override
        protected MatrixExpression apply(MatrixExpression left, MatrixExpression right) {
            // Expansion reuses the evaluating strategy with the same dot flag and passes a null
            // context.
            return dot ? dotOperation.apply(left, right, (CalcContext) null) :
                    crossOperation.apply(left, right, (CalcContext) null);
        }

        @Override
        protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
            // Combines terms with MatrixUtils.multiplyExpr and a null context.
            return MatrixUtils.multiplyExpr(left, right, null);
        }
    }

    private static final class VectorReduction extends ElementWiseBinaryOperation {
        boolean dot;

        public VectorReduction(boolean dot) {
            this.dot = dot;
        }

        @Override
        public MatrixExpression apply(MatrixExpression left, MatrixExpression right) {
            // Whole-operand reduction calls the evaluating strategy directly, as
            // ScalarProduct.apply does.
            return dot ? dotOperation.apply(left, right, (CalcContext) null) :
                    crossOperation.apply(left, right, (CalcContext) null);
        }

        @Override
        protected Expression rebuild(Expression left2, Expression right2) {
            // The rebuilt node takes this reduction's dot flag as dot; implicit is restored
            // by VectorProduct.simplify2.
            return new VectorProduct(left2, right2, false, dot);
        }

        @Override
        @SneakyThrows
        protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
            // Element pairs are always combined through crossExpansion's multiplication, whatever
            // this reduction's dot flag is.
            return crossExpansion.combineElements(left, right).asNode();
        }
    }

}
