package us.evveno.android.licensing;

import us.evveno.android.licensing.error.LicenseError;

/**
 * Told the outcome of a LicenseChecker check, on the thread that ran the check.
 */
public interface LicenseCallback {
    /**
     * The licensing service answered LICENSED, signed with the app's key. reason is the code the
     * listener returned, signedData the service's signed answer.
     */
    void allow(int reason, String signedData);

    /**
     * No licence: reason is 23039 (NOT_LICENSED) or 23040 (RETRY, the service could not be
     * reached). errorMessage is null; the listener has been told the reason.
     */
    void dontAllow(int reason, String errorMessage);

    /**
     * The check could not be made as the app set it up.
     */
    void applicationError(LicenseError errorCode);
}
