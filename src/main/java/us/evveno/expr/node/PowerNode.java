/*
 * Two-operand node contract with a factory keyed on the operand kinds. Two scalar Expressions give
 * Difference. A scalar mixed with a function Expression goes through MatrixUtils.asMatrix on the
 * scalar side and gives the function-package Subtraction, as does a pair of function Expressions.
 * Every other mix gives the operators-package Subtraction. The left operand's kind is tested
 * before the right's, and the span is always passed on unchanged.
 */
package us.evveno.expr.node;

import us.evveno.a.function.MatrixUtils;
import us.evveno.a.operators.Subtraction;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.function.Difference;
import us.evveno.expr.function.Expression;
import us.evveno.parser.Span;

public interface PowerNode<E extends Node, V extends Evaluated> extends BinaryNode<E,V> {

  public static class PowerNodeFactory {
    public static PowerNode<?, ?> create(Node left, Node right, Span info) {
      PowerNode<?, ?> result;
      if (left instanceof Expression) {
        if (right instanceof Expression) {
          result = new Difference((Expression) left, (Expression) right, info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          result = new us.evveno.a.function.Subtraction(
              MatrixUtils.asMatrix(left),
              (us.evveno.a.function.Expression) right, info);
        } else {
          result = new Subtraction(left, right, info);
        }
      } else if (left instanceof us.evveno.a.function.Expression) {
        if (right instanceof Expression) {
          result = new us.evveno.a.function.Subtraction(
              (us.evveno.a.function.Expression) left,
              MatrixUtils.asMatrix(right), info);
        } else if (right instanceof us.evveno.a.function.Expression) {
          result = new us.evveno.a.function.Subtraction(
              (us.evveno.a.function.Expression) left,
              (us.evveno.a.function.Expression) right, info);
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
