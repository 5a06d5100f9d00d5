/*
 * Wraps an expression node so that it carries engine settings and, optionally, an execution record
 * that getLocation reports. The wrapped node itself is held by ExprWrapper.
 */
package us.evveno.expr;

import us.evveno.expr.node.ExprWrapper;
import us.evveno.mathml.EngineSettings;
import us.evveno.parser.Execution;

public class Annotated extends ExprWrapper<Node> {
    private EngineSettings payload;
    private Execution metadata;

    /**
     * The execution record stays unset here, so getLocation gives null for annotations built this
     * way.
     */
    public Annotated(Node wrapped, EngineSettings payload)
    {
        super(wrapped);
        this.payload = payload;
    }

    public Annotated(Node wrapped, EngineSettings payload, Execution metadata)
    {
        super(wrapped);
        this.payload = payload;
        this.metadata = metadata;
    }

    @Override
    public Execution getLocation() {
        return metadata;
    }

    public EngineSettings getPayload()
    {
        return payload;
    }
}
