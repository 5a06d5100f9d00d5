/*
 * Drives CalcActivity under Robolectric by dispatching touch events to the math keyboard, then
 * checks the lines of its expression list. start writes the preferences before the activity is
 * built. type finds each key by its label and sends a down and an up at the key's center in window
 * coordinates, then idles the main looper so the queued work runs before the next key. Each line
 * is an ExprItem whose label is the typed text and whose display text is MathML; shown strips the
 * tags. Native graphics mode lets drawn render a view into a bitmap for comparison.
 */
package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import us.evveno.android.calc.base.R;
import us.evveno.android.keyboard.Key;
import us.evveno.android.keyboard.KeyboardView;
import us.evveno.android.math.ExprItem;
import us.evveno.android.math.MathView;
import us.evveno.android.util.SettingsPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalcActivityTest {

    /** Starts the calculator as a returning user: the drawer that a first start opens covers the keys. */
    private static CalcActivity start() {
        return start(false);
    }

    private static CalcActivity start(boolean matchParentheses) {
        // commit writes the preferences at once, so the activity built on the next line reads
        // them.
        SettingsPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("openLeftDrawer", false)
                .putBoolean("matchParentheses", matchParentheses).commit();
        // visible() attaches the window, so views are laid out and the touches sent to the decor
        // view reach the keyboard.
        return Robolectric.buildActivity(CalcActivity.class).setup().visible().get();
    }

    /** Taps each labelled key of the math keyboard where it shows in the window. */
    static void type(CalcActivity activity, String... labels) {
        KeyboardView view = activity.findViewById(R.id.kbd_math);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (String label : labels) {
            for (Key key : view.getKeyboard().getKeys()) {
                if (label.equals(String.valueOf(key.label))) {
                    // The center is the window offset plus the key's position and half its size:
                    // with at = (0, 500) and a key at left 100, width 80, top 40, height 60, the
                    // tap lands at (140, 570).
                    float x = at[0] + key.getAbsoluteLeft() + key.getAbsoluteWidth() / 2f, y = at[1] + key.top + key.height / 2f;
                    long t = SystemClock.uptimeMillis();
                    // Down and up carry the same time, so each tap has no duration.
                    activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                    shadowOf(Looper.getMainLooper()).idle();
                    // Only the first key with a matching label is tapped. A label that matches no
                    // key types nothing.
                    break;
                }
            }
        }
    }

    static ExprItem line(CalcActivity activity, int index) {
        return (ExprItem) activity.getExpressionList().getItem(index);
    }

    @Test
    public void typedLineShowsItsResultAndErrors() {
        CalcActivity activity = start();

        // Multiplication binds first: 2+3·4 = 14.
        type(activity, "2", "+", "3", "·", "4", "=");
        // "2+·3" cannot be parsed, so this line keeps an error and has no display text.
        type(activity, "2", "+", "·", "3");

        assertEquals("2+3·4", line(activity, 0).getLabel());
        assertTrue(line(activity, 0).getDisplayText(), line(activity, 0).getDisplayText().contains("<mo>=</mo><mrow><mn>14</mn>"));
        // the second line's own parse error is kept for the error button
        assertNull(line(activity, 1).getDisplayText());
        MathView mathView = activity.findViewById(R.id.mathView);
        assertEquals(line(activity, 1).getError(), mathView.getErrorInfo());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonError).getVisibility());
    }

    @Test
    public void resultsShowFactorialsMatrixPartsAndBounds() {
        CalcActivity activity = start();
        type(activity, "3", "0", "!", "=");
        for (String text : new String[] {"[[1,2],[3,4]]^-1", "Σ[k=1,10] k"}) {
            // onText inserts the whole string as typed text rather than through key taps.
            activity.getKeyboardController().onText(text, text.length(), false);
            type(activity, "=");
        }

        // 30! is shown in full, beginning 26525.
        assertTrue(shown(activity, 0), shown(activity, 0).startsWith("30!=26525"));
        // The inverse of [[1,2],[3,4]] is shown with exact fractions, [[−2,1],[3/2,−1/2]].
        assertEquals("[[1 2][3 4]]-1=[[-2 1][3/2 -1/2]]", shown(activity, 1));
        assertEquals("Σ[k=1, 10](k)=55", shown(activity, 2));
    }

    private static String shown(CalcActivity activity, int index) {
        return line(activity, index).getDisplayText().replaceAll("<[^>]*>", "");
    }

    @Test
    public void workspacesKeepTheirLinesAndATapReusesOne() {
        CalcActivity activity = start();
        // The "=" moves to a new line, so "7" is typed into the second line.
        type(activity, "1", "÷", "3", "=", "7");
        activity.onWorkspaceSelected(2);
        assertEquals("", line(activity, 0).getLabel());
        activity.onWorkspaceSelected(1);
        assertEquals("1÷3", line(activity, 0).getLabel());

        MathView mathView = activity.findViewById(R.id.mathView);
        long t = SystemClock.uptimeMillis();
        // A tap near the top of the MathView selects the first line and puts its text back into
        // the input field.
        mathView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
        mathView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1, 0));
        assertEquals(0, activity.getExpressionList().getCurrentIndex());
        assertEquals("1÷3", ((android.widget.EditText) activity.findViewById(R.id.exprText)).getText().toString());
    }

    private static String typed(CalcActivity activity) {
        return ((EditText) activity.findViewById(R.id.exprText)).getText().toString();
    }

    private static Bitmap drawn(View view) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    /** Taps come at once here, quicker than any multi-tap interval. */
    @Test
    public void keysTappedQuicklyTypeThemselvesAndTheLetterPanelsOpenTheDigits() {
        CalcActivity activity = start();
        // Each "=" closes a line. The second line reads 22+33, which gives 55.
        type(activity, "1", "1", "=", "2", "2", "+", "3", "3", "=");
        assertEquals("11", line(activity, 0).getLabel());
        assertTrue(line(activity, 1).getDisplayText(), line(activity, 1).getDisplayText().contains("<mn>55</mn>"));

        // the latin, then the Greek letters, each left by its 123 key
        ViewGroup panels = activity.findViewById(R.id.keyboardSwitchView);
        // Panel 1 holds the latin letters and panel 2 the Greek ones; the 123 key on each returns
        // to the digits that type 7 and 8.
        panels.getChildAt(1).performClick();
        type(activity, "x", "x", "123", "7");
        panels.getChildAt(2).performClick();
        type(activity, "α", "α", "123", "8");
        assertEquals("xx7αα8", typed(activity));
    }

    /** A key held until its popup turns active leaves the popup open; a tap there types its sign. */
    @Test
    public void aKeyHeldLongKeepsItsPopupForATap() {
        CalcActivity activity = start();
        type(activity, "2");
        KeyboardView view = activity.findViewById(R.id.kbd_math);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (Key key : view.getKeyboard().getKeys()) {
            if ("=".equals(String.valueOf(key.label))) {
                float x = at[0] + key.getAbsoluteLeft() + key.getAbsoluteWidth() / 2f, y = at[1] + key.top + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // Four seconds of looper time pass with the key down, so the popup opens and turns
                // active before the up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The popup is the latest popup window shown, and its keyboard is found by the platform
        // id.
        KeyboardView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.keyboardView);
        Key sign = popup.getKeyboard().getKeys().get(0);
        // Touches go straight to the popup's own view, so only its padding and the key's position
        // are added, with no window offset.
        float x = popup.getPaddingLeft() + sign.getAbsoluteLeft() + sign.getAbsoluteWidth() / 2f, y = popup.getPaddingTop() + sign.top + sign.height / 2f;
        long t = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The first popup key types its sign into the line, so the label is "2=" and no result is
        // computed.
        assertEquals("2=", line(activity, 0).getLabel());
    }

    @Test
    public void matchedParenthesesCloseAfterWhatIsTypedIntoThem() {
        // Starts with parenthesis matching on, so "(" also types a closing ")".
        CalcActivity activity = start(true);
        type(activity, "(", "1", "+", "2", ")", "·", "3", "=", "(", "3", "x²", "+", "1", ")", "·", "2", "=",
                "sin", "3", "0", "°");
        // (1+2)·3 = 9.
        assertEquals("(1+2)·3", line(activity, 0).getLabel());
        assertTrue(line(activity, 0).getDisplayText(), line(activity, 0).getDisplayText().contains("<mo>=</mo><mrow><mn>9</mn>"));
        // x² types two characters before the close, which the typed ")" still types over
        assertEquals("(3^2+1)·2", line(activity, 1).getLabel());
        // (3²+1)·2 = 20.
        assertTrue(line(activity, 1).getDisplayText(), line(activity, 1).getDisplayText().contains("<mo>=</mo><mrow><mn>20</mn>"));
        // This third line is never closed with "=", so the input field still holds it with sin's
        // parenthesis closed after 30°.
        assertEquals("sin(30°)", typed(activity));
    }

    @Test
    public void aTapOnTheLineLeftByAResetBringsTheLinesBack() {
        CalcActivity activity = start();
        MathView mathView = activity.findViewById(R.id.mathView);
        // The bitmap of the fresh, empty view is kept to compare with the view after the reset.
        Bitmap empty = drawn(mathView);
        type(activity, "1", "+", "2", "=", "4");
        // A long click on delete leaves a single empty line.
        activity.findViewById(R.id.buttonDelete).performLongClick();
        assertEquals(1, activity.getExpressionList().size());
        assertEquals("", typed(activity));
        // an empty line like the first, but marked
        assertFalse(empty.sameAs(drawn(mathView)));

        long t = SystemClock.uptimeMillis();
        mathView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
        mathView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1, 0));
        // Both the closed line and the unfinished "4" come back.
        assertEquals("1+2", line(activity, 0).getLabel());
        assertEquals("4", line(activity, 1).getLabel());
    }
}
