package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.OverScroller;
import android.widget.ZoomButtonsController;

import java.math.BigDecimal;
import us.evveno.android.calc.base.R;
import us.evveno.android.lib.RangeValidator;
import us.evveno.android.lib.ValidityListener;
import us.evveno.android.util.NumberFormatter;

/**
 * A view for drawing coordinate systems and function graphs
 * 
 */
public class Graph2DView extends GraphView {
	private static final int[] ANGLE_STEPS = new int[] { 1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360 };

	private Graph2DIntersector currentPlot;
	private Drawable background;
	private GraphData graphModel;
	private SparseArray<Graph2DLoader> overlays = new SparseArray<Graph2DLoader>();
	private BigDecimal stepX, stepY;
	private long dragOffsetX, dragOffsetY, downTime, endTime;
	private double positionX, positionY;
	private float zoomX = 1, zoomY = 1;
	private boolean dedupeMarkers, collectXIntercepts, collectYIntercepts, highlightXMarker, highlightYMarker, autoScaleDirty;
	private int angleHandlePos;
	private int touchSlop, flingMinVelocity, flingMaxVelocity;
	private float zoomDrawX, zoomDrawY;
	private boolean scaling, touched;
	private int activePointer;
	private boolean polarMode;
	private boolean readOnly;
	private boolean animating, flingingX;
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private GraphRenderer renderer;
	private ZoomButtonsController zoomButtons;
	private GestureDetector gestureDetector;
	private int measurementMode, centerX, centerY;
	private int scaleFactor;
	private float scaleX3, scaleY3;
	private int downX, downY;
	private float pinchDistance;
	private GraphSettings settings2 = new GraphSettings();
	private boolean rangeSet;
	private String title;
	private float lineTolerance;
	private int colorIndex;

	/**
	 * Posted so the progress bar can be shown from any thread.
	 */
	protected void showLoading() {
		if (progressBar != null)
			post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
	}
	
	private final class HideControlsTask implements Runnable {
		@Override
		public void run() {
			// The error view stays visible only while errorInfo is set.
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (errorView != null)
				errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
			invalidate();
		}		
	}

	public void showDomainDialog() {
		Context ctx = getContext();
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.set_domain_menu);
		builder.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View domainLayout = inflater.inflate(R.layout.set_domain, null);
		final CheckBox lockMoveBox = (CheckBox) domainLayout.findViewById(R.id.domainLockMove);
		lockMoveBox.setChecked(settings2.isAnimating());
		final CheckBox lockZoomBox = (CheckBox) domainLayout.findViewById(R.id.domainLockZoom);
		lockZoomBox.setChecked(settings2.isLocked2());

		// Bounds come back as sample indices: [0] min x, [1] max x, [2] min y, [3] max y. Each is
		// divided by scaleFactor below, so scaleFactor must be nonzero here.
		long[] dimensions = computeSampleBounds(0, 0);

		double min, max;
		boolean degreeX, degreeY;
		boolean logarithmicX, logarithmicY;
		boolean readOnlyX;
		boolean readOnlyY;
		double stepInRadiansX = getMajorStepXD();
		double stepInRadiansY = getMajorStepYD();
		if (polarMode) {
			GraphScale xMode = settings2.getXMode(polarMode);
			degreeX = xMode.isDegrees();
			logarithmicX = xMode.isLogarithmic();
			readOnlyX = !settings2.isXAdjustable(polarMode) || logarithmicX;
			if (degreeX) {
				// Steps are held in radians and shown in degrees, e.g. PI/4 is shown as 45.
				stepInRadiansX *= 180 / Math.PI;
				stepInRadiansY *= 180 / Math.PI;
			}
			// In polar mode both axes follow the x scale and the y maximum cannot be edited
			readOnlyY = true;
			degreeY = degreeX;
			logarithmicY = logarithmicX;
		} else {
			GraphScale xMode = settings2.getXMode(polarMode);
			logarithmicX = xMode.isLogarithmic();
			readOnlyX = !settings2.isXAdjustable(polarMode) || logarithmicX;
			degreeX = xMode.isDegrees();
			if (degreeX) {
				stepInRadiansX *= 180 / Math.PI;
			}
			GraphScale yMode = settings2.getYMode(polarMode);
			logarithmicY = yMode.isLogarithmic();
			readOnlyY = !settings2.isYAdjustable2(polarMode) || logarithmicY;
			degreeY = yMode.isDegrees();
			if (degreeY) {
				stepInRadiansY *= 180 / Math.PI;
			}
		}

