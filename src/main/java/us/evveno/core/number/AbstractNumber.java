package us.evveno.core.number;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.ScalarExpression;
import us.evveno.parser.ClosingInfo;

/**
 * Base class for number types. Implementations of number types must implement
 * the arithmetic methods, such as add2, divide2, and isEqualTo.
 */
public abstract class AbstractNumber implements Expression, Evaluated, ClosingInfo {

    /**
     * Identity-style checks use sameValue, while equivalent uses numerical equality through
     * isEqualTo.
     */
    @Override
    public boolean matches(Node other) {
        return (other instanceof AbstractNumber) && (sameValue((AbstractNumber) other));
    }

    @Override
    public boolean equivalent(Node other) {
        return (other instanceof AbstractNumber) && (isEqualTo((AbstractNumber) other));
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof AbstractNumber) && (sameValue((AbstractNumber) other));
    }

    @Override
    public Node simplify() {
        return simplified();
    }

    @Override
    public int precedence() {
        // Plain numbers report 200, above the 135 used for polar form and the 10 used for mixed
        // numbers.
        return 200;
    }

    @Override
    public String toString() {
        // Untrimmed formatting, so the text keeps the value's full digits.
        return format2(false);
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public Expression substitute(Variable var, Node expr) {
        return substituteIn(var, expr);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) {
        return new LimitValue(this);
    }

    /**
     * A number contains no variable, so replace and substitute both resolve to substituteIn, which
     * returns the number itself.
     */
    @Override
    public Node replace(Variable var, Node expr) {
        return substituteIn(var, expr);
    }

    public Expression derivativeOf(Variable var) {
        return derivative(var);
    }

    /**
     * Evaluates the number to its final value.
     *
     * @param ctx the calculation context
     */
    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        // A number is already its own final value, so no context is consulted.
        return this;
    }

    /**
     * Compares this value to the specified value; used by equals.
     *
     * @param other the number to compare to
     */
    public abstract boolean sameValue(AbstractNumber other);

    /**
     * Checks whether the two numbers are numerically equal.
     *
     * @param other the number to compare to
     */
    public abstract boolean isEqualTo(AbstractNumber other);

    /**
     * Determine if this value is approximate, i.e. not exact.
     */
    public abstract boolean isApproximate();

    @Override
    public AbstractNumber getNumber() {
        return this;
    }

    @Override
    public MatrixExpression getMatrix() {
        return new ScalarExpression(this);
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Number;
    }

    public AbstractNumber substituteIn(Variable var, Node expr) {
        return this;
    }

    public AbstractNumber derivative(Variable var) {
        // The derivative of a constant is zero for any variable.
        return IntegerNumber.ZERO;
    }

    public AbstractNumber simplified() {
        return this;
    }

    public abstract AbstractNumber negate();

    public abstract AbstractNumber pow(AbstractNumber other);

    /**
     * Converts the other number into a form that can be combined with this one.
     */
    public abstract AbstractNumber convert(AbstractNumber other);

    public abstract AbstractNumber add2(AbstractNumber other);

    public abstract AbstractNumber subtract2(AbstractNumber other);

    public abstract AbstractNumber multiply2(AbstractNumber other);

    public abstract AbstractNumber divide2(AbstractNumber other);

    public abstract int sign();

    @Override
    public Expression asNode() {
        return simplified();
    }
}
