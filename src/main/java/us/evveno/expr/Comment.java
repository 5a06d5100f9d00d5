/*
 * Wraps a node with a trailing text comment and an execution record that getLocation returns.
 * format2 and appendTo both print the wrapped node first, then the "//" marker, then the text if
 * there is any.
 */
package us.evveno.expr;

import us.evveno.expr.node.ExprWrapper;
import us.evveno.parser.Execution;

public class Comment extends ExprWrapper<Node> {
    private String text;
    private Execution metadata;

    public Comment(final String text, final Node node, final Execution metadata)
    {
        super(node);
        this.text = text;
        this.metadata = metadata;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public String format2(boolean to_sym) {
        final StringBuilder builder = new StringBuilder();
        builder.append(wrapped.format2(to_sym));
        // A space separates the node from the marker only when the node printed something, so an
        // empty node gives just "//" plus the text.
        if(builder.length() > 0) builder.append(" ");
        builder.append("//");
        if(text != null && text.length() > 0) {
            builder.append(text);
        }
        return builder.toString();
    }

    @Override
    public void appendTo(final StringBuilder builder, int before_terms_prec) {
        wrapped.appendTo(builder, before_terms_prec);
        // Unlike format2, no space is put before the marker here.
        builder.append("//");
        if(text != null && text.length() > 0) {
            builder.append(text);
        }
    }

    @Override
    public boolean matches(Node another) {
        // Matching is by identity only, so two comments with equal text and node still do not
        // match.
        return this == another;
    }

    @Override
    public int precedence() {
        return 10;
    }

    @Override
    public Execution getLocation() {
        return metadata;
    }
}
