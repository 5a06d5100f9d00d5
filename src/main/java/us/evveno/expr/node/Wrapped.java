package us.evveno.expr.node;

import us.evveno.expr.Node;

/**
 * An interface for {@link Node}s that wrap another {@code Node}.
 */
public interface Wrapped<T extends Node> {

  /**
   * ExprWrapper returns the node passed to its constructor.
   */
  T getWrapped();
}
