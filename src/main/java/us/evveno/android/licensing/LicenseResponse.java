package us.evveno.android.licensing;

/**
 * One answer of the licensing service, as LicenseChecker read it.
 */
public class LicenseResponse {
    /** 23038 = LICENSED, 23039 = NOT_LICENSED, 23040 = RETRY. */
    public int responseCode;
    /** The number of the check in this process, from 1. */
    public int sequence;
    /** The answer's signed data and its Base64 signature; null when the service refused. */
    public String signedData;
    public String signature;
    /** The signature verifies with the app's public key. */
    public boolean flagV1;
    /** The signed data names this check's nonce, this package and this device. */
    public boolean flagV2;
}
