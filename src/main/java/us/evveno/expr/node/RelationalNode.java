/*
 * Two-operand node contract with an isImplicit flag, plus a static factory that turns a left
 * operand, a right operand and a span into a concrete node by testing which Expression kind each
 * operand is. Every branch builds a new node and forwards the span unchanged; only the chosen
 * class depends on the operands.
 */
package us.evveno.expr.node;

import us.evveno.a.function.VectorProduct;
import us.evveno.a.function.MatrixUtils;
import us.evveno.a.operators.Multiplication;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.function.ComposedFunction;
import us.evveno.parser.Span;

public interface RelationalNode<E extends Node, V extends Evaluated> extends BinaryNode<E,V> {

  public static class RelationalNodeFactory {
    /**
     * A scalar pair gives ComposedFunction. A scalar mixed with a function Expression passes the scalar
     * through MatrixUtils.asMatrix and gives VectorProduct, as does a pair of function
     * Expressions. Any other mix gives Multiplication. The scalar check runs first.
     */
    public static RelationalNode<?, ?> create(Node left, Node right, Span info) {
      RelationalNode<?, ?> result;
      // The outer branch tests only the left operand. A left operand of neither Expression kind
      // goes straight to Multiplication without looking at the right, even when the right is a
      // scalar Expression.
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new ComposedFunction((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          // Only the scalar side is passed through MatrixUtils.asMatrix; the function Expression
          // side is cast and used as is.
          result = new VectorProduct(
              MatrixUtils.asMatrix(left),
              (us.evveno.a.function.Expression) right, info);
        } else {
          result = new Multiplication(left, right, info);
        }
      } else if (left instanceof us.evveno.a.function.Expression) {
        if (right instanceof Expression) {
          result = new VectorProduct(
              (us.evveno.a.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          result = new VectorProduct(
              (us.evveno.a.function.Expression) left,
              (us.evveno.a.function.Expression) right, info);
        } else {
          result = new Multiplication(left, right, info);
        }
      } else {
        result = new Multiplication(left, right, info);
      }
      return result;
    }
  }

  boolean isImplicit();

}
