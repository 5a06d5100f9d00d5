/*
 * Builds and keeps in sync the calculator's settings screens. Static init methods, chosen by
 * category name in initCategory, look up preferences by key in a PreferenceManager, set each
 * summary from the stored SharedPreferences value and attach change listeners that refresh that
 * summary when the user picks something new. The nested listener and watcher classes hold the
 * shared behaviour: turning list values into labels, enabling a scale field only for the "fixed"
 * scale type, and checking numeric input in edit dialogs. The activity itself loads the header
 * list, and when started with the "set" action it writes one typed key/value pair from the intent
 * extras into preferences and finishes.
 */
package us.evveno.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.List;

import us.evveno.android.calc.base.R;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.Logger2;
import us.evveno.android.util.NumberFormatter;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.graph.DisplayOptions;
import us.evveno.piecewise.MathService;

public class SettingsActivity extends BasePreferenceActivity {

    /**
     * Intent action captured in onCreate; only "set" changes what the activity does.
     */
    private String action;

    /**
     * Returns a yes/no dialog whose "yes" deletes the three license keys, records the ads state as
     * "visible" and removes the given preference from the screen keyed "screen". The manager must
     * hold a PreferenceScreen under "screen", or the lookup below yields null and the removal
     * throws.
     */
    protected static AlertDialog createRemoveLicenseDialog(final SharedPreferences sp, final Preference preference, final PreferenceManager pm, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Remove license?");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the license keys are gone before the ads state
                // is saved.
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("lcName");
                editor.remove("lc");
                editor.remove("lcManager");
                editor.commit();
                SettingsPrefs.saveNoAdsState(sp, "visible");
                PreferenceScreen screen = (PreferenceScreen) pm.findPreference("screen");
                screen.removePreference(preference);
            }
        });
        // A null listener means "no" only dismisses the dialog and changes nothing.
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    /**
     * Each block is skipped when its key is absent from the loaded XML, so this works with any
     * subset of the graph preferences. Every numeric field gets the same set: a summary listener,
     * a click listener that clears old errors, an initial summary from the stored string or its
     * default, and a text watcher that validates input as it is typed.
     */
    protected static void initGraphPreferences(SharedPreferences sp, PreferenceManager pm) {
        EditTextPreference xScalePref = (EditTextPreference) pm.findPreference("graphXScale");
        if (xScalePref != null) {
            xScalePref.setOnPreferenceChangeListener(new SummaryListener());
            xScalePref.setOnPreferenceClickListener(new ClearErrorClickListener());
            xScalePref.setSummary(sp.getString("graphXScale", "1"));
            // requirePositive is true, so the watcher rejects zero and negatives here: "-2" parses
            // as a real number but fails the "> 0" check.
            xScalePref.getEditText().addTextChangedListener(new ScaleTextWatcher(xScalePref, true));
        }

        ListPreference xScaleTypePref = (ListPreference) pm.findPreference("graphXScaleType");
        if (xScaleTypePref != null) {
            // The matching scale field is handed to the listener so that changing the scale type
            // also toggles whether the field can be edited.
            xScaleTypePref.setOnPreferenceChangeListener(new ScaleTypeListener(xScalePref));
            String v = sp.getString("graphXScaleType", "standard");
            xScaleTypePref.setSummary(getEntryForValue(xScaleTypePref, v));

            // Sets the starting enabled state: the default "standard" disables the field, and only
            // "fixed" enables it.
            setEnabledIfFixed(xScalePref, v);
        }

        EditTextPreference yScalePref = (EditTextPreference) pm.findPreference("graphYScale");
        if (yScalePref != null) {
            yScalePref.setOnPreferenceChangeListener(new SummaryListener());
            yScalePref.setOnPreferenceClickListener(new ClearErrorClickListener());
            yScalePref.setSummary(sp.getString("graphYScale", "1"));
            yScalePref.getEditText().addTextChangedListener(new ScaleTextWatcher(yScalePref, true));
        }

        ListPreference yScaleTypePref = (ListPreference) pm.findPreference("graphYScaleType");
        if (yScaleTypePref != null) {
            yScaleTypePref.setOnPreferenceChangeListener(new ScaleTypeListener(yScalePref));
            String v = sp.getString("graphYScaleType", "standard");
            yScaleTypePref.setSummary(getEntryForValue(yScaleTypePref, v));

            setEnabledIfFixed(yScalePref, v);
        }

        EditTextPreference rScalePref = (EditTextPreference) pm.findPreference("graphRScale");
        if (rScalePref != null) {
            rScalePref.setOnPreferenceChangeListener(new SummaryListener());
            rScalePref.setOnPreferenceClickListener(new ClearErrorClickListener());
            rScalePref.setSummary(sp.getString("graphRScale", "1"));
            rScalePref.getEditText().addTextChangedListener(new ScaleTextWatcher(rScalePref, true));
        }

        ListPreference rScaleTypePref = (ListPreference) pm.findPreference("graphRScaleType");
        if (rScaleTypePref != null) {
            rScaleTypePref.setOnPreferenceChangeListener(new ScaleTypeListener(rScalePref));
            String v = sp.getString("graphRScaleType", "standard");
            rScaleTypePref.setSummary(getEntryForValue(rScaleTypePref, v));

            setEnabledIfFixed(rScalePref, v);
        }

        Preference startDegreesPref = pm.findPreference("graphThetaStart");
        if (startDegreesPref != null) {
            startDegreesPref.setOnPreferenceChangeListener(new DegreeSuffixListener());
            // The degree sign is added only to the summary; the stored value stays a plain number,
            // and DegreeSuffixListener keeps the same format after a change.
            startDegreesPref.setSummary(sp.getString("graphThetaStart", "0") + "°");
        }

        Preference endDegreesPref = pm.findPreference("graphThetaEnd");
        if (endDegreesPref != null) {
            endDegreesPref.setOnPreferenceChangeListener(new DegreeSuffixListener());
            endDegreesPref.setSummary(sp.getString("graphThetaEnd", "360") + "°");
        }

        EditTextPreference tStartPref = (EditTextPreference) pm.findPreference("graphTStart");
        if (tStartPref != null) {
            tStartPref.setOnPreferenceChangeListener(new SummaryListener());
            tStartPref.setOnPreferenceClickListener(new ClearErrorClickListener());
            tStartPref.setSummary(sp.getString("graphTStart", "0"));
            // requirePositive is false for the t range bounds, so "0" or a negative start is
            // accepted while the step below must be positive.
            tStartPref.getEditText().addTextChangedListener(new ScaleTextWatcher(tStartPref, false));
        }

        EditTextPreference tEndPref = (EditTextPreference) pm.findPreference("graphTEnd");
        if (tEndPref != null) {
            tEndPref.setOnPreferenceChangeListener(new SummaryListener());
            tEndPref.setOnPreferenceClickListener(new ClearErrorClickListener());
            tEndPref.setSummary(sp.getString("graphTEnd", "10"));
            tEndPref.getEditText().addTextChangedListener(new ScaleTextWatcher(tEndPref, false));
        }

        EditTextPreference tStepPref = (EditTextPreference) pm.findPreference("graphTStep");
        if (tStepPref != null) {
            tStepPref.setOnPreferenceChangeListener(new SummaryListener());
            tStepPref.setOnPreferenceClickListener(new ClearErrorClickListener());
            tStepPref.setSummary(sp.getString("graphTStep", "0"));
            tStepPref.getEditText().addTextChangedListener(new ScaleTextWatcher(tStepPref, true));
        }

        ListPreference style3DPref = (ListPreference) pm.findPreference("graph3DStyle");
        if (style3DPref != null) {
            // The no-argument listener shows the chosen entry's label as is, with no format
            // string.
            style3DPref.setOnPreferenceChangeListener(new SummaryFormatListener());
            String v = sp.getString("graph3DStyle", "mesh");
            style3DPref.setSummary(getEntryForValue(style3DPref, v));
        }
    }

    /**
     * Adjusts the general screen to the build: drops vibration on one variant, shows or removes
     * the language picker, and either formats or removes the workspace settings depending on trial
     * and license state.
     */
    protected static void initGeneralPreferences(final SharedPreferences sp, final PreferenceManager pm, final Activity activity) {
        // On the "NOOK" variant the vibration option is removed from the "keyboard" group, not
        // only hidden.
        if ("NOOK".equals(AppEnvironment.variant)) {
            Preference enableVibrationPref = pm.findPreference("vibrationFeedback");
            if (enableVibrationPref != null) {
                PreferenceGroup keyboardPref = (PreferenceGroup) pm.findPreference("keyboard");
                keyboardPref.removePreference(enableVibrationPref);
            }
        }
        ListPreference localePref = (ListPreference) pm.findPreference("locale");
        if (localePref != null) {
            // The language picker is offered only when AppEnvironment has no fixed language;
            // otherwise it is removed from "screen".
            if (TextUtils.isEmpty(AppEnvironment.language)) {
                populateLanguageEntries(localePref);
                localePref.setOnPreferenceChangeListener(new LocaleChangeListener(activity));
                String locale = SettingsPrefs.getLocale(sp);
                // An empty stored locale means "follow the system", so the summary is looked up
                // for the system locale name instead.
                localePref.setSummary(getEntryForValueOrDefault(localePref, TextUtils.isEmpty(locale) ? CalcApplication.systemLocaleName : locale));
            } else {
                PreferenceGroup screenPref = (PreferenceGroup) pm.findPreference("screen");
                screenPref.removePreference(localePref);
            }
        }

        // Trial builds drop the workspace group from "general" entirely; other builds keep it,
        // format its count summary and lock it when no license is active.
        if (!DeviceLicense.isTrial()) {
            ListPreference workspaceCountPreference = (ListPreference) pm.findPreference("workspaceCount");
            if (workspaceCountPreference != null) {
                workspaceCountPreference.setOnPreferenceChangeListener(new SummaryFormatListener(activity, R.string.workspace_count_summary));
                CharSequence workspaceCount = getEntryForValue(workspaceCountPreference, sp.getString("workspaceCount", "3"));
                workspaceCountPreference.setSummary(activity.getString(R.string.workspace_count_summary, workspaceCount));
            }
            PreferenceGroup workspacePref = (PreferenceGroup) pm.findPreference("workspace");
            if (!DeviceLicense.isLicenseActive()) {
                workspacePref.setEnabled(false);
                String title = workspacePref.getTitle().toString();
                // The contains check stops the " [PRO]" tag from being appended again when these
                // preferences are set up a second time.
                if (!title.contains("PRO")) {
                    workspacePref.setTitle(title + " [PRO]");
                }
            }
        } else {
            PreferenceScreen generalPref = (PreferenceScreen) pm.findPreference("general");
            Preference workspacePref = generalPref.findPreference("workspace");
            if (workspacePref != null) {
                generalPref.removePreference(workspacePref);
            }
        }
    }

    /**
     * Shows either the stored license name or a summary derived from the license state, and writes
     * the build variant into the version summary.
     */
    protected static void initAboutPreferences(final SharedPreferences sp, final PreferenceManager pm, final Context context) {
        final Preference lcNamePref = pm.findPreference("lcName");
        if (lcNamePref != null) {
            final String lcName = sp.getString("lcName", null);
            if (lcName == null) {
                // Without a stored name the summary is chosen in order: active license with a
                // package name ending in "trial", active and suspended, active otherwise, and
                // finally no active license.
                if (DeviceLicense.isLicenseActive()) {
                    if (context.getPackageName().endsWith("trial")) {
                        lcNamePref.setSummary(R.string.license_summary_trial);
                    } else if (DeviceLicense.isSuspended()) {
                        lcNamePref.setSummary(R.string.license_summary_reward);
                    } else {
                        lcNamePref.setSummary(R.string.license_summary_personal);
                    }
                } else {
                    lcNamePref.setSummary(R.string.license_summary_free);
                }
            } else {
                lcNamePref.setSummary(lcName);
                // With a stored name the row becomes a hidden gesture: clickCount lives in this
                // listener and is never reset, so the fifth click and every click after it open
                // the remove-license dialog.
                lcNamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    int clickCount;

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        clickCount++;
                        if (clickCount >= 5) {
                            AlertDialog dialog = createRemoveLicenseDialog(sp, lcNamePref, pm, context);
                            dialog.show();
                        }
                        // Returning true reports the click as handled.
                        return true;
                    }
                });
            }
        }

        // The variant is appended in parentheses to the version summary; the '(' check keeps it
        // from being added twice on a repeated setup.
        if (!TextUtils.isEmpty(AppEnvironment.variant)) {
            Preference versionPref = pm.findPreference("versionName");
            if (versionPref != null) {
                String summary = versionPref.getSummary().toString();
                if (summary.indexOf('(') == -1) {
                    versionPref.setSummary(summary + " (" + AppEnvironment.variant + ")\nRelease by Sam Sample");
                }
            }
        }
    }

    /**
     * The summary depends only on roundingEnabled and roundingPrecision in sp. For example,
     * enabled with the default precision "16" formats rounding_precision_summary with "16", and
     * disabled shows summary_off.
     */
    protected static void updateRoundingSummary(Preference roundingPref, SharedPreferences sp, Context context, String numberFormatValue) {
        if (sp.getBoolean("roundingEnabled", false)) {
            String sig = sp.getString("roundingPrecision", "16");
            roundingPref.setSummary(context.getString(R.string.rounding_precision_summary, sig));
        } else {
            roundingPref.setSummary(R.string.summary_off);
        }
    }

    /**
     * Takes Object so it accepts a listener's raw newValue as well as a stored string; any value
     * other than "fixed", null included, disables the preference.
     */
    protected static void setEnabledIfFixed(final Preference pref, final Object v) {
        pref.setEnabled("fixed".equals(v));
    }

    /**
     * Makes a click on the preference open SettingsFragment, passing the category name in its
     * extras under "action".
     */
    public static void openInFragment(Preference preference, String action) {
        preference.setFragment("us.evveno.android.SettingsFragment");
        preference.getExtras().putString("action", action);
    }

    /**
     * Routes a category name to its init method; unknown names do nothing. sp is taken from pm, so
     * the init methods read the same store that the preferences write.
     */
    protected static void initCategory(String preferenceCategory, PreferenceManager pm, Activity activity) {
        SharedPreferences sp = pm.getSharedPreferences();
        if ("general".equals(preferenceCategory)) {
            SettingsActivity.initGeneralPreferences(sp, pm, activity);
        } else if ("calc".equals(preferenceCategory)) {
            SettingsActivity.initCalcPreferences(sp, pm, activity);
        } else if ("graph".equals(preferenceCategory)) {
            SettingsActivity.initGraphPreferences(sp, pm);
        } else if ("about".equals(preferenceCategory)) {
            SettingsActivity.initAboutPreferences(sp, pm, activity);
        } else if ("rounding".equals(preferenceCategory)) {
            SettingsActivity.initRoundingPreferences(sp, pm, activity);
        }
    }

    /**
     * Maps a category name to its preference XML resource; any other value, including null, falls
     * back to the root settings layout.
     */
    protected static int getCategoryTitleRes(String action) {
        if ("general".equals(action)) {
            return R.xml.settings_general;
        } else if ("calc".equals(action)) {
            return R.xml.settings_calc;
        } else if ("graph".equals(action)) {
            return R.xml.settings_graph;
        } else if ("about".equals(action)) {
            return R.xml.settings_about;
        } else if ("rounding".equals(action)) {
            return R.xml.settings_rounding;
        }
        return R.xml.settings;
    }

    /**
     * Sets up the calculator screen: trig mode, history size, number format, complex-number form,
     * the rounding entry and the grouping separator.
     */
    protected static void initCalcPreferences(SharedPreferences sp, PreferenceManager pm, Context context) {
        Preference trigModePref = pm.findPreference("trigMode");
        if (trigModePref != null) {
            trigModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The listener runs before the new value is saved, so the summary is built
                    // from newValue rather than read back from sp.
                    updateDegreesRadiansSummary(preference, newValue.toString());
                    return true;
                }
            });
            updateDegreesRadiansSummary(trigModePref, sp.getString("trigMode", "radians"));
        }

        ListPreference historySizePref = (ListPreference) pm.findPreference("historySize");
        if (historySizePref != null) {
            // Without an active license the history size is locked: the summary shows 10 and the
            // title gets the " [PRO]" tag once.
            if (!DeviceLicense.isLicenseActive() && (!Boolean.FALSE)) {
                historySizePref.setEnabled(false);
                historySizePref.setSummary(Integer.toString(10));
                String title = historySizePref.getTitle().toString();
                if (!title.contains("PRO")) {
                    historySizePref.setTitle(title + " [PRO]");
                }
            } else {
                // formatResId 0 makes the listener show the plain entry label, so the context is
                // not used.
                historySizePref.setOnPreferenceChangeListener(new SummaryFormatListener(context, 0));
                historySizePref.setSummary(getEntryForValue(historySizePref, sp.getString("historySize", "20")));
            }
        }

        // number formatting rules
        final Preference numberFormatPref = pm.findPreference("numberFormat");
        // Read once, only for the initial summaries; the listener below works from newValue
        // instead.
        final String numberFormatValue = sp.getString("numberFormat", "auto");
        final Preference roundingPref = pm.findPreference("rounding");
        if (numberFormatPref != null) {
            numberFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String v = newValue.toString();
                    updateNumberFormatSummary(preference, v);
                    // A number format change also refreshes the rounding summary, which is why
                    // roundingPref is looked up before this listener is built.
                    if (roundingPref != null) {
                        SettingsActivity.updateRoundingSummary(roundingPref, sp, context, v);
                    }
                    return true;
                }
            });
            updateNumberFormatSummary(numberFormatPref, numberFormatValue);
        }

        final Preference complexNumbersPref = pm.findPreference("complexNumbers");
        final String complexNumbersValue = sp.getString("complexNumbers", "rect");
        if (complexNumbersPref != null) {
            complexNumbersPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateComplexNumbersSummary(preference, newValue.toString());
                    return true;
                }
            });
            updateComplexNumbersSummary(complexNumbersPref, complexNumbersValue);
        }

        if (roundingPref != null) {
            // The rounding row does not edit a value itself; it opens the separate "rounding"
            // category in a fragment.
            openInFragment(roundingPref, "rounding");
            updateRoundingSummary(roundingPref, sp, context, numberFormatValue);
        }

        ListPreference groupingPref = (ListPreference) pm.findPreference("groupingSeparator");
        if (groupingPref != null) {
            // If one grouping option's value equals the current decimal separator character, that
            // option is relabelled with the dot option string and its value becomes ".". For
            // example, with ',' as the decimal separator an entry valued "," turns into the dot
            // option.
            final int index = groupingPref.findIndexOfValue(String.valueOf(NumberFormatter.decimalSeparator));
            if (index != -1) {
                groupingPref.getEntries()[index] = context.getString(R.string.grouping_separator_dot_option);
                groupingPref.getEntryValues()[index] = ".";
            }
            groupingPref.setOnPreferenceChangeListener(new SummaryFormatListener());
            // The default "" is looked up like any other entry value.
            groupingPref.setSummary(getEntryForValue(groupingPref, sp.getString("groupingSeparator", "")));
        }
    }

    /**
     * Maps each known format value to a summary string; an unknown value leaves the summary as it
     * was.
     */
    protected static void updateNumberFormatSummary(final Preference numberFormatPref, final String v) {
        if ("auto".equals(v)) {
            numberFormatPref.setSummary(R.string.number_format_auto_option);
        } else if ("decimal".equals(v)) {
            numberFormatPref.setSummary(R.string.number_format_decimal_summary);
        } else if ("engineering".equals(v)) {
            numberFormatPref.setSummary(R.string.number_format_engineering_summary);
        } else if ("scientific".equals(v)) {
            numberFormatPref.setSummary(R.string.number_format_scientific_summary);
        }
    }

    /**
     * Sets up the rounding category: mode, digits and precision, each showing its current choice.
     */
    protected static void initRoundingPreferences(SharedPreferences sp, PreferenceManager pm, Context context) {
        final ListPreference roundingModePref = (ListPreference) pm.findPreference("roundingMode");
        if (roundingModePref != null) {
            roundingModePref.setOnPreferenceChangeListener(new SummaryFormatListener());
            roundingModePref.setSummary(getEntryForValue(roundingModePref, sp.getString("roundingMode", "halfUp")));
        }

        final ListPreference roundingDigitsPref = (ListPreference) pm.findPreference("roundingDigits");
        if (roundingDigitsPref != null) {
            roundingDigitsPref.setOnPreferenceChangeListener(new RoundingDigitsListener(context, R.string.rounding_digits_summary));
            String digits = sp.getString("roundingDigits", "0");
            // A stored "0" is shown as summary_off instead of a formatted digit count;
            // RoundingDigitsListener applies the same rule on change.
            if ("0".equals(digits.toString())) {
                roundingDigitsPref.setSummary(R.string.summary_off);
            } else {
                CharSequence digitsLabel = getEntryForValue(roundingDigitsPref, digits);
                roundingDigitsPref.setSummary(context.getString(R.string.rounding_digits_summary, digitsLabel));
            }
        }

        final ListPreference roundingPrecisionPref = (ListPreference) pm.findPreference("roundingPrecision");
        if (roundingPrecisionPref != null) {
            roundingPrecisionPref.setOnPreferenceChangeListener(new SummaryFormatListener(context, R.string.rounding_precision_summary));
            CharSequence precisionLabel = getEntryForValue(roundingPrecisionPref, sp.getString("roundingPrecision", "16"));
            roundingPrecisionPref.setSummary(context.getString(R.string.rounding_precision_summary, precisionLabel));
        }
    }

    /**
     * Maps each complex-number form to its summary string; unknown values leave the summary
     * unchanged.
     */
    protected static void updateComplexNumbersSummary(final Preference complexNumbersPref, final String v) {
        if ("auto".equals(v)) {
            complexNumbersPref.setSummary(R.string.complex_numbers_auto_option);
        } else if ("rect".equals(v)) {
            complexNumbersPref.setSummary(R.string.complex_numbers_rectangular_option);
        } else if ("polar".equals(v)) {
            complexNumbersPref.setSummary(R.string.complex_numbers_polar_option);
        }
    }

    /**
     * Only "radians" and "degrees" set a summary; any other value leaves it as it was.
     */
    protected static void updateDegreesRadiansSummary(final Preference trigModePref, final String v) {
        if ("radians".equals(v)) {
            trigModePref.setSummary(R.string.degrees_radians_radians_summary);
        } else if ("degrees".equals(v)) {
            trigModePref.setSummary(R.string.degrees_radians_degrees_summary);
        }
    }

    /**
     * Replaces the whole content view with a SettingsFragment whose "action" argument names the
     * category to show; commit schedules the transaction rather than running it at once.
     */
    protected void showFragment(String action) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("action", action);
        fragment.setArguments(arguments);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Enables up navigation in the action bar before the headers are loaded from
        // settings_headers.
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadHeadersFromResource(R.xml.settings_headers, target);
    }

    /**
     * When started with the "set" action, writes a single preference taken from the extras "type",
     * "key" and "value", then finishes. A null intent leaves action null, so the extras are read
     * only when an intent exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }
        if ("set".equals(action)) {
            // The preferences name must be set before getPrefs so the write goes to the store
            // named by R.string.preferences.
            SettingsPrefs.setPrefsName(getResources().getString(R.string.preferences));
            SharedPreferences.Editor editor = SettingsPrefs.getPrefs(this).edit();
            String type = intent.getStringExtra("type");
            String key = intent.getStringExtra("key");
            String value = intent.getStringExtra("value");
            Logger2.info("SettingsActivity", "set" + " type=" + type + " key=" + key + " value=" + value);
            if ("boolean".equals(type)) {
                // parseBoolean yields true only for "true" in any letter case; every other value,
                // null included, stores false.
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if ("int".equals(type)) {
                // A value that is not a number, such as "abc" with type "int", makes the parse
                // throw before anything is committed.
                editor.putInt(key, Integer.parseInt(value));
            } else if ("long".equals(type)) {
                editor.putLong(key, Long.parseLong(value));
            } else if ("float".equals(type)) {
                editor.putFloat(key, Float.parseFloat(value));
            } else {
                // Any unknown or missing type stores the value as a string.
                editor.putString(key, value);
            }
            editor.commit();
            // Closes right after the synchronous commit, since this path only writes a value.
            finish();
        }
        if (Boolean.FALSE) {
            showFragment("");
        }
    }

    /**
     * Applies a newly chosen language: updates the summary, sets or clears the app's user locale,
     * records an analytics event and relaunches the start activity.
     */
    private static final class LocaleChangeListener implements Preference.OnPreferenceChangeListener {

        private Activity activity;

        public LocaleChangeListener(Activity activity) {
            this.activity = activity;
        }

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String locale = newValue.toString();
            preference.setSummary(getEntryForValue((ListPreference) preference, locale));

            Resources r = activity.getResources();
            // True only for a real choice that is not the system locale name and either is not a
            // prefix of it, or the system locale itself is in the list. Example: system "de_DE"
            // and choice "de" gives true only if "de_DE" is a listed value; otherwise it is false
            // and the system locale is used again. Choosing "fr" gives true, and choosing "" gives
            // false.
            final boolean locale2language = !TextUtils.isEmpty(locale) && !locale.equals(CalcApplication.systemLocaleName) && (!CalcApplication.systemLocaleName.startsWith(locale) || (((ListPreference) preference).findIndexOfValue(CalcApplication.systemLocaleName) != -1));
            if (!locale2language) {
                // Clearing userLocale and reapplying the system locale returns the app to
                // following the device setting.
                CalcApplication.userLocale = "";
                CalcApplication.updateConfigurationLocale(r, r.getConfiguration(), CalcApplication.systemLocale);
            } else {
                CalcApplication.userLocale = locale;
                CalcApplication.setLocale(r, locale);
            }
            Services.analyticsService.trackEvent(activity, "setting", "locale_set", locale);

            AppEnvironment.launchStartActivity(activity);
            // Returning true lets the new value be saved.
            return true;
        }
    }

    /**
     * Shows the chosen list entry's label as the summary, optionally wrapped in a format string.
     * With the no-argument constructor formatResId stays 0 and context stays null, so the label is
     * shown raw and the context is never touched.
     */
    private static final class SummaryFormatListener implements Preference.OnPreferenceChangeListener {

        private Context context;
        private int formatResId;

        public SummaryFormatListener() {
        }

        public SummaryFormatListener(Context context, int formatResId) {
            this.context = context;
            this.formatResId = formatResId;
        }

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            CharSequence label = getEntryForValue((ListPreference) preference, newValue.toString());
            // Only a positive formatResId uses the context; for example rounding_precision_summary
            // with label "16" formats to that string containing "16".
            preference.setSummary(formatResId > 0 ? context.getString(formatResId, label) : label);
            return true;
        }
    }

    /**
     * Works like SummaryFormatListener, except that the value "0" is shown as summary_off instead
     * of a formatted label.
     */
    private static final class RoundingDigitsListener implements Preference.OnPreferenceChangeListener {

        private Context context;
        private int formatResId;

        public RoundingDigitsListener(Context context, int formatResId) {
            this.context = context;
            this.formatResId = formatResId;
        }

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("0".equals(newValue.toString())) {
                preference.setSummary(R.string.summary_off);
            } else {
                CharSequence label = getEntryForValue((ListPreference) preference, newValue.toString());
                preference.setSummary(formatResId > 0 ? context.getString(formatResId, label) : label);
            }
            return true;
        }
    }

    /**
     * Updates the scale type summary and turns the linked scale field on only when the new type is
     * "fixed"; a null field is simply skipped.
     */
    private static final class ScaleTypeListener implements Preference.OnPreferenceChangeListener {

        Preference dependentPreference;

        public ScaleTypeListener(Preference dependentPreference) {
            this.dependentPreference = dependentPreference;
        }

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(getEntryForValue((ListPreference) preference, newValue.toString()));
            if (dependentPreference != null) {
                setEnabledIfFixed(dependentPreference, newValue);
            }
            return true;
        }
    }

    /**
     * Shows the new value with a degree sign, matching the summary set in initGraphPreferences.
     */
    private static final class DegreeSuffixListener implements Preference.OnPreferenceChangeListener {

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(newValue.toString() + "°");
            return true;
        }
    }

    /**
     * Shows the raw new value as the summary.
     */
    private static final class SummaryListener implements Preference.OnPreferenceChangeListener {

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(newValue.toString());
            return true;
        }
    }

    /**
     * Clears any error left on the preference's EditText from an earlier edit; returns false, so
     * the click is not reported as consumed.
     */
    private static final class ClearErrorClickListener implements Preference.OnPreferenceClickListener {

        public boolean onPreferenceClick(Preference preference) {
            EditText et = ((EditTextPreference) preference).getEditText();
            et.setError(null);
            return false;
        }
    }

    /**
     * Checks each edit of a numeric field: the text must parse through MathService to a real
     * number, and when requirePositive is set it must also be greater than zero. While the text is
     * invalid the field shows an error and the dialog's positive button is disabled.
     */
    private static final class ScaleTextWatcher implements TextWatcher {

        EditTextPreference preference;
        boolean requirePositive;

        public ScaleTextWatcher(EditTextPreference preference, boolean requirePositive) {
            this.preference = preference;
            this.requirePositive = requirePositive;
            EditText et = preference.getEditText();
            // Replaces any existing input filters with a single cap of 10 characters.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            et.setError(null);
        }

        public void afterTextChanged(Editable s) {
            String str = s.toString();
            AbstractNumber n = new MathService(new DisplayOptions()).parseDefault(str);
            // Anything that does not parse to RealNumber2 is invalid. Example: "0" fails when
            // requirePositive is true and passes when it is false.
            final boolean isValidNumber = (n instanceof RealNumber2) && (NumberUtil.toDouble(n) > 0 || !requirePositive);
            if (!isValidNumber) {
                preference.getEditText().setError("Invalid expression");
            }
            Dialog dialog = preference.getDialog();
            // getDialog is null while the dialog is not showing, and the instanceof check then
            // skips the button update. The type checked is the framework AlertDialog, not the
            // support one imported above.
            if (dialog instanceof android.app.AlertDialog) {
                android.app.AlertDialog alertDialog = (android.app.AlertDialog) dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValidNumber);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
