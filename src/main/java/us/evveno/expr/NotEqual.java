/*
 * Inequality relation. Numeric operands fold to a constant, structurally equivalent operands fold
 * to FALSE, and anything else remains a symbolic node.
 */
package us.evveno.expr;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.BooleanConstant;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.Span;

public class NotEqual extends RelationalOperator {
    public NotEqual(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv) {
        super(lv, rv);
    }
    public NotEqual(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv, Span token) {
        super(lv, rv, token);
    }

    @Override public String getOperator() {
        return "<>";
    }

    @Override protected Expression createOperator(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv) throws CalcException {
        // Unlike LessOrEqual, any number kind is folded here, not only reals.
        if (lv instanceof AbstractNumber && rv instanceof AbstractNumber) {
            return compareValues((AbstractNumber)lv, (AbstractNumber)rv);
        }
        // Equivalent expressions, such as x and x, are equal for every value, so the result is
        // FALSE without evaluating anything.
        if (lv.equivalent(rv)) {
            return BooleanConstant.FALSE;
        }
        return new NotEqual(lv, rv);
    }

    @Override protected BooleanConstant compareValue(AbstractNumber value) {
        // Receives the left-minus-right difference: zero means the operands are equal, so the
        // result is FALSE.
        return NumberUtil.isZero(value) ? BooleanConstant.FALSE :
               BooleanConstant.TRUE;
    }

    @Override protected BooleanConstant compareValues(AbstractNumber lv, AbstractNumber rv) throws CalcException {
        if (lv instanceof RealNumber2 && rv instanceof RealNumber2) {
            // Reals use the three-way comparison; other number kinds fall back to isEqualTo.
            return (((RealNumber2)lv).compareValue((RealNumber2)rv)==0 ? BooleanConstant.FALSE :
                    BooleanConstant.TRUE);
        }
        return lv.isEqualTo(rv) ? BooleanConstant.FALSE : BooleanConstant.TRUE;
    }

    @Override public int precedence() {
        // Binds looser than ordering relations such as LessOrEqual at 100.
        return 90;
    }

    @Override
    protected RelationalOperator withOperands(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
        return new NotEqual(left, right);
    }
}
