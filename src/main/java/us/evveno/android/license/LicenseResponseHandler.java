/*
 * Receives license results, stores each one in settings, and, when verification is on, starts a
 * LicenseCheckTask thread to report it to the server. Denials also keep their reason in a static
 * field that failure screens display.
 */
package us.evveno.android.license;

import android.content.Context;

import us.evveno.android.licensing.LicenseListener;
import us.evveno.android.licensing.LicenseResponse;
import us.evveno.android.util.SettingsPrefs;

public class LicenseResponseHandler implements LicenseListener {
    /**
     * Shared by all instances and threads. It is overwritten by each denial and never reset here.
     */
    public static String lastReason;
    Context context;
    boolean verifyWithServer;

    public LicenseResponseHandler(Context c, boolean verify) {
        context = c;
        verifyWithServer = verify;
    }

    /**
     * Forces the response code to 23038 before storing, so any server report sends the status
     * "LICENSED".
     */
    public int onLicensed(String signedData, LicenseResponse response) {
        response.responseCode = 23038;
        storeLicenseResult(signedData, "OK", response);
        return 23038;
    }

    protected void storeLicenseResult(String lc, String reason, LicenseResponse response) {
        SettingsPrefs.saveLicenseCheck(SettingsPrefs.getPrefs(context), lc,
                Integer.toString(response.sequence * 3 - 2), reason);

        if (verifyWithServer) {
            LicenseCheckTask task = new LicenseCheckTask(context.getApplicationContext(),
                    SettingsPrefs.getPrefs(context), lc, reason, response);
            new Thread(task).start();
        }
    }

    public void onDenied(String lc, LicenseResponse response, String reason) {
        LicenseResponseHandler.lastReason = reason;
        storeLicenseResult(lc, reason, response);
    }
}
