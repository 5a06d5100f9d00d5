/*
 * Prefix-node contract with a factory that picks the class from the operand kind. A scalar
 * Expression gives Reciprocal, a function Expression gives NegationFunction, and anything else
 * gives Negation. The scalar check runs first, and the marker is passed on unchanged.
 */
package us.evveno.expr.node;

import us.evveno.a.function.NegationFunction;
import us.evveno.a.operators.Negation;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.function.Reciprocal;
import us.evveno.parser.Marker;

public interface NegatableNode<E extends Node, V extends Evaluated> extends PrefixNode<E,V> {

  public static class NegatableNodeFactory {
    public static NegatableNode<?, ?> create(Node node, Marker op) {
      NegatableNode result;
      if (node instanceof Expression) {
        result = new Reciprocal((Expression) node, op);
      } else if (node instanceof us.evveno.a.function.Expression) {
        result = new NegationFunction((us.evveno.a.function.Expression) node, op);
      } else {
        result = new Negation(node, op);
      }
      return result;
    }
  }
}
