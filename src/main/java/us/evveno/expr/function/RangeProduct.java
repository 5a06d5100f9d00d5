/*
 * Multiplies the body over a counter range by reusing the sum machinery with its hooks swapped:
 * combine multiplies and initialValue starts at 1. Printing takes the sum's text and replaces the
 * part before the bounds.
 */
package us.evveno.expr.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.function.ComposedFunction;
import us.evveno.function.SumFunction;
import us.evveno.parser.FunctionToken;
import us.evveno.parser.SymbolTable;

/**
 * The product of the body over a counter, Π[k=1, n](body): SumFunction with products in place of
 * sums, starting from 1.
 */
public class RangeProduct extends SumFunction {

    public RangeProduct(Node initial, Expression terminal, Expression expr, FunctionToken token) {
        super(initial, terminal, expr, token);
        name = "prod";
    }

    private String withSymbol(String sum, boolean parseInput) {
        // Keeps everything from the first '[' on, which holds the bounds and the body. It puts the
        // product symbol in front when parseInput is set, and name otherwise.
        return (parseInput ? SymbolTable.PRODUCT_RANGE.getText() : name) + sum.substring(sum.indexOf('['));
    }

    @Override
    public String format2(boolean parseInput) {
        return withSymbol(super.format2(parseInput), parseInput);
    }

    @Override
    public void appendTo(StringBuilder builder, int priority) {
        StringBuilder sum = new StringBuilder();
        super.appendTo(sum, priority);
        // The sum is first rendered into a separate builder, so its leading symbol can be replaced
        // before anything reaches builder.
        builder.append(withSymbol(sum.toString(), true));
    }

    @Override
    @SneakyThrows
    protected Expression combine(Expression a, Expression b) {
        return new ComposedFunction(a, b).asNode();
    }

    @Override
    protected AbstractNumber combine(AbstractNumber a, AbstractNumber b) {
        return a.multiply2(b);
    }

    @Override
    protected AbstractNumber initialValue(CalcContext context) throws CalcException {
        // The sum's initialValue still runs, but its result is dropped and the running product
        // starts from 1.
        super.initialValue(context);
        return IntegerNumber.ONE;
    }

    @Override
    protected Expression withArgument(Expression expr) {
        // Keeps the original bounds and swaps only the body.
        return new RangeProduct(getInitial(), (Expression) getUpperBound(), expr, null);
    }
}
