/*
 * Base for two-operand nodes that holds the left and right children and an optional source span.
 * It renders, compares and hashes them through the operator text that subclasses supply with
 * getOperator and through their precedence. matches and equals compare operator text and recurse
 * with matches. equivalent instead requires the same concrete class and recurses with equivalent.
 * The hash is computed once from the operator and both children and then cached.
 */
package us.evveno.expr.node;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.Execution;
import us.evveno.parser.Span;

@SuppressWarnings("unchecked")
public abstract class BinaryExpression<E extends Node, V extends Evaluated> implements BinaryNode<E, V> {
  /**
   * Filled lazily by hashCode. Zero means "not yet computed", so a combined hash that really is
   * zero is recomputed on every call.
   */
  protected int hashCache;

  protected E left;

  protected E right;

  protected Span info;

  public BinaryExpression(E left, E right) {
    this.left = left;
    this.right = right;
  }

  public BinaryExpression(E left, E right, Span info) {
    this.left = left;
    this.right = right;
    this.info = info;
  }

  @Override
  public String format2(boolean mm) {
    StringBuilder sb = new StringBuilder();
    // The left child is written bare at equal precedence but the right child is not, so the tree
    // (a-b)-c prints as a-b-c while a-(b-c) keeps its parentheses.
    if (left.precedence() >= precedence()) {
      sb.append(left.format2(mm));
    } else {
      sb.append("(").append(left.format2(mm)).append(")");
    }
    sb.append(getOperator());
    if (right.precedence() > precedence()) {
      sb.append(right.format2(mm));
    } else {
      sb.append("(").append(right.format2(mm)).append(")");
    }
    return sb.toString();
  }

  @Override
  public void appendTo(StringBuilder sb, int precedence) {
    int order = this.precedence();
    if (left.precedence() >= order) {
      left.appendTo(sb, order);
    } else {
      sb.append("(");
      left.appendTo(sb, 0);
      sb.append(")");
    }
    sb.append(getOperator());
    if (right.precedence() > order) {
      // The right child gets order + 1 as context, a stricter context than the left child's order.
      right.appendTo(sb, order + 1);
    } else {
      sb.append("(");
      right.appendTo(sb, 0);
      sb.append(")");
    }
  }

  protected boolean equivalentStructure(BinaryNode<?, ?> as) {
    boolean result = getClass().equals(as.getClass())
        && left.equivalent(as.getLeft()) && right.equivalent(as.getRight());
    return result;
  }

  @Override
  public boolean matches(Node other) {
    return other instanceof BinaryNode ? matchesStructure((BinaryNode) other) : false;
  }

  protected boolean matchesStructure(BinaryNode<?, ?> as) {
    return getOperator().equals(as.getOperator())
        && left.matches(as.getLeft()) && right.matches(as.getRight());
  }

  @Override
  public boolean equivalent(Node other) {
      return other instanceof BinaryNode ? equivalentStructure((BinaryNode) other) : false;
  }

  @Override
  public Execution getLocation() {
    return getInfo();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof BinaryNode ? matchesStructure((BinaryNode) other) : false;
  }

  @Override
  public E getLeft() {
    return left;
  }

  @Override
  public E getRight() {
    return right;
  }

  @Override
  public int hashCode() {
    if (hashCache == 0) {
      hashCache = getOperator().hashCode() ^ left.hashCode() ^ right.hashCode();
    }
    return hashCache;
  }

  @Override
  public String toString() {
    return format2(false);
  }

  @Override
  public Span getInfo() {
    return info;
  }

  public interface BinaryMapper<E extends Node,V extends Evaluated> {
    V evaluate(E left, E right, CalcContext context);
  }

  public interface BinaryCombiner<R extends Node> {
    R combine(R left, R right);
  }

}
