/*
 * Runs the first-launch setup as a sequence of pages, one fragment per step from 0 to 4, swapped
 * into the setupFragment container. The step counter is the only navigation state: the Next and
 * Back buttons move it and call showStep, and it is kept across recreation through the saved
 * instance state. Finishing the last page records acceptance of the terms, and backing out of the
 * first page marks the setup as cancelled.
 */
package us.evveno.android.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import us.evveno.android.calc.base.R;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.SettingsPrefs;

public class SetupActivity extends AppCompatActivity {

	public static final String EXTRA_STEP = "us.evveno.android.setup.extra.STEP";
	public static final String EXTRA_SKIP_TERMS = "us.evveno.android.setup.extra.SKIP_TERMS";

	private int step;
	private boolean skipTerms;

	public void showStep() {
		Fragment fragment;
		switch (step) {
		case 0:
			fragment = new LanguageFragment();
			break;

		case 1:
			fragment = new DegreesRadiansFragment();
			break;

		case 2:
			fragment = new KeyboardFragment();
			break;

		case 3:
			fragment = new ExpressionsFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean(EXTRA_SKIP_TERMS, skipTerms);
			fragment.setArguments(bundle);
			break;

		case 4:
			fragment = new TermsFragment();
			break;

		// Unknown steps leave the current page shown.
		default:
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.setupFragment, fragment, "setupFragment");
		// 0 is TRANSIT_NONE, so pages switch without an animation.
		transaction.setTransition(0);
		transaction.commit();
	}

	public void onBackClick(View view) {
		step--;
		if (step >= 0) {
			showStep();
		} else {
			AppEnvironment.setupCancelled = true;
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		onBackClick(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		Intent intent = getIntent();
		step = intent.getIntExtra(EXTRA_STEP, 0);
		skipTerms = intent.getBooleanExtra(EXTRA_SKIP_TERMS, false);

		// After recreation the fragment manager restores the shown fragment itself, so only the
		// step is read back; calling showStep here would replace that fragment again.
		if (savedInstanceState != null) {
			step = savedInstanceState.getInt(EXTRA_STEP, step);
		} else {
			showStep();
		}
	}

	public void onNextClick(View view) {
		// With skipTerms, the expressions page at step 3 is the last one and the terms page is
		// never shown.
		if (step == 4 || (skipTerms && step == 3)) {
			// Last step: store the acceptance date and close the setup
			SharedPreferences prefs = SettingsPrefs.getPrefs(this);
			Calendar calendar = new GregorianCalendar();
			Locale locale = Locale.US;
			// Calendar.MONTH is zero-based, hence the +1, so January gives month "01"; Locale.US
			// keeps the digits ASCII.
			String value = String.format(locale, "accepted-v2-%04d-%02d-%02d",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH));
			SettingsPrefs.saveAcceptedTerms(prefs, value);
			finish();
		} else {
			step++;
			showStep();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_STEP, step);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
