package us.evveno.mathml;

import us.evveno.expr.Node;

/**
 * Writes a node in one of the output formats of DisplayOptions.
 */
public interface Formatter {
    String format(Node node);
}
