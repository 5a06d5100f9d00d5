/*
 * Subclass of SettingsPrefs that adds no members, so it behaves like its parent.
 */
package us.evveno.android.util;

public class AppPreferences extends SettingsPrefs {

}
