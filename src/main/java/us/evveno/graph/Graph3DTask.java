/*
 * Mutable record for one 3D surface task: function node, left-hand variable, the other variables,
 * operator token, branches, two ranges and a surface orientation. SurfaceType.detect chooses the
 * orientation by comparing the three variables, and branchCount gives a branch count of at least
 * one.
 */
package us.evveno.graph;

import java.util.List;
import java.util.Set;

import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.ConstantDefinition;
import us.evveno.parser.Token;

public class Graph3DTask
{
    public Node func;
    public ConstantDefinition leftVar;
    public ConstantDefinition var0;
    public ConstantDefinition var1;
    public Set<ConstantDefinition> vars;

    public int line;
    public Token op;
    public List<Graph3DBranch> branches;
    public int idx;
    public String input;
    public String formatted;

    public SurfaceType type;
    public GraphRange range0;
    public GraphRange range1;

    /**
     * Never below 1: null branches and an empty list both give 1, and three branches give 3.
     */
    public int branchCount()
    {
        return (branches != null) ? Math.max(1, branches.size()) : 1;
    }

    @Override
    public String toString()
    {
        return "Graph3DTask [func=" + func + ", leftVar=" + leftVar + ", var0=" + var0 + ", var1=" + var1 + ", vars="
                        + vars + ", line=" + line + ", op=" + op + ", branches=" + branches + ", idx=" + idx + ", input="
                        + input + ", formatted=" + formatted + ", type=" + type + "]";
    }

    public static enum SurfaceType
    {
        Z_fXY,
        Y_fZX,
        X_fYZ;

        /**
         * z is compared with x and y: z above both gives Z_fXY; z above exactly one gives Y_fZX; z
         * above neither gives X_fYZ.
         */
        public static SurfaceType detect(Variable x, Variable y, Variable z, boolean wasQuadratic)
        {
            SurfaceType type = z.compareToVariable(x) > 0
                            ? ((z.compareToVariable(y) > 0) ? Z_fXY : Y_fZX)
                            : ((z.compareToVariable(y) > 0) ? Y_fZX : X_fYZ);
            return type;
        }
    }
}
