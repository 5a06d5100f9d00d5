/*
 * Base for single-operand operator nodes. Subclasses supply getOperator and isPrefix, and this
 * class renders, compares and hashes from those and the operand. The operand is parenthesized only
 * when its precedence is below this node's 150, so another unary node or a call at 170 is written
 * bare. equivalent requires the same concrete class and side, and recurses with
 * operand.equivalent. hashCode combines the operator and operand hashes and flips every bit for
 * prefix nodes.
 */
package us.evveno.expr.node;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.Execution;
import us.evveno.parser.Marker;

/**
 * Single-operand operator node. When isPrefix() is true the operator text is written before the
 * operand; otherwise it is written after it.
 */
@SuppressWarnings("unchecked")
public abstract class UnaryPrefix<E extends Node, V extends Evaluated> implements PrefixNode<E, V> {
  /**
   * Filled lazily by hashCode, where zero means not yet computed.
   */
  protected int hashCache;

  protected E operand;

  protected Marker info;

  public UnaryPrefix(E operand) {
    this.operand = operand;
  }

  public UnaryPrefix(E operand, Marker info) {
    this.operand = operand;
    this.info = info;
  }

  @Override
  public String format2(boolean mm) {
    StringBuilder sb = new StringBuilder();
    boolean prefix = isPrefix();
    if (prefix) {
      sb.append(getOperator());
    }
    if (operand.precedence() >= precedence()) {
      sb.append(operand.format2(mm));
    } else {
      sb.append("(").append(operand.format2(mm)).append(")");
    }
    if (!prefix) {
      sb.append(getOperator());
    }
    return sb.toString();
  }

  @Override
  public void appendTo(StringBuilder sb, int precedence) {
    boolean prefix = isPrefix();
    if (prefix) {
      sb.append(getOperator());
    }
    int order = this.precedence();
    if (operand.precedence() >= order) {
      // Unlike a BinaryExpression right child, an operand of equal precedence is written bare with
      // this node's level as context, so nested unary nodes print without parentheses.
      operand.appendTo(sb, order);
    } else {
      sb.append("(");
      operand.appendTo(sb, 0);
      sb.append(")");
    }
    if (!prefix) {
      sb.append(getOperator());
    }
  }

  protected boolean sameStructure(PrefixNode as) {
    // Backs equals and matches: operator text, position and operand.matches. equivalentStructure
    // compares the concrete class instead of the operator text.
    boolean result = getOperator().equals(as.getOperator())
        && isPrefix() == as.isPrefix()
        && getOperand().matches(as.getOperand());
    return result;
  }

  @Override
  public boolean matches(Node other) {
    return other instanceof PrefixNode ? sameStructure((PrefixNode) other) : false;
  }

  @Override
  public int precedence() {
    return 15 * 10;
  }

  protected boolean equivalentStructure(PrefixNode as) {
    return getClass().equals(as.getClass())
        && isPrefix() == as.isPrefix()
        && getOperand().equivalent(as.getOperand());
  }

  @Override
  public boolean equivalent(Node other) {
    return other instanceof PrefixNode ? equivalentStructure((PrefixNode) other) : false;
  }

  @Override
  public Execution getLocation() {
    return getInfo();
  }

  @Override
  public boolean equals(Object other) {
    // Any PrefixNode implementation is accepted here, not only subclasses of this class.
    return other instanceof PrefixNode ? sameStructure((PrefixNode) other) : false;
  }

  @Override
  public int hashCode() {
    if (hashCache == 0) {
      hashCache = getOperator().hashCode() ^ operand.hashCode();
      if (isPrefix()) {
        // Flipping every bit separates a prefix node from a postfix node with the same operator
        // and operand. For example, a combined hash of 0 becomes 0xffffffff, which is -1.
        hashCache ^= 0xffffffff;
      }
    }
    return hashCache;
  }

  @Override
  public Marker getInfo() {
    return info;
  }

  @Override
  public E getOperand() {
    return operand;
  }

  @Override
  public String toString() {
    return format2(false);
  }

  public interface UnaryMapper<E extends Node, V extends Evaluated> {
    V evaluate(E operand, CalcContext context);
  }

  public interface UnaryTransform<R extends Node> {
    R transform(R operand);
  }

}
