/*
 * A top-level context with no parent that keeps its function calls in a map keyed by name, so
 * adding a function with a taken name replaces the earlier one. copy gives the new context its own
 * map holding the same function objects.
 */
package us.evveno.context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import us.evveno.expr.CalcContext;

/**
 * ExecutorContext stores functions by name
 *
 */
public class ExecutorContext extends CalcContext {

    protected Map<String, FunctionCall> executors = new HashMap<String, FunctionCall>();

    @Override
    public Collection<FunctionCall> functions() {
        // Values of the map itself, not a copy.
        return executors.values();
    }

    @Override
    public FunctionCall findFunction(String name) {
        // Null when no function has that name.
        return executors.get(name);
    }

    @Override
    public void addFunction(FunctionCall exec) {
        executors.put(exec.getName(), exec);
    }
    
    protected void copyFrom(ExecutorContext other) {
        super.copyFrom(other);
        this.executors = new HashMap<String, FunctionCall>(other.executors);
    }

    @Override
    public CalcContext copy() {
        ExecutorContext result = new ExecutorContext();
        result.copyFrom(this);
        return result;
    }

    @Override
    public String toString() {
        return "ExecutorContext [executors=" + executors + ", vars=" + variables + "]";
    }

}
