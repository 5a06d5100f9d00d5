/*
 * Represents a true or false value that serves both as an expression node and as an already
 * evaluated result. Every evaluation, substitution and simplification method returns the same
 * instance, because a constant holds no variables. Equality, matching and equivalence all compare
 * the stored flag. When arithmetic needs the value, it becomes the integer one or zero, or a
 * scalar matrix built from that number.
 */
package us.evveno.core.number;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Expression;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.ScalarExpression;

/**
 * The constructor is private, so TRUE and FALSE are the only instances, and identity checks such
 * as the one in getNumber hold.
 */
public class BooleanConstant implements Expression, Evaluated {
    /** False */
    public static final BooleanConstant FALSE = new BooleanConstant(false);

    /** True */
    public static final BooleanConstant TRUE = new BooleanConstant(true);

    /**
     * Only the private constructor shown assigns this flag, so each of the two instances keeps the
     * value it was created with.
     */
    protected boolean value;

    private BooleanConstant(boolean value) {
        this.value = value;
    }

    @Override
    public BooleanConstant check(CalcContext context) {
        return this;
    }

    @Override
    public String format2(boolean pretty) {
        return Boolean.toString(value);
    }

    @Override
    public int precedence() {
        // This is the level ComplexNumber gives a bare i. appendTo ignores the precedence it is
        // passed, because a single word never needs parentheses.
        return 200;
    }

    @Override
    public Node replace(Variable var, Node node) {
        return copyWith(var, node);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return check(context);
    }

    public BooleanConstant copyWith(Variable var, Node node) {
        // There is no variable inside a constant to replace, so both replace and substitute end
        // here and return this instance.
        return this;
    }

    @Override
    public Node simplify() {
        return reduce();
    }

    public BooleanConstant reduce() {
        return this;
    }

    @Override
    public boolean equivalent(Node node) {
        return node instanceof BooleanConstant && valueEquals((BooleanConstant) node);
    }

    protected boolean valueEquals(BooleanConstant other) {
        return value == other.value;
    }

    @Override
    public boolean matches(Node node) {
        return node instanceof BooleanConstant && valueEquals((BooleanConstant) node);
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BooleanConstant && valueEquals(((BooleanConstant) obj));
    }

    @Override
    public void appendTo(StringBuilder sb, int precedence) {
        sb.append(value);
    }

    @Override
    public int hashCode() {
        // These are the same values java.lang.Boolean.hashCode uses, and they agree with equals
        // comparing only the flag.
        return value ? 1231 : 1237;
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Boolean;
    }

    @Override
    public String toString() {
        return format2(false);
    }

    @Override
    public AbstractNumber getNumber() {
        // The identity test works only because TRUE and FALSE are the sole instances. TRUE maps to
        // IntegerNumber.ONE and FALSE to IntegerNumber.ZERO.
        return this == TRUE ? IntegerNumber.ONE : IntegerNumber.ZERO;
    }

    @Override
    public Expression substitute(Variable var, Node substitute) {
        return copyWith(var, substitute);
    }

    @Override
    public Expression simplified() {
        return reduce();
    }

    @Override
    public MatrixExpression getMatrix() {
        // The 0 or 1 from getNumber is wrapped as a one-element matrix expression.
        return new ScalarExpression(getNumber());
    }
}
