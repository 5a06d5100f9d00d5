/*
 * Base for named calls with an argument list. It stores the name, the arguments and an optional
 * function token, renders the call as name(arg, ...), and compares and hashes it by name plus
 * arguments. A null argument list is treated as equal only to another null list. Any argument with
 * precedence 10 or lower is parenthesized. matches and equals compare the lists with List.equals,
 * so each element's equals decides the result, while equivalent uses ExprLists.sameElements. The
 * precedence is fixed at 170.
 */
package us.evveno.expr.node;

import java.util.List;

import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.parser.Execution;
import us.evveno.parser.FunctionToken;

@SuppressWarnings("unchecked")
public abstract class FunctionCall<E extends Node, V extends Evaluated> implements FunctionCallNode<E,V> {
  /**
   * Cached by hashCode, where zero marks a value not yet computed.
   */
  protected int hashCache;

  protected String name;

  protected List<E> arguments;

  protected FunctionToken info;

  public FunctionCall(String name, List<E> arguments) {
    this.name = name;
    this.arguments = arguments;
  }

  public FunctionCall(String name, List<E> arguments, FunctionToken info) {
    this.name = name;
    this.arguments = arguments;
    this.info = info;
  }

  @Override
  public String format2(boolean mm) {
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    // A null list prints only the name, and an empty list prints name().
    if (arguments != null) {
      sb.append("(");
      for (int i = 0; i < arguments.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        Node n = arguments.get(i);
        if (n.precedence() > 10) {
          sb.append(n.format2(mm));
        } else {
          sb.append("(").append(n.format2(mm)).append(")");
        }
      }
      sb.append(")");
    }
    return sb.toString();
  }

  @Override
  public void appendTo(StringBuilder sb, int precedence) {
    sb.append(name);
    if (arguments != null) {
      sb.append("(");
      for (int i = 0; i < arguments.size(); i++) {
        if (i > 0) {
          // The separator here has no space, unlike the ", " that format2 uses.
          sb.append(",");
        }
        Node n = arguments.get(i);
        if (n.precedence() > 10) {
          // A bare argument gets context 11, one above the wrapping threshold.
          n.appendTo(sb, 11);
        } else {
          sb.append("(");
          n.appendTo(sb, 0);
          sb.append(")");
        }
      }
      sb.append(")");
    }
  }

  protected boolean sameStructure(FunctionCall<?, ?> as) {
    boolean result = name.equals(as.name)
        && (arguments == null ? as.arguments == null : arguments.equals(as.arguments));
    return result;
  }

  @Override
  public boolean matches(Node other) {
    if (other instanceof FunctionCall) {
      return sameStructure((FunctionCall) other);
    }
    return false;
  }

  @Override
  public int precedence() {
    // 170 is above UnaryPrefix's 150, so a call used as a prefix operand is never parenthesized.
    return 17 * 10;
  }

  protected boolean equivalentStructure(FunctionCall<?, ?> as) {
    return name.equals(as.name)
        && (arguments == null ? as.arguments == null : ExprLists.sameElements(arguments, as.arguments));
  }

  @Override
  public boolean equivalent(Node other) {
    return other instanceof FunctionCall ? equivalentStructure((FunctionCall) other) : false;
  }

  @Override
  public Execution getLocation() {
    return getInfo();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof FunctionCall ? sameStructure((FunctionCall) other) : false;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<E> getArguments() {
    return arguments;
  }

  @Override
  public int hashCode() {
    if (hashCache == 0) {
      hashCache = name.hashCode() ^ (arguments == null ? 0 : arguments.hashCode());
    }
    return hashCache;
  }

  @Override
  public FunctionToken getInfo() {
    return info;
  }

  @Override
  public String toString() {
    return format2(false);
  }
}
