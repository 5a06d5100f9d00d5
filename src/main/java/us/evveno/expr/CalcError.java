/*
 * An unchecked Error for calculation failures, which callers need not declare.
 */
package us.evveno.expr;

public class CalcError extends Error {
    public CalcError() {
    }

    public CalcError(String message) {
        super(message);
    }
}
