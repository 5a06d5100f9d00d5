/*
 * Math keyboard handler that replaces the system soft keyboard on an EditText and remembers, for
 * each key set, the panel row and mode the keyboard last showed. keyStates maps a key code to a
 * KeyState; onKeyRelease stores the state of the set being left and restores the one being
 * entered, and saveState and loadState persist the map as "keyId:primary:secondary" entries joined
 * by ';'. keyboardEnabled is kept separately for landscape and portrait and mirrored into the
 * drawer by syncDrawer. attach installs touch, context menu and focus listeners that keep the soft
 * keyboard hidden, choose the key set from the field's private IME options and route key actions
 * to the editor.
 */
package us.evveno.android;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import us.evveno.android.common.R;
import us.evveno.android.editor.EditableInput;
import us.evveno.android.keyboard.KeyboardActionHandler;
import us.evveno.android.keyboard.KeyboardView;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.view.DrawerView;
import us.evveno.android.view.KeyboardSwitchView;

/**
 * Keyboard controller that keeps the state of each keyboard
 * and attaches the math keyboard to edit text fields.
 */
public class MathKeyboardController extends KeyboardActionHandler {

    /**
     * Keyed by key code from keyCodes, not by index, so saved states still match if the index
     * order changes.
     */
    protected SparseArrayCompat<KeyState> keyStates = new SparseArrayCompat<KeyState>();
    protected KeyboardSwitchView switchView;
    protected DrawerView drawerView;
    /**
     * Mirrors whether the keyboard drawer should be open; loadState reads it per orientation and
     * setKeyboardDisabled changes and saves it.
     */
    protected boolean keyboardEnabled;

    public MathKeyboardController(KeyboardView keyboard, int[] resIds) {
        super(keyboard, resIds);
    }

    /**
     * Needs setDrawerView to have been called; without a drawer it does nothing.
     */
    public void syncDrawer() {
        if (drawerView != null) {
            if (keyboardEnabled) {
                drawerView.openDrawer(true);
            } else {
                drawerView.closeDrawer();
            }
        }
    }

    /**
     * Process key release.
     *
     * @param index    Key index
     */
    @Override
    public void onKeyRelease(int index) {
        // The state under the current keyIndex is stored before the superclass handles the
        // release, and the state for the new index is restored afterwards, so each set resumes
        // where it was left.
        storeKeyState(keyIndex);
        super.onKeyRelease(index);
        if (switchView != null) {
            switchView.setSelected(index);
        }
        restoreKeyState(index);
        // Any key-set change brings a closed keyboard drawer back open.
        if ((drawerView != null) && drawerView.isClosed()) {
            drawerView.openDrawer(true);
        }
    }

    public void saveState(Context context, SharedPreferences.Editor editor) {
        // Each orientation has its own key, so hiding the keyboard in landscape leaves portrait
        // unchanged.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            editor.putBoolean("landscapeKeyboard", keyboardEnabled);
        } else {
            editor.putBoolean("portraitKeyboard", keyboardEnabled);
        }

        // save key states
        storeKeyState(keyIndex);

