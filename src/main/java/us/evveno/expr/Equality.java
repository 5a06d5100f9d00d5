/*
 * A relational operator "=" between two function expressions, at precedence 90. Its hooks decide
 * truth directly: structurally equivalent operands give TRUE, a single value is true when it is
 * zero, and two numbers are compared by value.
 */
package us.evveno.expr;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.BooleanConstant;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.Span;

public class Equality extends RelationalOperator {

    public Equality(final us.evveno.expr.function.Expression left, final us.evveno.expr.function.Expression right) {
        super(left, right);
    }

    public Equality(final us.evveno.expr.function.Expression left, final us.evveno.expr.function.Expression right, final Span span) {
        super(left, right, span);
    }

    @Override
    public String getOperator() { return "="; }

    @Override
    protected Expression createOperator(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
        // Operands that are equivalent fold to TRUE; otherwise a fresh Equality is built, without
        // a span.
        return left.equivalent(right) ? BooleanConstant.TRUE : new Equality(left, right);
    }

    @Override
    protected BooleanConstant compareValue(AbstractNumber value) {
        // True exactly when NumberUtil.isZero accepts the value; for example, 0 gives TRUE and 3
        // gives FALSE.
        return NumberUtil.isZero((us.evveno.expr.function.Expression)value) ? BooleanConstant.TRUE : BooleanConstant.FALSE;
    }

    @Override
    protected BooleanConstant compareValues(AbstractNumber left, AbstractNumber right) throws CalcException {
        // Two real numbers are equal when compareValue returns 0. Any other pair falls back to
        // isEqualTo, so unlike the ordering operators, non-real values raise no CalcException.
        if(left instanceof RealNumber2 && right instanceof RealNumber2) {
            return ((RealNumber2)left).compareValue((RealNumber2)right) == 0 ? BooleanConstant.TRUE : BooleanConstant.FALSE;
        } else {
            return left.isEqualTo(right) ? BooleanConstant.TRUE : BooleanConstant.FALSE;
        }
    }

    @Override
    public int precedence() {
        return 90;
    }

    @Override
    protected RelationalOperator withOperands(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
        return new Equality(left, right);
    }
}
