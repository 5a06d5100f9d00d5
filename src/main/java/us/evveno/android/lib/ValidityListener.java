/*
 * Callback told when a watched input switches between valid and invalid.
 */
package us.evveno.android.lib;

public  interface ValidityListener {
    public void onValidityChanged(boolean valid);
}
