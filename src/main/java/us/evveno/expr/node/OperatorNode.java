/*
 * Two-operand node contract that adds no members of its own.
 */
package us.evveno.expr.node;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;

public interface OperatorNode<E extends Node, V extends Evaluated> extends BinaryNode<E,V> {

}
