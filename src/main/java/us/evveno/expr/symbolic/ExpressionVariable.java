package us.evveno.expr.symbolic;

import us.evveno.expr.function.Expression;
import us.evveno.function.ConstantDefinition;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;

/**
 * A variable slot filled by an expression rather than a name: a parameter typed as an expression,
 * as the 2 in f(x,2), or the empty prompt for a missing integration variable. It prints as that
 * expression.
 */
public class ExpressionVariable extends ConstantDefinition {
    protected Expression expression;

    public ExpressionVariable(Expression expression) {
        super(expression.toString(), null);
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public String format2(boolean pretty) {
        return expression.format2(pretty);
    }

    @Override
    public void appendTo(StringBuilder buf, int precedence) {
        expression.appendTo(buf, precedence);
    }

    @Override
    public Execution getLocation() {
        return expression instanceof ClosingInfo ? ((ClosingInfo) expression).getLocation() : null;
    }
}
