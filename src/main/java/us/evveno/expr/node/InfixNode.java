/*
 * Infix-node contract with a factory that picks the concrete class from the operand kinds. Two
 * scalar Expressions give Product. A scalar mixed with a function Expression goes through
 * MatrixUtils.asMatrix on the scalar side and gives the function-package Addition, as does a pair
 * of function Expressions. Every other mix gives the operators-package Addition. The left operand
 * is tested first, and the span is passed on unchanged.
 */
package us.evveno.expr.node;

import us.evveno.a.function.MatrixUtils;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.function.Product;
import us.evveno.parser.Span;

public interface InfixNode<E extends Node, V extends Evaluated> extends BinaryNode<E, V> {

  public static class InfixNodeFactory {

    public static InfixNode<?,?> create(Node left, Node right, Span info) {
      InfixNode<?, ?> result;
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new Product((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          result = new us.evveno.a.function.Addition(
              MatrixUtils.asMatrix(left),
              (us.evveno.a.function.Expression) right, info);
        } else {
          result = new us.evveno.a.operators.Addition(left, right, info);
        }
      } else if (left instanceof us.evveno.a.function.Expression) {
        if (right instanceof Expression) {
          result = new us.evveno.a.function.Addition(
              (us.evveno.a.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          result = new us.evveno.a.function.Addition(
              (us.evveno.a.function.Expression) left,
              (us.evveno.a.function.Expression) right, info);
        } else {
          result = new us.evveno.a.operators.Addition(left, right, info);
        }
      } else {
        result = new us.evveno.a.operators.Addition(left, right, info);
      }
      return result;
    }

  }
}
