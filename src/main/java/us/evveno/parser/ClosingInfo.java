package us.evveno.parser;

/**
 * A node that knows where in the input it was parsed from.
 */
public interface ClosingInfo {
    /**
     * The input location, or null for a node that was built rather than parsed.
     */
    Execution getLocation();
}
