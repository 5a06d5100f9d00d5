/*
 * Checks that the math keyboard inflates from its XML layout and that key taps reach an
 * EditableInput through a KeyboardActionHandler, in a Robolectric activity. The helpers find a key
 * by its label, lay the view out at a fixed width, and send a down and an up touch at that key's
 * centre. The test lays the view out again after each keyboard switch, because taps are placed
 * from the current keyboard's key geometry.
 */
package us.evveno.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import us.evveno.android.calc.base.R;
import us.evveno.android.editor.EditableInput;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyboardTest {

    /**
     * The touch point is the key's centre, shifted by the view's padding, so key coordinates here
     * are measured inside the padding. The up event has the same position and comes 50 ms after
     * the down.
     */
    private static void tap(KeyboardView view, Key key) {
        float x = key.getAbsoluteLeft() + key.getAbsoluteWidth() / 2f + view.getPaddingLeft();
        float y = key.top + key.height / 2f + view.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Labels are compared by their string form, and keys with no label are skipped. A missing
     * label fails the test at once instead of returning null.
     */
    private static Key key(KeyboardView view, String label) {
        for (Key key : view.getKeyboard().getKeys()) {
            if (key.label != null && label.equals(key.label.toString())) {
                return key;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * The width is forced to 480 px and the height is left unspecified, so the keyboard picks its
     * own height; the view is then placed at its measured size.
     */
    private static void layout(KeyboardView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void panelsInflateFromXmlAndKeyPressesReachTheHandler() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View drawer = LayoutInflater.from(activity).inflate(R.layout.keyboard, null);
        KeyboardView view = drawer.findViewById(R.id.kbd_math);
        KeyboardActionHandler handler = new KeyboardActionHandler(view, new int[] {R.xml.kbd_panels, R.xml.kbd_latin, R.xml.kbd_greek});
        Editable text = new SpannableStringBuilder();
        // The cursor is put at offset 0 so the input has a position to insert at.
        Selection.setSelection(text, 0);
        handler.setKeyActionHandler(new EditableInput(text, 100));
        handler.setKeyboardId(R.xml.kbd_panels);
        layout(view);

        // functions on the left, numbers in the centre, trigonometry on the right
        KeyboardLayout panels = view.getKeyboard();
        assertTrue(panels.getLeftPanel() && panels.getRightPanel());
        tap(view, key(view, "x"));
        tap(view, key(view, "x²"));
        // Tapping "x" and then "x²" gives "x^2", so the x² key inserts only the "^2" part.
        assertEquals("x^2", text.toString());
        // the next keyboard of the cycle: Latin letters, with delete
        handler.cycleKeyboard(true);
        layout(view);
        // Delete removes the "2", and "q" then takes its place, giving "x^q".
        tap(view, key(view, "⌫"));
        tap(view, key(view, "q"));
        assertEquals("x^q", text.toString());
    }
}
