/*
 * Holds one log entry, either a plain message or a tag with a throwable; toString prefers the
 * throwable's text whenever one is set.
 */
package us.evveno.android.util;

public class LogMessage {
    public String message;
    public Throwable throwable;
    public String tag;

    public LogMessage(String message) {
        this.message = message;
    }
    public LogMessage(String tag, Throwable throwable) {
        this.tag = tag;
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return throwable != null ? throwable.toString() : message;
    }
}
