/*
 * Turns its ImageView children into a one-of-many selector. After inflation, each child gets this
 * view as its click listener and a grey tint, and the first child is selected. A click tints the
 * clicked child and reports its index through onKeyRelease. The constructors build the filters
 * before onFinishInflate runs, so initChildren can use them.
 */
package us.evveno.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import us.evveno.android.common.R;
import us.evveno.android.keyboard.KeyboardView;

/**
 * Displays a row of image buttons and highlights the selected one.
 * <p>
 * The keyboard action listener is passed the index of the child view that was clicked.
 * </p>
 *
 */
public class KeyboardSwitchView extends LinearLayout implements View.OnClickListener {
	private KeyboardView.KeyboardActionListener keyboardActionListener;
	
	/**
	 * -1 means nothing is selected yet, so the first setSelected(0) is not skipped as a repeat.
	 */
	private int selectedIndex = -1;

	private PorterDuffColorFilter selectedFilter;

	private PorterDuffColorFilter unselectedFilter;

	public KeyboardSwitchView(Context context) {
		super(context);
		initFilters(context);
	}

	public KeyboardSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFilters(context);
	}

	/**
	 * Every child is cast to ImageView, so a child of any other type throws ClassCastException
	 * here.
	 */
	protected void initChildren() {
		// child buttons
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View button = getChildAt(i);
			
			button.setOnClickListener(this);
			((ImageView) button).setColorFilter(unselectedFilter);
		}
		setSelected(0);
	}
	
	protected void initFilters(Context context) {
		int selectedColor = ContextCompat.getColor(context, R.color.colorIcon);
		selectedFilter = new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		// SRC_IN keeps each icon's alpha and replaces its colour, here with opaque light grey.
		unselectedFilter = new PorterDuffColorFilter(0xffe0e0e0, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * @return the keyboardActionListener
	 */
	public KeyboardView.KeyboardActionListener getKeyboardActionListener() {
		return keyboardActionListener;
	}
	
	public int getSelected() {
		return selectedIndex;
	}

	@Override
	public void onClick(View view) {
		// indexOfChild gives -1 for a view that is not a child, and setSelected ignores it, so the
		// listener then gets the previous index.
		int dex = indexOfChild(view);
		setSelected(dex);
		if (keyboardActionListener != null) {
			keyboardActionListener.onKeyRelease(selectedIndex);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		initChildren();
	}

	/**
	 * @param keyboardActionListener the keyboardActionListener to set
	 */
	public void setKeyboardActionListener(KeyboardView.KeyboardActionListener keyboardActionListener) {
		this.keyboardActionListener = keyboardActionListener;
	}
	
	public void setSelected(int selected) {
		// Negative and repeated indices return early; an index at or past the child count is still
		// stored, but no child is tinted for it.
		if (selected < 0 || selectedIndex == selected) {
			return;
		}
		int childCount = getChildCount();
		if (selectedIndex >= 0 && selectedIndex < childCount) {
			((ImageView)getChildAt(selectedIndex)).setColorFilter(unselectedFilter);
		}
		if (selected >= 0 && selected < childCount) {
			((ImageView)getChildAt(selected)).setColorFilter(selectedFilter);
		}
		selectedIndex = selected;
	}
}
