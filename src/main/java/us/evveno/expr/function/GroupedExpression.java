/*
 * Wraps a number expression together with the bracket text it was typed with. Printing adds the
 * brackets from group and falls back to round ones. Evaluation, limits and derivatives pass
 * straight to the content, and asNode returns the simplified content without the wrapper.
 */
package us.evveno.expr.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.ExprWrapper;
import us.evveno.parser.Execution;
import us.evveno.parser.GroupInfo;

/**
 * An expression in brackets as typed, (a+b). It prints its brackets and stands for its content;
 * simplifying drops the brackets.
 */
public class GroupedExpression extends ExprWrapper<Expression> implements Expression {
    protected GroupInfo group;

    public GroupedExpression(Expression content, GroupInfo group) {
        super(content);
        this.group = group;
    }

    public Expression getContent() {
        return wrapped;
    }

    public GroupInfo getGroup() {
        return group;
    }

    private String open() {
        // A null group, or a missing prefix or suffix, falls back to round brackets, so a node
        // built with a null group still prints as (content).
        return group != null && group.prefix != null ? group.prefix : "(";
    }

    private String close() {
        return group != null && group.suffix != null ? group.suffix : ")";
    }

    @Override
    public String format2(boolean mm) {
        return open() + wrapped.format2(mm) + close();
    }

    @Override
    public void appendTo(StringBuilder sb, int precedence) {
        sb.append(open());
        // The content is appended at precedence 0 because the brackets already delimit it,
        // whatever the outer precedence.
        wrapped.appendTo(sb, 0);
        sb.append(close());
    }

    /**
     * The brackets make it an atom for the operators around it.
     */
    @Override
    public int precedence() {
        return 200;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return wrapped.evaluateNumeric(ctx);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return wrapped.limitAt(point);
    }

    @Override
    public Expression derivative(Variable var) {
        return wrapped.derivative(var);
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        Expression content = wrapped.substitute(var, node);
        // Returning this when nothing changed keeps the node's identity, which
        // Expression.dependsOn compares with != to decide whether the variable occurs.
        return content != wrapped ? new GroupedExpression(content, group) : this;
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public Expression asNode() throws CalcException {
        return wrapped.asNode();
    }

    @Override
    public Execution getLocation() {
        // The group doubles as the source location, since GroupInfo is used as an Execution.
        return group;
    }
}
