/*
 * Shows one row of the graph legend: a checkbox, a type spinner, an input formula, a range formula
 * and an error indicator, all laid out horizontally. refresh() copies the bound Item's state into
 * those children, and user actions go to GraphControls through applyFlag, applyValue, applyLabel
 * and setSize. Touches are split into taps and drags by the system touch slop, and
 * onInterceptTouchEvent and onTouchEvent share the down point and the dragging flag.
 * onFinishInflate looks up the children, so refresh only updates views that the inflated layout
 * actually contains.
 */
package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import us.evveno.android.calc.base.R;
import us.evveno.android.graph.GraphItemsLayout.Item;

public class LegendItemView extends LinearLayoutCompat implements View.OnClickListener {

	/**
	 * These two states serve both as the background tint keys and as the extra drawable state
	 * merged in onCreateDrawableState.
	 */
	private static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
	private static final int[] STATE_ACTIVE = {android.R.attr.state_active};

	private View errorView;
	private Item item;
	private MLElementView inputElement;
	private MLElementView rangeElement;
	private CompoundButton checkBox;
	private Spinner typeSpinner;
	private List<String> typeNames;
	private GraphControls controller;
	private int touchSlop;
	/**
	 * Shared between interception and onTouchEvent, so that once a drag starts, the child views
	 * stop getting move events.
	 */
	private boolean dragging;
	/**
	 * The down point is kept in parent coordinates, already offset as described in
	 * onInterceptTouchEvent.
	 */
	private int downX;
	private int downY;

	public LegendItemView(final Context context) {
		super(context);
		init();
	}