		final EditText minXField = (EditText) domainLayout.findViewById(R.id.domainMinX);
		// Linear axes give step * index / scaleFactor, e.g. step 1, index -500, scaleFactor 100
		// gives -5. Logarithmic axes give step ^ (index / scaleFactor), e.g. step 10, index 200
		// gives 100.
		min = logarithmicX ? Math.pow(stepInRadiansX, dimensions[0] / (double) scaleFactor) : stepInRadiansX * dimensions[0]
				/ (double) scaleFactor;
		minXField.setText(NumberFormatter.formatSignificant(Double.valueOf(min), 6));
		if (logarithmicX)
			minXField.setEnabled(false);
		final EditText maxXField = (EditText) domainLayout.findViewById(R.id.domainMaxX);
		max = logarithmicX ? Math.pow(stepInRadiansX, dimensions[1] / (double) scaleFactor) : stepInRadiansX * dimensions[1]
				/ (double) scaleFactor;
		maxXField.setText(NumberFormatter.formatSignificant(Double.valueOf(max), 6));
		if (readOnlyX)
			maxXField.setEnabled(false);
		final EditText minYField = (EditText) domainLayout.findViewById(R.id.domainMinY);
		min = logarithmicY ? Math.pow(stepInRadiansY, dimensions[2] / (double) scaleFactor) : stepInRadiansY * dimensions[2]
				/ (double) scaleFactor;
		minYField.setText(NumberFormatter.formatSignificant(Double.valueOf(min), 6));
		if (logarithmicY)
			minYField.setEnabled(false);
		final EditText maxYField = (EditText) domainLayout.findViewById(R.id.domainMaxY);
		max = logarithmicY ? Math.pow(stepInRadiansY, dimensions[3] / (double) scaleFactor) : stepInRadiansY * dimensions[3]
				/ (double) scaleFactor;
		maxYField.setText(NumberFormatter.formatSignificant(Double.valueOf(max), 6));
		if (readOnlyY)
			maxYField.setEnabled(false);

		builder.setNegativeButton(R.string.cancel_button, null);
		final boolean finalDegreeX = degreeX;
		final boolean finalDegreeY = degreeY;
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = settings2.getPreferences().edit();
				boolean wasAnimating = settings2.isAnimating();
				boolean animate = lockMoveBox.isChecked();
				if (wasAnimating != animate) {
					settings2.setAnimating(animate);
					edit.putBoolean("graphLockMove", animate);
				}
				boolean wasLocked2 = settings2.isLocked2();
				boolean lock = lockZoomBox.isChecked();
				if (wasLocked2 != lock) {
					settings2.setLocked(lock);
					edit.putBoolean("graphLockZoom", lock);
				}
				String minX = minXField.getText().toString();
				// Degree input is turned back into a radian string before it is compared and
				// stored, e.g. 90 becomes "1.5707963267948966".
				if (finalDegreeX)
					minX = Double.toString(parseNumber(minX) * Math.PI / 180);
				// The range is saved only while the move lock box is checked. applyAutoRange below
				// still uses the entered values either way.
				if (animate && !minX.equals(settings2.getXLabel())) {
					settings2.setXLabel(minX);
					edit.putString("graphMinX", minX);
				}
				String maxX = maxXField.getText().toString();
				if (finalDegreeX)
					maxX = Double.toString(parseNumber(maxX) * Math.PI / 180);
				if (animate && !maxX.equals(settings2.getYLabel())) {
					settings2.setYLabel(maxX);
					edit.putString("graphMaxX", maxX);
				}
				String minY = minYField.getText().toString();
				if (finalDegreeY)
					minY = Double.toString(parseNumber(minY) * Math.PI / 180);
				if (animate && !minY.equals(settings2.getZLabel())) {
					settings2.setZLabel(minY);
					edit.putString("graphMinY", minY);
				}
				String maxY = maxYField.getText().toString();
				if (finalDegreeY)
					maxY = Double.toString(parseNumber(maxY) * Math.PI / 180);
				if (animate && !maxY.equals(settings2.getTitle())) {
					settings2.setTitle(maxY);
					edit.putString("graphMaxY", maxY);
				}
				// apply() writes the preferences asynchronously. The view is updated from the
				// local strings, not from the stored ones.
				edit.apply();

