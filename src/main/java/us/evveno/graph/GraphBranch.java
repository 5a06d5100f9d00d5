/*
 * Holds one curve branch: its expression and slope expression, plus an optional x interval, line
 * style, direction value and a list of numbers.
 */
package us.evveno.graph;

import java.math.BigDecimal;
import java.util.List;

import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.RealNumber2;

public class GraphBranch
{
    public Expression expr;
    public Expression slope;
    public ArrowDirection variable;
    public RealNumber2 startX, endX;
    public LineStyle style;
    public List<AbstractNumber> operations;

    public GraphBranch(Expression expr, Expression slope)
    {
        this.expr = expr;
        this.slope = slope;
    }

    /**
     * Each BigDecimal bound is wrapped in a DecimalNumber only when non-null. A null bound leaves
     * that field null, e.g. (expr, slope, 0, null) sets startX only.
     */
    public GraphBranch(Expression expr, Expression slope, BigDecimal start, BigDecimal end)
    {
        this.expr = expr;
        this.slope = slope;

        if (start != null)
            startX = new DecimalNumber(start);
        if (end != null)
            endX = new DecimalNumber(end);
    }

    @Override
    public String toString()
    {
        return "GraphBranch [expr=" + expr + ", slope=" + slope + ", startX=" + startX + ", endX=" + endX + "]";
    }
}
