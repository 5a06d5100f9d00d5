/*
 * Starts a license check by saving a check value of "1" in the settings preferences and taking a
 * device hash. It then builds a LicenseChecker from a policy for that device and the key from
 * KeyUtil.joinKeyParts, which throws unless KeyUtil.setKeyParts has run first.
 */
package us.evveno.android.util;

import android.content.Context;

import us.evveno.android.license.LicenseResponseHandler;
import us.evveno.android.license.LicenseResultCallback;
import us.evveno.android.licensing.LicenseChecker;

/**
 * Starts the license check.
 * 
 */
public class LicenseInitializer {
	/**
	 * Sets up the license check. The LicenseChecker is instantiated and run.
	 */
	public static void initLicensing(Context context, int urlId) {
		SettingsPrefs.saveLicenseCheckValue(
				SettingsPrefs.getPrefs(context), "1");

		String deviceId = DeviceLicense.getDeviceHash();

		// The checker, policy, callback and handler get only the application context, so none of
		// them receives the caller's context from these arguments.
		Context appContext = context.getApplicationContext();
		new LicenseChecker(appContext,
				LicenseChecker.createPolicy(deviceId, appContext),
				KeyUtil.joinKeyParts())
				.checkAccess(
						new LicenseResultCallback(appContext),
						new LicenseResponseHandler(appContext, true));
	}
}
