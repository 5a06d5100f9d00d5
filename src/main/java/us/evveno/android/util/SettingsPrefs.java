/*
 * Reads and writes the app's SharedPreferences: display settings, license and device records, the
 * ad state, the locale and small saved values. Every lookup uses the static file name, which
 * setDefaultPrefsName or setPrefsName must set before getPrefs or loadSettings is called.
 * loadSettings combines the main file with an optional per-workspace file chosen by
 * getPrefsForWorkspace and turns the stored strings into a DisplayOptions.
 */
package us.evveno.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Locale;

import us.evveno.graph.DisplayOptions;
import us.evveno.graph.DisplayOptions.AngleUnit;
import us.evveno.graph.DisplayOptions.ComplexFormat;
import us.evveno.graph.DisplayOptions.NumberFormat2;
import us.evveno.graph.DisplayOptions.OutputFormat;
import us.evveno.graph.DisplayOptions.Rounding;
import us.evveno.graph.DisplayOptions.Sign;
import us.evveno.graph.DisplayOptions.Toggle;

public class SettingsPrefs {
	private static String prefsName;

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPrefsForWorkspace(Context context, int workspace) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A separate file, named by appending the workspace number (a base name of "calc" and
		// workspace 3 give "calc3"), is used only when the license is active, restricted mode is
		// off, the workspace is above 1 and the main file's workspaceSettings flag is on;
		// otherwise the main file is returned.
		if (DeviceLicense.isLicenseActive() && workspace > 1 && !AppEnvironment.restrictedMode && prefs.getBoolean("workspaceSettings", false)) {
			prefs = context.getSharedPreferences(prefsName + workspace, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public static void setDefaultPrefsName() {
		prefsName = AppEnvironment.preferencesName;
	}

	public static void putNoAdsState(SharedPreferences.Editor editor, String state) {
		// The state must have at least three characters. When its third is 't' or 'w', a hash of
		// the app key and the state is stored next to it; any other value removes that stored
		// hash.
		char key2 = state.charAt(2);
		if (key2 == 't' || key2 == 'w') {
			editor.putString("noAdsStateSec", KeyUtil.hashStrings(DeviceLicense.getAppKey(), state));
		} else {
			editor.remove("noAdsStateSec");
		}
		editor.putString("noAdsState", state);
	}

	public static void saveNoAdsState(SharedPreferences prefs, String state) {
		Editor editor = prefs.edit();
		putNoAdsState(editor, state);
		editor.apply();
	}

	public static void saveDeviceIds(SharedPreferences prefs, String id, String hash) {
		Editor editor = prefs.edit();
		// A null id or hash removes its key rather than storing null.
		if (id != null) {
			editor.putString("deviceId", id);
		} else {
			editor.remove("deviceId");
		}
		if (hash != null) {
			editor.putString("deviceHash", hash);
		} else {
			editor.remove("deviceHash");
		}
		editor.apply();
	}

	public static void saveLicenseCheck(SharedPreferences prefs, String key, String code, String status) {
		Editor editor = prefs.edit();
		// A null key leaves the stored one in place, while a null code or status removes theirs;
		// the check date is written on every call.
		if (key != null) {
			editor.putString("lcKey", key);
		}
		if (code != null) {
			editor.putString("lcCode", code);
		} else {
			editor.remove("lcCode");
		}
		if (status != null) {
			editor.putString("lcReason", status);
		} else {
			editor.remove("lcReason");
		}
		editor.putString("lcTime", DeviceLicense.todayDate());
		editor.apply();
	}

	public static void setPrefsName(String name) {
		prefsName = name;
	}

	public static boolean hasNoAdsState(SharedPreferences prefs) {
		return prefs.contains("noAdsState");
	}

	public static String getNoAdsState(SharedPreferences prefs) {
		String state = prefs.getString("noAdsState", "visible");

		// check for tampering
		char key2 = state.charAt(2);
		if (key2 == 'w') {
			if (!KeyUtil.hashStrings(DeviceLicense.getAppKey(), state).equals(prefs.getString("noAdsStateSec", ""))) {
				state = "visible";
			}
		}

		return state;
	}

	public static DisplayOptions loadSettings(Context context, int workspace) {
		DisplayOptions dp = new DisplayOptions(OutputFormat.MATHML);

		// get advanced settings
		dp.setNoAlgebra(getPrefs(context).getBoolean("noAlgebra", false));

		// get normal settings
		SharedPreferences prefs = getPrefsForWorkspace(context, workspace);

		// noAlgebra always comes from the main file, and every setting from here on from the
		// workspace file. Steps, visual editing and bracket matching default to on only when the
		// file name is "frac".
		dp.setScale(prefs.getFloat("calcZoom", 1.0f));
		dp.setShowAnswer(prefs.getBoolean("showAnswer", true));
		dp.setShowSteps(prefs.getBoolean("showSteps", prefsName.equals("frac")));
		dp.setVisualEditing(prefs.getBoolean("visualEditing", prefsName.equals("frac")));
		dp.setMatchParentheses(prefs.getBoolean("matchParentheses", prefsName.equals("frac")));

		// get number format
		String numberFormat = prefs.getString("numberFormat", "auto");
		try {
			// Stored values are upper-cased with the US locale to match enum names, so "auto"
			// becomes AUTO; a value with no matching constant leaves the DisplayOptions default.
			dp.setNumberFormat(NumberFormat2.valueOf(numberFormat.toUpperCase(Locale.US)));
		} catch (IllegalArgumentException e1) {
		}
		// get complex number format
		String complexNumbers = prefs.getString("complexNumbers", "auto");
		try {
			dp.setComplexFormat(ComplexFormat.valueOf(complexNumbers.toUpperCase(Locale.US)));
		} catch (IllegalArgumentException e1) {
		}

		// A trigMode other than radians or degrees leaves the angle unit unchanged.
		String trigMode = prefs.getString("trigMode", "radians");
		if ("radians".equals(trigMode)) {
			dp.setAngleUnit(AngleUnit.RADIANS);
		} else if ("degrees".equals(trigMode)) {
			dp.setAngleUnit(AngleUnit.DEGREES);
		}

		if (prefs.getBoolean("percentMode", true)) {
			dp.setPercentMode(Toggle.ON);
		} else {
			dp.setPercentMode(Toggle.OFF);
		}

		if (prefs.getBoolean("powerMode", true)) {
			dp.setPowerMode(Sign.POS);
		} else {
			dp.setPowerMode(Sign.NEG);
		}

		if (prefs.getBoolean("roundingEnabled", false)) {
			// check rounding values
			String roundingMode = prefs.getString("roundingMode", "halfUp");
			try {
				dp.setRounding(Rounding.valueOf(roundingMode.toUpperCase(Locale.US)));
			} catch (IllegalArgumentException e) {
			}

			String roundingDigits = prefs.getString("roundingDigits", "0");
			try {
				dp.setRoundingDigits(Integer.parseInt(roundingDigits));
			} catch (NumberFormatException e) {
			}

			String roundingPlaces = prefs.getString("roundingPrecision", "16");
			try {
				// Precision is capped at 16, so a stored "20" gives 16; text that is not a number
				// keeps the prior value.
				dp.setRoundingPrecision(Math.min(Integer.parseInt(roundingPlaces), 16));
			} catch (NumberFormatException e) {
			}
		} else {
			dp.setRounding(Rounding.OFF);
		}

		String groupingSeparator = prefs.getString("groupingSeparator", null);
		// An empty or missing separator keeps the default; the decimal separator always comes from
		// NumberFormatter.
		if (groupingSeparator != null && groupingSeparator.length() > 0) {
			dp.setGroupingSeparator(groupingSeparator);
		}
		dp.setDecimalSeparator(String.valueOf(NumberFormatter.decimalSeparator));

		// History holds 10 entries unless the license is active and restricted mode is off; then
		// the stored size, 20 by default, is used, and unparsable text keeps 10.
		dp.setHistorySize(10);
		if (DeviceLicense.isLicenseActive() && !AppEnvironment.restrictedMode) {
			try {
				int precision = Integer.parseInt(prefs.getString("historySize", "20"));
				dp.setHistorySize(precision);
			} catch (NumberFormatException e) {
			}
		}

		return dp;
	}

	public static void saveLicenseCheckValue(SharedPreferences prefs, String check) {
		Editor editor = prefs.edit();
		if (check != null) {
			editor.putString("lcCheck", check);
		} else {
			editor.remove("lcCheck");
		}
		editor.apply();
	}

	public static void saveLastCheckin(SharedPreferences prefs) {
		Editor editor = prefs.edit();
		editor.putLong("lastCheckin", System.currentTimeMillis());
		editor.apply();
	}

	public static void saveAcceptedTerms(SharedPreferences prefs, String version) {
		Editor editor = prefs.edit();
		editor.putString("acceptedTerms", version);
		editor.apply();
	}

	/**
	 * @param prefs
	 * @return the stored locale, with bare language codes mapped to region-qualified ones
	 */
	public static String getLocale(SharedPreferences prefs) {
		String locale = prefs.getString("locale", "");

		// Only the listed bare codes change, and "no" becomes "nb"; any other value, including the
		// empty default, is returned as stored.
		if ("az".equals(locale)) {
			locale = "az_AZ";
		} else if ("be".equals(locale)) {
			locale = "be_BY";
		} else if ("bn".equals(locale)) {
			locale = "bn_BD";
		} else if ("et".equals(locale)) {
			locale = "et_EE";
		} else if ("hy".equals(locale)) {
			locale = "hy_AM";
		} else if ("ka".equals(locale)) {
			locale = "ka_GE";
		} else if ("kk".equals(locale)) {
			locale = "kk_KZ";
		} else if ("km".equals(locale)) {
			locale = "km_KH";
		} else if ("kn".equals(locale)) {
			locale = "kn_IN";
		} else if ("lo".equals(locale)) {
			locale = "lo_LA";
		} else if ("mk".equals(locale)) {
			locale = "mk_MK";
		} else if ("ml".equals(locale)) {
			locale = "ml_IN";
		} else if ("mn".equals(locale)) {
			locale = "mn_MN";
		} else if ("ms".equals(locale)) {
			locale = "ms_MY";
		} else if ("no".equals(locale)) {
			locale = "nb";
		} else if ("si".equals(locale)) {
			locale = "si_LK";
		} else if ("ta".equals(locale)) {
			locale = "ta_IN";
		} else if ("te".equals(locale)) {
			locale = "te_IN";
		} else if ("tg".equals(locale)) {
			locale = "tg_TJ";
		} else if ("ur".equals(locale)) {
			locale = "ur_PK";
		} else if ("uz".equals(locale)) {
			locale = "uz_UZ";
		}

		return locale;
	}

	public static void saveLastFolder(SharedPreferences prefs, String folder) {
		Editor editor = prefs.edit();
		editor.putString("lastFolder", folder);
		editor.apply();
	}
}
