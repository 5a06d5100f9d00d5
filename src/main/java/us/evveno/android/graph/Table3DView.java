/*
 * Shows a scrollable, zoomable table of a two-variable function. Each row steps the first variable
 * by stepX and each column steps the second by stepY, and every cell shows the computed value,
 * with a legend of expressions above the grid. setFunction submits a LoadSeriesTask that parses
 * each item, reuses or creates one MeshLoaderController per item row and lays out legend nodes;
 * applyResult then installs them, and applySeries generates the selected item's Page3DSet for the
 * visible range. onDraw runs drawAxes, which recomputes the geometry through computeLayout, and
 * then drawValues, which reads cells through collectValues. Touch input scrolls the BigInteger
 * pixel offsets, flings through an OverScroller that computeScroll drains, pinches padding and
 * zoom steps, and drags column borders to change the digit count. requestCounter, pageCache, table
 * and the selection are guarded by synchronizing on the view, so only the newest load is applied.
 */
package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.ProgressBar;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import us.evveno.android.concurrent.BoundedCache;
import us.evveno.android.calc.base.R;
import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.DrawableNode;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.MathBoxBuilder;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.RowStyle;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.math.FormulaLayout;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.NumberFormatter;
import us.evveno.android.util.ScreenUtils;
import us.evveno.expr.CalcContext;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.Graph3DTask;
import us.evveno.graph.GraphParams;
import us.evveno.graph.Page3D;
import us.evveno.graph.Page3DSet;
import us.evveno.graph.PageCache;
import us.evveno.graph.Vertex3D;
import us.evveno.piecewise.MathParser;

public class Table3DView extends GraphView {

	/**
	 * Posted with post() after a load event so the view changes run from the view's message queue;
	 * the error view is shown only while errorInfo is set.
	 */
	private final class UpdateViewsRunnable implements Runnable {
		@Override
		public void run() {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (errorView != null) {
				errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
			}
			invalidate();
		}
	}

	/**
	 * Message code for handler; showModel, applyLabel and isReady remove any pending message with
	 * this code.
	 */
	private static final int MSG_LEGEND = 1;

	/**
	 * Value added per row: row i is labelled i * stepX. The zoom methods keep its last significant
	 * digit in the 1, 2, 5 cycle, and BigDecimal keeps the labels exact.
	 */
	private BigDecimal stepX;

	/**
	 * Value added per column: column i is labelled i * stepY, on the same 1, 2, 5 cycle as stepX.
	 */
	private BigDecimal stepY;

	private GestureDetector gestureDetector;

	private OverScroller scroller;

	private int touchSlop;

	private int minFlingVelocity;

	private int maxFlingVelocity;

	/**
	 * Horizontal scroll position in pixels; computeLayout divides it by cellWidth to get the first
	 * column and the pixel remainder, so scrolling has no int limit.
	 */
	private BigInteger offsetX;

	/**
	 * Vertical scroll position in pixels, split by cellHeight into the first row and a remainder.
	 */
	private BigInteger offsetY;

	/**
	 * Right border x of the column grabbed on ACTION_DOWN; dragging measures the digit change from
	 * it, and the commit on ACTION_UP derives the column's old left edge from it.
	 */
	private float touchDownX;

	private boolean zoomEnabled = true;

	private boolean pinchHorizontal;

	private boolean pinchVertical;

	/**
	 * True while a two-finger gesture is active; pinchHorizontal or pinchVertical records which
	 * axis it works on.
	 */
	private boolean pinching;

	/**
	 * Finger spacing at the start of the pinch, or after the last zoom step; a span ratio above or
	 * below 1 measures growth or shrinkage from it.
	 */
	private float pinchSpanX;

	private float pinchSpanY;

	private float firstPointer;

	private float secondPointer;

	/**
	 * Minimum change in pinch span, 5 dp, before an undecided pinch picks an axis.
	 */
	private float pinchThreshold;

	private ZoomButtonsController zoomController;

	private int lastTouchX;

	/**
	 * Runs LoadSeriesTask instances through submit in setFunction.
	 */
	private BoundedCache seriesCache;

	private LegendController legendController;

	private Paint axisPaint;

	private Drawable background;

	private Rect padding;

	private Drawable addIcon;

	/**
	 * Width of one value column: digits characters plus horizontalPadding on each side, set in
	 * computeLayout.
	 */
	private int cellWidth;

	/**
	 * Row height: font spacing plus cellPaddingY and verticalPadding above and below, set in
	 * computeLayout.
	 */
	private int cellHeight;

	private int cellPaddingY;

	private int yAxisWidth;

	private int headerHeight;

	private int horizontalPadding;

	private int verticalPadding;

	/**
	 * Significant digits shown per cell; it sets cellWidth and changes only through a
	 * column-border drag or a restored state.
	 */
	private int digits;

	/**
	 * Index of the topmost drawn row; firstRowOffset is that row's top y in pixels and may be at
	 * or above the header line.
	 */
	private long firstRow;

	private long firstColumn;

	private int firstRowOffset;

	private int firstColumnOffset;

	/**
	 * Pages of the selected item for the last requested range; drawValues reads cells from it, and
	 * it is null when nothing is loaded.
	 */
	private Page3DSet table;

	/**
	 * Set once a drag along x passes touchSlop; until then x movement is ignored so a vertical
	 * drag does not drift sideways.
	 */
	private boolean flingingX;

	private boolean flingingY;

	/**
	 * Offsets captured when a fling starts; computeScroll subtracts the scroller's distance from
	 * them.
	 */
	private BigInteger flingStartX;

	private BigInteger flingStartY;

	private TextPaint textPaint;

	private TextPaint legendPaint;

	private int mathColor;

	/**
	 * Average digit width, taken from the bounds of "000"; all horizontal sizes are multiples of
	 * it.
	 */
	private float charWidth;

	/**
	 * Becomes true after the first onSizeChanged has run computeLayout; LoadSeriesTask polls it
	 * before it uses the cell geometry.
	 */
	private boolean sized;

	private int primaryColor;

	private int accentColor;

	private boolean columnSelected;

	private long selectedColumn;

	private float selectedX;

	/**
	 * Digit count previewed while a column border is dragged, clamped to 6..18, and copied to
	 * digits on release.
	 */
	private int pendingDigits;

	private String xLabel;

	private String yLabel;

	/**
	 * activeColor is handed to the legend as its active background; inactiveColor is the legend
	 * text color used by LoadSeriesTask.
	 */
	private int activeColor;

	private int inactiveColor;

	/**
	 * Loaders keyed by item row. LoadSeriesTask copies it, reuses the matching entries and
	 * replaces the whole array; clearPages shuts every entry down.
	 */
	private SparseArray<MeshLoaderController> pageCache = new SparseArray<>();

	/**
	 * Incremented by setFunction and refresh. A LoadSeriesTask whose id no longer matches discards
	 * its result.
	 */
	private int requestCounter;

	private int lastTouchY;

	private Drawable warningIcon;

	private int selectedIndex;

	private String selectedKey;

	/**
	 * Created with the no-argument Handler constructor, so it dispatches on the looper of the
	 * thread that builds the view.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LEGEND:
				// Hides the legend only if it is still visible when the message arrives.
				if (legendController.isVisible())
					setAnimating(false);
				break;
			}
		}
	};

	private boolean readOnly;

	private VelocityTracker velocityTracker;

	private DisplayMetrics displayMetrics;

	private int defaultDigits = 9;

	private GraphItemsLayout model;

	/**
	 * Every constructor ends with initView, so paints, steps, offsets and controllers exist before
	 * the first measure.
	 */
	public Table3DView(Context context) {
		super(context);
		initView();
	}

