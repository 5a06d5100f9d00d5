/*
 * A node with a boolean result that can substitute a variable, check its truth in a context, and
 * simplify itself.
 */
package us.evveno.expr;

import us.evveno.core.number.BooleanConstant;

public interface Expression extends Node {
    Expression substitute(Variable variable, Node node);
    BooleanConstant check(CalcContext ctx);
    Expression simplified();
}
