/*
 * Checks the frac build's calculator: equations solved and steps shown for text entered by key
 * taps, and settings that turn the steps, the answer and rounding on or off. equalsSign holds the
 * = key for 600 ms of looper time so its popup opens, then slides onto the popup's first key. The
 * key's position inside the popup is turned into window coordinates through the on-screen offset
 * between the popup and the keyboard. Starting, typing and reading results come from
 * CalcActivityTest, SmallScreensTest and SettingsTest. Tags are stripped from the MathML, but
 * entities such as "&gt;" remain in the text compared.
 */
package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import us.evveno.android.calc.base.R;
import us.evveno.android.keyboard.Key;
import us.evveno.android.keyboard.KeyboardView;
import us.evveno.android.util.SettingsPrefs;

/**
 * The "frac" build (mvn -Pfrac, which alone runs this class): its calculator's algebra and steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FracTest {

    private static String shown(CalcActivity activity, int line) {
        return CalcActivityTest.line(activity, line).getDisplayText().replaceAll("<[^>]*>", "");
    }

    /** Holds the keyboard's = key and slides to the equals sign of an equation in its popup. */
    private static void equalsSign(CalcActivity activity) {
        KeyboardView view = activity.findViewById(R.id.kbd_math);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        for (Key key : view.getKeyboard().getKeys()) {
            if ("=".equals(String.valueOf(key.label))) {
                float x = at[0] + key.getAbsoluteLeft() + key.getAbsoluteWidth() / 2f, y = at[1] + key.top + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // 600 ms of looper time with the key down opens the popup before the slide.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                // the finger slides to the equals sign where the popup shows it
                KeyboardView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                        .findViewById(android.R.id.keyboardView);
                Key sign = popup.getKeyboard().getKeys().get(0);
                int[] from = new int[2], to = new int[2];
                view.getLocationOnScreen(from);
                popup.getLocationOnScreen(to);
                // Only x changes, and y stays on the key's row. With the keyboard at screen x 0,
                // the popup at 120, at[0] 0, padding 8, and a sign key at left 0 and width 60, x =
                // 0 + 120 − 0 + 8 + 0 + 30 = 158.
                x = at[0] + to[0] - from[0] + popup.getPaddingLeft() + sign.getAbsoluteLeft() + sign.getAbsoluteWidth() / 2f;
                t = SystemClock.uptimeMillis();
                window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
                // The move and the up both land on the popup's sign, so releasing there types the
                // equation's equals sign.
                window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                // Only the first "=" key found is held.
                return;
            }
        }
    }

    @Test
    public void algebraAndStepsFromTheStart() throws Exception {
        // The drawer that opens on a first start is turned off before the activity starts.
        SettingsPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("openLeftDrawer", false).commit();
        CalcActivity activity = (CalcActivity) SmallScreensTest.start(null).get();

        CalcActivityTest.type(activity, "x", "x²", "−", "1");
        equalsSign(activity);
        CalcActivityTest.type(activity, "0", "=", "2", "x", "+", "3");
        equalsSign(activity);
        CalcActivityTest.type(activity, "7", "=", "x", "+", "x", "=", "1", "÷", "3", "+", "1", "÷", "6", "=",
                "(", "x", "x²", "−", "1", ")", "÷", "(", "x", "−", "1", ")", "=");

        // x²−1 = 0 is solved to {−1, 1}; the arrow shows as "-&gt;" because only tags are
        // stripped.
        assertEquals("x2-1=0-&gt;{-1, 1}", shown(activity, 0));
        assertEquals("2·x+3=7-&gt;{2}", shown(activity, 1));
        assertEquals("x+x=2·x", shown(activity, 2));
        // 1/3 + 1/6 goes through a common denominator, 2/6 + 1/6 = 3/6, before ending at 1/2.
        assertTrue(shown(activity, 3), shown(activity, 3).contains("=2/6+1/6=(2+1)/6=3/6=") && shown(activity, 3).contains("=1/2"));
        // the brackets as typed, with no stray close after x²
        assertEquals("(x^2-1)÷(x-1)=x+1", shown(activity, 4));
    }

    @Test
    public void settingsPageKeepsTheStepsAndTurnsThemAndTheAnswerOff() {
        ActivityController<CalcActivity> calc = SettingsTest.startCalc(null);
        PreferenceFragment page = SettingsTest.openPage(calc.get(), 1);
        // In this build both showSteps and matchParentheses start checked.
        assertTrue(((CheckBoxPreference) page.findPreference("showSteps")).isChecked());
        assertTrue(((CheckBoxPreference) page.findPreference("matchParentheses")).isChecked());
        calc.pause().stop();
        // Each result follows pause and stop of the calculator after the settings page was used.
        assertTrue(SettingsTest.result(calc, "1/3+1/6").contains("=3/6="));

        // without steps the fractions show stacked: 1 over 3 + 1 over 6 = 1 over 2
        SettingsTest.tap(page, "showSteps");
        calc.pause().stop();
        assertEquals("13+16=12", SettingsTest.result(calc, "1/3+1/6"));
        SettingsTest.tap(page, "showAnswer");
        calc.pause().stop();
        // With showAnswer off, only the typed fractions remain.
        assertEquals("13+16", SettingsTest.result(calc, "1/3+1/6"));
    }

    @Test
    public void stepsEndRoundedAndALineWithoutStepsBecomesAns() {
        ActivityController<CalcActivity> calc = SettingsTest.startCalc(null);
        PreferenceFragment page = SettingsTest.openPage(calc.get(), 1);
        SettingsTest.tap(page, "rounding");
        PreferenceFragment rounding = SettingsTest.page(page.getActivity());
        SettingsTest.tap(rounding, "roundingEnabled");
        // Rounding is turned on with 3 digits, so 2/3 ends as ≈0.667.
        SettingsTest.choose(rounding, "roundingDigits", "3");

        calc.pause().stop();
        String shown = SettingsTest.result(calc, "2/3");
        assertTrue(shown, shown.endsWith("≈0.667"));
        calc.pause().stop();
        SettingsTest.result(calc, "7");
        calc.pause().stop();
        // ans holds the previous line's result 7, so ans+1 ends with "=8".
        shown = SettingsTest.result(calc, "ans+1");
        assertTrue(shown, shown.endsWith("=8"));
    }
}