	public LegendItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LegendItemView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setVerticalGravity(Gravity.BOTTOM);
		setBaselineAligned(false);
		final Context context = getContext();
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		// refresh turns the item's cache name into a spinner position through this list's index.
		typeNames = Arrays.asList(context.getResources().getStringArray(R.array.graph2d_types));
	}

	/**
	 * The input formula is searched first; the range formula is searched only while it is visible.
	 * This view is passed as the parent, so x and y are relative to this row.
	 */
	public String findTextAt(float x, float y, View parent) {
		String text = null;
		if (inputElement != null) {
			text = inputElement.findTextAt(x, y, this);
		}
		if (text == null && rangeElement != null && rangeElement.getVisibility() == View.VISIBLE) {
			text = rangeElement.findTextAt(x, y, this);
		}

		return text;
	}

	public void refresh() {
		if (checkBox != null) {
			checkBox.setChecked(item.selected);
		}

		if (typeSpinner != null) {
			// Disabling the spinner while the item is hidden also blocks the selection listener
			// from forwarding values.
			if (item.isHidden()) {
				typeSpinner.setEnabled(false);
			} else {
				typeSpinner.setEnabled(true);
			}
			final boolean expanded = item.isExpanded();
			typeSpinner.setVisibility(expanded ? View.VISIBLE : View.GONE);

			if (item.cache != null) {
				final int index = typeNames.indexOf(item.cache.name());
				// The selection is changed only when it differs from the current position.
				if (index != typeSpinner.getSelectedItemPosition()) {
					typeSpinner.setSelection(index);
				}
			}
		}

		if (inputElement != null) {
			inputElement.setElement(item.mainMath);
			inputElement.invalidate();
		}

		if (rangeElement != null) {
			final boolean active = item.isActive();
			rangeElement.setVisibility(active ? View.VISIBLE : View.GONE);
			rangeElement.setElement(item.secondaryMath);
			rangeElement.invalidate();
		}

		if (errorView != null) {
			if (item.labelText != null) {
				errorView.setOnClickListener(this);
				errorView.setVisibility(View.VISIBLE);
			} else {
				errorView.setVisibility(View.GONE);
			}
		}

		// The item's model index is used directly as the start margin in pixels, so index 2
		// indents the row by 2 px. The layout params are reset only on a change, because
		// setLayoutParams requests a new layout.
		final int index = item.getModelIndex();
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		if (index != android.support.v4.view.MarginLayoutParamsCompat.getMarginStart(lp)) {
			android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(lp, index);
			setLayoutParams(lp);
		}

		// Makes onCreateDrawableState run again, so the background tint follows item.active.
		refreshDrawableState();
		invalidate();
	}

	public void setController(GraphControls controller) {
		this.controller = controller;
	}


	public GraphControls getController() {
		return controller;
	}

	public Item getItem() {
		return item;
	}

	@Override
	public void onClick(View view) {
		if (view == errorView && controller != null) {
			controller.applyLabel(item, "error");
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the single merged state: an active item gets the focused
        // state and the accent tint, and an inactive item gets the active state and the grey tint.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (item != null) {
	        if (item.active) {
	            mergeDrawableStates(drawableState, STATE_FOCUSED);
	        } else {
	            mergeDrawableStates(drawableState, STATE_ACTIVE);
	        }
        }
        return drawableState;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		final Context context = getContext();
		final int accent = android.support.v4.content.ContextCompat.getColor(context, R.color.colorAccent);

		// The tint list maps the focused state to the accent color and the active state to the
		// fixed grey.
		final ColorStateList backgroundColor = new ColorStateList(
				new int[][]{STATE_FOCUSED, STATE_ACTIVE},
				new int[] {accent, 0xFF808080});
		android.support.v4.graphics.drawable.DrawableCompat.setTintList(getBackground(), backgroundColor);

		checkBox = (CompoundButton) findViewById(R.id.check);
		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (controller != null) {
					// The listener runs after the click has already toggled the box, so the new
					// checked state is sent.
					controller.applyFlag(item, checkBox.isChecked());
				}
			}
		});

		final ColorStateList tintList = ColorStateList.valueOf(accent);
		android.support.v4.widget.CompoundButtonCompat.setButtonTintList(checkBox, tintList);

		typeSpinner = (Spinner) findViewById(R.id.type);
		if (typeSpinner != null) {
			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
					if (controller != null && typeSpinner.isEnabled()) {
						controller.applyValue(item, position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {
				}
			});
		}

		inputElement = (MLElementView) findViewById(R.id.input);
		rangeElement = (MLElementView) findViewById(R.id.range);
		errorView = findViewById(R.id.error);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		final int action = ev.getActionMasked();
		boolean intercept = false;

		// Once a drag has started, every later move is taken from the child views.
		if (action == MotionEvent.ACTION_MOVE && dragging) {
			return true;
		}

		// Points are kept as in onTouchEvent: left offset (negated start margin in RTL) plus the
		// event, minus the parent's scroll.
		final boolean rtl = (ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_RTL);
		final int dx = rtl ? -android.support.v4.view.MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams) getLayoutParams()) : getLeft();
		final int dy = -((View) getParent()).getScrollY();

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				final int x = dx + (int) ev.getX();
				final int y = dy + (int) ev.getY();
				final int dxx = Math.abs(x - downX);
				final int dyy = Math.abs(y - downY);
				// The distance is the sum of the x and y offsets; with a slop of 8, a move of 5
				// and 4 gives 9, which starts a drag.
				if  (dxx + dyy > touchSlop){
					dragging = true;
					intercept = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;

			case MotionEvent.ACTION_DOWN:
				downX = dx + (int)ev.getX();
				downY = dy + (int)ev.getY();
				dragging = false;
				// While the owner is collapsed, the down event is intercepted, so this row's
				// onTouchEvent handles the gesture instead of its children.
				final boolean collapsed = !item.owner.isExpanded();
				if (collapsed) {
					intercept = true;
				}
				// Subtracting the offsets gives back view-local coordinates; the text found,
				// possibly null, is sent as the label on every down.
				final String text = findTextAt(downX - dx, downY - dy, null);
				controller.applyLabel(item, text);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;

			default:
				intercept = dragging;
				break;
		}

		return intercept;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int action = event.getActionMasked();
		final boolean rtl = (ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_RTL);
		final int dx = rtl ? -android.support.v4.view.MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams) getLayoutParams()) : getLeft();
		final ViewParent parent = getParent();
		// A detached view has no parent, so no scroll offset applies.
		final int dy = parent == null ? 0 : -((View) parent).getScrollY();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = dx + (int) event.getX();
				downY = dy + (int) event.getY();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				final int x = dx + (int) event.getX();
				final int y = dy + (int) event.getY();

				final int dxx = downX - x;
				final int dyy = downY - y;

				if (!dragging && Math.abs(dxx) + Math.abs(dyy) > touchSlop) {
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
					dragging = true;
				}

				if (dragging) {
					controller.setSize(rtl ? -dxx : dxx, dyy);
				}
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * A null item is stored without a refresh, which would otherwise read its fields.
	 */
	public void setItem(Item item) {
		this.item = item;
		if (item != null) {
			refresh();
		}
	}
}
