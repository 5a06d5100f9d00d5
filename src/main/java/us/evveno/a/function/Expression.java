package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;

/**
 * Expression whose value is a matrix.
 *
 */
public interface Expression extends Node {

    /**
     * Evaluates the expression in the specified context.
     *
     * @return the matrix
     */
    MatrixExpression evaluate2(CalcContext context);

    /**
     * Substitutes {@code subExpr} for {@code var} in this expression.
     *
     * @param var     the {@code Variable}
     * @param subExpr the {@code Node}
     * @return the resulting expression
     */
    Expression substitute(Variable var, Node subExpr);

    /**
     * Returns an equivalent expression in simplified form.
     *
     * @return the expression
     */
    Expression simplify2();

    /**
     * Returns an equivalent matrix in expanded form.
     *
     * @return the matrix
     */
    MatrixExpression expand();
}
