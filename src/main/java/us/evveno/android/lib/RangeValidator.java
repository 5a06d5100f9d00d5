/*
 * Watches a min and a max EditText and rechecks both on an edit to either one. Both fields must be
 * filled, parse as doubles, and satisfy min < max. The latest result is cached in valid, and the
 * listener is called only when that result flips.
 */
package us.evveno.android.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import us.evveno.android.common.R;

public class RangeValidator implements TextWatcher {
    private final EditText minField;
    private final EditText maxField;
    private ValidityListener validityListener;
    /**
     * Starts true, so isValid reports true before any edit, and a first edit that leaves the range
     * valid sends no notification.
     */
    private boolean valid = true;

    public RangeValidator(EditText minField, EditText maxField) {
        super();
        this.minField = minField;
        this.maxField = maxField;
        minField.addTextChangedListener(this);
        maxField.addTextChangedListener(this);
    }

    public void setValidityListener(ValidityListener validityListener) {
        this.validityListener = validityListener;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Checks run in this order: min present, max present, min parses, max parses, min < max. The
     * first failure sets an error on its field, requests focus, and returns false. For example,
     * min "5" and max "5" fail because 5 >= 5, and the error goes on the max field. Errors on both
     * fields are cleared only when the whole range passes.
     */
    protected boolean validateRange(Editable minEdit, Editable maxEdit) {
        boolean valid = false;

        if (minEdit.length() == 0) {
            minField.setError(minField.getContext().getString(R.string.min_is_required_text));
            minField.requestFocus();
        } else if (maxEdit.length() == 0) {
            maxField.setError(maxField.getContext().getString(R.string.max_is_required_text));
            maxField.requestFocus();
        } else {
            double min, max;
            try {
                min = Double.parseDouble(minEdit.toString());
            } catch (NumberFormatException exc) {
                minField.setError(minField.getContext().getString(R.string.invalid_value_text));
                minField.requestFocus();
                return valid;
            }

            try {
                max = Double.parseDouble(maxEdit.toString());
            } catch (NumberFormatException exc) {
                maxField.setError(maxField.getContext().getString(R.string.invalid_value_text));
                maxField.requestFocus();
                return valid;
            }

            if (min >= max) {
                maxField.setError(maxField.getContext().getString(
                        R.string.max_must_be_greater_than_min_text));
                maxField.requestFocus();
            } else {
                if (minField.getError() != null) {
                    minField.setError(null);
                }

                if (maxField.getError() != null) {
                    maxField.setError(null);
                }

                valid = true;
            }
        }

        return valid;
    }

    /**
     * Both fields are revalidated whatever changed, and s is not used. The cache and listener
     * update only on a change of result.
     */
    public void afterTextChanged(Editable s) {
        boolean currentValid = validateInput();

        if (valid != currentValid) {
            valid = currentValid;
            if (validityListener != null) {
                validityListener.onValidityChanged(currentValid);
            }
        }
    }

    protected boolean validateInput() {
        // Subclasses overriding validateInput change what afterTextChanged caches and reports.
        boolean valid = validateRange(minField.getText(), maxField.getText());

        return valid;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
