/*
 * Tests whether two matrix expressions are equal by forming left minus right, simplifying and
 * evaluating the difference, and checking that every entry is zero. The operands must be
 * matrix-side expressions, since combineOperands, check and simplified all cast them to that type.
 */
package us.evveno.a.function;

import us.evveno.expr.BooleanExpression;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.core.number.BooleanConstant;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.Span;

public class MatrixEquation extends BooleanExpression {
    public MatrixEquation(Expression left, Expression right) {
        super(left, right);
    }

    public MatrixEquation(Expression left, Expression right, Span span) {
        super(left, right, span);
    }

    @Override
    public String getOperator() {
        return "=";
    }

    @Override
    protected us.evveno.expr.Expression combineOperands(Node left, Node right) {
        return new MatrixEquation((Expression) left, (Expression) right);
    }

    @Override
    public BooleanConstant check(CalcContext context) {
        Subtraction s = new Subtraction((Expression) left, (Expression) right);
        MatrixExpression matrix = s.simplify2().evaluate2(context);
        int rows = matrix.rows();
        // Stays true unless a nonzero entry is found. Null entries are skipped, so a difference
        // holding only nulls and zeros counts as equal.
        boolean zeros = true;
        for (int i = 0; i < rows; i++) {
            VectorExpression vector = matrix.rowAt(i);
            us.evveno.expr.function.Expression e;
            for (int j = 0; j < vector.count(); j++) {
                e = vector.get(j);
                if (e != null && !NumberUtil.isZero(e)) {
                    zeros = false;
                    // The break leaves only the current row; later rows are still scanned but
                    // cannot set zeros back to true.
                    break;
                }
            }
        }
        // With [[1,2],[3,4]] on both sides the difference is all zeros, so the answer is TRUE.
        return zeros ? BooleanConstant.TRUE : BooleanConstant.FALSE;
    }

    @Override
    public int precedence() {
        return 90;
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return check(context);
    }

    @Override
    public Node simplify() {
        return simplified();
    }

    @Override
    public us.evveno.expr.Expression simplified() {
        return new MatrixEquation(((Expression) left).simplify2(), ((Expression) right).simplify2());
    }
}
