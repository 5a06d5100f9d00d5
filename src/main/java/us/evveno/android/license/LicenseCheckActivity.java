/*
 * Shows the license check screen as three mutually exclusive panels: checking, licensed and
 * failed. The starting step comes from the intent extra, defaulting to failed, and saved state
 * overrides it. Step 1 starts a background LicenseCheckRunnable, whose ActivityLicenseCallback
 * switches to success or failure on the UI thread. Both outcomes store an ad-state preference and
 * set licenseResult, which is saved with the step across recreation. If AppEnvironment is not
 * initialized, the activity launches the start activity and finishes instead.
 */
package us.evveno.android.license;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import us.evveno.android.licensing.LicenseChecker;
import us.evveno.android.licensing.R;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.KeyUtil;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;

public class LicenseCheckActivity extends AppCompatActivity {

    private int step;
    private int licenseResult;
    private View statusView;
    private TextView statusText;
    private View successView;
    private TextView successText;
    private View failedView;
    private TextView failedText;

    /**
     * Used by onCreate and the retry button. Each call starts another background check thread.
     */
    private void startLicenseCheck() {
        statusText.setText(R.string.license_checking_text);
        showStep(1);
        new Thread(new LicenseCheckRunnable()).start();
    }

    /**
     * The failure screen is always reachable through retry and the free button. A null reason
     * shows the generic text, and anything else is formatted into license_failed2_text.
     */
    protected void showFailure(String reason) {
        SettingsPrefs.saveNoAdsState(SettingsPrefs.getPrefs(this), "visible");
        licenseResult = Activity.RESULT_CANCELED;
        if (reason == null) {
            failedText.setText(R.string.license_failed_text);
        } else {
            String text = getResources().getString(R.string.license_failed2_text, reason);
            failedText.setText(text);
        }
        showStep(3);
    }

    // Steps: 1 = checking, 2 = licensed, 3 = failed
    public void showStep(int step) {
        boolean showStatus = step == 1;
        boolean showSuccess = step == 2;
        boolean showFailed = step == 3;

        statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        successView.setVisibility(showSuccess ? View.VISIBLE : View.GONE);
        failedView.setVisibility(showFailed ? View.VISIBLE : View.GONE);

        this.step = step;
    }

    protected void showSuccess() {
        SettingsPrefs.saveNoAdsState(SettingsPrefs.getPrefs(this), "offline");
        licenseResult = Activity.RESULT_OK;
        successText.setText(R.string.license_success_text);
        showStep(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No views are set up on this path, so showStep and the callbacks cannot be used.
        if (!AppEnvironment.initialized) {
            AppEnvironment.launchStartActivity(this);
            finish();
        } else {
            setContentView(R.layout.license_check_activity);

            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(R.string.license_check_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);

            // Without the extra, the step defaults to 3, the failure screen.
            step = getIntent().getIntExtra("us.evveno.android.license.extra.STEP", 3);

            if (savedInstanceState != null) {
                step = savedInstanceState.getInt("us.evveno.android.license.extra.STEP", step);
                licenseResult = savedInstanceState.getInt("us.evveno.android.license.extra.RESULT",
                        Activity.RESULT_CANCELED);
            }

            statusView = findViewById(R.id.license_status);
            statusText = (TextView) findViewById(R.id.licenseStatusText);

            successView = findViewById(R.id.license_success);
            successText = (TextView) findViewById(R.id.licenseSuccessText);
            View okButton = findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (licenseResult == Activity.RESULT_OK) {
                    }

                    LicenseCheckActivity.this.finish();
                }
            });

            failedView = findViewById(R.id.license_failed);
            failedText = (TextView) findViewById(R.id.licenseFailedText);

            View retryButton = findViewById(R.id.retryButton);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startLicenseCheck();
                }
            });

            View freeButton = findViewById(R.id.freeButton);
            freeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LicenseCheckActivity.this.finish();
                }
            });

            // A restored step 1 starts a fresh check rather than waiting for an earlier thread. A
            // restored failure shows the generic text, not the earlier reason. Any other step
            // throws.
            if (step == 3) {
                showFailure(null);
            } else if (step == 1) {
                startLicenseCheck();
            } else if (step == 2) {
                showStep(step);
            } else {
                throw new NullPointerException();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The graph service gets the first chance at every menu item, and only unhandled ones
        // reach the superclass.
        if (Services.graphService.onMenuOpened(this, itemId)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("us.evveno.android.license.extra.STEP", step);
        outState.putInt("us.evveno.android.license.extra.RESULT", licenseResult);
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

    /**
     * Runs off the UI thread. The policy is built from the device hash and the public key from
     * KeyUtil. The handler is created with verification off, so no LicenseCheckTask is started
     * from this screen.
     */
    private final class LicenseCheckRunnable implements Runnable {
        @Override
        public void run() {
            String androidId = DeviceLicense.getDeviceHash();
            Context appContext = getApplicationContext();
            LicenseChecker checker = new LicenseChecker(appContext,
                    LicenseChecker.createPolicy(androidId, appContext),
                    KeyUtil.joinKeyParts());
            checker.checkAccess(new ActivityLicenseCallback(LicenseCheckActivity.this),
                    new LicenseResponseHandler(LicenseCheckActivity.this, false));
        }
    }
}
