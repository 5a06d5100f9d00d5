package us.evveno.android.licensing.error;

/**
 * Why a licence check could not be made.
 */
public enum LicenseError {
    /** The app's public key does not parse, so no answer can be verified. */
    INVALID_PUBLIC_KEY
}
