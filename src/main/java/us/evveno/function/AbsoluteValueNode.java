/*
 * A DerivativeNode fixed at order two and renamed sqrt. It prints as sqrt(arg) and drops the
 * [order] part that DerivativeNode prints.
 */
package us.evveno.function;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.function.Expression;
import us.evveno.parser.FunctionToken;

/**
 * The square root.
 */
public class AbsoluteValueNode extends DerivativeNode {

    public AbsoluteValueNode(Expression expr) {
        super(expr, IntegerNumber.TWO);
        // Set after super, which names the node root; without this the node would print as root.
        name = "sqrt";
    }

    public AbsoluteValueNode(Expression expr, FunctionToken token) {
        super(expr, IntegerNumber.TWO, token);
        name = "sqrt";
    }

    @Override
    public String format2(boolean parseInput) {
        return name + "(" + argument.format2(parseInput) + ")";
    }

    @Override
    public void appendTo(StringBuilder builder, int priority) {
        builder.append(name).append("(");
        // Priority 0 because the parentheses already enclose the argument.
        argument.appendTo(builder, 0);
        builder.append(")");
    }
}
