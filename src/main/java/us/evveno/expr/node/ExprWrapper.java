/*
 * Node that forwards rendering, precedence, evaluation, substitution, simplification, type and
 * hashing to the single node it wraps. equals and matches need the other side to be a wrapper too,
 * and then compare the two wrapped nodes with matches. equivalent unwraps the other side only when
 * it is a wrapper and compares either way, so a wrapper is equivalent to its bare contents.
 * getLocation reports no location for any wrapper.
 */
package us.evveno.expr.node;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;

@SuppressWarnings("unchecked")
public abstract class ExprWrapper<T extends Node> implements Wrapped<T>, Node, ClosingInfo {
  protected T wrapped;

  public ExprWrapper(T wrapped) {
    this.wrapped = wrapped;
  }

  @Override
  public String format2(boolean mm) {
    return wrapped.format2(mm);
  }

  @Override
  public void appendTo(StringBuilder sb, int precedence) {
    wrapped.appendTo(sb, precedence);
  }

  protected boolean sameStructure(ExprWrapper as) {
    boolean result = wrapped.matches(as.wrapped);
    return result;
  }

  @Override
  public boolean matches(Node other) {
    return other instanceof ExprWrapper ? sameStructure((ExprWrapper) other) : false;
  }

  @Override
  public int precedence() {
    return wrapped.precedence();
  }

  @Override
  public boolean equivalent(Node other) {
    Node o = other instanceof ExprWrapper ? ((ExprWrapper) other).wrapped : other;
    return wrapped.equivalent(o);
  }

  @Override
  public Execution getLocation() {
    return null;
  }

  @Override
  public boolean equals(Object other) {
     return other instanceof ExprWrapper ? sameStructure((ExprWrapper) other) : false;
  }

  @Override
  public T getWrapped() {
    return wrapped;
  }

  @Override
  public int hashCode() {
    return wrapped.hashCode();
  }

  @Override
  public Node replace(Variable v, Node value) {
    // The wrapped node's result is returned as is and not re-wrapped, so this wrapper is not part
    // of the returned tree.
    return wrapped.replace(v, value);
  }

  @Override
  public Evaluated evaluate(CalcContext context) {
    return wrapped.evaluate(context);
  }

  @Override
  public Node simplify() {
    return wrapped.simplify();
  }

  @Override
  public ValueType type() {
    return wrapped.type();
  }

  @Override
  public String toString() {
    return format2(false);
  }
}
