package us.evveno.android.editor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditableInputTest {

    @Test
    public void insertsAndDeletesThroughItsFilters() {
        EditText editor = new EditText(RuntimeEnvironment.getApplication());
        EditableInput input = new EditableInput();
        input.setMaxLength(8);
        new InputHandler(editor, new InputFilter[] {new CharNormalizeFilter(), input});
        Editable text = editor.getText();
        input.setEditable(text);

        // a superscript becomes plain input
        input.handleKey("x²", 2, false);
        assertEquals("x^2", text.toString());
        // a command key puts the cursor inside its text, and the next command key replaces it
        input.handleKey("sin()", 4, true);
        assertEquals(7, Selection.getSelectionEnd(text));
        input.handleKey("cos()", 4, true);
        assertEquals("x^2cos()", text.toString());
        // nothing passes the length limit, by key or by typing
        input.handleKey("1", 1, false);
        text.append("1");
        assertEquals("x^2cos()", text.toString());
        // delete removes the character before the cursor, or the selection
        Selection.setSelection(text, text.length());
        input.backspace();
        Selection.setSelection(text, 0, 3);
        input.backspace();
        assertEquals("cos(", text.toString());
    }
}
