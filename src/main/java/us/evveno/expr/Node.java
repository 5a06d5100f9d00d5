/*
 * The common contract for expression tree nodes: printing, matching, precedence, variable
 * replacement, evaluation against a CalcContext, simplification, and a value type.
 */
package us.evveno.expr;

public interface Node {
    String format2(boolean to_sym);
    void appendTo(StringBuilder builder, int before_terms_prec);

    boolean matches(Node other);
    int precedence();
    Node replace(Variable name, Node node);

    Evaluated evaluate(CalcContext ctx);
    boolean equivalent(Node another);
    Node simplify();

    enum ValueType {
        Boolean,
        Number,
        Matrix,
        Set,
        Variable,
        Any
    }

    ValueType type();
    @Override
    String toString();
}
