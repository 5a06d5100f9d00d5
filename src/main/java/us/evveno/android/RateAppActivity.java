/*
 * Decides when to prompt for a rating and records the answer in the "rateState" preference. Its
 * prefix (count, later, never, click) gives the state, and the rest holds a counter or today's
 * date. Each call to shouldShowRateDialog advances the counter or checks the "later" date. The
 * buttons write their state and finish the activity, and Back counts as "later".
 */
package us.evveno.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;

import us.evveno.android.common.R;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;

public class RateAppActivity extends AppCompatActivity {

	/**
	 * Also initialises billing and logs which button was clicked before storing the click state.
	 */
	public static void recordRateClick(Context context, String which) {
		Services.billingService.initialize(context);
        Services.analyticsService.trackEvent(context, "rateapp", "rateapp_" + which + "_click", "click");

		// Remember we've done this
		SharedPreferences.Editor editor = SettingsPrefs.getPrefs(context).edit();
		editor.putString("rateState", "click" + DeviceLicense.todayDate());
		editor.commit();
	}

	public static void saveRateState(SharedPreferences prefs, String state) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("rateState", state);
		editor.commit();
    }

	private void recordRateState(String state) {
		SharedPreferences prefs = SettingsPrefs.getPrefs(this);
		RateAppActivity.saveRateState(prefs, state);
	}

	/**
	 * Returns true once the stored count reaches 10: "count9" returns false and stores "count10",
	 * then "count10" returns true and stores "count11". A missing state or an unreadable count
	 * stores "count0". Never and click states return false.
	 */
	public static boolean shouldShowRateDialog(SharedPreferences prefs) {
		boolean shouldCheckForYamba = false;

		String state = prefs.getString("rateState", null);
		if (state == null) {
			RateAppActivity.saveRateState(prefs, "count0");
			shouldCheckForYamba = false;
		}
		else if (state.startsWith("count")) {
			int calc = 0;
			try {
				calc = Integer.parseInt(state.substring(5));
				shouldCheckForYamba = calc >= 10;
				++calc;
				state = "count" + calc;
			}
			catch (Exception ignore) {
				state = "count0";
			}
			RateAppActivity.saveRateState(prefs, state);
		}
		else if (state.startsWith("later")) {
			try {
				Time actionTime = new Time();
				// The text after "later" is parsed as an RFC 3339 date. The day gap is taken from
				// Julian days in the stored offset, in either direction, and 7 or more days
				// returns true. The state is not changed on success, so every later call also
				// returns true; a parse failure resets it to "count0".
				actionTime.parse3339(state.substring(5));

                long longNow = System.currentTimeMillis();

				int now = Time.getJulianDay(longNow, actionTime.gmtoff);
				int then = Time.getJulianDay(actionTime.toMillis(false), actionTime.gmtoff);
				int daysGap = Math.abs(now - then);

				boolean thirtyDays = daysGap >= 7;
				shouldCheckForYamba = thirtyDays || Boolean.FALSE;
			}
			catch (Exception ignore) {
				shouldCheckForYamba = false;
				RateAppActivity.saveRateState(prefs, "count0");
			}
		}

		boolean noYamba = Boolean.FALSE.booleanValue();
		boolean display = shouldCheckForYamba || noYamba;

		return display;
	}

	@Override
	public void onBackPressed() {
		// Simulate clicking on later button
		onLaterClick(null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rate_app);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(R.string.rate_app_name);
		actionBar.setDisplayHomeAsUpEnabled(true); // show the Up action

		actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
	}

	public void onLaterClick(View view) {
		// A null view means the call came from onBackPressed.
		String evt = (view==null) ? "rateapp_back_click" : "rateapp_later_click";
        Services.analyticsService.trackEvent(this, "rateapp", evt, "click");
		recordRateState("later" + DeviceLicense.todayDate());
		finish();
	}

	public void onNeverClick(View view) {
        Services.analyticsService.trackEvent(this, "rateapp", "rateapp_never_click", "click");
		recordRateState("never" + DeviceLicense.todayDate());
		finish();
	}

	public void onOkClick(View view) {
		recordRateClick(this, "ok");

		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		// Menu items go first to the graph service, and a handled item stops there.
		if (Services.graphService.onMenuOpened(this, id)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Services.analyticsService.onAttach(this);
	}

	@Override
	protected void onStop() {
		Services.analyticsService.onDetach(this);
		super.onStop();
	}

}
