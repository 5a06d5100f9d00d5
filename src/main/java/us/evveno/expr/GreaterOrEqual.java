/*
 * A relational operator ">=" on function expressions, at precedence 100. In createOperator, two
 * real-number operands fold to a boolean constant and any other operands stay symbolic. Numbers
 * that are not real are rejected with CalcException.
 */
package us.evveno.expr;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.BooleanConstant;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.Span;

public class GreaterOrEqual extends RelationalOperator {

    public GreaterOrEqual(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
        super(left, right);
    }

    public GreaterOrEqual(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right, Span span) {
        super(left, right, span);
    }

    @Override
    public String getOperator() { return ">="; }

    @Override
    protected Expression createOperator(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) throws CalcException {
        // For example, reals 5 and 3 give TRUE through compareValues, while a variable on either
        // side produces a new GreaterOrEqual without a span.
        if(left instanceof RealNumber2 && right instanceof RealNumber2) {
            return compareValues((RealNumber2)left, (RealNumber2)right);
        } else {
            return new GreaterOrEqual(left, right);
        }
    }

    @Override
    protected BooleanConstant compareValue(AbstractNumber value) throws CalcException {
        if(value instanceof RealNumber2) {
            // A single value is compared with zero by its sign, so 0 gives TRUE and -2 gives
            // FALSE.
            return value.sign() >= 0 ? BooleanConstant.TRUE : BooleanConstant.FALSE;
        } else {
            throw new CalcException("Not real value");
        }
    }

    @Override
    protected BooleanConstant compareValues(AbstractNumber left, AbstractNumber right) throws CalcException {
        if(left instanceof RealNumber2 && right instanceof RealNumber2) {
            // A compareValue result of 0 or more means left is at least right; for example, 3
            // against 3 gives TRUE.
            return ((RealNumber2)left).compareValue((RealNumber2)right) >= 0 ? BooleanConstant.TRUE : BooleanConstant.FALSE;
        } else {
            throw new CalcException("Not real value");
        }
    }

    @Override
    public int precedence() {
        return 100;
    }

    @Override
    protected RelationalOperator withOperands(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
        return new GreaterOrEqual(left, right);
    }
}
