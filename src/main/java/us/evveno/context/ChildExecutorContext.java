/*
 * A child context that also keeps its own functions by name, checked before the parent's. Variable
 * lookup comes from ChildContext, but the done flag is this context's own rather than the
 * parent's. copy keeps the parent and copies the local variables and function map.
 */
package us.evveno.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import us.evveno.expr.CalcContext;

public class ChildExecutorContext extends ChildContext {
    /**
     * Keyed by function name; adding a function with an existing name replaces it.
     */
    protected Map<String, FunctionCall> executors = new HashMap<String, FunctionCall>();

    public ChildExecutorContext(CalcContext parent) {
        super(parent);
    }

    @Override
    public Collection<FunctionCall> functions() {
        Collection<FunctionCall> result;
        if (executors.size() > 0) {
            Collection<FunctionCall> parentFunctions = parent.functions();
            if (parentFunctions.size() == 0) {
                // With an empty parent list the map's values are returned directly, without
                // copying.
                result = executors.values();
            } else {
                // Parent functions come first, then local ones; a name defined in both appears
                // twice here, while findFunction picks the local one.
                result = new ArrayList<FunctionCall>(parentFunctions);
                result.addAll(executors.values());
            }
        } else {
            result = parent.functions();
        }
        return result;
    }

    @Override
    public FunctionCall findFunction(String name) {
        // Local functions shadow the parent's functions with the same name.
        FunctionCall result = executors.get(name);
        if (result == null) {
            result = parent.findFunction(name);
        }
        return result;
    }

    protected void copyFrom(ChildExecutorContext other) {
        super.copyFrom(other);
        // A new map, so functions added to a copy do not reach the original; the FunctionCall
        // objects themselves are shared.
        executors = new HashMap<String, FunctionCall>(other.executors);
    }

    @Override
    public void addFunction(FunctionCall exec) {
        executors.put(exec.getName(), exec);
    }

    @Override
    public boolean isDone() {
        // Uses this context's own flag, unlike ChildContext, which asks the parent.
        return done.get();
    }

    @Override
    public void markDone() {
        done.set(true);
    }

    @Override
    public CalcContext copy() {
        ChildExecutorContext result = new ChildExecutorContext(parent);
        result.copyFrom(this);
        return result;
    }

    @Override
    public String toString() {
        return "ChildExecutorContext [executors=" + executors + ", vars=" + variables + "]";
    }

}
