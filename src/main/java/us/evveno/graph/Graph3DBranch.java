/*
 * Holds one surface branch: its expression with slope expressions along x and y, plus optional
 * line style, shading type, a disc expression and a downSurface flag. The three-argument
 * constructor leaves disc null and downSurface false.
 */
package us.evveno.graph;

import us.evveno.expr.function.Expression;

public class Graph3DBranch
{
    public Expression expr;
    public Expression slopeX;
    public Expression slopeY;
    public LineStyle lineStyle;
    public ArrowDirection shadeType;
    public Expression disc;
    public boolean downSurface;

    public Graph3DBranch(Expression expr, Expression slopeX, Expression slopeY)
    {
        this.expr = expr;
        this.slopeX = slopeX;
        this.slopeY = slopeY;
    }

    /**
     * Sets disc and downSurface together. lineStyle and shadeType stay null until the public
     * fields are assigned directly.
     */
    public Graph3DBranch(Expression expr, Expression slopeX, Expression slopeY, Expression disc, boolean downSurface)
    {
        this.expr = expr;
        this.slopeX = slopeX;
        this.slopeY = slopeY;
        this.disc = disc;
        this.downSurface = downSurface;
    }

    @Override
    public String toString()
    {
        return "Graph3DBranch [expr=" + expr + ", slopeX=" + slopeX + ", slopeY=" + slopeY + ", disc=" + disc
                        + ", lineStyle=" + lineStyle + ", shadeType=" + shadeType + ", downSurface=" + downSurface + "]";
    }
}
