package us.evveno.core.sets;

import java.util.List;

import us.evveno.expr.function.Expression;
import us.evveno.graph.DisplayOptions;

/**
 * The solutions of an equation in one variable, as MathService.solveSymbolic returns them.
 * approximate is true when the solutions are numbers found numerically rather than exact forms.
 */
public class SolutionSet {
    protected List<Expression> solutions;
    protected boolean approximate;
    protected List variables;
    protected DisplayOptions display;

    public SolutionSet(List<Expression> solutions, boolean approximate) {
        this.solutions = solutions;
        this.approximate = approximate;
    }

    public List<Expression> getSolutions() {
        return solutions;
    }

    public boolean isApproximate() {
        return approximate;
    }

    public void setVariables(List variables) {
        this.variables = variables;
    }

    public void setDisplay(DisplayOptions display) {
        this.display = display;
    }
}
