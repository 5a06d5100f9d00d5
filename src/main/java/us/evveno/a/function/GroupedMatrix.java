/*
 * Keeps an expression together with the brackets it was written in, so that formatting can
 * reproduce them. Evaluation, expansion, simplification and substitution all delegate to the
 * wrapped expression and return its result, so the grouping is gone from whatever they produce.
 * Equality and matching both go through sameStructure with another GroupedMatrix.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.ExprWrapper;
import us.evveno.parser.Execution;
import us.evveno.parser.GroupInfo;

public class GroupedMatrix extends ExprWrapper<Expression> implements Expression {

    private String prefix;
    private String suffix;
    private GroupInfo delimiters;

    /**
     * delimiters must not be null. Its prefix and suffix strings are read once here, so format2
     * keeps using them even if the GroupInfo fields are later reassigned.
     */
    public GroupedMatrix(Expression expr, GroupInfo delimiters) {
        super(expr);
        this.prefix = delimiters.prefix;
        this.suffix = delimiters.suffix;
        this.delimiters = delimiters;
    }

    @Override
    public String format2(boolean root) {
        return prefix + wrapped.format2(root) + suffix;
    }

    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        return wrapped.evaluate2(context);
    }

    @Override
    public Expression substitute(Variable var, Node subExpr) {
        return wrapped.substitute(var, subExpr);
    }

    @Override
    public void appendTo(StringBuilder stringBuilder, int precedence) {
        // Parentheses are added only when the wrapped node binds more loosely than the caller
        // needs. With wrapped precedence 100 and requested precedence 150, the output is "("
        // followed by the wrapped node appended at precedence 0, then ")". At requested precedence
        // 100 it is written bare. The stored prefix and suffix are not used here.
        if (wrapped.precedence() >= precedence) {
            wrapped.appendTo(stringBuilder, precedence);
        } else {
            stringBuilder.append("(");
            wrapped.appendTo(stringBuilder, 0);
            stringBuilder.append(")");
        }
    }

    @Override
    public boolean matches(Node node) {
        // Only another GroupedMatrix can match, and equals applies the same test.
        return node instanceof GroupedMatrix ? sameStructure((GroupedMatrix) node) : false;
    }

    @Override
    public int precedence() {
        return 190;
    }

    @Override
    public Node replace(Variable var, Node subExpr) {
        return substitute(var, subExpr);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluate2(context);
    }

    @Override
    public Execution getLocation() {
        return getDelimiters();
    }

    @Override
    public Node simplify() {
        return simplify2();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupedMatrix ? sameStructure((GroupedMatrix) obj) : false;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public GroupInfo getDelimiters() {
        return delimiters;
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Matrix;
    }

    @Override
    public Expression simplify2() {
        return wrapped.simplify2();
    }

    @Override
    public MatrixExpression expand() {
        return wrapped.expand();
    }
}
