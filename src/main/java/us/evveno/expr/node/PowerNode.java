package us.evveno.expr.node;

import us.evveno.a.function.MatrixUtils;
import us.evveno.expr.operators.Subtraction;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.function.Difference;
import us.evveno.expr.scalar.Expression;
import us.evveno.parser.Span;

public interface PowerNode<E extends Node, V extends Evaluated> extends BinaryNode<E,V> {

  public static class PowerNodeFactory {
    /**
     * A scalar pair gives Difference. A scalar mixed with a function Expression passes the scalar
     * through MatrixUtils.asMatrix and gives function Subtraction, as does a pair of function
     * Expressions. Any other mix gives operators Subtraction. The scalar check runs first.
     */
    public static PowerNode<?, ?> create(Node left, Node right, Span info) {
      PowerNode<?, ?> result;
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new Difference((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new us.evveno.expr.function.Subtraction(
              MatrixUtils.asMatrix(left),
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new Subtraction(left, right, info);
        }
      } else if (left instanceof us.evveno.expr.function.Expression) {
        if (right instanceof Expression) {
          result = new us.evveno.expr.function.Subtraction(
              (us.evveno.expr.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new us.evveno.expr.function.Subtraction(
              (us.evveno.expr.function.Expression) left,
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new Subtraction(left, right, info);
        }
      } else {
        result = new Subtraction(left, right, info);
      }
      return result;
    }
  }
}