	public Table3DView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public Table3DView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Returns the width for onMeasure: the exact size when fixed, otherwise the minimum width plus
	 * padding capped by an AT_MOST limit.
	 */
	private int measureWidth(int widthMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Use the suggested minimum size plus padding
			result = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Mirrors measureWidth for the height.
	 */
	private int measureHeight(int heightMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Use the suggested minimum size plus padding
			result = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * The scroller starts from 0,0, so its current position is the distance travelled since the
	 * fling began; computeScroll applies it to the snapshot taken here. The bounds cover nearly
	 * the full int range, so the fling is not clamped in practice.
	 */
	private void fling(int velocityX, int velocityY) {
		flingStartX = offsetX;
		flingStartY = offsetY;
		scroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE + 1, Integer.MAX_VALUE, Integer.MIN_VALUE + 1,
				Integer.MAX_VALUE, 0, 0);

		ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * Formats an axis label with the shared scale of the series as precision. Above 6 decimals it
	 * moves the point right by precision - 1 and appends an exponent: 0.0000012 with precision 7
	 * becomes "1.2E-6". Otherwise it uses the plain form, such as "0.25". The result passes
	 * through NumberFormatter.localizeDecimal.
	 */
	public String formatNumber(BigDecimal bd, int precision) {
		if (precision > 6) {
			bd = bd.movePointRight(precision - 1);
			return NumberFormatter.localizeDecimal(bd.toPlainString() + "E-" + (precision - 1));
		} else {
			return NumberFormatter.localizeDecimal(bd.toPlainString());
		}
	}

	/**
	 * Builds a copy of the display metrics scaled by ScreenUtils, so layout sizes follow that
	 * scaling rather than the raw resources. It also creates paints, the default 0.1 steps and
	 * zero offsets, zoom buttons that zoom both axes, tinted drawables, the legend controller, the
	 * gesture detector and the fling limits.
	 */
	void initView() {
		Resources resources = getResources();
		displayMetrics = new DisplayMetrics();
		displayMetrics.setTo(resources.getDisplayMetrics());
		ScreenUtils.scaleDensityForLayout(displayMetrics, resources.getConfiguration());

		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics);

		textPaint = new TextPaint();
		textPaint.setColor(mathColor);
		textPaint.setStrokeWidth(strokeWidth);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		inactiveColor = 0xFF202020;
		activeColor = 0xE4E8E8EC;

		strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);

		legendPaint = new TextPaint();
		legendPaint.setColor(0xFF404040);
		legendPaint.setStrokeWidth(strokeWidth);
		legendPaint.setAntiAlias(true);
		legendPaint.setTextSize(resources.getDimension(R.dimen.legend_text_size));

		stepX = new BigDecimal("0.1");
		stepY = new BigDecimal("0.1");
		offsetX = BigInteger.ZERO;
		offsetY = BigInteger.ZERO;

		zoomController = new ZoomButtonsController(this);
		zoomController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onZoom(boolean zoomIn) {
				if (zoomIn) {
					zoomIn(true, true);
				} else {
					zoomOut(true, true);
				}
			}

			@Override
			public void onVisibilityChanged(boolean visible) {
			}
		});

		ViewGroup.LayoutParams params = zoomController.getZoomControls().getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
			lp.gravity = Gravity.CENTER_HORIZONTAL;
		}

		Rect bounds = new Rect();
		textPaint.getTextBounds("000", 0, 3, bounds);
		// Divides the width of three digits by 3: bounds reaching from 1 to 29 give a charWidth of
		// 10 px.
		charWidth = (bounds.left + bounds.right) / 3f;
		// Base side padding of a column, one character plus the stroke width; setHorizontalPadding
		// rebuilds the same base before adding its argument.
		horizontalPadding = Math.round(charWidth + textPaint.getStrokeWidth());
		digits = defaultDigits;
		xLabel = "x";
		yLabel = "y";

		Context context = getContext();
		primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
		accentColor = ContextCompat.getColor(context, R.color.colorAccent);
		mathColor = ContextCompat.getColor(context, R.color.mathColor);

		// The edit-text background takes the accent color when it and its window are focused, and
		// gray when only the window is focused.
		ColorStateList tint = new ColorStateList(new int[][] { FormulaLayout.STATE_ENABLED_FOCUSED_WINDOW_FOCUSED,
				FormulaLayout.STATE_ENABLED_WINDOW_FOCUSED }, new int[] { accentColor, 0xFF808080 });

		Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.abc_edit_text_material, null);
		background = DrawableCompat.wrap(drawable);
		DrawableCompat.setTintList(background, tint);
		padding = new Rect();
		// The background's own padding, with the left and right values doubled, becomes the legend
		// layout padding in LoadSeriesTask.
		background.getPadding(padding);
		padding.left *= 2;
		padding.right *= 2;
		warningIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_warning, null);

		drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_add_small, null);
		addIcon = DrawableCompat.wrap(drawable);
		DrawableCompat.setTint(addIcon, accentColor);

		legendController = new LegendController(getContext());
		seriesCache = new BoundedCache(20000, true);
		gestureDetector = new GestureDetector(getContext(), new GestureListener());

		pinchThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
		scroller = new OverScroller(context);
	}

	// Rescales the vertical offset to the new row height
	public void setVerticalPadding(int padding) {
		if (padding != verticalPadding) {
			// Splits offsetY into whole rows and a remainder and multiplies the rows by the new
			// height, so the same row stays at the same place. With cellHeight 60, an old padding
			// of 5 and offsetY 250 (4 rows, remainder 10), a new padding of 10 gives 4*70+10 =
			// 290. cellHeight itself changes at the next computeLayout.
			BigInteger[] row = offsetY.divideAndRemainder(BigInteger.valueOf(cellHeight));
			offsetY = row[1].add(row[0].multiply(BigInteger.valueOf(cellHeight - verticalPadding * 2 + padding * 2)));
			verticalPadding = padding;
		}
	}

	/**
	 * Derives all cell geometry from the fonts, paddings and offsets; drawAxes calls it on every
	 * frame. Row firstRow is the row at offsetY, placed centered in the area below the header, and
	 * the loop walks back to the first row that starts at or above the header. With height 800,
	 * header 40, cellHeight 50 and offsetY 0, the first offset is 395, and eight steps give
	 * firstRow -8 and firstRowOffset -5.
	 */
	protected void computeLayout(int width, int height) {
		headerHeight = Math.round(2 * legendPaint.descent() - legendPaint.ascent());
		float textSize = textPaint.getFontSpacing();
		cellPaddingY = Math.round(0.2f * textSize);
		cellHeight = Math.round(textSize) + cellPaddingY * 2 + verticalPadding * 2;
		int cellCount = (height - headerHeight) / cellHeight + 2;
		// BigInteger division truncates toward zero, so a negative offset leaves a negative
		// remainder; that only raises firstRowOffset, and the loop below absorbs it.
		BigInteger[] row = offsetY.divideAndRemainder(BigInteger.valueOf(cellHeight));
		firstRow = row[0].longValue();
		firstRowOffset = (headerHeight + height - cellHeight) / 2 - row[1].intValue();
		while (firstRowOffset > headerHeight) {
			firstRow--;
			firstRowOffset -= cellHeight;
		}

		// Sizes the row-label column for the wider of the first and last visible row indices times
		// stepX, written as formatNumber would write it. With stepX 0.1 and 24 as the wider index
		// the label is "2.4", and 4 characters (never fewer) plus 2 give a width of 6 * charWidth.
		long value = Math.max(Math.abs(cellCount + firstRow), Math.abs(firstRow));
		BigDecimal font = new BigDecimal(value).multiply(stepX);
		int precision = font.scale();
		String string = precision > 6 ? font.movePointRight(precision).toPlainString() + "E-" + precision
				: font.toPlainString();
		int chars = Math.max(string.length() + 1, 4);
		yAxisWidth = Math.round((chars + 2) * charWidth);

		cellWidth = Math.round(digits * charWidth + horizontalPadding * 2);
		BigInteger[] column = offsetX.divideAndRemainder(BigInteger.valueOf(cellWidth));
		firstColumn = column[0].longValue();
		// Columns are centered the same way, between yAxisWidth and the right edge, and
		// firstColumn is walked back until its left edge reaches the axis.
		firstColumnOffset = (yAxisWidth + width - cellWidth) / 2 - column[1].intValue();
		while (firstColumnOffset > yAxisWidth) {
			firstColumn--;
			firstColumnOffset -= cellWidth;
		}
	}

	@Override
	public void setLabel(int index, String label) {
		// Locked on the view like setFunction and applyResult, so a new selection does not
		// interleave with a model swap; it expects a loaded model.
		synchronized (this) {
			selectedIndex = index;
			selectedKey = label;
			model.setSelectedKey(selectedKey);
			legendController.invalidateLegend();
			legendController.scrollToSelected(model);
			invalidate();
		}
	}

	@Override
	public void loadPreferences(SharedPreferences prefs) {
		try {
			String string = prefs.getString("table3DStepX", "0.1");
			stepX = new BigDecimal(string);
		} catch (RuntimeException e) {
		}
		try {
			String string = prefs.getString("table3DStepY", "0.1");
			stepY = new BigDecimal(string);
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Draws the corner, the axis lines and the column headers. The geometry is recomputed first,
	 * so drawValues, which runs after this in onDraw, sees the current size and offsets.
	 */
	protected void drawAxes(Canvas canvas, GraphItemsLayout model) {
		int height = getHeight();
		int width = getWidth();
		computeLayout(width, height);

		Paint gridPaint = new Paint(textPaint);
		gridPaint.setColor(0xFFE7C3CD);
		Paint axisPaint = new Paint(textPaint);
		axisPaint.setColor(0xFFA7A4BC);

		float textY = headerHeight - legendPaint.descent() * 1.5f;

		// The diagonal splits the header corner: xLabel sits below-left for the row values on the
		// left, and yLabel sits above-right for the column values in the header.
		canvas.drawLine(yAxisWidth / 2 - charWidth, legendPaint.descent(), yAxisWidth / 2 + charWidth,
				headerHeight - legendPaint.descent(), axisPaint);

		Rect bounds = new Rect();
		legendPaint.setTextAlign(Paint.Align.LEFT);
		// Only the first character of each label is measured to place it.
		legendPaint.getTextBounds(xLabel, 0, 1, bounds);
		canvas.drawText(xLabel, yAxisWidth / 2 - charWidth - bounds.right, headerHeight - legendPaint.descent(),
				legendPaint);
		legendPaint.getTextBounds(yLabel, 0, 1, bounds);
		canvas.drawText(yLabel, yAxisWidth / 2 + charWidth, -bounds.top + legendPaint.descent(), legendPaint);
		// legendPaint stays center-aligned after this, which the column headers below rely on.
		legendPaint.setTextAlign(Paint.Align.CENTER);

		canvas.drawLine(yAxisWidth, 0, yAxisWidth, height, gridPaint);
		canvas.drawLine(2, headerHeight, width - 2, headerHeight, axisPaint);

		Rect clip = new Rect();
		canvas.getClipBounds(clip);
		// Clips off the row-label column so headers that scroll left do not draw over it.
		clip.left = yAxisWidth + horizontalPadding / 2;
		canvas.clipRect(clip);

		// Two extra columns cover the partly visible columns at both edges.
		int cellCount = (width - yAxisWidth) / cellWidth + 2;

		float dx = cellWidth / 2f;
		float x = firstColumnOffset;
		BigDecimal value = new BigDecimal(firstColumn).multiply(stepY);
		int font = value.scale();

		// Each step advances half a cell to the header's center, draws the label, then advances
		// the other half to draw the column's right border.
		for (int i = 0; i < cellCount; i++) {
			x += dx;
			String text = formatNumber(value, font);
			// A header longer than digits is shortened in the middle to fit the column's text
			// width.
			if (text.length() > digits)
				text = TextUtils.ellipsize(text, legendPaint, cellWidth - horizontalPadding,
						TextUtils.TruncateAt.MIDDLE).toString();
			canvas.drawText(text, x, textY, legendPaint);
			value = value.add(stepY);
			x += dx;
			canvas.drawLine(x, 0, x, height, axisPaint);
		}
	}

	/**
	 * Draws the row labels, the row lines and the cell values, using the geometry computeLayout
	 * set during drawAxes in the same frame.
	 */
	protected void drawValues(Canvas canvas, Page3DSet table) {
		int height = getHeight();
		int width = getWidth();
		int rowCount = (height - headerHeight) / cellHeight + 2;
		rowCount = Math.max(rowCount, 2);
		int columnCount = (width - yAxisWidth) / cellWidth + 2;
		columnCount = Math.max(columnCount, 2);

		// Baseline of the first row: its top plus the font ascent, verticalPadding and
		// cellPaddingY.
		float textY = firstRowOffset - textPaint.ascent() + 1 + verticalPadding + cellPaddingY;

		BigDecimal value = new BigDecimal(firstRow).multiply(stepX);
		int font = value.scale();
		float baseStroke = textPaint.getStrokeWidth();
		Rect clip = new Rect();
		canvas.getClipBounds(clip);
		// Keeps rows from drawing over the header area.
		clip.top = (int) (headerHeight + baseStroke / 2);
		canvas.clipRect(clip);

		// draw rows
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(mathColor);

		Paint gridPaint = new Paint(textPaint);
		gridPaint.setColor(0xFF7C79A4);
		// Row lines get thicker while a vertical pinch is active, which marks the axis being
		// stretched.
		if (pinchVertical) {
			gridPaint.setStrokeWidth(baseStroke / 1.5f);
		} else {
			gridPaint.setStrokeWidth(1f);
		}

		for (long i = 0; i < rowCount; i++) {
			float lineY = textY + cellHeight * i;
			float lineOffsetY = lineY + textPaint.descent() + verticalPadding + cellPaddingY;
			canvas.drawLine(2, lineOffsetY, width - 2, lineOffsetY, gridPaint);

			// Row labels are right-aligned one character left of the axis line, and all labels
			// share the scale of the first value.
			canvas.drawText(formatNumber(value, font), yAxisWidth - charWidth, lineY, textPaint);
			value = value.add(stepX);
		}

		if (table != null) {
			clip.left = (int) (yAxisWidth + baseStroke / 2);
			canvas.clipRect(clip);

			// cells is indexed [row][column] relative to firstRow and firstColumn.
			Double[][] cells = collectValues(table, firstRow, rowCount, firstColumn, columnCount);

			for (int i = 0; i < columnCount; i++) {
				float textX = firstColumnOffset - horizontalPadding + cellWidth * (i + 1);
				int fieWidth = digits;
				// While the selected column's border is dragged narrower, its values use
				// pendingDigits and move left by the removed characters to preview the new width.
				if (columnSelected && i + firstColumn == selectedColumn && pendingDigits < digits) {
					fieWidth = pendingDigits;
					float diff = (digits - pendingDigits) * charWidth;
					textX -= diff;
				}

				for (int j = 0; j < rowCount; j++) {
					float textY2 = j * cellHeight + textY;
					Double z = cells[j][i];
					// Null or NaN cells, meaning no evaluated point or no value, stay blank.
					if (z != null && !z.isNaN())
						canvas.drawText(NumberFormatter.formatSignificant(z, fieWidth), textX, textY2, textPaint);
				}
				// Moves the clip's left edge to this column's right border, so the right-aligned
				// text of later columns can't spill back over columns already drawn.
				clip.left = (int) (horizontalPadding + textX);
				canvas.clipRect(clip);
			}
		}
	}

	@Override
	public synchronized void setFunction(ExpressionList function, String query) {
		// The new id makes every earlier pending task stale before this one starts.
		int id = ++requestCounter;
		List<GraphItem> items = new ArrayList<>(function.getItems());
		selectedIndex = function.getCurrentIndex();
		selectedKey = query;
		LoadSeriesTask loader = new LoadSeriesTask(items, id, selectedIndex);
		try {
			// If submit throws, the task is finished in place with an error, so the view still
			// gets an empty model and an error instead of waiting.
			seriesCache.submit(loader);
		} catch (RuntimeException e) {
			loader.error = new LogMessage(items.toString(), e);
			loader.applyResult(null);
		}
	}

	public synchronized void applySeries(final GraphItemsLayout.Item item) {
		// Sets the axis labels from the task's variables, with "x" and "y" when one is null. It
		// then generates the pages for the visible range padded by 8 rows and 2 columns, or clears
		// the table when the item has no loader.
		Graph3DTask function = item.kind;
		if (function.var0 != null) {
			xLabel = function.var0.toString();
		} else {
			xLabel = "x";
		}
		if (function.var1 != null) {
			yLabel = function.var1.toString();
		} else {
			yLabel = "y";
		}

		long[] range = getVisibleRange(8, 2);
		if (item.graphic == null) {
			table = null;
		} else {
			table = item.graphic.generate(range[0], range[1], range[2], range[3]);
		}
		item.tag = table;
	}

	/**
	 * Called after a step change. Each loader is shut down and replaced by one with the same
	 * settings and new createOptions values, so its pages are computed at the new spacing. Only
	 * the selected item regenerates its table at once.
	 */
	public synchronized void updateSeries(GraphItemsLayout model) {
		if (model == null)
			return;

		List<GraphItemsLayout.Item> items = model.items;
		long[] range = getVisibleRange(8, 2);
		for (int i = 0, size = items.size(); i < size; i++) {
			GraphItemsLayout.Item modelItem = items.get(i);
			MeshLoaderController controller = modelItem.graphic;
			if (controller != null) {
				controller.shutdown();
				GraphParams options = createOptions();
				Graph3DTask function = controller.getSettings();
				// Page cache size is half the padded range on each axis: a row range of -16..17
				// gives 16, because the cast comes before the division.
				PageCache cache = new PageCache((int) (range[1] - range[0]) / 2, (int) (range[3] - range[2]) / 2, 1);
				controller = new MeshLoaderController(cache, function, options, new SeriesCallback(modelItem));
				modelItem.graphic = controller;
				pageCache.put(modelItem.row, controller);
				if (i == selectedIndex) {
					table = controller.generate(range[0], range[1], range[2], range[3]);
					modelItem.tag = table;
				}
			}
		}
	}

	@Override
	public void setAnimating(boolean animate) {
		legendController.showModel(model, animate);
		if (graphViewListener != null) {
			graphViewListener.onLoadingChanged(animate);
		}
	}

	/**
	 * Steps the spacing up within 1, 2, 5 per decade: a last digit of 1 or 5 doubles (0.1 to 0.2,
	 * 0.5 to 1), and 2 multiplies by 2.5 (0.2 to 0.5). stripTrailingZeros turns 1.0 into 1 so the
	 * digit test keeps working. The pixel offset shrinks by the same factor to keep the same value
	 * at the same spot. stepY sets the column spacing, so it rescales offsetX. A step with any
	 * other last digit, such as 0.3 from preferences, stays unchanged.
	 */
	protected void zoomOut(boolean x, boolean y) {
		if (y && stepY.scale() > -9) {
			int c = stepY.unscaledValue().remainder(BigInteger.TEN).intValue();
			if (c == 1 || c == 5) {
				stepY = stepY.multiply(new BigDecimal(2));
				stepY = stepY.stripTrailingZeros();
				offsetX = offsetX.divide(BigInteger.valueOf(2));
			} else if (c == 2) {
				stepY = stepY.multiply(new BigDecimal("2.5"));
				stepY = stepY.stripTrailingZeros();
				offsetX = offsetX.multiply(BigInteger.valueOf(2)).divide(BigInteger.valueOf(5));
			}
		}
		if (x && stepX.scale() > -9) {
			int d = stepX.unscaledValue().remainder(BigInteger.TEN).intValue();
			if (d == 1 || d == 5) {
				stepX = stepX.multiply(new BigDecimal(2));
				stepX = stepX.stripTrailingZeros();
				offsetY = offsetY.divide(BigInteger.valueOf(2));
			} else if (d == 2) {
				stepX = stepX.multiply(new BigDecimal("2.5"));
				stepX = stepX.stripTrailingZeros();
				offsetY = offsetY.multiply(BigInteger.valueOf(2)).divide(BigInteger.valueOf(5));
			}
		}
		// Zoom-out is disabled only when both steps have reached the coarse limit of scale -9.
		if (stepY.scale() <= -9 && stepX.scale() <= -9) {
			zoomController.setZoomOutEnabled(false);
		}
		zoomController.setZoomInEnabled(true);
		computeLayout(getWidth(), getHeight());
		updateSeries(model);
		invalidate();
	}

	/**
	 * Copies the evaluated points that fall in the window into a grid of (rows + 1) by (columns +
	 * 1), so that the inclusive last row and last column fit. Vertex x gives the row and y the
	 * column. Pages that are not yet evaluated are skipped, and a later point for the same cell
	 * overwrites an earlier one.
	 */
	protected Double[][] collectValues(Page3DSet table, long firstRow, long rows, long firstColumn, long columns) {
		long lastRow = firstRow + rows;
		long lastColumn = firstColumn + columns;
		Double[][] cells = (Double[][]) Array.newInstance(Double.class, new int[] {
				(int) rows + 1, (int) (columns + 1) });
		for (Page3D page : table) {
			if (page.evaluated) {
				for (Vertex3D p : page.points) {
					long row = p.x;
					long column = p.y;
					if (row >= firstRow && column >= firstColumn && row <= lastRow && column <= lastColumn) {
						cells[(int) (row - firstRow)][(int) (column - firstColumn)] = p.value;
					}
				}
			}
		}
		return cells;
	}

	protected GraphParams createOptions() {
		// Passes the current steps as plain strings, so the loaders sample on the same grid the
		// labels show.
		GraphParams options = new GraphParams(null, null, null, null, stepX.toPlainString(), stepY.toPlainString(),
				DisplayOptions.OutputFormat.UTF, false);
		return options;
	}

	// Rescales the horizontal offset to the new column width
	public void setHorizontalPadding(int padding) {
		// The argument is extra padding on top of the base of one character plus stroke; 0
		// restores the base. offsetX is then rescaled by whole columns, as setVerticalPadding does
		// for rows.
		padding = Math.round(charWidth + textPaint.getStrokeWidth()) + padding;
		if (padding != horizontalPadding) {
			BigInteger[] column = offsetX.divideAndRemainder(BigInteger.valueOf(cellWidth));
			offsetX = column[1].add(column[0].multiply(BigInteger.valueOf(cellWidth - horizontalPadding * 2 + padding
					* 2)));
			horizontalPadding = padding;
		}
	}

	@Override
	public void setRange(int top, int bottom) {
		// When the bottom inset changes, offsetY moves by half the change, which keeps the
		// centered row centered in the remaining space; the zoom buttons are lifted above the
		// inset.
		int bottomLine = top + bottom;
		int delta = bottomLine - this.bottomLine;
		if (delta != 0) {
			offsetY = offsetY.add(BigInteger.valueOf(delta / 2));
			this.bottomLine = bottomLine;
			zoomController.getZoomControls().setPadding(0, 0, 0, bottomLine);
			invalidate();
		}
	}

	@Override
	public void savePreferences(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		// toString can produce forms such as "1E+1", which new BigDecimal in loadPreferences
		// parses back exactly.
		editor.putString("table3DStepX", stepX.toString());
		editor.putString("table3DStepY", stepY.toString());
		editor.apply();
	}

	/**
	 * Regenerates only the selected item's pages for the current window, keeping its loader; every
	 * scroll step calls this.
	 */
	public synchronized void refreshSelection(GraphItemsLayout model) {
		if (model == null)
			return;

		List<GraphItemsLayout.Item> items = model.items;
		long[] range = getVisibleRange(8, 2);
		for (int i = 0, size = items.size(); i < size; i++) {
			GraphItemsLayout.Item modelItem = items.get(i);
			MeshLoaderController controller = modelItem.graphic;
			if (controller != null) {
				if (i == selectedIndex) {
					table = controller.generate(range[0], range[1], range[2], range[3]);
					modelItem.tag = table;
				}
			}
		}
	}

	/**
	 * Steps the spacing down within 1, 2, 5: a last digit of 1 or 2 halves (0.1 to 0.05, 0.2 to
	 * 0.1), and 5 divides by 2.5 (0.5 to 0.2). These quotients terminate, so the exact divide does
	 * not throw. Offsets grow by the same factor.
	 */
	protected void zoomIn(boolean x, boolean y) {
		if (y && stepY.scale() < 9) {
			int c = stepY.unscaledValue().remainder(BigInteger.TEN).intValue();
			if (c == 1 || c == 2) {
				stepY = stepY.divide(new BigDecimal(2));
				offsetX = offsetX.multiply(BigInteger.valueOf(2));
			} else if (c == 5) {
				stepY = stepY.divide(new BigDecimal("2.5"));
				offsetX = offsetX.multiply(BigInteger.valueOf(5)).divide(BigInteger.valueOf(2));
			}
		}
		if (x && stepX.scale() < 9) {
			int d = stepX.unscaledValue().remainder(BigInteger.TEN).intValue();
			if (d == 1 || d == 2) {
				stepX = stepX.divide(new BigDecimal(2));
				offsetY = offsetY.multiply(BigInteger.valueOf(2));
			} else if (d == 5) {
				stepX = stepX.divide(new BigDecimal("2.5"));
				offsetY = offsetY.multiply(BigInteger.valueOf(5)).divide(BigInteger.valueOf(2));
			}
		}
		if (stepY.scale() >= 9 && stepX.scale() >= 9) {
			zoomController.setZoomInEnabled(false);
		}
		zoomController.setZoomOutEnabled(true);
		computeLayout(getWidth(), getHeight());
		updateSeries(model);
		invalidate();
	}

	/**
	 * Double tap lands here: both steps go back to 0.1 and the view centers row 0 and column 0
	 * again.
	 */
	protected void resetZoom() {
		stepX = new BigDecimal("0.1");
		stepY = new BigDecimal("0.1");
		offsetX = BigInteger.ZERO;
		offsetY = BigInteger.ZERO;
		computeLayout(getWidth(), getHeight());
		updateSeries(model);
		invalidate();
	}

	/**
	 * Returns {firstRow - rowPadding, firstRow + rows + rowPadding, firstColumn - columnPadding,
	 * firstColumn + columns + columnPadding}. With firstRow -8, 17 rows and padding 8 that gives
	 * -16..17. It divides by the cell sizes, so it relies on computeLayout having run, which
	 * onSizeChanged does before sized is set.
	 */
	public long[] getVisibleRange(int rowPadding, int columnPadding) {
		int rows = (getHeight() - headerHeight) / cellHeight + 2;
		int columns = (getWidth() - yAxisWidth) / cellWidth + 2;
		long rowOffset = firstRow - rowPadding;
		long columnOffset = firstColumn - columnPadding;
		return new long[] { rowOffset, firstRow + rows + rowPadding, columnOffset, columns + firstColumn + columnPadding };
	}

	@Override
	public void computeScroll() {
		boolean invalidate = false;
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			// Subtracts the distance, so a finger moving right lowers offsetX and the content
			// follows it.
			offsetX = flingStartX.subtract(BigInteger.valueOf(x));
			offsetY = flingStartY.subtract(BigInteger.valueOf(y));
			refreshSelection(model);
			invalidate = true;
		}

		// The non-short-circuit | makes the legend animation advance on every frame, even while
		// the grid fling is running.
		if (invalidate | legendController.updateScroll()) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Shuts down every loader before the map is emptied.
	 */
	protected void clearPages() {
		for (int i = 0; i < pageCache.size(); i++) {
			pageCache.valueAt(i).shutdown();
		}
		pageCache.clear();
	}

	/**
	 * Posted so the progress bar is changed from the view's message queue.
	 */
	protected void showProgress() {
		if (progressBar != null) {
			post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public int getBottomLine() {
		return bottomLine;
	}

	@Override
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	public Paint getTextPaint() {
		return textPaint;
	}

	@Override
	public void refresh() {
		++requestCounter;
		clearPages();
		table = null;
		errorInfo = null;
		selectedIndex = 0;
		selectedKey = null;
		stepX = new BigDecimal("0.1");
		stepY = new BigDecimal("0.1");
		offsetX = BigInteger.ZERO;
		offsetY = BigInteger.ZERO;
		legendController.resetOffset();
		post(new UpdateViewsRunnable());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops all loaders and hides the zoom buttons before the view leaves the window.
		clearPages();
		zoomController.setVisible(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// drawAxes must come first because it recomputes the layout drawValues uses; save and
		// restore drop each pass's clips before the next.
		super.onDraw(canvas);

		canvas.save();
		drawAxes(canvas, model);
		canvas.restore();

		canvas.save();
		drawValues(canvas, table);
		canvas.restore();

		// While a column border is dragged, a line follows the finger over both layers.
		if (columnSelected) {
			int height = getHeight();
			canvas.drawLine(selectedX, 0, selectedX, height, textPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Finds the legend among the parent's views on every layout; the parent must be a
		// ViewGroup that contains R.id.legend.
		super.onLayout(changed, left, top, right, bottom);

		ViewGroup parent = (ViewGroup) getParent();
		legendController.attachLegend((LegendView) parent.findViewById(R.id.legend));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Other state types are passed to the superclass unchanged.
		if (!(state instanceof GraphState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		GraphState ss = (GraphState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// The GraphState fields are reused under other names: minX and maxX hold the steps, minY
		// and maxY the offsets, width the digits and height the selected index. This must match
		// onSaveInstanceState.
		stepX = ss.minX;
		stepY = ss.maxX;
		offsetX = ss.minY;
		offsetY = ss.maxY;
		digits = ss.width;
		selectedIndex = ss.height;
		selectedKey = ss.label;
		legendController.setVerticalOffset(ss.offsetY);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		GraphState ss = new GraphState(superState);
		ss.minX = stepX;
		ss.maxX = stepY;
		ss.minY = offsetX;
		ss.maxY = offsetY;
		ss.width = digits;
		ss.height = selectedIndex;
		ss.label = selectedKey;
		ss.offsetY = legendController.getVerticalOffset();

		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Geometry is computed before sized is set, so a waiting LoadSeriesTask reads valid cell
		// sizes.
		computeLayout(w, h);

		sized = true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		boolean handled = false;

		int action = event.getActionMasked();
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Double taps consumed by the gesture detector skip the manual handling; its onDown
		// returns false, so presses still reach the switch below.
		if (!gestureDetector.onTouchEvent(event)) {
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = x;
				lastTouchY = y;

				// A touch stops a running fling where it is.
				if (!scroller.isFinished()) {
					scroller.forceFinished(true);
				}

				// select the column border under the touch point
				float fx = firstColumnOffset;
				// Walks the column borders from the first column; a border within one charWidth of
				// the touch selects the column on its left. With firstColumnOffset 30, cellWidth
				// 100 and charWidth 10, a touch at 228 is 98 px from border 130 and 2 px from
				// border 230, so i = 1 and column firstColumn + 1 is selected.
				for (int i = 0; fx <= lastTouchX + charWidth; i++) {
					fx += cellWidth;
					if (Math.abs(fx - lastTouchX) <= charWidth) {
						columnSelected = true;
						selectedColumn = i + firstColumn;
						selectedX = fx;
						touchDownX = fx;
						pendingDigits = digits;
						invalidate();

						break;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger cancels any drag or border selection in progress.
				if (flingingX) {
					flingingX = false;
				}
				if (flingingY) {
					flingingY = false;
				}
				if (columnSelected) {
					columnSelected = false;
					invalidate();
				}
				if (!pinching) {
					pinchSpanX = Math.abs(event.getX(0) - event.getX(1));
					pinchSpanY = Math.abs(event.getY(0) - event.getY(1));
					if (pinchSpanX != 0 || pinchSpanY != 0) {
						pinching = true;
						// The larger initial spacing decides the pinch axis; if both spans are
						// zero the pinch doesn't start.
						if (pinchSpanX > pinchSpanY) {
							pinchHorizontal = true;
							firstPointer = event.getX(0);
							secondPointer = event.getX(1);
						} else {
							pinchVertical = true;
							firstPointer = event.getY(0);
							secondPointer = event.getY(1);
						}
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = lastTouchX - x;
				int dy = lastTouchY - y;
				handled = true;

				if (pinching) {
					if (pinchHorizontal) {
						firstPointer = event.getX(0);
						secondPointer = event.getX(1);
						float span = Math.abs(firstPointer - secondPointer);
						int maxPadding = (int) (charWidth * 2);
						int minPadding = -(int) (charWidth);
						// Half the growth of the digit area (cellWidth minus both paddings) goes
						// to each side. With a 90 px digit area and a span 20% wider, each side
						// gains 9 px. The range runs from -1 to +2 characters.
						int paddingX = Math.round((cellWidth - 2 * horizontalPadding) * (span / pinchSpanX - 1) / 2);
						if (span > pinchSpanX) {
							if (paddingX > maxPadding) {
								// Past the maximum, the padding resets and the columns zoom in one
								// step, and the current span becomes the new baseline, so one long
								// pinch can zoom several steps.
								if (stepY.scale() < 9) {
									setHorizontalPadding(0);
									zoomIn(false, true);
									pinchSpanX = span;
								} else {
									setHorizontalPadding(maxPadding);
								}
							} else {
								setHorizontalPadding(paddingX);
							}
						} else if (paddingX < minPadding) {
							if (stepY.scale() > -9) {
								setHorizontalPadding(0);
								zoomOut(false, true);
								pinchSpanX = span;
							} else {
								setHorizontalPadding(minPadding);
							}
						} else {
							setHorizontalPadding(paddingX);
						}
						invalidate();
					} else if (pinchVertical) {
						firstPointer = event.getY(0);
						secondPointer = event.getY(1);
						float span = Math.abs(firstPointer - secondPointer);
						// Unlike the horizontal case, the whole height growth becomes padding.
						// Zoom triggers at +30% or -15% of the row content; the overshoot carries
						// into the padding and the baseline scales by 1.3 or 0.85.
						int paddingY = Math.round((cellHeight - 2 * verticalPadding) * (span / pinchSpanY - 1));
						if (paddingY != verticalPadding) {
							if (span > pinchSpanY) {
								int maxPadding = (int) ((cellHeight - 2 * verticalPadding) * 0.3F);
								if (paddingY > maxPadding) {
									if (stepX.scale() < 9) {
										setVerticalPadding(paddingY - maxPadding);
										// Vertical pinches zoom the row spacing stepX and
										// horizontal ones the column spacing stepY.
										zoomIn(true, false);
										pinchSpanY *= 1.3F;
									} else {
										setVerticalPadding(maxPadding);
									}
								} else {
									setVerticalPadding(paddingY);
								}
							} else {
								int minPadding = -(int) ((cellHeight - 2 * verticalPadding) * 0.15F);
								if (paddingY < minPadding) {
									if (stepX.scale() > -9) {
										setVerticalPadding(paddingY - minPadding);
										zoomOut(true, false);
										pinchSpanY *= 0.85F;
									} else {
										setVerticalPadding(minPadding);
									}
								} else {
									setVerticalPadding(paddingY);
								}
							}

							invalidate();
						}
					} else {
						float dX = Math.abs(Math.abs(event.getX(0) - event.getX(1)) - pinchSpanX);
						float dY = Math.abs(Math.abs(event.getY(0) - event.getY(1)) - pinchSpanY);
						if (dX > dY && dX > pinchThreshold) {
							pinchHorizontal = true;
							firstPointer = event.getX(0);
							secondPointer = event.getX(1);
							invalidate();
						} else if (dY > pinchThreshold) {
							pinchVertical = true;
							firstPointer = event.getY(0);
							secondPointer = event.getY(1);
							invalidate();
						}
					}
				} else if (columnSelected) {
					if (dx != 0) {
						// Follows the finger. Each charWidth moved left removes one digit: with
						// digits 9 and charWidth 10, 32 px left gives round(3.2) = 3, so 6 digits.
						// 25 px right gives Math.round(-2.5) = -2, so 11 digits.
						selectedX -= dx;
						lastTouchX -= dx;
						float count = (touchDownX - selectedX) / charWidth;
						pendingDigits = Math.min(18, Math.max(6, digits - Math.round(count)));
						invalidate();
					}
				} else {
					if (dx != 0 && !flingingX) {
						// Movement on an axis is ignored until it reaches touchSlop; the slop is
						// then subtracted so scrolling starts from the threshold instead of
						// jumping.
						if (Math.abs(dx) >= touchSlop) {
							flingingX = true;
							float offset = Math.signum(dx) * touchSlop;
							dx -= offset;
							lastTouchX -= offset;
						} else {
							dx = 0;
						}
					}
					if (dy != 0 && !flingingY) {
						if (Math.abs(dy) >= touchSlop) {
							flingingY = true;
							float offset = Math.signum(dy) * touchSlop;
							dy -= offset;
							lastTouchY -= offset;
						} else {
							dy = 0;
						}
					}

					if ((flingingY && dy != 0) || (flingingX && dx != 0)) {
						// dx is the previous x minus the current one, so dragging left raises
						// offsetX and scrolls to later columns.
						if (dx != 0)
							offsetX = offsetX.add(BigInteger.valueOf(dx));
						if (dy != 0)
							offsetY = offsetY.add(BigInteger.valueOf(dy));
						lastTouchX -= dx;
						lastTouchY -= dy;
						refreshSelection(model);
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (pinching) {
					pinching = false;
					pinchHorizontal = false;
					pinchVertical = false;
					// Releasing a pinch drops any extra padding, leaving only the zoom steps it
					// produced.
					setVerticalPadding(0);
					setHorizontalPadding(0);
					invalidate();
				} else if (columnSelected) {
					columnSelected = false;
					if (pendingDigits != digits) {
						digits = pendingDigits;

						// anchor is the selected column's old left edge. After relayout with the
						// new digit count, scaledAnchor is where that edge lands now, and offsetX
						// moves by the difference so the edge stays under the user's grip.
						BigInteger anchor = BigInteger.valueOf(Math.round(touchDownX - cellWidth));
						computeLayout(getWidth(), getHeight());
						BigInteger scaledAnchor = BigInteger.valueOf(firstColumnOffset).add(
								BigInteger.valueOf(selectedColumn - firstColumn).multiply(
										BigInteger.valueOf(cellWidth)));
						if (!anchor.equals(scaledAnchor)) {
							offsetX = offsetX.subtract(anchor).add(scaledAnchor);
							computeLayout(getWidth(), getHeight());
						}

						refreshSelection(model);
					}
					invalidate();
				} else if (flingingX || flingingY) {
					// Velocity in pixels per second capped at the system maximum; the fling starts
					// only if one axis exceeds the minimum.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

					int xVelocity = (int) velocityTracker.getXVelocity();
					int yVelocity = (int) velocityTracker.getYVelocity();
					if (Math.abs(yVelocity) > minFlingVelocity || Math.abs(xVelocity) > minFlingVelocity) {
						fling(xVelocity, yVelocity);
					}

					flingingX = false;
					flingingY = false;
				} else if (zoomEnabled) {
				}
				velocityTracker.recycle();
				velocityTracker = null;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				if (pinching) {
					pinching = false;
					pinchHorizontal = false;
					pinchVertical = false;
					setVerticalPadding(0);
					setHorizontalPadding(0);
					invalidate();
				}
				if (event.getPointerCount() == 2) {
					// When one of two fingers lifts, the other one becomes the drag reference so
					// the next move does not jump.
					int index = (event.getActionIndex() + 1) % 2;
					lastTouchX = (int) event.getX(index);
					lastTouchY = (int) event.getY(index);
				}
				break;
			}
			}

			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
			}

			// Events the switch did not mark as handled also go to the default View handling.
			if (!handled)
				result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Builds a new legend model and loader set for a list of items. oldPages is a snapshot of
	 * pageCache taken at construction; entries that are reused are removed from it, so what
	 * remains is what a successful load must shut down. createdPages holds the loaders this task
	 * made, which are shut down if a newer request wins.
	 */
	private final class LoadSeriesTask extends AsyncTask<Void, Void, Void> {
		private final List<GraphItem> items;

		private final int requestId;

		private final GraphItemsLayout model;

		private final SparseArray<MeshLoaderController> oldPages;

		private final SparseArray<MeshLoaderController> newPages;

		private final List<MeshLoaderController> createdPages = new ArrayList<>();

		private LogMessage error;

		private final int selectedIndex;

		private LoadSeriesTask(List<GraphItem> items, int requestId, int selectedIndex) {
			this.items = items;
			this.requestId = requestId;
			this.selectedIndex = selectedIndex;
			model = new GraphItemsLayout();
			newPages = new SparseArray<MeshLoaderController>();
			oldPages = new SparseArray<MeshLoaderController>();

			SparseArray<MeshLoaderController> array = pageCache;
			for (int i = 0; i < array.size(); i++) {
				oldPages.put(array.keyAt(i), array.valueAt(i));
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			// wait until the view has been measured
			while (!sized) {
				try {
					if (isCancelled())
						break;
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (!isCancelled()) {
				try {
					model.setDivider(background);
					model.setLabelIcon(warningIcon);
					model.setPaint(axisPaint);

					TextStyle scope = new TextStyle();
					scope.fontSize = legendPaint.getTextSize();
					scope.color = new Color2(inactiveColor);
					scope.italic = false;
					scope.bold = true;
					LayoutContext context = new LayoutContext(displayMetrics, Integer.MAX_VALUE, 1);
					context.setPadding(padding);
					MathParser parser = new MathParser();

					long[] range = getVisibleRange(8, 2);
					for (int i = 0; i < items.size(); i++) {
						GraphItem input = items.get(i);
						GraphItemsLayout.Item modelItem = new GraphItemsLayout.Item(model);
						int row = input.getIndex();
						String query = input.getLabel();
						Graph3DTask function = null;
						// A loader is reused only when its settings were built from the same
						// label; otherwise the label is parsed again and a new loader is made.
						MeshLoaderController controller = oldPages.get(row);
						if (controller != null) {
							function = controller.getSettings();
							if (!function.input.equals(query)) {
								function = null;
								controller = null;
							}
						}
						if (function == null) {
							function = parser.parse(query, AppEnvironment.createCalculatorBackend(),
									DisplayOptions.OutputFormat.MATHML);
						}
						modelItem.row = row;
						modelItem.kind = function;
						String expr = function.formatted;
						if (controller == null) {
							GraphParams options = createOptions();
							PageCache cache = new PageCache((int) (range[1] - range[0]) / 2,
									(int) (range[3] - range[2]) / 2, 1);
							controller = new MeshLoaderController(cache, function, options, new SeriesCallback(modelItem));
							createdPages.add(controller);
						} else {
							oldPages.remove(row);
						}
						newPages.put(row, controller);
						modelItem.graphic = controller;

						// Each expression becomes a bold legend row laid out in the inactive color
						// with the shared scope.
						MathBoxBuilder builder = new MathBoxBuilder(expr, dictionary, null);
						RowBox node = builder.build();
						if (node != null) {
							node.applyScope(scope);
							node.layout(context, null);
						}
						modelItem.mainNodeView = node;
						modelItem.model = input;
						if (selectedIndex == i) {
							modelItem.selected = true;
						}

						model.items.add(modelItem);
					}
					// An add row is offered when maxHistorySize is 0 or larger than the item
					// count. A trailing item with an empty label is reused for it instead of
					// adding a second empty row.
					if (maxHistorySize == 0 || maxHistorySize > items.size()) {
						DrawableNode addNode = new DrawableNode(new Attributes());
						addNode.setDrawable(addIcon);
						RowBox node = new RowBox(new RowStyle());
						node.setSingleChild(addNode);
						node.applyScope(scope);
						node.layout(context, null);

						// reuse a trailing empty item for the add button, otherwise append one
						int count = model.items.size();
						if (count == 0 || model.items.get(count - 1).model.getLabel().length() > 0) {
							GraphItem input = new GraphItem("", -1);
							GraphItemsLayout.Item modelItem = new GraphItemsLayout.Item(model);
							modelItem.model = input;
							modelItem.mainNodeView = node;
							modelItem.kind = parser.parse("", new CalcContext(), DisplayOptions.OutputFormat.MATHML);
							modelItem.fixed = true;
							model.items.add(modelItem);
						} else {
							GraphItemsLayout.Item modelItem = model.items.get(count - 1);
							modelItem.mainNodeView = node;
							modelItem.fixed = true;
						}
					}

					model.applyScope(scope);
					model.layout(context, null);
					model.setSelectedIndex(selectedIndex);
					model.setSelectedKey(selectedKey);
				} catch (Exception e) {
					if (!isCancelled()) {
						e.printStackTrace();
						error = new LogMessage(items.toString(), e);
					}
				} catch (StackOverflowError e) {
					e.printStackTrace();
					error = new LogMessage(items.toString(), e);
				} catch (NoSuchMethodError e) {
					e.printStackTrace();
					error = new LogMessage(items.toString(), e);
				}
			}
			return null;
		}

		public void recyclePages() {
			for (int i = 0; i < createdPages.size(); i++) {
				createdPages.get(i).shutdown();
			}
		}

		/**
		 * Installs results only under the view lock and only for the newest request. Leftover old
		 * loaders are shut down; a stale result shuts down just the loaders it created, because
		 * reused ones still belong to the current set.
		 */
		protected void applyResult(Void result) {
			if (!isCancelled()) {
				synchronized (Table3DView.this) {
					if (requestId == requestCounter) {
						Table3DView.this.errorInfo = this.error;
						Table3DView.this.model = this.model;
						pageCache = newPages;
						recycleOldPages();

						publish();
					} else {
						recyclePages();
					}
				}
			} else {
				onCancelled();
			}
		}

		public void recycleOldPages() {
			for (int i = 0; i < oldPages.size(); i++) {
				oldPages.valueAt(i).shutdown();
			}
		}

		/**
		 * After the legend is updated, the selected item's pages are generated only if the request
		 * is still current and the index fits the new model.
		 */
		protected void publish() {
			if (errorView != null) {
				errorView.setVisibility(Table3DView.this.errorInfo == null ? View.GONE : View.VISIBLE);
			}

			if (model != null) {
				legendController.applyModel(model);
				legendController.scrollToSelected(model);
			}
			invalidate();

			if (requestId == requestCounter && selectedIndex >= 0 && selectedIndex < model.items.size()) {
				GraphItemsLayout.Item item = model.items.get(selectedIndex);
                applySeries(item);
			}
		}

		@Override
		protected void onCancelled() {
			synchronized (Table3DView.this) {
				if (requestId == requestCounter) {
					Table3DView.this.errorInfo = new LogMessage("Timeout");
					Table3DView.this.model = this.model;
					pageCache = newPages;
					recycleOldPages();

					publish();
				} else {
					recyclePages();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			applyResult(result);
		}
	}

	/**
	 * Reports one legend item's loading. Each event reads the error from item.graphic at that
	 * moment, which after updateSeries is the replacement loader.
	 */
	private final class SeriesCallback implements LoadListener {
		GraphItemsLayout.Item item;

		SeriesCallback(GraphItemsLayout.Item item) {
			this.item = item;
		}

		@Override
		public void onLoadStarted() {
			showProgress();
		}

		@Override
		public void onMeshLoaded(Page3D page) {
			errorInfo = item.graphic.getError();
			post(new UpdateViewsRunnable());
		}

		@Override
		public void onLoadFinished() {
			errorInfo = item.graphic.getError();
			post(new UpdateViewsRunnable());
		}
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		boolean pressShown;

		/**
		 * Records the touch start. A pinned legend slides out on any touch, and the parent is
		 * asked not to steal the gesture. Returning false lets onTouchEvent continue its own
		 * handling.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			lastTouchX = (int) e.getX();
			lastTouchY = (int) e.getY();
			pressShown = false;
			if (legendController.isPinned()) {
				setAnimating(false);
				invalidate();
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (!pressShown) {
				onShowPress(e);
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			resetZoom();
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			pressShown = true;
		}
	}

	/**
	 * Drives the LegendView. A negative verticalOffset scrolls the legend up by that many pixels,
	 * the horizontal offset moves the selected item, and its own scroller animates showing and
	 * hiding, advanced by computeScroll.
	 */
	class LegendController implements GraphControls {
		int horizontalOffset;

		int verticalOffset;

		int minOffsetX;

		int startOffsetY;

		boolean visible;

		boolean pinned;

		boolean needsLayout;

		LegendView legendView;

		OverScroller scroller;

		LegendController(Context context) {
			scroller = new OverScroller(context);
		}

		@Override
		public void reset() {
			scrollToSelected(model);
		}

		void setVerticalOffset(int offset) {
			verticalOffset = offset;
			if (legendView != null)
				legendView.scrollTo(0, -offset);
		}

		/**
		 * Applies drag deltas to the start offsets. Horizontal movement is limited to 0 at the
		 * right end; to the left it stops once the item's end meets the view edge, and only if the
		 * item is wider than the view (the local named height holds this view's width). Vertical
		 * movement stays between 0 and minus the legend's height beyond its minimum.
		 */
		@Override
		public void setSize(int dw, int dh) {
			int offsetX = getHorizontalOffset();
			int offsetY = getVerticalOffset();
			if (dw < 0) {
				offsetX = Math.min(0, minOffsetX - dw);
			} else if (dw > 0) {
				int width = legendView.getChildAt(selectedIndex).getWidth();
				int height = getWidth();
				if (width > height) {
					offsetX = Math.max(-width + height, minOffsetX - dw);
				}
			}

			if (dh < 0) {
				offsetY = Math.min(0, startOffsetY - dh);
			} else if (dh > 0) {
				offsetY = Math.max(-(legendView.getHeight() - legendView.getMinHeight()), startOffsetY - dh);
			}

			if (getVerticalOffset() != offsetY) {
				setVerticalOffset(offsetY);
			}

			if (getHorizontalOffset() != offsetX) {
				setItemIndex(model.getSelectedItem(), offsetX);
			}
		}

		void attachLegend(LegendView view) {
			legendView = view;
			view.setVisibility(visible ? LegendView.VISIBLE : LegendView.GONE);
			view.setActiveBackgroundColor(activeColor);
			view.setController(this);
		}

		void setItemIndex(GraphItemsLayout.Item item, int offset) {
			horizontalOffset = offset;
			item.setModelIndex(offset);
			if (legendView != null) {
				legendView.refreshItems();
				legendView.invalidate();
			}
		}

		/**
		 * The selected item's offset returns to 0 when it fits, or right-aligns when it is wider.
		 * Vertically, if the item's top is above the current scroll position, the legend scrolls
		 * so that item is at the top; otherwise the offset stays.
		 */
		protected void scrollToSelected(GraphItemsLayout model) {
			if (legendView != null && model != null) {
				int offset = 0;
				int belowOffset = getVerticalOffset();
				View view = legendView.getChildAt(selectedIndex);
				if (view != null) {
					int currentOffsetX = getHorizontalOffset();
					int width = view.getWidth();
					if (width == 0) {
						view.measure(0, 0);
						width = view.getMeasuredWidth();
					}
					if (width < getWidth() - currentOffsetX) {
						int aboveOffset = Math.min(0, -width + getWidth());
						setItemIndex(((LegendItemView) view).getItem(), aboveOffset);
					}
					int top = view.getTop();
					// A zero top and zero height mean the item isn't laid out, so the measured
					// heights of the items above it are summed instead.
					if (top == 0 && view.getHeight() == 0) {
						// not laid out yet: sum the measured heights of the items above
						legendView.measure(0, 0);
						for (int i = 0; i < selectedIndex; i++) {
							View itemView = legendView.getChildAt(i);
							top += itemView.getMeasuredHeight();
						}
					}

					if (top < -belowOffset) {
						offset = -top;
					} else {
						offset = belowOffset;
					}
				}
				setVerticalOffset(offset);
			}
		}

		/**
		 * An unfinished animation is cut short and restored to startOffsetY first. Showing pins
		 * the legend and scrolls it in from one full height above to the current offset. Hiding
		 * scrolls from the current offset to minus the height and drops any pending MSG_LEGEND.
		 */
		void showModel(GraphItemsLayout model, boolean animate) {
			if (model != null) {
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
					setVerticalOffset(startOffsetY);
				}

				startOffsetY = getVerticalOffset();
				if (animate) {
					setVisible(true);
					setPinned(true);
					invalidateLegend();
					scrollToSelected(model);

					int height = legendView.getHeight();
					scroller.startScroll(0, -height, 0, height + getVerticalOffset());
				} else {
					int height = legendView.getHeight();
					scroller.startScroll(0, getVerticalOffset(), 0, -height - getVerticalOffset());
					handler.removeMessages(MSG_LEGEND);
				}
				ViewCompat.postInvalidateOnAnimation(Table3DView.this);
			} else {
				setVisible(animate);
			}
		}

		void setVisible(boolean visible) {
			this.visible = visible;
			if (legendView != null)
				legendView.setVisibility(visible ? LegendView.VISIBLE : LegendView.GONE);
		}

		@Override
		public boolean applyLabel(GraphItemsLayout.Item item, String convertedText) {
			if ("line0".equals(convertedText)) {
			}

			// Selecting another item deselects the old one, clears the selected key, informs the
			// listener and loads the new item's table.
			if (item.index != selectedIndex) {
				if (selectedIndex >= 0 && selectedIndex < model.items.size()) {
					GraphItemsLayout.Item selectedItem = model.items.get(selectedIndex);
					selectedItem.selected = false;
				}

				item.selected = true;
				selectedIndex = item.index;
				selectedKey = null;
				model.setSelectedIndex(selectedIndex);
				model.setSelectedKey(null);

				if (graphViewListener != null) {
					graphViewListener.onItemSelected(selectedIndex, null);
				}

				invalidateLegend();
				applySeries(item);
			}

			if (needsLayout) {
				setPinned(true);
				invalidateLegend();
				invalidate();
			}

			// The item's current offset becomes the base for the next setSize drag.
			minOffsetX = horizontalOffset = item.getModelIndex();
			startOffsetY = getVerticalOffset();
			handler.removeMessages(MSG_LEGEND);
			return true;
		}

		@Override
		public boolean applyFlag(GraphItemsLayout.Item item, boolean checked) {
			// Checking an item that isn't selected selects it through applyLabel; other changes do
			// nothing.
			if (checked && item.index != selectedIndex) {
				return applyLabel(item, null);
			}
			return true;
		}

		@Override
		public void applyValue(GraphItemsLayout.Item item, int offset) {
		}

		void applyModel(GraphItemsLayout model) {
			// The expanded state of a new model follows whether the legend is pinned.
			needsLayout = true;
			model.setExpanded(pinned);
			if (legendView != null)
				legendView.setModel(model);
		}

		/**
		 * Acts only when the state changes; it needs both the model and the attached legend view.
		 */
		void setPinned(boolean pinned) {
			if (this.pinned != pinned) {
				this.pinned = pinned;
				Table3DView.this.model.setExpanded(pinned);
				legendView.refreshItems();
				legendView.invalidate();
			}
		}

		@Override
		public boolean isReady() {
			// Pins the legend if needed, then resets the horizontal drag base to 0 and records the
			// vertical start.
			if (!isPinned()) {
				setPinned(true);
				invalidateLegend();
				invalidate();
			}
			minOffsetX = 0;
			startOffsetY = getVerticalOffset();
			handler.removeMessages(MSG_LEGEND);
			return true;
		}

		void resetOffset() {
			setVerticalOffset(0);
		}

		boolean updateScroll() {
			boolean animate = false;
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				setVerticalOffset(y);
				animate = true;
				// Once a hide animation ends fully off screen, the view is hidden and the offset
				// goes back to startOffsetY, so the next showModel starts from the saved position.
				if (scroller.isFinished() && getVerticalOffset() <= -legendView.getHeight()) {
					if (isVisible()) {
						setVisible(false);
					}
					setVerticalOffset(startOffsetY);
				}
			}
			return animate;
		}

		void invalidateLegend() {
			needsLayout = true;
			if (legendView != null) {
				legendView.refreshItems();
				legendView.invalidate();
			}
		}

		int getHorizontalOffset() {
			return horizontalOffset;
		}

		int getVerticalOffset() {
			return verticalOffset;
		}

		boolean isVisible() {
			return visible;
		}

		boolean isPinned() {
			return pinned;
		}
	}

	/**
	 * The legend divider is removed in read-only mode and restored otherwise; with no model yet,
	 * only the flag is stored.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if (model != null)
			model.setDivider(readOnly ? null : background);
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}
}
