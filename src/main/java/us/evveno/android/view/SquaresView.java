/*
 * Draws a square grid of one-pixel lines over the whole view. The cell size is 29 dp, converted
 * with a copy of the display metrics that ScreenUtils has adjusted for the layout, and onDraw
 * passes the view's width and height to drawGrid.
 */
package us.evveno.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import us.evveno.android.common.R;
import us.evveno.android.util.ScreenUtils;

public class SquaresView extends View {
	private float scale;

	private int cellSize;

	private DisplayMetrics metrics;

	private Paint paint;

	public SquaresView(Context context) {
		super(context);
		
		init();
	}

	public SquaresView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public SquaresView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init() {
		Resources resources = getResources();
		// initialize the metrics
		metrics = new DisplayMetrics();
		// Copying first keeps the density adjustment off the metrics object owned by Resources.
		metrics.setTo(resources.getDisplayMetrics());
		ScreenUtils.scaleDensityForLayout(metrics, resources.getConfiguration());
		scale = 1.0f;
		cellSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 29.0f, metrics);
		paint = new Paint();
		paint.setAntiAlias(true);
		int color = resources.getColor(R.color.squaresColor);
		paint.setColor(color);
		paint.setStrokeWidth(1);
	}
		
	public void drawGrid(Canvas canvas, float w, float h) {
		// Lines start half a cell in and repeat every cell; with a 58-pixel cell on a
		// 200-pixel-wide view, vertical lines fall at 29, 87 and 145, and 203 is past the edge.
		float cellSize1 = cellSize * scale;
		for(float y = cellSize1 / 2; y < h; y += cellSize1) {
			canvas.drawLine(0, y, w, y, paint);
		}
		for(float x = cellSize1 / 2; x < w; x += cellSize1) {
			canvas.drawLine(x, 0, x, h, paint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w1 = getWidth();
		float h1 = getHeight();
		
		drawGrid(canvas, w1, h1);
	}

}
