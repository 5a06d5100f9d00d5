/*
 * Result node of evaluation, readable either as a number or as a matrix.
 */
package us.evveno.expr;

import us.evveno.a.function.MatrixExpression;
import us.evveno.core.number.AbstractNumber;

/**
 * Evaluated expressions
 */
public interface Evaluated extends Node {
    AbstractNumber getNumber();
    MatrixExpression getMatrix();
}
