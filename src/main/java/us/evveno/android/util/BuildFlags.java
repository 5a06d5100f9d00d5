package us.evveno.android.util;

/**
 * Build switches. This is the release build: debug logging, the forced setup screen and the
 * licence debugging aids are off.
 */
public final class BuildFlags {
    /** A release build; others register the ad test device. */
    public static final boolean BUILD = true;
    /** Logger2 writes only when set. */
    public static final boolean debug = false;
    /** Shows the setup screen on every start. */
    public static final boolean forceStartup = false;
    /** Skips the comparison with the known signing keys. */
    public static final boolean ignoreKnownKeys = false;
    /** Answers licence checks locally. */
    public static final boolean debugLicense = false;
}
