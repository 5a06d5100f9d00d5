/*
 * A checked exception type, created with or without a detail message.
 */
package us.evveno.android.util;

public class UtilException extends Exception {

    public UtilException() {
        super();
    }

    public UtilException(String message) {
        super(message);
    }

}
