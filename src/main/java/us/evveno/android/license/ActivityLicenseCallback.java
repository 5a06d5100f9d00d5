/*
 * Passes license check outcomes to a LicenseCheckActivity, posting each one onto the UI thread so
 * it can show success or failure. A result counts as allowed only when the reason is not 23039 and
 * the signed data starts with "LICENSED". Every other result goes through dontAllow.
 */
package us.evveno.android.license;

import us.evveno.android.licensing.LicenseCallback;
import us.evveno.android.licensing.error.LicenseError;
import us.evveno.android.util.BuildFlags;
import us.evveno.android.util.Logger2;

public final class ActivityLicenseCallback implements LicenseCallback {
    LicenseCheckActivity activity;

    public ActivityLicenseCallback(LicenseCheckActivity a) {
        activity = a;
    }

    @Override
    public void allow(int reason, String signedData) {
        // signedData is dereferenced here, so it must be non-null when reason is not 23039.
        if (reason != 23039 && signedData.startsWith("LICENSED")) {
            Logger2.info("LRCallback", "all:" + reason);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.showSuccess();
                }
            });

        } else {
            dontAllow(reason, null);
        }
    }

    @Override
    public void applicationError(final LicenseError errorCode) {
        Logger2.info("LRCallback", "error:" + errorCode);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.showFailure(errorCode.toString());
            }
        });
    }

    @Override
    public void dontAllow(int reason, final String errorMessage) {
        // When BuildFlags.debugLicense is set, this waits five seconds on the calling thread and
        // reports success through allow instead. If the wait is interrupted, it continues to the
        // normal failure path.
        if (BuildFlags.debugLicense) {
            try {
                Thread.sleep(5000);
                allow(23038, "LICENSED");
                return;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger2.info("LRCallback", "dont:" + reason);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The failure text is chosen in this order: an explicit message, then the last
                // denial reason kept by LicenseResponseHandler, then "NOT_LICENSED". allow passes
                // null, so its rejections use the fallbacks.
                if (errorMessage == null) {
                    if (LicenseResponseHandler.lastReason != null) {
                        activity.showFailure(LicenseResponseHandler.lastReason);
                    } else {
                        activity.showFailure("NOT_LICENSED");
                    }
                } else {
                    activity.showFailure(errorMessage);
                }
            }
        });
    }
}
