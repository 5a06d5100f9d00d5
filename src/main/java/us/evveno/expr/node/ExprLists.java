/*
 * Static helpers that compare node collections with equivalent rather than equals, for structural
 * equivalence checks.
 */
package us.evveno.expr.node;

import java.util.List;
import java.util.Map;

import us.evveno.expr.Node;

public class ExprLists {

  /**
   * Compares the lists position by position and stops at the first pair that is not equivalent.
   * Lists of different size never match, and two empty lists do.
   */
  public static boolean sameElements(List<? extends Node> one, List<? extends Node> two) {
    boolean result = false;
    if (one.size() == two.size()) {
      for (int i = 0; i < one.size(); i++) {
        if (!one.get(i).equivalent(two.get(i))) {
          return result;
        }
      }
      result = true;
    }
    return result;
  }

  public static boolean sameEntries(Map<?, ? extends Node> one, Map<?, ? extends Node> two) {
    boolean result = false;
    if (one.size() == two.size()) {
      for (Map.Entry<?, ? extends Node> e : one.entrySet()) {
        Object key = e.getKey();
        Node n = e.getValue();
        Node o = two.get(key);
        if (o == null || !n.equivalent(o)) {
          return result;
        }
      }
      result = true;
    }
    return result;
  }

}
