/*
 * A placeholder for a missing expression. It prints "?" by default or nothing when showEmpty is
 * set, and appendTo adds nothing. Any attempt to compute with it, through evaluation, derivative
 * or limit, raises CalcException. Substitution, simplification and asNode give a placeholder
 * without a position. Every EmptyExpression matches, equals and hashes alike, whatever its flag or
 * position.
 */
package us.evveno.expr;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;
import us.evveno.parser.Position;

public class EmptyExpression implements us.evveno.expr.function.Expression, ClosingInfo {
    protected boolean showEmpty;
    protected Position metadata;

    public EmptyExpression()
    {
    }

    public EmptyExpression(final Position metadata)
    {
        this.metadata = metadata;
    }

    public EmptyExpression(final boolean showEmpty)
    {
        this.showEmpty = showEmpty;
    }

    @Override
    public String format2(boolean to_sym) {
        // For example, new EmptyExpression(true) prints "" and new EmptyExpression() prints "?".
        return showEmpty ? "" : "?";
    }

    @Override
    public LimitValue limitAt(LimitPoint limit) throws CalcException {
        throw new CalcException("Empty expression");
    }

    @Override
    public us.evveno.expr.function.Expression derivative(Variable name) {
        // derivative cannot declare CalcException, so sneakyThrow raises it without a throws
        // clause. The throw keyword here only satisfies the compiler, since sneakyThrow never
        // returns.
        throw sneakyThrow(new CalcException("Empty expression"));
    }

    @Override
    public us.evveno.expr.function.Expression substitute(Variable name, Node node) {
        // When a position is set, a copy with the same showEmpty flag but no position is made;
        // otherwise this instance is reused.
        return metadata != null ? new EmptyExpression(showEmpty) : this;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        throw sneakyThrow(new CalcException("Empty expression"));
    }

    @Override
    public void appendTo(StringBuilder sb, int before_terms_prec) {

    }

    @Override
    public boolean matches(Node another) {
        // Any two placeholders match, ignoring showEmpty and position.
        return another instanceof EmptyExpression;
    }

    @Override
    public int precedence() {
        return 200;
    }

    @Override
    public Node replace(Variable name, Node node) {
        return substitute(name, node);
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public boolean equivalent(Node another) {
        return another instanceof EmptyExpression;
    }

    @Override
    public Execution getLocation() {
        return getPosition();
    }

    @Override
    public Node simplify() {
        return asNode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EmptyExpression;
    }

    public boolean isShowEmpty()
    {
        return showEmpty;
    }

    public Position getPosition()
    {
        return metadata;
    }

    @Override
    public int hashCode() {
        // A constant hash, in line with equals, which treats all instances as equal.
        return 5327;
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }

    @Override
    public us.evveno.expr.function.Expression asNode() {
        return metadata != null ? new EmptyExpression(showEmpty) : this;
    }

    @Override
    public String toString() {
        return format2(false);
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the cast is unchecked and the
        // original checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
