package us.evveno.expr.node;

import us.evveno.a.function.MatrixUtils;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.scalar.Expression;
import us.evveno.function.Product;
import us.evveno.parser.Span;

public interface InfixNode<E extends Node, V extends Evaluated> extends BinaryNode<E, V> {

  public static class InfixNodeFactory {

    /**
     * A scalar pair gives Product. A scalar mixed with a function Expression passes the scalar
     * through MatrixUtils.asMatrix and gives function Addition, as does a pair of function
     * Expressions. Any other mix gives operators Addition. The scalar check runs first.
     */
    public static InfixNode<?,?> create(Node left, Node right, Span info) {
      InfixNode<?, ?> result;
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new Product((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new us.evveno.expr.function.Addition(
              MatrixUtils.asMatrix(left),
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new us.evveno.expr.operators.Addition(left, right, info);
        }
      } else if (left instanceof us.evveno.expr.function.Expression) {
        if (right instanceof Expression) {
          result = new us.evveno.expr.function.Addition(
              (us.evveno.expr.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new us.evveno.expr.function.Addition(
              (us.evveno.expr.function.Expression) left,
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new us.evveno.expr.operators.Addition(left, right, info);
        }
      } else {
        result = new us.evveno.expr.operators.Addition(left, right, info);
      }
      return result;
    }

  }
}
