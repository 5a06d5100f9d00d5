/*
 * Contract for a named call node with an argument list and the function token it came from.
 */
package us.evveno.expr.node;

import java.util.List;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.FunctionToken;

public interface FunctionCallNode<E extends Node, V extends Evaluated> extends Node, ClosingInfo {
  String getName();

  List<E> getArguments();

  FunctionToken getInfo();
}
