/*
 * Holds the state of one calculation: variable bindings, a dependency set per variable, a result
 * node and a completion flag. copy builds a new context through copyFrom, which copies the
 * variable map and each dependency set so that edits to the copy stay separate. The done flag
 * object is shared instead, so markDone on one copy is seen by every context holding that flag.
 * inheritDone joins another context's flag the same way.
 */
package us.evveno.expr;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import us.evveno.context.FunctionCall;

public class CalcContext {
    protected Map<Variable, Node> variables = new HashMap<>();
    protected Node result;
    protected Map<Variable,Set<Variable>> dependencies = new HashMap<>();
    /**
     * Kept as an object rather than a plain boolean so that several contexts can share one flag.
     */
    protected AtomicBoolean done = new AtomicBoolean();

    public Collection<FunctionCall> functions() {
        return Collections.emptyList();
    }

    public Node getVariable(final Variable name)
    {
        return variables.get(name);
    }

    public FunctionCall findFunction(final String name)
    {
        return null;
    }

    protected void copyFrom(final CalcContext context)
    {
        variables = new HashMap<>(context.variables);
        dependencies = new HashMap<>();
        // Each set is copied on its own because dependenciesOf hands out the live set for callers
        // to add to.
        for(Map.Entry<Variable, Set<Variable>> entry : context.dependencies.entrySet()) {
            dependencies.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        // The result node and the done flag are shared with the source, not copied.
        result = context.result;
        done = context.done;
    }

    public void setResult(final Node result)
    {
        this.result = result;
    }

    public void setVariable(final Variable name, final Node value)
    {
        variables.put(name, value);
    }

    public void addFunction(final FunctionCall fn)
    {
    }

    /**
     * Returns the map's live key view, so removing a name from it also removes that binding.
     */
    public Set<Variable> variableNames() {
        return variables.keySet();
    }

    public void inheritDone(final CalcContext context)
    {
        done = context.done;
    }

    public boolean hasVariable(final Variable name)
    {
        return variables.containsKey(name);
    }

    public void removeVariable(final Variable name)
    {
        variables.remove(name);
    }

    public boolean isDone()
    {
        return done.get();
    }

    /**
     * Creates and stores an empty set on first request, so the returned set is registered and
     * later additions to it persist in this context.
     */
    public Set<Variable> dependenciesOf(final Variable var)
    {
        Set<Variable> deps = dependencies.get(var);
        if(deps == null) {
            deps = new HashSet<>();
            dependencies.put(var, deps);
        }

        return deps;
    }

    public void markDone()
    {
        done.set(true);
    }

    public CalcContext copy()
    {
        CalcContext result = new CalcContext();
        result.copyFrom(this);
        return result;
    }

    public Node getResult()
    {
        return result;
    }

    @Override
    public String toString()
    {
        return "CalcContext [vars=" + variables + "]";
    }
}
