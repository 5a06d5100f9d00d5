package us.evveno.expr.node;

import us.evveno.a.function.MatrixUtils;
import us.evveno.a.function.MatrixOperation;
import us.evveno.a.operators.Division;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.function.Quotient;
import us.evveno.expr.function.Expression;
import us.evveno.parser.Span;

public interface ComparisonNode<E extends Node, V extends Evaluated> extends BinaryNode<E,V> {

  public static class ComparisonNodeFactory {
    /**
     * A scalar pair gives Quotient. A scalar mixed with a function Expression passes the
     * scalar through MatrixUtils.asMatrix and gives MatrixOperation, as does a pair of function
     * Expressions. Any other mix gives Division. The scalar check runs first.
     */
    public static ComparisonNode<?, ?> create(Node left, Node right, Span info) {
      ComparisonNode<?, ?> result;
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new Quotient((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          result = new MatrixOperation(
              MatrixUtils.asMatrix(left),
              (us.evveno.a.function.Expression) right, info);
        } else {
          result = new Division(left, right, info);
        }
      } else if (left instanceof us.evveno.a.function.Expression) {
        if (right instanceof Expression) {
          result = new MatrixOperation(
              (us.evveno.a.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          result = new MatrixOperation(
              (us.evveno.a.function.Expression) left,
              (us.evveno.a.function.Expression) right, info);
        } else {
          result = new Division(left, right, info);
        }
      } else {
        result = new Division(left, right, info);
      }
      return result;
    }
  }

  boolean isImplicit();

  boolean isElementwise();

}
