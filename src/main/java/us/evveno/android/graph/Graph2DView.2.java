package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.ZoomButtonsController;

import java.math.BigDecimal;
import us.evveno.android.cache.BoundedCache;
import us.evveno.android.calc.base.R;
import us.evveno.android.math.DrawableStates;
import us.evveno.android.util.DisplayUtils;
import us.evveno.piecewise.MathService;
import us.evveno.graph.DisplayOptions;

public class Graph2DView extends GraphView {
	/**
	 * Every step divides 360 evenly, so a full turn splits into a whole number of steps.
	 */
	private static final int[] ANGLE_STEPS = {
		1, 2, 3,
		5, 10, 15, 30, 45,
		90, 180, 360
	};
	
	private BigDecimal stepX;
	private BigDecimal stepY;
	private float zoomX = 1;
	private float zoomY = 1;
	private int displayMode;
	private String title;
	private ZoomButtonsController zoomButtons;
	private Drawable background;
	private Drawable addIcon;
	private GestureDetector gestureDetector;
	private OverScroller scroller;
	private Graph graphModel;
	private GraphRenderer renderer;
	private GraphSettings settings2 = new GraphSettings();
	private BoundedCache settings;
	private MathService parser;
	private String[] graphTypes;
	private Rect textBounds;
	private Rect clipBounds;
	
	private DisplayMetrics displayMetrics;
	private float scaleX;
	private float scaleY;
	private float scaleX2;
	private float scaleY2;
	private float scaleX3;
	private float scaleY3;
	private int flingMinVelocity;
	private int flingMaxVelocity;
	private int touchSlop;
	private double positionX;
	private double positionY;
	private float dashGap;
	private float dashLength;
	private float pointRadius;
	private float dashOffset;
	private float defaultStep;
	private float lineTolerance;
	private float arrowSize;

	private Paint gridPaint;
	private Paint axisPaint;
	private Paint axisPaint2;
	private Paint backgroundPaint;
	private Paint labelPaint;
	private Paint fillPaint;
	private TextPaint textPaint;
	
	private int[] colors;

	private int baseColor;
	private int colorText;
	private int activeBackgroundColor;
	private int colorFillPositive;
	private int colorFillNegative;
	private int colorBackground;

	private boolean polarMode;

	private int baseDimension;
	
	private boolean rangeSet;
	
	private int scaleFactor;

	/**
	 * Initialize all the settings, components and listeners.
	 */
	protected void initViews() {
		// Order matters here: applyTheme reads scaleX and displayMetrics, so both are set first,
		// and it creates labelPaint, which is measured further down.
		Resources r = getResources();
		displayMetrics = new DisplayMetrics();
		// Work on a copy, so any density adjustment made below affects only this view and not the
		// shared Resources metrics.
		displayMetrics.setTo(r.getDisplayMetrics());
		DisplayUtils.scaleDensityForLayout(displayMetrics, r.getConfiguration());
		scaleX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
		// The vertical unit is 1.5 times the horizontal one; at density 2 that gives scaleX = 2 px
		// and scaleY = 3 px.
		scaleY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);
		
		applyTheme(r);
		
		stepX = BigDecimal.ONE;
		stepY = BigDecimal.ONE;
		zoomX = 1;
		zoomY = 1;
		scaleFactor = 10;
		// The base cell is 40 dp; applyZoom divides it by scaleFactor, so at density 2 and zoom 1,
		// scaleX3 = 80 / 10 * 1 = 8 px.
		baseDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
		scaleX2 = baseDimension;
		scaleY2 = baseDimension;
		applyZoom(zoomX, zoomY);

		settings2.gridCount = 5;
		settings2.labelCount = 0;
		// With 5 grid divisions the angle sample count is 360 / 5 = 72.
		settings2.sampleCount = 360/settings2.gridCount;
		
		dashGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, displayMetrics);
		dashLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, displayMetrics);
		pointRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, displayMetrics);
		dashOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
		defaultStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
		lineTolerance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
		arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, displayMetrics);

		textBounds = new Rect();
		labelPaint.getTextBounds("0", 0, 1, textBounds);
		
		zoomButtons = new ZoomButtonsController(this);
		zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
			}

			@Override
			public void onZoom(boolean zoomIn) {
				if (zoomIn) {
					BigDecimal stepX = getZoomInStepX();
					BigDecimal stepY = getZoomInStepY();
					// Skip the zoom when neither axis has a next step to move to.
					if (stepX != null || stepY != null) {
						// set step size
						zoomToSteps(stepX, stepY, true);
					}
				} else {
					BigDecimal stepX = getRoundedStep();
					BigDecimal stepY = getRoundedStepY();
					if (stepX != null || stepY != null) {
						// set step size
						applyStepSizes(stepX, stepY, true);
					}
				}
			}
		});
		ViewGroup.LayoutParams params = zoomButtons.getZoomControls().getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
		}
		
		Context context = getContext();
    	int color = ContextCompat.getColor(context, R.color.colorAccent);
    	// ColorStateList takes the first entry whose states match, so FOCUSED must stay ahead of
    	// DEFAULT.
    	ColorStateList cs = new ColorStateList(
    		new int[][] {DrawableStates.FOCUSED,
    			DrawableStates.DEFAULT},
    		new int[] {color, 0xff808080});

		background = DrawableCompat.wrap(ResourcesCompat.getDrawable(r, R.drawable.abc_edit_text_material, null));
		DrawableCompat.setTintList(background, cs);
		clipBounds = new Rect();
		background.getPadding(clipBounds);
		// Only the horizontal padding is doubled; the top and bottom padding is kept as is.
		clipBounds.left *= 2;
		clipBounds.right *= 2;

		addIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(r, R.drawable.ic_add_small, null));
		DrawableCompat.setTint(addIcon, color);

		renderer = new GraphRenderer(context);

		settings = new BoundedCache(20000, true);
		gestureDetector = new GestureDetector(context, new GestureHandler());
		DisplayOptions options = new DisplayOptions(DisplayOptions.OutputFormat.MATHML);
		parser = new MathService(options);
		graphTypes = r.getStringArray(R.array.graph2d_types);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		flingMinVelocity = configuration.getScaledMinimumFlingVelocity();
		flingMaxVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
		scroller = new OverScroller(context);

		// draw with a software layer
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * An axis that cannot scale in the current mode has its stored zoom reset to 1, so the field
	 * always matches the scale that is applied.
	 */
	protected void applyZoom(float zoomX, float zoomY) {
		if (settings2.isScalable(polarMode)) {
			scaleX3 = scaleX2/scaleFactor * zoomX;
			this.zoomX = zoomX;
		} else {
			scaleX3 = scaleX2/scaleFactor;
			this.zoomX = 1;
		}
		if (settings2.isYAdjustable(polarMode)) {
			scaleY3 = scaleY2/scaleFactor * zoomY;
			this.zoomY = zoomY;
		} else {
			scaleY3 = scaleY2/scaleFactor;
			this.zoomY = 1;
		}
	}

	@Override
	public void setLabel(int type, String label) {
		// The model update, redraw request and scroll are done under one lock so another thread
		// never sees the new title without the new function.
		synchronized (this) {
			displayMode = type;
			title = label;
	
			graphModel.setFunction(title);
			renderer.requestRedraw();
			renderer.scrollToSelected(graphModel);
			invalidate();
		}
	}

	/**
	 * Load the graph settings from the shared preferences.
	 * 
	 * @param p the shared preferences
	 */
	@Override
	public void loadPreferences(SharedPreferences p) {
		settings2.setShowAxes(p.getBoolean("showRoots", true));
		settings2.setShowGrid(p.getBoolean("showCriticals", true));
		settings2.setShowTicks(p.getBoolean("showIntersections", false));
		boolean lightBackground = p.getBoolean("graphLightBackground", false);
		
		// The theme is rebuilt only when the background actually changes; applyTheme reads
		// isLightBackground, so the flag is set before it runs.
		if (lightBackground != settings2.isLightBackground()) {
			settings2.setLightBackground(lightBackground);
			setBackgroundResource(lightBackground ? R.color.backgroundLight : R.color.background);
			
			applyTheme(getResources());
			renderer.applyTheme();
		}
		
		// scale
		settings2.setAutoScale(p.getBoolean("graphXYIndependentZoom", false));
		// LineStyle.valueOf is outside any try, so a stored scale type that is not a constant name
		// throws here.
		settings2.setXMode(LineStyle.valueOf(p.getString("graphXScaleType", "standard")));
		settings2.setXStep(p.getString("graphXScale", "1"));
		settings2.setYMode(LineStyle.valueOf(p.getString("graphYScaleType", "standard")));
		settings2.setYStep(p.getString("graphYScale", "1"));
		settings2.setZMode(LineStyle.valueOf(p.getString("graphRScaleType", "standard")));
		settings2.setZStep(p.getString("graphRScale", "1"));

		// range
		settings2.setRangeMin(p.getString("graphTStart", "0"));
		settings2.setRangeMax(p.getString("graphTEnd", "10"));
		settings2.setRangeStep(p.getString("graphTStep", "0.1"));

		// angle range
		String thetaStartStr = p.getString("graphThetaStart", "0");
		String thetaEndStr = p.getString("graphThetaEnd", "360");
		int gridCount = settings2.gridCount;
		// The angle range is kept in grid units. The default is 0 to 360 / 5 = 72, and "90" to
		// "270" becomes 18 to 54. Integer division truncates, so "7" becomes 1. gridCount must be
		// nonzero, because this division is outside the try.
		int start = 0, end = 360/gridCount;
		
		try {
			// A value that fails to parse keeps the default bound.
			start = Integer.parseInt(thetaStartStr)/gridCount;
		} catch (Exception e) {}
		try {
			end = Integer.parseInt(thetaEndStr)/gridCount;
		} catch (Exception e) {}
		
		// The bounds are swapped so that labelCount is never greater than sampleCount.
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		settings2.labelCount = start;
		settings2.sampleCount = end;

		try {
			String xValue = p.getString("graphStepX", "1");
			// A malformed number leaves the previous step in place.
			stepX = new BigDecimal(xValue);
		} catch (RuntimeException e) {}
		try {
			String yValue = p.getString("graphStepY", "1");
			stepY = new BigDecimal(yValue);
		} catch (RuntimeException e) {}
		try {
			positionX = Double.parseDouble(p.getString("graphPositionX", "0"));
		} catch (RuntimeException e) {}
		try {
			positionY = Double.parseDouble(p.getString("graphPositionY", "0"));
		} catch (RuntimeException e) {}
		zoomX = p.getFloat("graphZoomX", 1);
		zoomY = p.getFloat("graphZoomY", 1);
		
		polarMode = p.getBoolean("graphIsPolar", false);
		LineStyle lastXMode = LineStyle.valueOf(p.getString("graphLastXScaleType", "standard"));
		LineStyle lastYMode = LineStyle.valueOf(p.getString("graphLastYScaleType", "standard"));
		
		// Modification flags are cleared before deciding whether to reset, so the preferences just
		// loaded do not count as a change.
		settings2.consumeModified();
		
		// A scale type that has changed since the view was saved makes the stored position and
		// zoom meaningless, so the view is reset instead of restored.
		if (lastXMode != settings2.getXMode(polarMode) || lastYMode != settings2.getYMode(polarMode)) {
			resetView();
		} else {
			updateScale();
			applyZoom(zoomX, zoomY);
		}
		
		settings2.setAnimating(p.getBoolean("graphLockMove", false));
		settings2.setLocked(p.getBoolean("graphLockZoom", false));
		settings2.setXLabel(p.getString("graphMinX", null));
		settings2.setYLabel(p.getString("graphMaxX", null));
		settings2.setZLabel(p.getString("graphMinY", null));
		settings2.setTitle(p.getString("graphMaxY", null));
		// The auto range is applied only once a range has been set and the animating flag is on.
		if (rangeSet && settings2 != null && settings2.isAnimating()) {
			applyAutoRange(settings2.getXLabel(), settings2.getYLabel(), settings2.getZLabel(), settings2.getTitle());
		}
		
		settings2.setPreferences(p);
	}

	/**
	 * Apply the current theme, setting text and paint colors and paint settings.
	 * 
	 * @param r the resources (same as getResources())
	 */
	public void applyTheme(Resources r) {
		int axis2Color;
		int axisColor;
		int labelColor;
		
    	// Each call makes new Paint objects, so the renderer has to re-read its theme afterwards,
    	// as loadPreferences does.
    	if (settings2.isLightBackground()) {
    		// theme light
    		baseColor = 0xff909090;
    		colorText = 0xff181818;
    		activeBackgroundColor = 0xe4e8e8ec;
    		colorFillPositive = 0x60fbfbf9;
    		colorFillNegative = 0x90000000;
    		colorBackground = getResources().getColor(R.color.backgroundLight);

    		colors[0] = 0xff202020;
    		colors[1] = 0xff181890;
    		colors[2] = 0xff188018;
    		colors[3] = 0xff901818;
    		colors[4] = 0xff901890;
    		colors[5] = 0xff189090;
    		colors[6] = 0xff808000;
    		colors[7] = 0xff707070;
    		
    		labelColor = axisColor = 0xff404040;
    		axis2Color = 0xff707070;
    	} else {
    		// theme dark
        	baseColor = 0xff505050;
        	colorText = 0xff808080;
        	activeBackgroundColor = 0xb8181820;
        	colorFillPositive = 0x60000000;
        	colorFillNegative = 0xa0000000;
    		colorBackground = getResources().getColor(R.color.background);

        	// The dark theme makes a fresh eight-entry color array on each call.
        	colors = new int[8];
        	colors[0] = 0xffe8e8e8;
        	colors[1] = 0xff9090e8;
        	colors[2] = 0xff90e890;
        	colors[3] = 0xffe89090;
        	colors[4] = 0xffe890e8;
        	colors[5] = 0xff90e8e8;
        	colors[6] = 0xffe8e890;
        	colors[7] = 0xff909090;

			labelColor = 0xffc0c0c0;
			axisColor = 0xffc0c0c0;
        	axis2Color = 0xff989898;
    	}
		
		axisPaint2 = new Paint();
		axisPaint2.setColor(axis2Color);
		axisPaint2.setStrokeWidth(scaleX);
		axisPaint2.setAntiAlias(true);
		axisPaint2.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, displayMetrics));
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(colorBackground);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		
		textPaint = new TextPaint();
		textPaint.setColor(labelColor);
		textPaint.setStrokeWidth(scaleX);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(r.getDimension(R.dimen.legend_text_size));

		labelPaint = new Paint();
		labelPaint.setColor(colors[0]);
		labelPaint.setStrokeWidth(scaleX);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, displayMetrics));
		
		fillPaint = new Paint();
		fillPaint.setColor(colors[0]);
		fillPaint.setStrokeWidth(1);
		fillPaint.setAntiAlias(true);
		fillPaint.setPathEffect(null);
		fillPaint.setStyle(Paint.Style.FILL);
		
		gridPaint = new Paint();
		gridPaint.setColor(baseColor);
		gridPaint.setStrokeWidth(scaleX);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics));

		axisPaint = new Paint();
		axisPaint.setColor(axisColor);
		axisPaint.setStrokeWidth(scaleX);
		axisPaint.setAntiAlias(true);
		axisPaint.setTextSize(r.getDimension(R.dimen.legend_text_size) * 0.7f);
	}

	private final class HideControlsTask implements Runnable {
		@Override
		public void run() {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (errorView != null) {
				// The error view stays visible only while errorInfo holds an error.
				errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
			}

			invalidate();
		}
	}
}
