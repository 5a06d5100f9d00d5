/*
 * Base for named one-argument functions rendered as name(arg). It stores the name, the argument
 * and an optional function token, and compares and hashes by name plus argument. The argument is
 * written with context 0 because the call's own parentheses already group it. matches and equals
 * compare the names and recurse with matches, while equivalent compares the names and recurses
 * with equivalent. The precedence is 170, the same as FunctionCall's.
 */
package us.evveno.expr.node;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.Execution;
import us.evveno.parser.FunctionToken;

/**
 * A function operating on one argument.
 */
@SuppressWarnings("unchecked")
public abstract class UnaryFunction<E extends Node, V extends Evaluated> implements NamedFunction<E, V> {
  /**
   * Set lazily by hashCode, so a combined hash of zero is recomputed on every call.
   */
  protected int hashCache;

  protected E argument;

  protected String name;

  protected FunctionToken info;

  public UnaryFunction(String name, E argument) {
    this.argument = argument;
    this.name = name;
  }

  public UnaryFunction(String name, E argument, FunctionToken info) {
    this.argument = argument;
    this.name = name;
    this.info = info;
  }

  @Override
  public String format2(boolean mm) {
    return name + "(" + argument.format2(mm) + ")";
  }

  @Override
  public void appendTo(StringBuilder sb, int precedence) {
    sb.append(name);
    sb.append("(");
    argument.appendTo(sb, 0);
    sb.append(")");
  }

  protected boolean sameStructure(UnaryFunction<?, ?> as) {
    boolean result = name.equals(as.name)
        && argument.matches(as.argument);
    return result;
  }

  @Override
  public boolean matches(Node other) {
    // Only another UnaryFunction can match, so a FunctionCall with the same name and one argument
    // never does.
    if (other instanceof UnaryFunction) {
      return sameStructure((UnaryFunction) other);
    }
    return false;
  }

  @Override
  public int precedence() {
    return 17 * 10;
  }

  protected boolean equivalentStructure(UnaryFunction<?, ?> as) {
    return name.equals(as.name)
        && argument.equivalent(as.argument);
  }

  @Override
  public boolean equivalent(Node other) {
    return other instanceof UnaryFunction ? equivalentStructure((UnaryFunction) other) : false;
  }

  @Override
  public Execution getLocation() {
    return getInfo();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof UnaryFunction ? sameStructure((UnaryFunction) other) : false;
  }

  @Override
  public int hashCode() {
    if (hashCache == 0) {
      // This is the XOR of the name and argument hashes, so equal hashes give 0 and leave the
      // cache unset.
      hashCache = name.hashCode() ^ argument.hashCode();
    }
    return hashCache;
  }

  @Override
  public FunctionToken getInfo() {
    return info;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public E getArgument() {
    return argument;
  }

  @Override
  public String toString() {
    return format2(false);
  }

}
