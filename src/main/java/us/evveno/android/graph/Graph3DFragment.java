/*
 * Drives a 3D graph screen whose camera angles are set by two wheel pickers, one for latitude and
 * one for longitude. Picker changes push angles into the Graph3DView and redraw it. Zooms and
 * restored state push angles back into the pickers, so the pickers and the camera stay in step.
 * layoutPickers keeps the pickers above the graph's bottom line and hides them when there is too
 * little room. DeviceLicense checks disable loading, history and expression editing when the
 * license is inactive.
 */
package us.evveno.android.graph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import us.evveno.android.calc.base.R;
import us.evveno.android.keyboard.KeyActionHandler;
import us.evveno.android.util.DeviceLicense;

public class Graph3DFragment extends BaseGraphActivityFragment {
    // Both pickers move the camera in 5 degree steps
    private NumberPicker verticalPicker, horizontalPicker;

    /**
     * The title is given as a string resource id rather than as text.
     */
    @Override
    public int getTitleNumber() {
        return R.string.graph3d_name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.graph3d_view, container, false);
    }

    @Override
    public ViewMode getViewMode() {
        return ViewMode.graph3d;
    }

    /**
     * Maps camera angles back to picker positions. For example, a latitude of 30 gives 18 - 6 =
     * 12, and a longitude of 100 gives 20. The null checks cover calls that arrive before
     * onViewCreated has assigned the pickers.
     */
    @Override
    public void onZoomed(float cameraLong, float cameraLat) {
        if (this.verticalPicker != null) {
            this.verticalPicker.setValue(18 - Math.round(cameraLat / 5.0f));
        }
        if (this.horizontalPicker != null) {
            this.horizontalPicker.setValue(Math.round(cameraLong / 5.0f));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // On tablets the 2D switch is hidden, so onOptionsItemSelected cannot reach the graph2d
        // mode from this menu there.
        if (activity.isTablet()) {
            menu.findItem(R.id.menuGraph2D).setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.options_graph3d, menu);
        // The 2D item is shown with action flag 1. super runs after the inflate, so it sees the 3D
        // items and can add its own.
        android.support.v4.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuGraph2D), 1);
        super.onCreateOptionsMenu(menu, menuInflater);
        // menuLoad is only disabled here, never re-enabled, so the menu must be rebuilt after the
        // license state changes.
        MenuItem findItem = menu.findItem(R.id.menuLoad);
        if (!DeviceLicense.isLicenseActive()) {
            findItem.setEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        verticalPicker = (NumberPicker) view.findViewById(R.id.verticalScroll);
        // The 37 positions 0..36 cover 90° down to -90°. Position v shows (18 - v) * 5, so 0 shows
        // 90°, 18 shows 0° and 36 shows -90°.
        verticalPicker.setMinValue(0);
        verticalPicker.setMaxValue(36);
        verticalPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return Integer.toString((18 - value) * 5) + "°";
            }
        });
        // Latitude stops at the poles instead of wrapping from 90° to -90°.
        verticalPicker.setWrapSelectorWheel(false);
        verticalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue, float fraction) {
                ((Graph3DView) graphView).setCameraLat(((18 - newValue) - fraction) * 5.0f);
                graphView.invalidate();
            }
        });
        horizontalPicker = (NumberPicker) view.findViewById(R.id.horizontalScroll);
        horizontalPicker.setMinValue(0);
        // The 72 positions 0..71 give 0°..355°. Wrapping lets longitude go past 355° back to 0°.
        horizontalPicker.setMaxValue(71);
        horizontalPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return Integer.toString(value * 5) + "°";
            }
        });
        horizontalPicker.setWrapSelectorWheel(true);
        horizontalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue, float fraction) {
                ((Graph3DView) graphView).setCameraLong((newValue + fraction) * 5.0f);
                graphView.invalidate();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuGraph2D) {
            activity.setMode(ViewMode.graph2d.name());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the license is inactive, so no history key is offered then.
     */
    @Override
    public String getDefaultGraphKey() {
        return DeviceLicense.isLicenseActive() ? "graph3d_history" : null;
    }

    @Override
    public String getDefaultTableKey() {
        return "sin(xy)";
    }

    protected void onCameraReady() {
    }

    /**
     * Position 15 gives (18 - 15) * 5 = 15° and position 3 gives 3 * 5 = 15°. The direct camera
     * calls set the same 15° angles on the view itself.
     */
    protected void resetCamera() {
        verticalPicker.setValue(15);
        horizontalPicker.setValue(3);
        Graph3DView graph3DView = (Graph3DView) graphView;
        graph3DView.setCameraLong(15.0f);
        graph3DView.setCameraLat(15.0f);
    }

    @Override
    public void setGraphSize(int bottomLine, int bottomLineHeight) {
        // The pickers are placed before super resizes the graph.
        layoutPickers(bottomLine, bottomLineHeight);
        super.setGraphSize(bottomLine, bottomLineHeight);
    }

    /**
     * margin plus bottomLineHeight forms the bottom line, which both pickers sit above. This only
     * works once onViewCreated has run, since the vertical picker is read without its own null
     * check.
     */
    public void layoutPickers(int margin, int bottomLineHeight) {
        if (horizontalPicker != null) {
            int bottomLine = margin + bottomLineHeight;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) horizontalPicker.getLayoutParams();
            layoutParams.bottomMargin = bottomLine;
            horizontalPicker.requestLayout();
            View view = (View) verticalPicker.getParent();
            // A parent with zero height has not been measured yet, so the grandparent's height is
            // used instead.
            if (view.getHeight() == 0) {
                view = (View) view.getParent();
            }
            int minHeight = verticalPicker.getMinHeight();
            int maxHeight = verticalPicker.getMaxHeight();
            int height = view.getHeight() - bottomLine;
            // Center the vertical picker in the space above the bottom line when it is taller than the picker
            int verticalMargin = height <= maxHeight ? bottomLine : bottomLine + ((height - maxHeight) / 2);
            layoutParams = (ViewGroup.MarginLayoutParams) verticalPicker.getLayoutParams();
            layoutParams.bottomMargin = verticalMargin;
            verticalPicker.requestLayout();
            // Hides both pickers when the space left is below the picker's min height. A zero view
            // height skips this check. Visibility is only switched between 0 and 4, and the
            // vertical picker's state decides for both.
            if (view.getHeight() > 0 && view.getHeight() - bottomLine < minHeight) {
                if (verticalPicker.getVisibility() == 0) {
                    verticalPicker.setVisibility(4);
                    horizontalPicker.setVisibility(4);
                    return;
                }
                return;
            } else if (verticalPicker.getVisibility() == 4) {
                verticalPicker.setVisibility(0);
                horizontalPicker.setVisibility(0);
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public void loadHistory(int index) {
        super.loadHistory(index);
        // The wheel text color follows the legend setting, with one fixed color for each case.
        if (((Graph3DView) graphView).getSettings().isShowLegend()) {
            verticalPicker.getSelectorWheelPaint().setColor(-16777216);
            horizontalPicker.getSelectorWheelPaint().setColor(-16777216);
        } else {
            verticalPicker.getSelectorWheelPaint().setColor(-1);
            horizontalPicker.getSelectorWheelPaint().setColor(-1);
        }
        EditText editText = activity.getExprText();
        // Without a license, loading leaves a fixed read-only "sin(xy) [PRO]" expression. The
        // input delegate and key handler are removed, history is capped at one entry and delete is
        // disabled.
        if (!DeviceLicense.isLicenseActive()) {
            activity.getExpressionInput().setDelegate(null);
            graphView.setMaxHistorySize(1);
            editText.setEnabled(false);
            editText.setText("sin(xy) [PRO]");
            activity.getKeyboardController().setKeyActionHandler((KeyActionHandler) null);
            View findViewById = activity.findViewById(R.id.buttonDelete);
            if (findViewById != null) {
                findViewById.setEnabled(false);
                return;
            }
            return;
        }
        // With a license only the text field is re-enabled. The keyboard handler and delete button
        // are left as they are.
        editText.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // The camera is reset before the onCameraReady hook runs, so the hook sees the 15°/15°
        // start angles.
        resetCamera();
        onCameraReady();
    }

    @Override
    public void saveHistory(int index) {
        // Without a license, saving skips super, so nothing is stored. Instead it restores
        // editing: text field, presenter as key handler, the current text handed to the presenter,
        // and the delete button.
        if (!DeviceLicense.isLicenseActive()) {
            EditText editText = activity.getExprText();
            editText.setEnabled(true);
            activity.getKeyboardController().setKeyActionHandler(presenter);
            presenter.setEditable(editText.getText());
            View findViewById = activity.findViewById(R.id.buttonDelete);
            if (findViewById != null) {
                findViewById.setEnabled(true);
                return;
            }
            return;
        }
        super.saveHistory(index);
    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);
        Graph3DView graph3DView = (Graph3DView) graphView;
        // Rounds after the subtraction. A latitude of 45 gives round(18 - 9) = 9, which shows 45°.
        verticalPicker.setValue(Math.round(18.0f - (graph3DView.getCameraLat() / 5.0f)));
        horizontalPicker.setValue(Math.round(graph3DView.getCameraLong() / 5.0f));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the layout with the graph's current bottom line, since sizes may have changed
        // while the fragment was stopped.
        layoutPickers(graphView.getBottomLine(), graphView.getBottomLineHeight());
    }
}
