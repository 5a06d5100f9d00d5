/*
 * Draws a LayoutNode formula, sizes itself to the node's box plus padding, and reports the node's
 * baseline so rows can align it. An optional maximum width, read from the maxWidth attribute, caps
 * the width whenever the width is not exact. findTextAt maps a point in an ancestor's coordinates
 * to the formula node's text.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import us.evveno.android.calc.base.R;
import us.evveno.android.layout.LayoutNode;
import us.evveno.android.math.FormulaLayout;

public class MLElementView extends View {


	private LayoutNode element;
	/**
	 * A value of 0 means there is no width cap; the one-argument constructor leaves it at 0.
	 */
	private int maxWidth;

	public MLElementView(Context context) {
		super(context);
	}

	public MLElementView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MLElementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.MLElementView, defStyle, 0);

		maxWidth = a.getDimensionPixelSize(R.styleable.MLElementView_maxWidth, 0);

		a.recycle();
	}

	/**
	 * Exact specs are used as given. Otherwise, the box width plus padding is capped by maxWidth
	 * and the spec's AT_MOST size is ignored; a box of 300 with 10 px padding on each side and a
	 * cap of 250 gives 250.
	 */
	private int measureWidth(int spec) {
		int size;
		int mode = MeasureSpec.getMode(spec);
		size = MeasureSpec.getSize(spec);

		if (mode != MeasureSpec.EXACTLY)
		{
			size = getSuggestedMinimumWidth() +
								getPaddingLeft() + getPaddingRight();
			if (maxWidth > 0 && size > maxWidth) {
				size = maxWidth;
			}
		}
		return size;
	}

	private int measureHeight(int spec) {
		int result;
		int mode = MeasureSpec.getMode(spec);
		int size = MeasureSpec.getSize(spec);

		if (mode == MeasureSpec.EXACTLY)
		{
			result = size;
		}
		else
		{
			result = getSuggestedMinimumHeight() +
					getPaddingTop() + getPaddingBottom();
			if (mode == MeasureSpec.AT_MOST)
			{
				// Unlike the width, the height is clamped to an AT_MOST bound.
				result = Math.min(result, size);
			}
		}
		return result;
	}



	public String findTextAt(final float x, final float y, View parent) {
		if (element != null) {
			View view = this;
			float xx = x;
			float yy = y;
			// Subtracts each view's offset while walking up to the given parent; a row at left 5
			// holding this view at left 10 turns x 50 into 40.
			do {
				xx -= view.getLeft();
				yy -= view.getTop();
				view = (View) view.getParent();
			} while (view != parent);
			final RectF box = element.getBox();

			// The element must be a FormulaLayout. Adding the box origin undoes the translation
			// that onDraw applies.
			final FormulaLayout layout = (FormulaLayout) element;
			final LayoutNode node = layout.findBoxAt(box.left + xx, box.top + yy, null);
			if (node != null) {
				return node.getText();
			}
		}

		return null;
	}

	@Override
	public int getBaseline() {
		if (element != null) {
			final float base = element.getBaseline() - element.getBox().top;
			return Math.round(base);
		} else {
			// -1 is the View convention for having no baseline.
			return -1;
		}
	}

	public LayoutNode getElement() {
		return element;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return element != null ? Math.round(element.getBox().height()) : super.getSuggestedMinimumHeight();
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return element != null ? Math.round(element.getBox().width()) : super.getSuggestedMinimumWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (element != null) {
			RectF bounds = element.getBox();

			// Moves the box's top-left corner to the view origin, then moves the canvas back
			// afterwards.
			canvas.translate(-bounds.left, -bounds.top);
			element.draw(canvas);
			canvas.translate(bounds.left, bounds.top);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	public void setElement(LayoutNode element) {
		// Passing the same instance skips the relayout, so a node changed in place needs an
		// invalidate from the caller.
		if (element != this.element) {
			this.element = element;
			requestLayout();
		}
	}

	public void setMaxWidth(int maxWidth) {
		// No relayout is requested here; the new cap takes effect at the next measure.
		this.maxWidth = maxWidth;
	}
}
