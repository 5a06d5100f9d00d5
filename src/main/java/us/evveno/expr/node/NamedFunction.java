/*
 * Contract for a named one-argument function node and its function token.
 */
package us.evveno.expr.node;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.FunctionToken;

public interface NamedFunction<E extends Node, V extends Evaluated> extends Node, ClosingInfo {
  FunctionToken getInfo();

  String getName();

  E getArgument();
}
