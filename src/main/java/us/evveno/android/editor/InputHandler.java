/*
 * Routes a text view's key and text-change events through a SequenceEditor delegate, while keeping
 * the view's previous key listener as a fallback. The constructor installs this object as both the
 * key listener and the text watcher, and a LineCounter reports selection ranges, which are passed
 * on as cursor moves. onKeyDown offers Enter, Delete and Tab to the delegate first, and the base
 * listener gets the key only when the delegate declines. With no delegate set, each callback falls
 * straight through to the base listener or does nothing.
 */
package us.evveno.android.editor;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import us.evveno.android.util.LineCounter;

public class InputHandler implements TextWatcher, KeyListener, LineCounter.RangeListener {
	protected KeyListener baseListener;

	protected SequenceEditor delegate;

	protected LineCounter selectionTracker;

	public InputHandler(TextView editor) {
		baseListener = editor.getKeyListener();
		// If the view already carries an InputHandler, its wrapped listener is taken instead, so
		// installing a second handler does not nest handlers.
		if (baseListener instanceof InputHandler) {
			baseListener = ((InputHandler) baseListener).baseListener;
		}

		editor.setKeyListener(this);
		editor.addTextChangedListener(this);

		selectionTracker = new LineCounter(editor.getEditableText());
		selectionTracker.setRangeListener(this);
	}

	/**
	 * New filters go after the view's existing ones; for example, 2 old filters plus 1 new gives a
	 * 3-slot array with the new filter at index 2.
	 */
	public InputHandler(TextView editor, InputFilter[] filters) {
		this(editor);
		InputFilter[] oldFilters = editor.getFilters();
		if (oldFilters != null && oldFilters.length > 0) {
			InputFilter combined[] = new InputFilter[oldFilters.length + filters.length];
			System.arraycopy(oldFilters, 0, combined, 0, oldFilters.length);
			System.arraycopy(filters, 0, combined, oldFilters.length, filters.length);
			editor.setFilters(combined);
		} else {
			editor.setFilters(filters);
		}
	}

	@Override
	public void onRangeChanged(int selectionStart, int selectionEnd) {
		if (delegate != null) {
			delegate.onCursorMoved(selectionStart, selectionEnd);
		}
	}

	/**
	 * Points the selection tracker at the given view's current editable, for use when the text
	 * buffer changes.
	 */
	public void attach(TextView editor) {
		selectionTracker.attach(editor.getEditableText());
	}

	public void setDelegate(SequenceEditor delegate) {
		this.delegate = delegate;
	}

	/**
	 * A true result makes onKeyDown consume Enter, so the base listener never sees it.
	 */
	public boolean isEnterHandled() {
		return (delegate != null ? delegate.isEnabled() : false);
	}

	@Override
	public void afterTextChanged(Editable editable) {
		if (delegate != null) {
			delegate.afterTextChanged(editable);
		}
	}

	/**
	 * Returns whatever the delegate's moveForward call reports; false passes Tab on to the base
	 * listener.
	 */
	public boolean isTabHandled() {
		return (delegate != null ? delegate.moveForward() : false);
	}

	@Override
	public void beforeTextChanged(CharSequence cs, int i, int j, int k) {
		if (delegate != null) {
			delegate.beforeTextChanged(cs, i, j, k);
		}
	}

	public boolean isDeleteHandled() {
		// Not a pure query: backspace() performs the delete when it returns true.
		return (delegate != null ? delegate.backspace() : false);
	}
	@Override
	public void clearMetaKeyState(View view, Editable content, int states) {
		baseListener.clearMetaKeyState(view, content, states);
	}

	@Override
	public int getInputType() {
		// Keeps the base input type and adds the no-suggestions flag.
		return baseListener.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

	/**
	 * Only the Enter, Delete and Tab codes are offered to the delegate; every other key, and every
	 * key-up event, goes to the base listener unchanged.
	 */
	@Override
	public boolean onKeyDown(View view, Editable text, int code, KeyEvent event) {
		boolean handled = false;
		switch (code) {
		case KeyEvent.KEYCODE_ENTER:
			handled = isEnterHandled();
			break;
		case KeyEvent.KEYCODE_DEL:
			handled = isDeleteHandled();
			break;
		case KeyEvent.KEYCODE_TAB:
			handled = isTabHandled();
			break;
		default:
			break;
		}

		return handled ? true : baseListener.onKeyDown(view, text, code, event);
	}

	@Override
	public boolean onKeyOther(View view, Editable text, KeyEvent event) {
		return baseListener.onKeyOther(view, text, event);
	}

	@Override
	public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
		return baseListener.onKeyUp(view, text, keyCode, event);
	}

	@Override
	public void onTextChanged(CharSequence cs, int i, int j, int k) {
		if (delegate != null) {
			delegate.onTextChanged(cs, i, j, k);
		}
	}
}
