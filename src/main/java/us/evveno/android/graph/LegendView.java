/*
 * Lays out the graph legend as a vertical stack of LegendItemView rows, built from a
 * GraphItemsLayout model through a private ArrayAdapter. setModel refills the adapter and rebuilds
 * every row, and refreshItems updates the existing rows in place. When the model is expanded, the
 * view paints the active background color and turns vertical drags into size changes through the
 * controller. When the model is collapsed, the rows are drawn through a layer whose alpha comes
 * from the inactive background color.
 */
package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import us.evveno.android.calc.base.R;
import us.evveno.android.graph.GraphItemsLayout.Item;

public class LegendView extends LinearLayoutCompat {

	private GraphItemsLayout model;
	private ItemAdapter adapter;
	private GraphControls controller;
	private int activeBackgroundColor;
	private int inactiveBackgroundColor;
	private float lastTouchX;
	private float lastTouchY;
	private boolean lightTheme;

	public LegendView(Context context) {
		super(context);
		init(context);
	}

	public LegendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LegendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Each child is expected to contain a LegendItemView with the id item.
	 */
	public void refreshItems() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View group = getChildAt(i);
			final LegendItemView itemView = (LegendItemView) group.findViewById(R.id.item);
			itemView.refresh();
		}
	}

	protected void init(Context context) {
		adapter = new ItemAdapter(context, R.layout.legend_item);
		setOrientation(VERTICAL);
	}

	/**
	 * Rows are built with a null convertView, so every row is inflated fresh, using the adapter's
	 * current inflater and theme.
	 */
	public void setModel(GraphItemsLayout model) {
		this.model = model;
		adapter.clear();
		for (Item item: model.items) {
			adapter.add(item);
		}

		removeAllViews();
		for (int i=0; i<model.items.size(); i++) {
			final View view = adapter.getView(i, null, this);
			addView(view);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only the alpha of the inactive color is used; for example, an alpha of 128 draws the
		// rows at about half opacity, and a color of 0 turns the layer off.
		boolean layer = model != null && !model.isExpanded() && inactiveBackgroundColor != 0;
		if (layer) {
			canvas.saveLayerAlpha(0.0f, 0.0f, getWidth(), getHeight(), Color.alpha(inactiveBackgroundColor),
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
					Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		}
		super.dispatchDraw(canvas);
		if (layer) {
			canvas.restore();
		}
	}

	public int getActiveBackgroundColor() {
		return activeBackgroundColor;
	}

	public GraphControls getController() {
		return controller;
	}

	public int getInactiveBackgroundColor() {
		return inactiveBackgroundColor;
	}

	/**
	 * With more than one row, this returns the last row's height; otherwise it returns this view's
	 * own height.
	 */
	public int getMinHeight() {
		final int count = getChildCount();
		return count > 1 ? getChildAt(count - 1).getHeight() : getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (model != null) {
			// This runs only because setActiveBackgroundColor clears the will-not-draw flag, which
			// a LinearLayout has set by default.
			if (model.isExpanded()) {
				final Paint paint = new Paint();
				paint.setColor(activeBackgroundColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
			} else if (inactiveBackgroundColor != 0) {
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions are measured as unspecified and the parent's limits are ignored, so the
		// rows take their natural size.
		final int spec =
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		super.onMeasure(spec, spec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (controller != null) {
			controller.reset();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Custom handling applies only while the model is expanded; otherwise the base class
		// handles the touch.
		if (model == null || !model.isExpanded()) {
			return super.onTouchEvent(event);
		}

		boolean handled = true;
		final int action = event.getActionMasked();
		final float x = event.getX();
		final float y = event.getY();

		switch(action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = x;
			lastTouchY = y;
			// A down within the visible height is consumed after notifying the controller; a down
			// below it falls through to the base class handler.
			if (y <= getHeight() - getScrollY()) {
				controller.isReady();
				break;
			}
			// else fall through
		default:
			handled = super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			// lastTouchY is set only on down, so dy is the total offset since the down; a down at
			// 200 followed by a move to 170 gives 30.
			int dy = (int) (lastTouchY - y);
			if (dy != 0) {
				controller.setSize(0, dy);
			}
			break;
		}

		return handled;
	}

	public void setActiveBackgroundColor(int activeBackgroundColor) {
		this.activeBackgroundColor = activeBackgroundColor;
		setWillNotDraw(false);
	}

	public void setController(GraphControls controller) {
		this.controller = controller;
	}

	public void setInactiveBackgroundColor(int inactiveBackgroundColor) {
		this.inactiveBackgroundColor = inactiveBackgroundColor;
	}

	/**
	 * Only the inflater is rebuilt; existing rows keep their old theme until setModel inflates
	 * them again.
	 */
	public void setLightTheme(boolean lightTheme) {
		if (this.lightTheme != lightTheme) {
			this.lightTheme = lightTheme;
			adapter.applyTheme(lightTheme);
		}
	}

	private class ItemAdapter extends ArrayAdapter<Item> implements OnClickListener {
		private int itemLayout;
		private LayoutInflater inflater;

		public ItemAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			itemLayout = textViewResourceId;

			// When init creates the adapter, lightTheme still has its default of false, so the
			// inflater starts with the Theme_AppCompat wrapper.
			applyTheme(lightTheme);
		}

		protected void applyTheme(boolean lightTheme) {
			final Context base = getContext();
			final Context context = lightTheme ? base : new android.support.v7.view.ContextThemeWrapper(base, R.style.Theme_AppCompat);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item item = getItem(position);
			// A nonzero item width is used as the layout resource to inflate in place of the
			// default row layout.
			final int resId = item.width == 0 ? itemLayout : item.width;

			if (convertView == null) {
				convertView = inflater.inflate(resId, parent, false);
			}

			final LegendItemView itemView = (LegendItemView) convertView.findViewById(R.id.item);
			itemView.setItem(item);
			itemView.setController(controller);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			LegendItemView itemView = (LegendItemView) v;
			if (controller != null) {
				// A null label is sent for the clicked row's item.
				controller.applyLabel(itemView.getItem(), null);
			}
 		}
	}
}
