/*
 * Gives one argument's numeric value a hexadecimal display format by passing it with
 * NumberFormat2.HEXADECIMAL to NumberUtil.withFormat. derive and simplify turn a plain number
 * argument straight into the formatted number. Any other argument keeps a hex call wrapped around
 * it, so the format still applies after the tree is rewritten.
 */
package us.evveno.function;

import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.graph.DisplayOptions.NumberFormat2;
import us.evveno.parser.FunctionToken;

/**
 * The hex function
 */
public class HexFunction extends AbstractFunction {

    public HexFunction(final Expression argument) {
        super("hex", argument);
    }

    public HexFunction(final Expression argument, final FunctionToken token) {
        super("hex", argument, token);
    }

    @Override
    protected LimitValue evaluate(final LimitValue argument, final LimitPoint limit) {
        // Only the argument's limiting value is used. The limit point, including its side, plays
        // no part.
        return new LimitValue(evaluateNumeric(argument.getValue()));
    }

    @Override
    protected Expression derive(final Expression argument) {
        // A number is formatted at once. Anything else is wrapped in a new hex node that has no
        // source token.
        return (argument instanceof AbstractNumber) ?
            evaluateNumeric((AbstractNumber) argument) :
            new HexFunction(argument);
    }

    @Override
    protected AbstractNumber evaluateNumeric(final AbstractNumber argument) {
        return NumberUtil.withFormat(argument, NumberFormat2.HEXADECIMAL);
    }

    /** Simplifies the term. */
    @Override
    protected Expression simplify(Expression argument) {
        // Same rule as derive: a literal number folds to its formatted value, and anything else
        // stays wrapped.
        return (argument instanceof AbstractNumber) ?
            evaluateNumeric((AbstractNumber) argument) :
            new HexFunction(argument);
    }

    @Override
    protected Expression withArgument(Expression argument) {
        return new HexFunction(argument);
    }
}
