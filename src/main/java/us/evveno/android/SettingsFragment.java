package us.evveno.android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.util.Arrays;

import us.evveno.android.calc.base.R;

/**
 * One page of the settings: the category that the argument "action" names (general, calc, graph,
 * about, rounding), read from its xml into the app's preferences file and set up by
 * SettingsActivity.initCategory. The argument "categories", when given, keeps only the preference
 * categories with those keys.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getArguments().getString("action");
        getPreferenceManager().setSharedPreferencesName(getString(R.string.preferences));
        addPreferencesFromResource(SettingsActivity.getCategoryTitleRes(action));

        String[] categories = getArguments().getStringArray("categories");
        if (categories != null) {
            PreferenceScreen screen = getPreferenceScreen();
            for (int i = screen.getPreferenceCount() - 1; i >= 0; i--) {
                Preference preference = screen.getPreference(i);
                if (preference instanceof PreferenceCategory && !Arrays.asList(categories).contains(preference.getKey())) {
                    screen.removePreference(preference);
                }
            }
        }
        // steps are shown by the frac build's evaluator alone (Evaluator.create)
        Preference showSteps = findPreference("showSteps");
        if (showSteps != null && !"frac".equals(getString(R.string.preferences))) {
            getPreferenceScreen().removePreference(showSteps);
        }
        SettingsActivity.initCategory(action, getPreferenceManager(), getActivity());
    }
}
