/*
 * Contract for a two-operand node: its operator text, its left and right children, and its source
 * span.
 */
package us.evveno.expr.node;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Span;

public interface BinaryNode<E extends Node, V extends Evaluated> extends Node, ClosingInfo {
  String getOperator();

  E getLeft();

  E getRight();

  Span getInfo();
}
