package us.evveno.expr.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;

/**
 * Expression whose value is a number, as opposed to us.evveno.a.function.Expression, whose value
 * is a matrix, and us.evveno.expr.Expression, whose value is true or false.
 */
public interface Expression extends Node {
    /**
     * Evaluates the expression to a number in the given context.
     */
    AbstractNumber evaluateNumeric(CalcContext ctx);

    /**
     * Returns the limit of the expression as the point's variable approaches the point's value.
     */
    LimitValue limitAt(LimitPoint point) throws CalcException;

    /**
     * Returns the derivative with respect to the variable.
     */
    Expression derivative(Variable var);

    /**
     * Returns Expression, so substitution stays within this type, unlike Node.replace.
     */
    Expression substitute(Variable var, Node node);

    /**
     * Returns the expression in simplified form.
     */
    Expression asNode() throws CalcException;

    /**
     * Whether the variable occurs here: substituting it gives another expression.
     */
    default boolean dependsOn(Variable var) {
        return substitute(var, us.evveno.core.number.IntegerNumber.ZERO) != this;
    }
}
