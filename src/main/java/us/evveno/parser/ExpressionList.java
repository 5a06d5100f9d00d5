/*
 * ExpressionList keeps nodes in the order they are added and joins their text with one separator
 * string. replace and simplify each build a new list with the same separator from the transformed
 * items, leaving this one unchanged. evaluate runs the items in order against the same context and
 * returns the last value. matches compares the items pair by pair in order, while equivalent
 * defers to ExprLists.sameElements.
 */
package us.evveno.parser;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.ExprLists;

/**
 * Items typed one after another with a separator, such as "x=2, x^2". They are evaluated in order,
 * like the values of a function definition, and the last value is the result.
 */
public class ExpressionList implements Node {
    private final String separator;
    private final List<Node> items = new ArrayList<>();

    protected ExpressionList(String separator) {
        this.separator = separator;
    }

    /**
     * The factory does nothing beyond the constructor.
     */
    public static ExpressionList create(String separator) {
        return new ExpressionList(separator);
    }

    public void add(Node item) {
        items.add(item);
    }

    /**
     * The items themselves, not a copy.
     */
    public List<Node> items() {
        // Because the live list is returned, a caller's additions or removals change what format2,
        // evaluate and matches see.
        return items;
    }

    @Override
    public String format2(boolean to_sym) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                // The separator goes only between items, so the items "x=2" and "x^2" with ", "
                // give "x=2, x^2".
                sb.append(separator);
            }
            sb.append(items.get(i).format2(to_sym));
        }
        return sb.toString();
    }

    @Override
    public void appendTo(StringBuilder builder, int before_terms_prec) {
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // Each item is appended with a fixed 11, one above this list's precedence of 10;
            // before_terms_prec is not used.
            items.get(i).appendTo(builder, 11);
        }
    }

    @Override
    public boolean matches(Node other) {
        // Lists of different sizes are rejected first, so the loop can index other's items safely.
        if (!(other instanceof ExpressionList) || ((ExpressionList) other).items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((ExpressionList) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int precedence() {
        return 10;
    }

    @Override
    public Node replace(Variable name, Node node) {
        // A fresh list is built so that the original keeps its items.
        ExpressionList result = new ExpressionList(separator);
        for (Node item : items) {
            result.add(item.replace(name, node));
        }
        return result;
    }

    @Override
    @SneakyThrows
    public Evaluated evaluate(CalcContext ctx) {
        // Every item is evaluated, but only the last result is kept; it stays null when there are
        // no items.
        Evaluated result = null;
        for (Node item : items) {
            result = item.evaluate(ctx);
        }
        if (result == null) {
            // An empty list fails here, and @SneakyThrows lets the checked CalcException through
            // without a throws clause.
            throw new CalcException("No result");
        }
        return result;
    }

    @Override
    public boolean equivalent(Node another) {
        // Unlike matches, this compares the items through ExprLists.sameElements.
        return another instanceof ExpressionList && ExprLists.sameElements(items, ((ExpressionList) another).items);
    }

    @Override
    public Node simplify() {
        ExpressionList result = new ExpressionList(separator);
        for (Node item : items) {
            result.add(item.simplify());
        }
        return result;
    }

    @Override
    public ValueType type() {
        return ValueType.Any;
    }

    @Override
    public String toString() {
        return format2(false);
    }
}
