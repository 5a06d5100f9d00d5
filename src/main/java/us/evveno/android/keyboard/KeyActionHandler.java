/*
 * Contract for sending key text with modifiers, checking whether input is enabled, and deleting
 * backward.
 */
package us.evveno.android.keyboard;

public interface KeyActionHandler {
    boolean handleKey(String keyCode, int modifiers, boolean addCurrentModifiers);

    boolean isEnabled();

    boolean backspace();
}
