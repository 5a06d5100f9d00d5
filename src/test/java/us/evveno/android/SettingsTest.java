/*
 * Drives the settings screens and the first-start setup wizard through the views a user touches,
 * then checks the effect in the calculator's shown results, its keyboard drawing or the stored
 * preferences. startCalc seeds the preferences so the calculator starts past the wizard. openPage
 * follows the drawer's Settings item to SettingsActivity and one header's page, and tap and choose
 * click preferences in that page's list and dialogs. Most tests then stop the calculator and call
 * result, which restarts it so the changed settings are read before a line is typed and entered.
 * Posted work runs only when idle drains the main looper, so each step whose effect is posted is
 * followed by it.
 */
package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.evveno.android.calc.base.R;
import us.evveno.android.keyboard.Key;
import us.evveno.android.keyboard.KeyboardView;
import us.evveno.android.math.ExprItem;
import us.evveno.android.setup.SetupActivity;
import us.evveno.android.util.SettingsPrefs;

/**
 * The settings and the setup wizard, used from the calculator as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /** The calculator after the setup, as a later start finds it. */
    static ActivityController<CalcActivity> startCalc(String trigMode) {
        // An acceptedTerms value of the accepted-v2- form, as the wizard itself stores, lets the
        // calculator start without opening SetupActivity.
        SharedPreferences.Editor editor = prefs().edit().putString("acceptedTerms", "accepted-v2-2024-01-01");
        // A null mode leaves trigMode unset, so the app's default angle unit applies.
        if (trigMode != null) {
            editor.putString("trigMode", trigMode);
        }
        // commit rather than apply, so the values are written before the activity is built and
        // reads them.
        editor.commit();
        // setup takes the activity through create, start and resume, so the controller holds a
        // running calculator.
        return Robolectric.buildActivity(CalcActivity.class).setup();
    }

    /**
     * The same SharedPreferences that the app gets from SettingsPrefs, so writes here and the
     * app's reads meet.
     */
    private static SharedPreferences prefs() {
        return SettingsPrefs.getPrefs(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs every task queued on the main looper so far; clicks on preferences and dialog rows
        // take effect only after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the last started activity of the class, as the system would start it. */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        // Started intents queue on the application; intents for other classes, such as an activity
        // passed through on the way, are discarded until one names the wanted class.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Building it from the queued intent hands the activity the extras its sender put.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the settings from the drawer, then the page of the header at the position. */
    static PreferenceFragment openPage(CalcActivity calc, int header) {
        NavigationView drawer = calc.findViewById(R.id.left_drawer);
        // performIdentifierAction runs the drawer item's handler as a tap would, which starts
        // SettingsActivity.
        drawer.getMenu().performIdentifierAction(R.id.menuSettings, 0);
        SettingsActivity settings = next(SettingsActivity.class);
        // Header positions count from 0 in list order: the tests find language and keyboard
        // settings at 0, calculation settings at 1 and graph scales at 2.
        settings.getListView().performItemClick(null, header, 0);
        idle();
        return page(settings);
    }

    static PreferenceFragment page(Activity settings) {
        List<android.app.Fragment> fragments = settings.getFragmentManager().getFragments();
        // The page opened last is the last fragment added, so a nested screen such as rounding is
        // found the same way as a header's page.
        return (PreferenceFragment) fragments.get(fragments.size() - 1);
    }

    /** Taps the preference in the page's list. */
    static void tap(PreferenceFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        Preference preference = page.findPreference(key);
        // onItemClick needs a list position, so the preference's row is looked up by identity
        // among the adapter's items instead of being assumed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                page.getPreferenceScreen().onItemClick(list, null, i, 0);
                idle();
                return;
            }
        }
        // A key that is absent or not shown in the list fails the test with the key as message.
        throw new AssertionError(key);
    }

    /** Taps the list preference and picks the value's entry in its dialog. */
    static void choose(PreferenceFragment page, String key, String value) {
        tap(page, key);
        // The tap on a list preference shows its own dialog, which is the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findIndexOfValue maps the stored value to its entry row, so callers pass values such as
        // radians, not the labels shown.
        dialog.getListView().performItemClick(null, ((ListPreference) page.findPreference(key)).findIndexOfValue(value), 0);
        idle();
    }

    /** Back in the calculator: the line's result as shown. */
    static String result(ActivityController<CalcActivity> calc, String typed) {
        // Callers pause and stop the calculator first; restart then resume runs onRestart, onStart
        // and onResume, so settings changed while it was stopped are read again.
        calc.restart().resume();
        idle();
        calc.get().getKeyboardController().onText(typed, typed.length(), false);
        // The newline key with = enters the typed line.
        calc.get().getKeyboardController().onKey('\n', "=");
        idle();
        // Entering moves the current index to a new empty line, so the entered line is the item
        // just before it.
        ExprItem item = (ExprItem) calc.get().getExpressionList().getItem(calc.get().getExpressionList().getCurrentIndex() - 1);
        // Tags are stripped from the display markup, leaving text such as ...=1 that the tests
        // check with endsWith.
        return item.getDisplayText().replaceAll("<[^>]*>", "");
    }

    @Test
    public void radiansChosenInSettingsGiveSinHalfPiOne() {
        // Starting in degrees makes the choice matter, since sin(π/2) with π/2 taken as degrees is
        // far from 1.
        ActivityController<CalcActivity> calc = startCalc("degrees");
        choose(openPage(calc.get(), 1), "trigMode", "radians");

        calc.pause().stop();
        String shown = result(calc, "sin(π/2)");
        assertTrue(shown, shown.endsWith("=1"));
    }

    @Test
    public void aGraphScaleTakesPositiveNumbersOnly() {
        PreferenceFragment page = openPage(startCalc(null).get(), 2);
        choose(page, "graphXScaleType", "fixed");
        tap(page, "graphXScale");
        android.preference.EditTextPreference preference = (android.preference.EditTextPreference) page.findPreference("graphXScale");
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        android.widget.EditText scale = preference.getEditText();
        // The positive button follows the text as it changes: -2 disables it and 2 enables it
        // again, without any press.
        scale.setText("-2");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        scale.setText("2");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void numberFormatAndRoundingDigitsChangeTheResult() {
        ActivityController<CalcActivity> calc = startCalc(null);
        PreferenceFragment page = openPage(calc.get(), 1);
        choose(page, "numberFormat", "scientific");
        tap(page, "rounding");
        // rounding opens a nested screen, whose preferences live in the fragment page() finds
        // after the tap.
        PreferenceFragment rounding = page(page.getActivity());
        tap(rounding, "roundingEnabled");
        choose(rounding, "roundingDigits", "2");

        calc.pause().stop();
        String shown = result(calc, "1234.5678");
        // ≈ marks an approximated result; the expected texts pair the scientific form with the
        // rounding set above, 1234.5678 as ≈1.23457E3 and 2÷3 as ≈6.7E-1.
        assertTrue(shown, shown.endsWith("≈1.23457E3"));
        calc.pause().stop();
        shown = result(calc, "2÷3");
        assertTrue(shown, shown.endsWith("≈6.7E-1"));
    }

    @Test
    public void polarFormDigitGroupingAndDegreesShowInResults() {
        ActivityController<CalcActivity> calc = startCalc("degrees");
        PreferenceFragment page = openPage(calc.get(), 1);
        choose(page, "complexNumbers", "polar");
        // A space as grouping separator makes 1234567.5 show as 1 234 567.5 below.
        choose(page, "groupingSeparator", " ");

        calc.pause().stop();
        // (1+2i)(3-i) = 3-i+6i+2 = 5+5i, whose modulus is 5√2 ≈ 7.07106781186548 and whose angle
        // is 45° in degrees mode.
        String shown = result(calc, "(1+2i)(3-i)");
        assertTrue(shown, shown.endsWith("≈7.07106781186548∠45°"));
        calc.pause().stop();
        shown = result(calc, "1234567.5");
        assertTrue(shown, shown.endsWith("=1 234 567.5"));
        calc.pause().stop();
        // arcsin(1/2) gives 30° because trigMode is degrees.
        shown = result(calc, "arcsin(1/2)");
        assertTrue(shown, shown.endsWith("≈30°"));
    }

    @Test
    public void calculatorPageOffersWhatActsInThisBuild() {
        PreferenceFragment page = openPage(startCalc(null).get(), 1);
        // findPreference gives null for keys the page does not hold, so these three are not
        // offered at all.
        assertNull(page.findPreference("showSteps"));
        assertNull(page.findPreference("visualEditing"));
        assertNull(page.findPreference("noAlgebra"));
        // matchParentheses is offered and starts unchecked.
        assertFalse(((CheckBoxPreference) page.findPreference("matchParentheses")).isChecked());
    }

    @Test
    public void chosenLanguageShowsInTheScreens() {
        ActivityController<CalcActivity> calc = startCalc(null);
        choose(openPage(calc.get(), 0), "locale", "nb");

        // the start activity, then the screen it opens
        next(StartActivity.class);
        // Built after the change, the calculator shows the settings item's title in the chosen
        // language.
        CalcActivity restarted = next(CalcActivity.class);
        NavigationView drawer = restarted.findViewById(R.id.left_drawer);
        assertEquals("Innstillinger", drawer.getMenu().findItem(R.id.menuSettings).getTitle().toString());
        // The choice is also kept in the preferences under locale.
        assertEquals("nb", prefs().getString("locale", null));
    }

    @Test
    public void firstStartWalksTheWizardAndKeepsItsChoice() {
        // Built without startCalc's stored terms, the calculator starts the wizard.
        ActivityController<CalcActivity> calc = Robolectric.buildActivity(CalcActivity.class).setup();
        SetupActivity setup = next(SetupActivity.class);
        StringBuilder titles = new StringBuilder();
        // Five presses of Next walk the five steps; each title is recorded before its step is
        // left.
        for (int step = 0; step < 5; step++) {
            titles.append(setup.getTitle()).append(';');
            // On the angle unit step the first row is picked; sin(90) giving 1 below shows that
            // row is degrees.
            if (step == 1) {
                ListView list = setup.findViewById(R.id.list);
                list.performItemClick(null, 0, 0);
            }
            setup.findViewById(R.id.next_button).performClick();
            idle();
        }
        assertEquals("Language;Angle unit;Keyboard;Expressions;Terms of service;", titles.toString());
        assertTrue(setup.isFinishing());
        // Leaving the last step finishes the wizard and stores acceptedTerms in the accepted-v2-
        // form.
        assertTrue(prefs().getString("acceptedTerms", "").startsWith("accepted-v2-"));

        calc.pause().stop();
        String shown = result(calc, "sin(90)");
        assertTrue(shown, shown.endsWith("=1"));
        Intent started;
        // Draining every started intent shows the calculator did not start the wizard again on its
        // restart.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNotEquals(SetupActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    /** The colour the keyboard shows near the top of the key. */
    private static int keyShown(KeyboardView keys, String label) {
        // The whole view is drawn into a bitmap so single pixels can be read from the drawn copy.
        Bitmap shown = Bitmap.createBitmap(keys.getWidth(), keys.getHeight(), Bitmap.Config.ARGB_8888);
        keys.draw(new Canvas(shown));
        for (Key key : keys.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                // The sample point is the key's horizontal centre and 4 pixels below its top,
                // shifted by the view's padding because key coordinates leave it out.
                return shown.getPixel(key.getAbsoluteLeft() + keys.getPaddingLeft() + key.getAbsoluteWidth() / 2, key.top + keys.getPaddingTop() + 4);
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void keyboardSettingsBesideVibrationTakeEffect() {
        ActivityController<CalcActivity> calc = startCalc(null);
        KeyboardView keys = calc.get().findViewById(R.id.kbd_math);
        // The colour before any change is the reference for darkKeyboard.
        int light = keyShown(keys, "7");
        PreferenceFragment page = openPage(calc.get(), 0);
        // Each tap toggles one checkbox; vibration is left as it is.
        for (String key : new String[] {"soundFeedback", "darkKeyboard", "resizeKeyboard", "hideFunctionKeys"}) {
            tap(page, key);
        }

        // A full stop and restart makes the calculator apply the keyboard settings again to the
        // same KeyboardView that keys still points to.
        calc.pause().stop().restart().start().resume();
        idle();
        // The soundFeedback tap turned key sounds off, and darkKeyboard changed the drawn colour
        // of the 7 key.
        assertFalse(keys.isSoundEffectsEnabled());
        assertNotEquals(light, keyShown(keys, "7"));
        // the panel of functions lies off the view's left edge
        assertEquals(1, keys.getKeyboard().countLeadingPanels());

        // unchecked again, the function keys come back though their hidden state was saved
        tap(openPage(calc.get(), 0), "hideFunctionKeys");
        calc.pause().stop().restart().start().resume();
        idle();
        // Unchecked, the leading panel count is back to 0.
        assertEquals(0, keys.getKeyboard().countLeadingPanels());
    }

    @Test
    public void roundingPrecisionAboveSixteenIsCapped() {
        // Each row gives type, key and value extras for a set action sent straight to
        // SettingsActivity, which applies it and finishes during create without showing a page.
        for (String[] set : new String[][] {{"boolean", "roundingEnabled", "true"}, {"string", "roundingPrecision", "20"}}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).setAction("set")
                    .putExtra("type", set[0]).putExtra("key", set[1]).putExtra("value", set[2]);
            assertTrue(Robolectric.buildActivity(SettingsActivity.class, intent).create().get().isFinishing());
        }
        // A precision stored as 20 is read back through loadSettings as 16.
        assertEquals(16, SettingsPrefs.loadSettings(RuntimeEnvironment.getApplication(), 1).getRoundingPrecision());
    }
}
