package us.evveno.expr.node;

import us.evveno.a.function.MatrixUtils;
import us.evveno.a.function.VectorProduct;
import us.evveno.a.operators.Division;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.function.ComposedFunction;
import us.evveno.expr.scalar.Expression;
import us.evveno.parser.Span;

public interface ComparisonNode<E extends Node, V extends Evaluated> extends BinaryNode<E,V> {

  public static class ComparisonNodeFactory {
    /**
     * A scalar pair gives ComposedFunction. A scalar mixed with a function Expression passes the
     * scalar through MatrixUtils.asMatrix and gives VectorProduct, as does a pair of function
     * Expressions. Any other mix gives Division. The scalar check runs first.
     */
    public static ComparisonNode<?, ?> create(Node left, Node right, Span info) {
      ComparisonNode<?, ?> result;
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new ComposedFunction((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new VectorProduct(
              MatrixUtils.asMatrix(left),
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new Division(left, right, info);
        }
      } else if (left instanceof us.evveno.expr.function.Expression) {
        if (right instanceof Expression) {
          result = new VectorProduct(
              (us.evveno.expr.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.expr.function.Expression) {
          result = new VectorProduct(
              (us.evveno.expr.function.Expression) left,
              (us.evveno.expr.function.Expression) right, info);
        } else {
          result = new Division(left, right, info);
        }
      } else {
        result = new Division(left, right, info);
      }
      return result;
    }
  }

  boolean isStrict();

  boolean isInclusive();

}
