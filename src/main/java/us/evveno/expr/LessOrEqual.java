/*
 * Less-or-equal relation that folds to a constant when both operands are real numbers and
 * otherwise stays symbolic. Its single-value check judges a precomputed left-minus-right
 * difference.
 */
package us.evveno.expr;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.BooleanConstant;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.Span;

public class LessOrEqual extends RelationalOperator {
    public LessOrEqual(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv) {
        super(lv, rv);
    }
    public LessOrEqual(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv, Span token) {
        super(lv, rv, token);
    }

    @Override public String getOperator() {
        return "<=";
    }

    /**
     * Two real operands are compared immediately; for example, 2 and 3 give TRUE. Any other pair
     * yields a new, unfolded node.
     */
    @Override protected Expression createOperator(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv) throws CalcException {
        if ((lv instanceof RealNumber2) &&
            (rv instanceof RealNumber2)) {
            return compareValues((RealNumber2)lv, (RealNumber2)rv);
        }
        return new LessOrEqual(lv, rv);
    }

    @Override protected BooleanConstant compareValue(AbstractNumber value) throws CalcException {
        if (value instanceof RealNumber2) {
            // The value received is the difference left minus right, so a non-positive sign means
            // left <= right. For example, 2 - 3 = -1 gives TRUE.
            return value.sign() <= 0? BooleanConstant.TRUE: BooleanConstant.FALSE;
        }
        throw new CalcException("Not real value");
    }

    @Override protected BooleanConstant compareValues(AbstractNumber lv,
                                                   AbstractNumber rv) throws CalcException {
        if (lv instanceof RealNumber2 && rv instanceof RealNumber2) {
            // The three-way compareValue result is TRUE when it is at most zero, meaning left is
            // not greater than right.
            return (((RealNumber2)lv).compareValue((RealNumber2)rv) <= 0 ? BooleanConstant.TRUE: BooleanConstant.FALSE);
        }
        throw new CalcException("Not real value");
    }

    @Override public int precedence() {
        // Binds tighter than NotEqual, which uses 90.
        return 100;
    }

    @Override
    protected RelationalOperator withOperands(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
        return new LessOrEqual(left, right);
    }
}