				applyAutoRange(minX, maxX, minY, maxY);
				refreshGraphData(graphModel);
				invalidate();
			}
		});
		builder.setView(domainLayout);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The positive button only exists once the dialog is shown, so this lookup must stay after
		// show().
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		final RangeValidator xPairValidator, yPairValidator;
		// Only editable pairs get a validator. A null validator counts as valid in the listener.
		xPairValidator = readOnlyX ? null : new RangeValidator(minXField, maxXField);
		yPairValidator = readOnlyY ? null : new RangeValidator(minYField, maxYField);
		ValidityListener enableListener = new ValidityListener() {
			@Override
			public void onValidityChanged(boolean newValidity) {
				// Enabling OK needs both pairs valid, while one invalid pair is enough to disable
				// it.
				if (newValidity) {
					if ((xPairValidator == null || xPairValidator.isValid()) && (yPairValidator == null || yPairValidator.isValid()))
						okButton.setEnabled(true);
				} else
					okButton.setEnabled(false);
			}
		};
		if (!readOnlyX)
			xPairValidator.setValidityListener(enableListener);
		if (!readOnlyY)
			yPairValidator.setValidityListener(enableListener);
	}

	protected void resetPan() {
		positionX = 0;
		positionY = 0;
		resetView();

		refreshGraphData(graphModel);
		invalidate();
	}
	
	/**
	 * Each loader is cancelled before the array is cleared so none keeps running. Clearing
	 * currentPlot makes the touch handlers skip intercept scheduling.
	 */
	protected void clearOverlays() {
		for (int i = 0; i < overlays.size(); ++i) {
			overlays.valueAt(i).cancel();
		}
		overlays.clear();
		if (currentPlot != null) {
			currentPlot.cancel();
			currentPlot = null;
		}
	}

	@Override
	public void refresh() {
		++colorIndex;
		clearOverlays();
		errorInfo = null;
		positionX = 0;
		positionY = 0;
		polarMode = false;
		autoScaleDirty = false;
		measurementMode = 0;
		title = null;
		renderer.resetScroll();
		resetView();

		// The control changes are posted so they run on the UI thread after the reset above.
		post(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				if (errorView != null)
					errorView.setVisibility(View.GONE);
				invalidate();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		clearOverlays();
		
		// The zoom controls are hidden before detaching so their window does not outlive the view.
		zoomButtons.setVisible(false);

		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean adjusting = renderer.isLocked();

		if (adjusting) {
			drawAxes(canvas);
			drawGraph(canvas, graphModel);
		} else {
			drawAxes(canvas);
			drawGraph(canvas, graphModel);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The parent must be a ViewGroup that holds the legend view.
		ViewGroup root = (ViewGroup) getParent();
		renderer.attachLegend((LegendView) root.findViewById(R.id.legend));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States of another type go to the superclass unchanged.
		if (!(state instanceof GraphSavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			GraphSavedState savedState = (GraphSavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());

			// Fields are read back from the same slots onSaveInstanceState writes them to. Both
			// methods must change together.
			stepX = savedState.xMin;
			stepY = savedState.xMax;
			positionX = savedState.scaleX;
			positionY = savedState.scaleY;
			collectXIntercepts = savedState.axesVisible;
			collectYIntercepts = savedState.gridVisible;
			autoScaleDirty = savedState.curvesVisible;
			downTime = savedState.startTime;
			endTime = savedState.endTime;
			angleHandlePos = savedState.sampleCount;
			dedupeMarkers = savedState.labelsVisible;
			measurementMode = savedState.selectedCurve;
			title = savedState.title;
			zoomX = savedState.strokeWidth;
			zoomY = savedState.textSize;
			renderer.setScrollY(savedState.height);
			// Zoom is reapplied only after both zoom factors are restored.
			applyZoom(zoomX, zoomY);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		GraphSavedState savedState = new GraphSavedState(superState);

		savedState.xMin = this.stepX;
		savedState.xMax = this.stepY;
		savedState.scaleX = this.positionX;
		savedState.scaleY = this.positionY;
		savedState.axesVisible = this.collectXIntercepts;
		savedState.gridVisible = this.collectYIntercepts;
		savedState.curvesVisible = this.autoScaleDirty;
		savedState.startTime = this.downTime;
		savedState.endTime = this.endTime;
		savedState.sampleCount = this.angleHandlePos;
		savedState.labelsVisible = this.dedupeMarkers;
		savedState.selectedCurve = this.measurementMode;
		savedState.title = this.title;
		savedState.strokeWidth = this.zoomX;
		savedState.textSize = this.zoomY;
		savedState.width = renderer.getScrollX();
		savedState.height = renderer.getScrollY();

		return savedState;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The drawing centre leaves out the bottom strip, e.g. h 800 and bottomLine 100 give
		// centerY 350.
		centerX = w / 2;
		centerY = (h - bottomLine) / 2;
		rangeSet = true;

		// With the move lock on, the saved range is reapplied on every size change. Otherwise the
		// points are only recomputed for the new size.
		if (settings2 != null && settings2.isAnimating()) {
			applyAutoRange(settings2.getXLabel(), settings2.getYLabel(), settings2.getZLabel(), settings2.getTitle());
			refreshGraphData(graphModel);
		} else
			updatePoints(graphModel);
	}

	@SuppressLint("ClickableViewAccessibility")
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		final int action = event.getActionMasked();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// Events the gesture detector consumes never reach the velocity tracker or the state
		// machine below.
		if (gestureDetector.onTouchEvent(event)) {
			handled = true;
		} else {
			handled = false;
			if (velocityTracker == null)
				velocityTracker = VelocityTracker.obtain();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				if (!scroller.isFinished())
					scroller.forceFinished(true);

				long zeroX = getZeroX();
				long zeroY = getZeroY();
				if (collectXIntercepts) {
					// e.g. downTime 3, scaleX3 40, zeroX 200 puts the marker at 320, so a touch at
					// 325 with a tolerance of 10 grabs it and dragOffsetX becomes 120.
					float iX = downTime * scaleX3 + zeroX;
					if (Math.abs(iX - x) <= lineTolerance) {
						highlightXMarker = true;
						dragOffsetX = Math.round(iX - zeroX);
						invalidate();
					}
				}
				// A y marker is only grabbed when the x marker was not.
				if (collectYIntercepts && !highlightXMarker) {
					float iY = endTime * scaleY3 + zeroY;
					if (Math.abs(iY - y) <= lineTolerance) {
						highlightYMarker = true;
						dragOffsetY = Math.round(iY - zeroY);
						invalidate();
					}
				}
				if (autoScaleDirty) {
					activePointer = sideOfPoint(x, y);
					if (activePointer != 0) {
						dragOffsetX = Math.round(x - zeroX);
						dragOffsetY = Math.round(y - zeroY);
						invalidate();
					}
				}
				// In polar mode only the angle handle can be grabbed, and the axis checks below
				// are skipped.
				if (polarMode) {
					// Touching the positive x axis grabs the angle handle
					if (Math.abs(zeroY - y) <= lineTolerance && x - zeroX > 0) {
						autoScaleDirty = true;
						angleHandlePos = 0;
						activePointer = 1;
						dragOffsetX = Math.round(x - zeroX);
						dragOffsetY = Math.round(y - zeroY);
						invalidate();
					}
					break;
				}
				// A touch on the vertical axis starts a new x marker at 0.
				if (Math.abs(zeroX - x) <= lineTolerance) {
					collectXIntercepts = true;
					downTime = 0;
					highlightXMarker = true;
					dragOffsetX = 0;
					invalidate();
					break;
				}
				if (!highlightXMarker && Math.abs(zeroY - y) <= lineTolerance) {
					collectYIntercepts = true;
					endTime = 0;
					highlightYMarker = true;
					dragOffsetY = 0;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int dX = downX - x;
				int dY = downY - y;
				if (scaling || touched)
					handleDrag(event);
				else {
					if (highlightXMarker) {
						// dX is downX - x, so dragging right lowers dX and raises the value. E.g.
						// dragOffsetX 120 and a 40 px drag right with scale 40 gives 160 / 40 = 4.
						long xi = Math.round((dragOffsetX - dX) / scaleX3);
						// Intercepts are rescheduled only when the rounded value changes, not on
						// every move event.
						if (xi != downTime) {
							collectXIntercepts = true;
							downTime = xi;
							if (currentPlot != null) {
								double xd = getInterceptXD();
								currentPlot.scheduleXIntercepts(xd);
							}
							invalidate();
						}
					} else if (highlightYMarker) {
						long yi = Math.round((dragOffsetY - dY) / scaleY3);
						if (yi != endTime) {
							collectYIntercepts = true;
							endTime = yi;
							if (currentPlot != null) {
								double yd = getInterceptYD();
								currentPlot.scheduleYIntercepts(yd);
							}
							invalidate();
						}
					} else if (activePointer != 0) {
						long xi = Math.round((dragOffsetX - dX) / scaleX3);
						long yi = Math.round((dragOffsetY - dY) / scaleY3);
						// A pointer on side -1 mirrors the vector so the angle is measured from
						// the opposite side.
						if (activePointer == -1) {
							xi = -xi;
							yi = -yi;
						}
						// Screen y grows downward, hence -yi. The angle in degrees is divided by
						// gridCount and rounded, e.g. xi 1, yi -1 gives 45 degrees, and gridCount
						// 15 gives 3.
						int newPos = (int) Math.round((Math.atan2(-yi, xi) / Math.PI * 180) / settings2.gridCount);
						if (newPos != angleHandlePos) {
							autoScaleDirty = true;
							angleHandlePos = newPos;
							invalidate();
						}
					} else if (!settings2.isAnimating()) {
						// Panning on an axis starts only once that axis moves at least touchSlop
						// pixels. The slop is then taken off so the graph does not jump, e.g. slop
						// 8 and dX 20 leave dX 12 and move downX by 8.
						if (dX != 0 && !flingingX) {
							if (Math.abs(dX) >= touchSlop) {
								flingingX = true;
								float shift = Math.signum(dX) * touchSlop;
								dX = (int) (dX - shift);
								downX = (int) (downX - shift);
							} else
								dX = 0;
						}
						if (dY != 0 && !animating) {
							if (Math.abs(dY) >= touchSlop) {
								animating = true;
								float shift = Math.signum(dY) * touchSlop;
								dY = (int) (dY - shift);
								downY = (int) (downY - shift);
							} else
								dY = 0;
						}
						if ((animating && dY != 0) || (flingingX && dX != 0)) {
							if (dX != 0)
								positionX += dX / scaleX3;
							if (dY != 0)
								positionY += dY / scaleY3;
							// The applied delta is consumed so the next move event is measured
							// from here.
							downX -= dX;
							downY -= dY;
							updatePoints(graphModel);
							invalidate();
						}
					}
				}
				handled = true;
				break;
			// A second finger ends any marker, handle or pan drag before a pinch can begin.
			case MotionEvent.ACTION_POINTER_DOWN:
				if (highlightXMarker) {
					highlightXMarker = false;
					invalidate();
				}
				if (highlightYMarker) {
					highlightYMarker = false;
					invalidate();
				}
				if (activePointer != 0) {
					activePointer = 0;
					invalidate();
				}
				if (flingingX)
					flingingX = false;
				if (animating)
					animating = false;
				if (!scaling && !touched && settings2.isAdjustable(polarMode)) {
					float x1 = event.getX(0);
					float x2 = event.getX(1);
					float y1 = event.getY(0);
					float y2 = event.getY(1);
					// Both pointers exist at ACTION_POINTER_DOWN. A zero distance would later
					// divide the scale, so no pinch starts.
					pinchDistance = (float) Math.hypot(x2 - x1, y2 - y1);
					if (pinchDistance != 0f) {
						if (!polarMode && settings2.isYAdjustable2()) {
							// The pinch angle decides which axes are scaled
							double slope = Math.atan2(Math.abs(y2 - y1), Math.abs(x2 - x1)) / Math.PI * 180;
							if (slope <= 22.5) {
								scaling = settings2.isScalable(false);
								touched = false;
							} else if (slope < 67.5) {
								scaling = settings2.isScalable(false);
								touched = settings2.isYAdjustable(false);
							} else {
								scaling = false;
								touched = settings2.isYAdjustable(false);
							}
						} else {
							scaling = settings2.isScalable(polarMode);
							touched = settings2.isYAdjustable(polarMode);
						}
						zoomButtons.setVisible(false);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (scaling)
					scaling = false;
				if (touched)
					touched = false;
				if (highlightXMarker) {
					highlightXMarker = false;
					invalidate();
				}
				if (highlightYMarker) {
					highlightYMarker = false;
					invalidate();
				}
				if (activePointer != 0) {
					activePointer = 0;
					invalidate();
				}
				if (event.getPointerCount() == 2) {
					// With two pointers, the one staying down has the other index. The pan origin
					// is moved to it so panning goes on without a jump.
					final int index = (event.getActionIndex() + 1) % 2;
					downX = (int) event.getX(index);
					downY = (int) event.getY(index);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (highlightXMarker) {
					highlightXMarker = false;
					if (currentPlot != null) {
						double xd = getInterceptXD();
						currentPlot.scheduleXIntercepts(xd);
					}
					invalidate();
				}
				if (highlightYMarker) {
					highlightYMarker = false;
					if (currentPlot != null) {
						double yd = getInterceptYD();
						currentPlot.scheduleYIntercepts(yd);
					}
					invalidate();
				}
				if (activePointer != 0) {
					activePointer = 0;
					invalidate();
				}
				if (flingingX || animating) {
					// Velocity is in pixels per second, capped at flingMaxVelocity. A fling starts
					// if either axis exceeds the minimum.
					velocityTracker.computeCurrentVelocity(1000, flingMaxVelocity);
					int initialXVelocity = (int) velocityTracker.getXVelocity();
					int initialYVelocity = (int) velocityTracker.getYVelocity();
					if ((Math.abs(initialYVelocity) > flingMinVelocity) || (Math.abs(initialXVelocity) > flingMinVelocity)) {
						startFling(initialXVelocity, initialYVelocity);
					}
					flingingX = false;
					animating = false;
				}
				if (scaling)
					scaling = false;
				if (touched)
					touched = false;
				// The tracker is released and set to null, so the event is not added to it below.
				// The next gesture obtains a new one.
				velocityTracker.recycle();
				velocityTracker = null;
				break;
			default:
				break;
			}
			if (velocityTracker != null)
				velocityTracker.addMovement(event);
			if (!handled)
				handled = super.onTouchEvent(event);
		}
		return handled;
	}

	public void resetView() {
		long zeroX = getZeroX();
		long zeroY = getZeroY();
		stepX = BigDecimal.ONE;
		stepY = BigDecimal.ONE;
		zoomX = 1;
		zoomY = 1;
		resetScale();
		// The pan position is computed from the origin read before resetScale ran.
		positionX = (centerX - zeroX) / scaleX3;
		positionY = (centerY - zeroY) / scaleY3;
		// Each zoom button stays enabled while either axis can still zoom that way.
		if (!canZoomInX() && !canZoomInY())
			zoomButtons.setZoomInEnabled(false);
		else
			zoomButtons.setZoomInEnabled(true);
		if (!canZoomOutX() && !canZoomOutY())
			zoomButtons.setZoomOutEnabled(false);
		else
			zoomButtons.setZoomOutEnabled(true);
	}

	protected void resetScale() {
		initSteps();
		updateStepScale();
		applyZoom(1, 1);
	}

	/**
	 * Sets the major steps to the defaults of the current axis scales.
	 */
	protected void initSteps() {
		// In polar mode both steps follow the x scale. Degree and radian scales both start at 45,
		// and an unlisted scale leaves the steps unchanged.
		if (polarMode) {
			GraphScale xMode = settings2.getXMode(polarMode);
			switch (xMode) {
			case standard:
			case fixed:
				stepX = BigDecimal.ONE;
				stepY = BigDecimal.ONE;
				break;
			case logarithmic:
				stepX = BigDecimal.TEN;
				stepY = BigDecimal.TEN;
				break;
			case degrees:
			case radians:
				stepX = BigDecimal.valueOf(45L);
				stepY = BigDecimal.valueOf(45L);
				break;
			default:
				break;
			}
		} else {
			GraphScale xMode = settings2.getXMode(polarMode);
			switch (xMode) {
			case standard:
			case fixed:
				stepX = BigDecimal.ONE;
				break;
			case logarithmic:
				stepX = BigDecimal.TEN;
				break;
			case degrees:
			case radians:
				stepX = BigDecimal.valueOf(45L);
				break;
			default:
				break;
			}
			GraphScale yMode = settings2.getYMode(polarMode);
			switch (yMode) {
			case standard:
			case fixed:
				stepY = BigDecimal.ONE;
				break;
			case logarithmic:
				stepY = BigDecimal.TEN;
				break;
			case degrees:
			case radians:
				stepY = BigDecimal.valueOf(45L);
				break;
			default:
				break;
			}
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		// Read-only graphs have no background.
		if (graphModel != null)
			graphModel.setBackground(readOnly ? null : background);
	}
}
