package us.evveno.android.licensing;

/**
 * Told each answer of the licensing service before the LicenseCallback, to keep it.
 */
public interface LicenseListener {
    /**
     * @return the response code handed on to LicenseCallback.allow
     */
    int onLicensed(String signedData, LicenseResponse response);

    /**
     * @param reason "NOT_LICENSED" or "RETRY"
     */
    void onDenied(String signedData, LicenseResponse response, String reason);
}
