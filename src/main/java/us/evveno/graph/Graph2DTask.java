/*
 * Mutable record for one 2D plot: expression, variables, left and right sub-tasks, branches, range
 * and display flags. PlotType.detect picks the plot kind from the names of the two variables, and
 * isParametric reads plotType and vars.
 */
package us.evveno.graph;

import java.util.List;
import java.util.Set;

import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.ConstantDefinition;

public class Graph2DTask
{
    public Node expression;
    public ConstantDefinition var0;
    public ConstantDefinition var1;
    public Set<ConstantDefinition> vars;

    public Graph2DTask leftBranch;
    public Graph2DTask rightBranch;

    public List<GraphBranch> branches;
    public String input;
    public PlotType plotType;
    public boolean smooth;
    public boolean dashed;
    public GraphRange range;
    public String formatted;
    public boolean dirty;
    public boolean selected;

    /**
     * True for P_xy, or when vars holds at most two entries. An empty set counts (0 <= 2), while a
     * null set is true only for P_xy.
     */
    public boolean isParametric()
    {
        return plotType == PlotType.P_xy || (vars != null && vars.size() <= 2);
    }

    public static enum PlotType
    {
        Y_fX,
        X_fY,
        R_fA,
        X_fT,
        Y_fT,
        P_xy;

        /**
         * Checks y's lower-cased name first: a theta prefix gives R_fA and a "y" prefix gives
         * X_fY. A "t" prefix with wasQuadratic false then looks at x: "y" gives Y_fT, "x" gives
         * X_fT, else Y_fX. For example, y "t" with x "x" gives X_fT. All other cases give Y_fX.
         */
        public static PlotType detect(Variable x, Variable y, boolean wasQuadratic)
        {
            PlotType type;

            String n1 = y.getName();
            n1 = n1.toLowerCase();
            boolean yPolar = n1.startsWith("\u03b8"); // theta
            boolean yX = n1.startsWith("y");
            boolean yParam = n1.startsWith("t");

            if (yPolar)
                type = PlotType.R_fA;
            else if (yX)
                type = PlotType.X_fY;
            else if (yParam && !wasQuadratic)
            {
                String n2 = x.getName();
                n2 = n2.toLowerCase();
                if (n2.startsWith("y"))
                    type = PlotType.Y_fT;
                else if (n2.startsWith("x"))
                    type = PlotType.X_fT;
                else
                    type = PlotType.Y_fX;
            }
            else
                type = PlotType.Y_fX;

            return type;
        }
    }
}