        StringBuilder keyStatesStr = new StringBuilder();
        for (int i = 0; i < keyStates.size(); ++i) {
            KeyState ks = keyStates.valueAt(i);
            if (i > 0) {
                keyStatesStr.append(';');
            }
            keyStatesStr.append(ks.toString());
        }
        // With no states, nothing is written, so an older saved string stays in place.
        if (keyStatesStr.length() > 0) {
            editor.putString("keyboardState", keyStatesStr.toString());
        }
    }

    public void loadState(final Context context, SharedPreferences prefs) {
        if (view != null) {
            boolean vibPref = prefs.getBoolean("vibrationFeedback", true);
            boolean soundPref = prefs.getBoolean("soundFeedback", true);
            boolean darkPref = prefs.getBoolean("darkKeyboard", false);
            boolean resizePref = prefs.getBoolean("resizeKeyboard", false);

            // Visual and feedback settings are applied first; all default to on except dark and
            // resizing.
            view.setVisibility(View.VISIBLE);
            view.setHapticFeedbackEnabled(vibPref);
            view.setSoundEffectsEnabled(soundPref);
            view.setDarkKeyboard(darkPref);
            view.setResizeKeyboard(resizePref);
        }

        String keyStatesStr = prefs.getString("keyboardState", null);
        if (keyStatesStr != null) {
            // Each entry must have three integer fields; loaded states replace any with the same
            // key code.
            for (String s : keyStatesStr.split(";")) {
                KeyState ks = new KeyState(s);
                keyStates.put(ks.keyId, ks);
            }
        }
        // The function keys are hidden or shown as the setting says, over the state saved.
        KeyState ks = new KeyState(keyCodes[0] + (prefs.getBoolean("hideFunctionKeys", false) ? ":1:0" : ":0:0"));
        keyStates.put(ks.keyId, ks);

        if (keyboard != null) {
            // The current set's state is applied right away so the keyboard opens on the saved
            // row.
            restoreKeyState(keyIndex);
        }

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            keyboardEnabled = prefs.getBoolean("landscapeKeyboard", true);
        } else {
            keyboardEnabled = prefs.getBoolean("portraitKeyboard", true);
        }
        // The drawer follows the loaded enabled flag for this orientation.
        syncDrawer();
    }

    @TargetApi(21)
    public void attach(final Context context, final EditText editText, final EditableInput editableInput) {
        final String privateImeOptions = editText.getPrivateImeOptions();
        // A private IME option of exactly "-1" marks a field that keeps the system keyboard; the
        // touch and movement overrides below are skipped for it.
        final boolean suppressSoftKeyboard = "-1".equals(privateImeOptions);

        final boolean LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        final boolean MARSHMALLOW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!suppressSoftKeyboard) {
            // toggle custom keyboard
        	if (LOLLIPOP) {
                // From API 21 the field stops showing the soft keyboard by itself; the touch
                // listener returns false so the normal cursor handling still runs.
                editText.setShowSoftInputOnFocus(false);

                editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        if (drawerView != null && drawerView.isClosed()) {
                            drawerView.openDrawer(true);
                        }
                        return false;
                    }
                });
            } else {
                editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        try {
                            // On older APIs the event is passed to the field by hand and consumed,
                            // so the cursor moves while the listener controls the keyboard; a
                            // RuntimeException from the field is logged and ignored.
                            editText.onTouchEvent(motionEvent);
                        } catch (RuntimeException e) {
                            Log.e("", e.toString(), e);
                        }
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The soft keyboard is hidden on every touch, and a closed keyboard drawer
                        // is opened instead.
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        if (drawerView != null && drawerView.isClosed()) {
                            drawerView.openDrawer(true);
                        }
                        return true;
                    }
                });
            }

            if (!MARSHMALLOW) {
                // Below API 23, arbitrary selection is turned off, so touches place the cursor
                // rather than selecting text.
                editText.setMovementMethod(new ArrowKeyMovementMethod() {
                    @Override
                    public boolean canSelectArbitrarily() {
                        return false;
                    }
                });
            }
        }

        // Below API 23 the context menu is rebuilt with only clear, copy and paste entries,
        // handled by the listener below.
        if (!MARSHMALLOW) {
            final MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @SuppressWarnings("deprecation")
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    switch (menuItem.getItemId()) {
                        case android.R.id.empty:
                            editText.getEditableText().clear();
                            break;
                        case android.R.id.copy:
                            clipboard.setPrimaryClip(ClipData.newPlainText(null, editText.getText()));
                            break;
                        case android.R.id.paste:
                            ClipData clipData = clipboard.getPrimaryClip();
                            if (clipData != null && clipData.getItemCount() > 0) {
                                CharSequence cs = clipData.getItemAt(0).coerceToText(context);
                                if (cs != null && cs.length() > 0) {
                                    // Pasting inserts after the end of the selection, whichever
                                    // end that is, without replacing the selected text.
                                    int pos = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
                                    editText.getEditableText().insert(pos, cs);
                                }
                            }
                            break;
                    }
                    return true;
                }
            };

            editText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @SuppressWarnings("deprecation")
                public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                    contextMenu.clear();

                    // Clear and copy appear only when the field has text; paste appears only when
                    // the clipboard has a clip.
                    if (editText.getText().length() > 0) {
                        contextMenu.add(0, android.R.id.empty, 0, R.string.clear_text).setOnMenuItemClickListener(listener);
                        contextMenu.add(0, android.R.id.copy, 0, R.string.copy_text).setOnMenuItemClickListener(listener);
                    }

                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasPrimaryClip()) {
                        contextMenu.add(0, android.R.id.paste, 0, R.string.paste_text).setOnMenuItemClickListener(listener);
                    }
                }
            });
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && v.isEnabled()) {
                    EditText editText = (EditText) v;

                    // A "-1" field closes the keyboard drawer on focus so the system keyboard can
                    // be used.
                    if (suppressSoftKeyboard) {
                        if (drawerView != null && !drawerView.isClosed()) {
                            drawerView.closeDrawer();
                        }
                    } else if (privateImeOptions != null) {
                        // Otherwise the options are a comma list whose entries start with a
                        // key-set digit. E.g. "2,0" with keyIndex 1 finds no match and switches to
                        // set 2; with keyIndex 0 it stays.
                        String[] options = privateImeOptions.split(",");
                        boolean chosen = false;
                        for (String s : options) {
                            if ((s.charAt(0) - '0') == keyIndex) {
                                chosen = true;
                                break;
                            }
                        }

                        if (!chosen) {
                            int primary = options[0].charAt(0) - '0';
                            onKeyRelease(primary);
                        }
                    }

                    // On each focus gain, keys are routed to this field's editable, so one
                    // controller can serve several fields.
                    if (editableInput != null) {
                        editableInput.setEditable(editText.getEditableText());
                        setKeyActionHandler(editableInput);
                    }
                }
            }
        });
    }

    public void setKeyboardDisabled(Context context, boolean disabled) {
        // The new flag is saved at once, along with the current key states, instead of waiting for
        // the activity's onPause.
        keyboardEnabled = !disabled;

        SharedPreferences prefs = SettingsPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        saveState(context, editor);
        editor.apply();
    }

    public void setDrawerView(DrawerView drawerView) {
        this.drawerView = drawerView;
    }

    public void setSwitchView(KeyboardSwitchView switchView) {
        this.switchView = switchView;
    }

    // store key state
    protected void storeKeyState(int index) {
        // Nothing is stored before a keyboard and its key codes exist.
        if (keyboard == null || keyCodes == null) {
            return;
        }

        KeyState ks = keyStates.get(keyCodes[index]);
        if (ks == null) {
            ks = new KeyState(keyCodes[index]);
            keyStates.put(ks.keyId, ks);
        }
        // Only the parts the keyboard shows are recorded: the panel count for a left panel and the
        // scroll offset for a right panel.
        if (keyboard.getLeftPanel()) {
            ks.primaryState = keyboard.countLeadingPanels();
        }
        if (keyboard.getRightPanel()) {
            ks.secondaryState = keyboard.getScrollOffset();
        }
    }

    // restore key state
    protected void restoreKeyState(int index) {
        if (keyboard == null || keyCodes == null) {
            return;
        }

        // Sets with no saved state keep whatever the keyboard currently shows.
        KeyState ks = keyStates.get(keyCodes[index]);
        if (ks != null) {
            if (keyboard.getLeftPanel()) {
                keyboard.scrollToKeyRow(ks.primaryState);
            }
            if (keyboard.getRightPanel()) {
                keyboard.onModeChanged(ks.secondaryState);
            }
            // The whole keyboard view is redrawn after the row or mode changes.
            view.invalidateAll();
        }
    }

    /**
     * Saved state of one key set: primaryState is the left panel row and secondaryState the right
     * panel mode.
     */
    private static class KeyState {
        int keyId;

        int primaryState;
        int secondaryState;

        public KeyState(int keyId) {
            this.keyId = keyId;
        }

        // ctor from string
        KeyState(String s) {
            // Expects exactly "keyId:primary:secondary", the format toString produces.
            String[] tokens = s.split(":");
            this.keyId = Integer.parseInt(tokens[0]);
            this.primaryState = Integer.parseInt(tokens[1]);
            this.secondaryState = Integer.parseInt(tokens[2]);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(keyId).append(':').append(primaryState).append(':').append(secondaryState);
            return sb.toString();
        }
    }
}
