/*
 * Checks a name typed into an EditText and reruns on each edit as a TextWatcher. A name must be
 * non-empty, no longer than maxLength, absent from an optional forbidden set, and made only of
 * letters. When that option is on, ASCII digits and underscores are also allowed. Each failure
 * puts its own error message on the field and requests focus, and success clears any error. The
 * static isValidIdentifier applies the length and character rules without the forbidden set or a
 * view.
 */
package us.evveno.android.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

import us.evveno.android.common.R;

public class NameValidator implements TextWatcher {
    public static final Set<String> RESERVED_NAMES;
    static {
        HashSet<String> names = new HashSet<String>();
        names.add("x");
        names.add("y");
        RESERVED_NAMES = names;
    }

    private final EditText nameField;
    private final int maxLength;
    private Set<String> forbiddenNames;
    private boolean allowDigitsAndUnderscore = false;

    /**
     * This constructor leaves digits and underscores disallowed. The other constructor leaves
     * forbiddenNames null, which skips the forbidden-name check.
     */
    NameValidator(EditText nameField, int maxLength, Set<String> forbiddenNames) {
        super();
        this.nameField = nameField;
        this.maxLength = maxLength;
        this.forbiddenNames = forbiddenNames;
        nameField.addTextChangedListener(this);
    }

    NameValidator(EditText nameField, int maxLength, boolean allowDigitsAndUnderscore) {
        super();
        this.nameField = nameField;
        this.maxLength = maxLength;
        this.allowDigitsAndUnderscore = allowDigitsAndUnderscore;
        nameField.addTextChangedListener(this);
    }

    /**
     * Null, empty, or longer-than-maxLength names return false. Character.isLetter also accepts
     * non-ASCII letters. With digits allowed, "a_1" passes and "a-1" fails at '-'. Without them,
     * "a1" fails at '1'.
     */
    public static boolean isValidIdentifier(String name, int maxLength,
            boolean allowDigitsAndUnderscore) {
        boolean valid = false;

        if (name != null && name.length() != 0 && name.length() <= maxLength) {
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (!Character.isLetter(c)) {
                    // && binds tighter than ||, so a non-letter is rejected when the option is
                    // off, or when it is neither 0–9 nor '_'.
                    if (!allowDigitsAndUnderscore || (c < '0' || c > '9') && c != '_') {
                        return valid;
                    }
                }
            }

            valid = true;
        }

        return valid;
    }

    public boolean isValid() {
        return validate(nameField.getText());
    }

    /**
     * Checks run in this order: empty, too long, forbidden, characters. The first failure sets its
     * message and returns false. The forbidden lookup is an exact, case-sensitive string match.
     */
    protected boolean validate(Editable nameEdit) {
        boolean valid = false;

        if (nameEdit.length() == 0) {
            nameField.setError(nameField.getContext().getString(R.string.name_is_required_text));
            nameField.requestFocus();
        } else if (nameEdit.length() > maxLength) {
            nameField.setError(nameField.getContext().getString(R.string.name_is_too_long_text));
            nameField.requestFocus();
        } else {
            if (forbiddenNames != null) {
                String name = nameEdit.toString();
                if (forbiddenNames.contains(name)) {
                    nameField.setError(nameField.getContext().getString(R.string.invalid_value_text));
                    nameField.requestFocus();
                    return valid;
                }
            }

            for (int i = 0; i < nameEdit.length(); i++) {
                char c = nameEdit.charAt(i);
                if (!Character.isLetter(c)) {
                    if (!allowDigitsAndUnderscore) {
                        nameField.setError(nameField.getContext().getString(
                                R.string.invalid_character_text));
                        nameField.requestFocus();
                        return valid;
                    }

                    if (c < '0' || c > '9') {
                        if (c != '_') {
                            nameField.setError(nameField.getContext().getString(
                                    R.string.invalid_character_text));
                            nameField.requestFocus();
                            return valid;
                        }
                    }
                }
            }

            // Only a fully valid name clears an error left by an earlier edit.
            if (nameField.getError() != null) {
                nameField.setError(null);
            }

            valid = true;
        }

        return valid;
    }

    public void afterTextChanged(Editable s) {
        validate(s);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
