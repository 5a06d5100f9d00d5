package us.evveno.expr.node;

import us.evveno.a.function.MatrixOperation;
import us.evveno.a.function.MatrixUtils;
import us.evveno.a.operators.Multiplication;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.scalar.Expression;
import us.evveno.function.Quotient;
import us.evveno.parser.Span;

public interface RelationalNode<E extends Node, V extends Evaluated> extends BinaryNode<E,V> {

  public static class RelationalNodeFactory {
    /**
     * A scalar pair gives Quotient. A scalar mixed with a function Expression passes the scalar
     * through MatrixUtils.asMatrix and gives MatrixOperation, as does a pair of function
     * Expressions. Any other mix gives Multiplication. The scalar check runs first.
     */
    public static RelationalNode<?, ?> create(Node left, Node right, Span info) {
      RelationalNode<?, ?> result;
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new Quotient((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new MatrixOperation(
              MatrixUtils.asMatrix(left),
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new Multiplication(left, right, info);
        }
      } else if (left instanceof us.evveno.expr.function.Expression) {
        if (right instanceof Expression) {
          result = new MatrixOperation(
              (us.evveno.expr.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new MatrixOperation(
              (us.evveno.expr.function.Expression) left,
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new Multiplication(left, right, info);
        }
      } else {
        result = new Multiplication(left, right, info);
      }
      return result;
    }
  }

  boolean isStrict();

}
