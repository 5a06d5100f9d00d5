/*
 * Layers a calculation context over a parent: variables set here are local and hide the parent's,
 * and unknown names fall through to the parent. Function lookup and the done flag are passed
 * straight to the parent, so children of one parent share both. copy keeps the same parent object
 * and copies only the local state.
 */
package us.evveno.context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;

public class ChildContext extends CalcContext {
    /**
     * Shared, not copied, by copy().
     */
    protected CalcContext parent;

    public ChildContext(CalcContext parent) {
        this.parent = parent;
    }

    @Override
    public Collection<FunctionCall> functions() {
        return parent.functions();
    }

    @Override
    public Node getVariable(Variable name) {
        Node result = super.getVariable(name);
        // A name present in the local map, even with a null value, is not looked up in the parent;
        // FunctionCall.evaluateArgs relies on this to hide outer variables that share a
        // parameter's name.
        if (result == null && !variables.containsKey(name)) {
            result = parent.getVariable(name);
        }
        return result;
    }

    @Override
    public FunctionCall findFunction(String name) {
        return parent.findFunction(name);
    }

    @Override
    public Set<Variable> variableNames() {
        // With no local variables the parent's set is returned as is; otherwise a new set merges
        // both, so addAll never changes the parent's set.
        Set<Variable> names = variables.size() > 0 ? new HashSet<Variable>(parent.variableNames())
                : parent.variableNames();
        if (variables.size() > 0) {
            names.addAll(variables.keySet());
        }
        return names;
    }

    @Override
    public boolean hasVariable(Variable name) {
        boolean result = variables.containsKey(name);
        if (!result) {
            result = parent.hasVariable(name);
        }
        return result;
    }
    
    @Override
    public boolean isDone() {
        // Done state belongs to the parent, so marking one child done marks every context sharing
        // that parent.
        return parent.isDone();
    }

    @Override
    public void markDone() {
        parent.markDone();
    }

    @Override
    public CalcContext copy() {
        ChildContext result = new ChildContext(parent);
        result.copyFrom(this);
        return result;
    }

    @Override
    public String toString() {
        return "ChildContext [parent=" + parent + ", vars=" + variables + "]";
    }

}
