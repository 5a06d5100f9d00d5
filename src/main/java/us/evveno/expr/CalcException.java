package us.evveno.expr;

/**
 * This is checked, but EmptyExpression throws it through sneakyThrow from methods that don't
 * declare it, so callers can receive it undeclared.
 */
public class CalcException extends Exception {
    /**
     * Constructs a {@code CalcException} with {@code null}
     * as its error detail message.
     */
    public CalcException() {
        super();
    }

    /**
     * Constructs a {@code CalcException} with the specified detail message.
     *
     * @param message The detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method)
     */
    public CalcException(String message) {
        super(message);
    }

    /**
     * Constructs a {@code CalcException} with the specified detail message
     * and cause.
     * <p>
     * Note that the detail message associated with {@code cause} is <i>not</i> automatically
     * incorporated into this exception's detail
     * message.
     *
     * @param message The detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method)
     * @param cause   The cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is
     *                permitted, and indicates that the cause is nonexistent or
     *                unknown.)
     */
    public CalcException(String message, Throwable cause) {
        // The cause may be null.
        super(message, cause);
    }
}
