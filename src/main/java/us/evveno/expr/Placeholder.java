/*
 * Opaque text fragment carried through an expression tree. It survives substitution and
 * simplification unchanged, and it prints its raw text inside a formula but a ?-wrapped form when
 * formatted alone. Evaluation, limits and derivatives all fail with CalcException. Equivalence,
 * matching and hashing all compare the ?-wrapped form.
 */
package us.evveno.expr;

import lombok.SneakyThrows;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;

/**
 * The class Placeholder represents a string that is not mathematical expression
 */
public class Placeholder implements Expression, ClosingInfo {
    private String text;
    /**
     * Parser execution data reported as the location. It is null when the single-argument
     * constructor is used.
     */
    private Execution meta;

    public Placeholder(String text) {
        this.text = text;
    }

    public Placeholder(String text, Execution meta) {
        this.text = text;
        this.meta = meta;
    }

    public String getText() {
        return text;
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        throw new CalcException("Unknown expression");
    }

    @SneakyThrows
    @Override
    public Expression derivative(Variable var) {
        throw new CalcException("Unknown expression");
    }

    @Override
    public Expression substitute(Variable var, Node expr) {
        return this;
    }

    @SneakyThrows
    @Override
    public AbstractNumber evaluateNumeric(CalcContext context) {
        throw new CalcException("Unknown expression");
    }

    @Override public void appendTo(StringBuilder buf, int precedence) {
        // Null or empty text contributes nothing inside a larger formula.
        if (text != null && text.length() > 0) buf.append(text);
    }

    @Override
    public String format2(boolean pretty) {
        // Null and empty text both give a lone ?, while other text is wrapped, so abc becomes
        // ?abc?.
        return (text == null || text.length() == 0 ? "?" : "?"+text+"?");
    }

    @Override
    public boolean equivalent(Node expr) {
        // Comparing formatted strings makes null-text and empty-text placeholders equal to each
        // other.
        return (expr instanceof Placeholder
                && format2(false).equals(((Placeholder)expr).format2(false)));
    }

    @Override
    public boolean matches(Node expr) {
        return (expr instanceof Placeholder
                && format2(false).equals(((Placeholder) expr).format2(false)));
    }

    @Override
    public Node replace(Variable var, Node expr) {
        return substitute(var, expr);
    }

    @Override
    public int precedence() {
        return 190;
    }

    @Override public ValueType type() {
        return ValueType.Number;
    }

    @Override
    public int hashCode() {
        // Derived from the same string that equivalent and matches compare, which keeps hashing
        // consistent with them.
        return format2(false).hashCode();
    }

    @Override
    public Node simplify() {
        return asNode();
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        // Always throws, through evaluateNumeric.
        return evaluateNumeric(context);
    }

    @Override
    public String toString() {
        return format2(false);
    }

    @Override
    public Execution getLocation() {
        return meta;
    }

    @Override
    public Expression asNode() {
        return this;
    }
}
