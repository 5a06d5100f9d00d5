/*
 * Contract for a single-operand node: its operator text, whether that text precedes the operand,
 * the operand itself, and its marker.
 */
package us.evveno.expr.node;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Marker;

public interface PrefixNode<E extends Node, V extends Evaluated> extends Node, ClosingInfo {
  String getOperator();

  boolean isPrefix();

  Marker getInfo();

  E getOperand();
}
