/*
 * Shows a scrollable table: a left "var" column lists inputs spaced by stepY, and each function
 * column shows values sampled from Graph2DLoader pages or, for point-list entries of type "P",
 * evaluated for each listed argument. setFunction bumps loadGeneration and runs a TableLoadTask
 * that waits for layoutReady, builds a GraphItemsLayout of header formulas and loaders, and
 * installs it with graphsById under the view's monitor only while its generation is current. Each
 * onDraw lays out the columns again and evaluates the visible rows afresh. Touch input scrolls a
 * BigInteger pixel offset, flings, resizes columns in digits, pinch-zooms through cell padding and
 * step changes, and reports header or cell selection to graphViewListener.
 */
package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ZoomButtonsController;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Node;
import us.evveno.a.function.VectorExpression;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Quantity;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.MathBoxBuilder;
import us.evveno.android.layout.OperatorNode;
import us.evveno.android.layout.OperatorStyle;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.RowStyle;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.math.FormulaLayout;
import us.evveno.android.graph.GraphItemsLayout.Item;
import us.evveno.android.calc.base.R;
import us.evveno.android.concurrent.BoundedCache;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.NumberFormatter;
import us.evveno.android.util.ScreenUtils;
import us.evveno.graph.DisplayOptions.NumberFormat2;
import us.evveno.graph.DisplayOptions.OutputFormat;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Graph2DTask.PlotType;
import us.evveno.graph.GraphBranch;
import us.evveno.graph.Page2D;
import us.evveno.graph.Page2DSet;
import us.evveno.graph.PathPoint;
import us.evveno.graph.TileGrid;
import us.evveno.mathml.MathMLFormatter;
import us.evveno.parser.Parser;
import us.evveno.parser.SymbolTable;
import us.evveno.piecewise.IntersectionCalculator;
import us.evveno.piecewise.Piecewise;

public class Table2DView extends GraphView {
    
    /**
     * Width in digits given to a function column that has no stored width yet; layoutColumns fills
     * new columnDigits slots with defaultDigits, which starts at this value.
     */
    private static final int DEFAULT_DIGITS = 12;
    private int defaultDigits = DEFAULT_DIGITS;
    
    /**
     * Every constructor ends with init, so paints, drawables, the scroller and both popup menus
     * exist before the first measure, draw or touch event reaches the view.
     */
    public Table2DView(Context context) {
        super(context);
        
        init();
    }
    
    public Table2DView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
    
    public Table2DView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        init();
    }

    /** The number of digits shown in the var column.*/
    private int valueDigits;
    /**
     * Per-column widths in digits, indexed like table.items. layoutColumns only grows the array
     * and keeps existing entries; resize drags and loadPreferences clamp entries to 6..18;
     * instance state and preferences save it.
     */
    private int[] columnDigits;
    
    /** The running index of the first row visible.*/
    private long firstRow;
    
    /** The y of first row.*/
    private int rowOriginY;
    
    /** The height of the header row.*/
    private int headerHeight;
    
    /** The height of the rendered row in points.*/
    private int rowHeight;
    
    /**
     * Pixel width of the "var" column, charWidth * (valueDigits + 2) rounded; function columns
     * begin at this x before horizontal scrolling is applied.
     */
    private int varColumnWidth;
    
    /**
     * A quarter of the text font spacing, added above and below the text of every row inside
     * rowHeight.
     */
    private int verticalInset;
    
    /**
     * Extra pixels added on both sides of every row; pinch gestures change it and it returns to 0
     * when the pinch ends, so rowHeight breathes with the gesture.
     */
    private int cellPadding;
    
    /**
     * Average width of one digit, measured from the bounds of "000"; column widths, resize hit
     * zones and resize steps are all multiples of it.
     */
    private float charWidth;
    /**
     * Sum of the var column and all function column widths; horizontal scrolling is limited to
     * contentWidth minus the view width, never below 0.
     */
    private int contentWidth;
    
    /** The widths of the function columns.*/
    private int[] columnWidths;
    
    /** The vertical scrolling offset.*/
    private BigInteger scrollOffset;

    /**
     * scrollOffset captured when a fling starts; because the scroller always starts at y 0,
     * computeScroll derives each frame's offset as this value minus the scroller's current y.
     */
    private BigInteger flingStartOffset;

    /** The horizontal scrolling offset.*/
    private int scrollX;

    /** The x of the first visible function column.*/
    private int columnOffset;
    
    /**
     * Index of the leftmost function column that still shows to the right of the var column after
     * horizontal scrolling.
     */
    private int firstColumn;
    
    /**
     * Roughly one digit plus the stroke width; used as the right margin between a value's text and
     * its column separator and in highlight bounds; setIndexColumnOffset widens it.
     */
    private int indexColumnWidth;
    

    /**
     * Set after the first onSizeChanged; TableLoadTask polls it before building, because the
     * visible row range it loads divides by rowHeight, which is 0 until layoutColumns has run.
     */
    private boolean layoutReady;
    
    /** Whether the zoom controls are enabled.*/
    private boolean zoomEnabled = true;
    
    private TextPaint textPaint;
    
    /**
     * Paint for the "var" header label, centred horizontally, and the base font size for the
     * header formulas built by TableLoadTask.
     */
    private TextPaint legendPaint;

    /**
     * A private copy of the resource display metrics whose density ScreenUtils adjusts for layout,
     * so the adjustment does not touch the shared resource metrics.
     */
    private DisplayMetrics displayMetrics;

    /** The scale factor to multiply the y variable to transform screen to world coordinates.*/
    private BigDecimal stepY;
    
    /**
     * Header cell background; its state is switched per column while drawing so the selected
     * header takes the accent tint and the others the math colour.
     */
    private Drawable cellBackground;
    /**
     * Background for editable cells in point-list mode; loaded as its own instance so its state
     * can differ from cellBackground within the same frame.
     */
    private Drawable highlightBackground;
    /**
     * Padding reported by highlightBackground, added around cell text so the text sits inside the
     * highlight box rather than on its edge.
     */
    private Rect highlightPadding;
    
    /**
     * Current column layout; TableLoadTask replaces it as a whole under the view's monitor, and it
     * stays null until the first load finishes.
     */
    private GraphItemsLayout table;
    
    /**
     * When true, point-list cells draw no highlight boxes and the header cells lose their
     * background.
     */
    private boolean readOnly;
    
    private boolean selectionChanged;
    /** An index of the currently selected column.*/
    private int selectedColumn;
    /** Selected line within the column.*/
    private int selectedLine;
    
    /**
     * Row of the selected argument in point-list mode, or -1 when a value cell is selected; valid
     * rows run 0..sequenceLength, where sequenceLength is the row used to add a new point.
     */
    private int selectedArg = -1;
    /**
     * Row of the selected value cell in point-list mode, or -1; every setter that assigns it a row
     * puts selectedArg to -1, and the reverse holds too.
     */
    private int selectedValue = -1;
    /**
     * True while the selected column is a point list (plot type P_xy with a Piecewise first
     * branch); rows then index list entries instead of multiples of stepY, and scrolling is
     * bounded.
     */
    private boolean sequenceMode;
    /**
     * Number of conditions in the selected point list's Piecewise, set by updateSequenceState.
     */
    private int sequenceLength;
    
    private PopupWindow columnMenu;
    private PopupWindow cellMenu;
    /**
     * Reference point for move deltas; after each applied scroll or resize step it is moved to the
     * current pointer so deltas stay incremental.
     */
    private int touchDownX;
    private int touchDownY;
    
    private GestureDetector gestureDetector;

    /**
     * Active loaders keyed by the model row index, with the negated index used for the second line
     * of a "T" entry; TableLoadTask snapshots it and swaps in its own map.
     */
    private SparseArray<Graph2DLoader> graphsById = new SparseArray<Graph2DLoader>();
    /**
     * Also serves as the executor that runs TableLoadTask in setFunction.
     */
    private BoundedCache evaluationCache;
    /**
     * Incremented by setFunction and refresh; a finished TableLoadTask installs its table only
     * when its own generation still equals this value, otherwise it cancels the loaders it
     * created.
     */
    private int loadGeneration;

    private int primaryColor;
    private int accentColor;
    private int mathColor;
    private Drawable overflowIcon;
    /**
     * Intrinsic size of the overflow icon, reserved at the right edge of the selected header and
     * used to hit-test taps that open the delete menu.
     */
    private int overflowHeight;
    private int overflowWidth;
    private Drawable addIcon;
    
    /**
     * Obtained on the first touch event the gesture detector does not consume and recycled on
     * ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker velocityTracker;
    private boolean scrollingX;
    private boolean scrollingY;
    /**
     * Set when a tap lands in the header so the following ACTION_UP does not treat the gesture as
     * a scroll end.
     */
    private boolean headerTapped;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Distance a finger must travel before a drag is treated as scrolling; taken from
     * ViewConfiguration and scaled to the display.
     */
    private int touchSlop;
    /**
     * Drives flings in its own y coordinate starting at 0; computeScroll translates its position
     * into scrollOffset.
     */
    private OverScroller scroller;
    
    private boolean columnResizing;
    private float resizeStartX;
    /**
     * Column being resized, or -1 for the var column.
     */
    private int resizeColumn;
    /**
     * Width in digits previewed during a resize drag, clamped to 6..18 and committed only on
     * ACTION_UP.
     */
    private int resizeDigits;

    /**
     * x of the vertical guide line that onDraw paints while a resize drag is in progress.
     */
    private float resizeX;
    
    private ZoomButtonsController zoomController;

    private boolean pinchZooming;
    
    /**
     * Vertical distance between the first two pointers when the pinch started; scaled by 1.3 or
     * 0.85 after each zoom step so the stretch factor restarts near its threshold.
     */
    private float pinchStartSpan;

    private float pointer1Y;

    private float pointer2Y;
    
    
    /**
     * Builds the popup shown from the overflow icon of the selected header. Its only action
     * reports the selected item's model column through onIndexChanged and then dismisses the
     * popup, so the listener decides what removing that entry means.
     */
    private void createDeleteMenu() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup topPanel = (ViewGroup)inflater.inflate(R.layout.copy_toolbar, null);
        
        columnMenu = new PopupWindow(topPanel);
        columnMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        columnMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup gets a background drawable built from a null bitmap, so it draws nothing of
        // its own behind the inflated toolbar.
        columnMenu.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
        columnMenu.setOutsideTouchable(true);
        columnMenu.setTouchInterceptor(null);
        columnMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topPanel.setLayoutParams(params);
        
        final Toolbar toolbar = (Toolbar)topPanel.findViewById(R.id.copy_toolbar);
        Menu menu = toolbar.getMenu();

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE,
                R.id.buttonDelete, Menu.NONE, R.string.delete_button), MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                boolean result = false;
                if (item.getItemId() == R.id.buttonDelete) {
                    if (graphViewListener != null) {
                        final Item selectedItem = table.getSelectedItem();
                        if (selectedItem != null) {
                            graphViewListener.onIndexChanged(selectedItem.column);
                        }
                    }
                    columnMenu.dismiss();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * With Gravity.TOP | Gravity.RIGHT the x offset counts from the right edge of the window. For
     * a 1080 px view at window x 0 and an icon edge x of 800, the offset is 280, so the popup's
     * right edge lands at 800.
     */
    private void showDeleteMenu(int index, float x, float y) {
        int[] location = new int[2];
        getLocationInWindow(location);
        
        columnMenu.showAtLocation(this, Gravity.TOP | Gravity.RIGHT, getWidth() - ((int)x + location[0]), location[1] + (int)y);
    }

    /**
     * The scroller is bounded to [getMaxUpScrollY, getMaxDownScrollY], so scrollOffset stays in
     * [0, (sequenceLength + 2) * rowHeight - visible height] in point-list mode; outside it the
     * bounds are about plus or minus Integer.MAX_VALUE. A fling starts only if there is room in
     * its direction: with 10 points, rowHeight 60, a client height of 900 and a header of 120 at
     * offset 0, maximum is 60, so an upward fling (negative velocity) is refused.
     */
    private void fling(int velocityY) {
        int minimum = getMaxDownScrollY();
        int maximum = getMaxUpScrollY();
        
        boolean canFling = 
                (velocityY < 0 && 0 > maximum ||
                velocityY >= 0 && 0 < minimum);
        flingStartOffset = scrollOffset;
        if (canFling) {
            scroller.fling(0, 0, 0, velocityY, 0, 0, maximum, minimum, 0, 0);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    
    /**
     * How far scrollOffset may still fall, expressed as scroller travel: the current offset in
     * point-list mode, so the offset cannot go below 0.
     */
    private int getMaxDownScrollY() {
        return sequenceMode ? scrollOffset.intValue() : Integer.MAX_VALUE;
    }

    /**
     * Negative of the distance the offset may still grow in point-list mode: visible height minus
     * sequenceLength + 2 rows plus the current offset. A positive result means all rows already
     * fit.
     */
    private int getMaxUpScrollY() {
        return sequenceMode ? getClientHeight() - headerHeight - (sequenceLength + 2) * rowHeight + scrollOffset.intValue() : -Integer.MAX_VALUE; 
    }
    
    /**
     * Builds the popup shown when the fixed plus column's header is tapped. Action 1 only
     * dismisses; action 2 hands the listener a new GraphItem of type "P" labelled "[]" through
     * onPathSelected, which buildSequenceEntry later treats as a point list.
     */
    private void createCellMenu() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup topPanel = (ViewGroup) inflater.inflate(R.layout.copy_toolbar, null);

        cellMenu = new PopupWindow(topPanel);
        cellMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        cellMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        cellMenu.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
        cellMenu.setOutsideTouchable(true);
        cellMenu.setTouchInterceptor(null);
        cellMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topPanel.setLayoutParams(params);

        final Toolbar toolbar = (Toolbar) topPanel.findViewById(R.id.copy_toolbar);
        Menu menu = toolbar.getMenu();

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE,
                1, Menu.NONE, R.string.function_text), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE,
                2, Menu.NONE, R.string.points_text), MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                case 1:
                    cellMenu.dismiss();
                    result = true;
                    break;
                case 2:
                    if (graphViewListener != null) {
                        final Item selectedItem = table.getSelectedItem();
                        if (selectedItem != null) {
                            GraphItem pathItem = new GraphItem("[]", -1);
                            pathItem.setType("P");
                            graphViewListener.onPathSelected(pathItem);
                        }
                    }
                    cellMenu.dismiss();
                    result = true;
                    break;
                }
                return result;
            }
        });
    }

    /**
     * With Gravity.CENTER_HORIZONTAL the x offset counts from the window centre: for a 1080 px
     * view at window x 0 and a tap at x 700, the offset is -540 + 700 = 160, which centres the
     * popup on the tap.
     */
    private void showCellMenu(int index, float x, float y) {
        int[] location = new int[2];
        getLocationInWindow(location);

        cellMenu.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, -getWidth() / 2 + (int)x + location[0], location[1] + (int)y);
    }
    
    /**
     * Without an EXACTLY spec the desired width is the suggested minimum plus horizontal padding,
     * capped by the spec size under AT_MOST and left uncapped under UNSPECIFIED.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = getSuggestedMinimumWidth() + getPaddingLeft() +
                          getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }
    
    /**
     * Same rule as measureWidth applied to height and vertical padding.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = getSuggestedMinimumHeight() + getPaddingTop() +
                         getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Order matters here: the scaled display metrics must exist before text sizes are resolved in
     * sp, charWidth must be measured before indexColumnWidth is derived from it, and the colours
     * must be loaded before the drawables are tinted.
     */
    void init() {
        Resources res = getResources();
        
        displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(res.getDisplayMetrics());
        ScreenUtils.scaleDensityForLayout(displayMetrics, res.getConfiguration());

        textPaint = new TextPaint();
        textPaint.setColor(mathColor);
        textPaint.setStrokeWidth(displayMetrics.density * 1.5f);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics));

        legendPaint = new TextPaint();
        legendPaint.setColor(Color.BLACK);
        legendPaint.setStrokeWidth(1.5f);
        legendPaint.setAntiAlias(true);
        legendPaint.setTextSize(res.getDimension(R.dimen.legend_text_size));
        legendPaint.setTextAlign(Paint.Align.CENTER);

        // Default step between consecutive rows; refresh and resetZoom restore the same value, and
        // loadPreferences may replace it.
        stepY = new BigDecimal("0.1");

        // Vertical scroll position in pixels at the current row height; BigInteger so that long
        // scrolls over tiny steps cannot overflow.
        scrollOffset = BigInteger.ZERO;
        scrollX = 0;
        
        // Zoom buttons reuse zoomIn and zoomOut, which move stepY along the same 1-2-5 sequence
        // that pinch gestures use.
        zoomController = new ZoomButtonsController(this);
        zoomController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
            }
            @Override
            public void onZoom(boolean zoomIn) {
                if (zoomIn) {
                    zoomIn();
                } else {
                    zoomOut();
                }
            }
        });
        ViewGroup.LayoutParams controllerParams = zoomController.getZoomControls().getLayoutParams();
        // The zoom controls are centred horizontally only when they sit in a FrameLayout, the one
        // layout type whose params carry a gravity field here.
        if (controllerParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams)controllerParams).gravity = Gravity.CENTER_HORIZONTAL;
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds("000", 0, 3, bounds);
        // Averages the digit width from the measured bounds: for bounds left 2 and right 58,
        // charWidth is 60 / 3 = 20 px.
        charWidth = (bounds.left + bounds.right) / 3.0f;
        indexColumnWidth = Math.round(charWidth + textPaint.getStrokeWidth());
        // Starts empty so layoutColumns grows it to the column count once a table exists, filling
        // each slot with defaultDigits.
        columnDigits = new int[0];

        
        
        Context context = getContext();      
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        mathColor = ContextCompat.getColor(context, R.color.mathColor);
        
        // Focused headers and cells take the accent colour; every other enabled, window-focused
        // state takes the math colour.
        ColorStateList colorList = new ColorStateList(new int[][] {
                FormulaLayout.STATE_ENABLED_FOCUSED_WINDOW_FOCUSED,
                FormulaLayout.STATE_ENABLED_WINDOW_FOCUSED
            },
            new int[] { accentColor, mathColor });
        // Wrapping through DrawableCompat lets setTintList apply the colour states on every
        // supported platform level.
        cellBackground = ResourcesCompat.getDrawable(res, R.drawable.abc_edit_text_material, null);
        cellBackground = DrawableCompat.wrap(cellBackground);
        DrawableCompat.setTintList(cellBackground, colorList);
        highlightBackground = ResourcesCompat.getDrawable(res, R.drawable.abc_edit_text_material, null);
        highlightBackground = DrawableCompat.wrap(highlightBackground);
        DrawableCompat.setTintList(highlightBackground, colorList);
        highlightPadding = new Rect();
        // The padding is read once here and reused for every highlight box drawn in drawRows.
        highlightBackground.getPadding(highlightPadding);
        addIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_add_small, null);
        addIcon = DrawableCompat.wrap(addIcon);
        DrawableCompat.setTint(addIcon, accentColor);
        overflowIcon = AppCompatResources.getDrawable(context, R.drawable.abc_ic_menu_overflow_material);
        overflowIcon = DrawableCompat.wrap(overflowIcon);
        DrawableCompat.setTint(overflowIcon, mathColor);
        // Overflow icon size is cached so drawing and hit testing use the same reserved width.
        overflowHeight = overflowIcon.getIntrinsicHeight();
        overflowWidth = overflowIcon.getIntrinsicWidth();
        
        evaluationCache = new BoundedCache(20000, true);
        
        // TableGestureListener handles double taps and taps that select headers or cells before
        // onTouchEvent's own scrolling logic runs.
        gestureDetector = new GestureDetector(getContext(), new TableGestureListener());
        
        Context ctx = getContext();
        scroller = new OverScroller(ctx);
        ViewConfiguration vc = ViewConfiguration.get(ctx);
        // Fling thresholds and touch slop come from ViewConfiguration, already scaled to the
        // display density.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        touchSlop = vc.getScaledTouchSlop();
        
        createDeleteMenu();
        createCellMenu();
    }
    
    /**
     * Posted to the UI thread when a loader finishes its work: hides the progress bar and shows
     * the error view exactly when errorInfo is set.
     */
    private final class ProgressHider implements Runnable {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(errorInfo != null? View.VISIBLE: View.GONE);
            }
            invalidate();
        }
    }
    
    /**
     * Receives loader callbacks for one column. Errors are stored as the column's labelText and
     * postInvalidate is used because the callbacks can come from a worker thread; start and finish
     * of intersections toggle the progress bar.
     */
    private final class GraphListener implements GraphIntersectionListener {

        Item column;
        
        public GraphListener(Item column) {
            this.column = column;
        }

        @Override
        public void onCurveReady(Page2D page) {
        }

        @Override
        public void onError(LogMessage info) {
            this.column.labelText = info;
            postInvalidate();
        }

        @Override
        public void onIntersectionFound(Page2D ic, Page2D page) {
        }

        @Override
        public void onIntersectionsDone() {
            post(new ProgressHider());
        }

        @Override
        public void onIntersectionsStart() {
            showProgress();
        }

        @Override
        public void onPointsReady(Page2D page) {
        }
    }
    
    /**
     * Builds a complete new GraphItemsLayout in the background. The constructor copies graphsById
     * on the calling thread, so the task reuses loaders from that snapshot even if the view's map
     * is swapped later; loaders whose input text is unchanged are carried over by row index.
     */
    private final class TableLoadTask extends AsyncTask<Void, Void, Void> {

        private final SparseArray<Graph2DLoader> oldGraphs;
        private final SparseArray<Graph2DLoader> newGraphs;
        private final List<GraphItem> rows;
        private final GraphItemsLayout newTable;
        private LogMessage error;
        private final int generation;
        final private int scale;
        
        private TableLoadTask(List<GraphItem> list, int generation, int scale) {
            this.rows = list;
            this.generation = generation;
            this.scale = scale;
            newTable = new GraphItemsLayout();
            newGraphs = new SparseArray<Graph2DLoader>();
            oldGraphs = new SparseArray<Graph2DLoader>();
            SparseArray<Graph2DLoader> currentGraphs = graphsById; 
            for (int i = 0; i < currentGraphs.size(); i++) {
                oldGraphs.put(currentGraphs.keyAt(i), currentGraphs.valueAt(i));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Polls every 100 ms until onSizeChanged has laid out rows, because getVisibleRange
            // divides by rowHeight; cancelling the task ends the wait and skips the build.
            while (!layoutReady && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                try {
                    // Header formulas are stacked, bold, not italic, in the legend font size and
                    // math colour.
                    newTable.setStacked(true);
                    newTable.setBackground(cellBackground);
                    TextStyle formatInfo = new TextStyle();
                    formatInfo.color = new Color2(mathColor);
                    formatInfo.fontSize = legendPaint.getTextSize();
                    formatInfo.italic = false;
                    formatInfo.bold = true;
                    LayoutContext context = new LayoutContext(displayMetrics, Integer.MAX_VALUE, 1);
                    IntersectionCalculator calculator = new IntersectionCalculator();
                    // Loads pages for the visible rows plus 8 extra rows above and below so short
                    // scrolls already find values.
                    long[] range = getVisibleRange(8);
                    // Every model row becomes one column, or two for a "T" entry whose second
                    // line, getLine1, gets its own column with span 1 and the negated row index as
                    // its loader key. column.column always records the position of the row in the
                    // model list.
                    for (int i = 0; i < rows.size(); i++) {
                        GraphItem function = rows.get(i);
                        int rowIndex = function.getIndex();
                        String input = function.getLabel();
                        String type = function.getType();
                        if ("P".equals(type)) {
                            Item column = buildSequenceEntry(function, formatInfo, context, calculator, range);
                            column.model = function;
                            column.column = i;
                            newTable.items.add(column);
                        } else {
                            Item column = buildFunctionEntry(input, rowIndex, formatInfo, context, calculator, range);
                            column.model = function;
                            column.column = i;
                            newTable.items.add(column);
                            
                            if ("T".equals(type)) {
                                column = buildFunctionEntry(function.getLine1(), -rowIndex, formatInfo, context, calculator, range);
                                column.model = function;
                                column.column = i;
                                column.span = 1;
                                newTable.items.add(column);
                            }
                        }
                    }
                    
                    // add a create new
                    if (maxHistorySize == 0 || maxHistorySize > rows.size()) {
                        // A plus column is added when maxHistorySize is 0 or larger than the row
                        // count, so a limit of 0 never hides it.
                        OperatorStyle operator = new OperatorStyle();
                        operator.color = new Color2(accentColor);
                        OperatorNode plusNode = new OperatorNode(operator, "+", OperatorNode.Fixity.Infix);
                        RowBox box = new RowBox(new RowStyle());
                        box.setSingleChild(plusNode);
                        box.applyScope(formatInfo);
                        box.layout(context, null);
                        
                        // If the last column has an empty label it becomes the plus column itself;
                        // otherwise a new column with an empty model and column index rows.size()
                        // is appended. fixed marks it so drawing shows no overflow icon and a
                        // header tap opens the cell menu.
                        int index = newTable.items.size();
                        Item column = index == 0? null: newTable.items.get(index - 1);
                        if (index != 0 && column.model.getLabel().length() <= 0) {
                            column.mainNodeView = box;
                            column.fixed = true;
                        } else {
                            GraphItem emptyFunction = new GraphItem("", -1);
                            column = new Item(newTable);
                            column.model = emptyFunction;
                            column.column = rows.size();
                            column.mainNodeView = box;
                            column.fixed = true;
                            newTable.items.add(column);
                        }
                    }
    
                    // The style and layout are applied to the whole table after every column has
                    // been added, so header extents used by layoutColumns cover all columns.
                    newTable.applyScope(formatInfo);
                    newTable.layout(context, null);
                    
                    // Maps the model index passed as scale, which setFunction fills from
                    // functions.getCurrentIndex(), to a layout column index, skipping second-line
                    // columns.
                    int selectedRow = getRowIndex(newTable, scale);
                    newTable.setSelectedIndex(selectedRow);
                    
                } catch (Exception e) {
                    if (!isCancelled()) {
                        e.printStackTrace();
                        error = new LogMessage(rows.toString(), e);
                    }
                } catch (StackOverflowError e) {
                    e.printStackTrace();
                    error = new LogMessage(rows.toString(), e);
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                    error = new LogMessage(rows.toString(), e);
                }
            }
            return null;
        }

        /**
         * An empty or null cell becomes an EmptyExpression placeholder, so argument and value
         * positions in the flat pair list stay aligned.
         */
        public Expression parseArg(Parser parser, String text) throws CalcException {
            return text == null || text.length() == 0? new EmptyExpression(true): parser.toExpression(parser.parse(text));
        }

        /**
         * Reuses the loader from the snapshot when its stored input equals the new input,
         * comparing nulls safely; otherwise parses the equation and creates a loader whose tile
         * size is half the loaded range. For 14 visible rows the range is 30 rows wide, so each
         * tile holds 15.
         */
        protected Item buildFunctionEntry(String input, int rowIndex, TextStyle formatInfo, LayoutContext context, IntersectionCalculator calculator, long[] range) throws IOException, XmlPullParserException {
            Graph2DLoader loader;
            Graph2DTask function;
            Item column = new Item(newTable);
            loader = oldGraphs.get(rowIndex);
            if (loader != null) {
                Graph2DTask entry = loader.getFunction();
                if (entry.input == null && input != null || entry.input != null && !entry.input.equals(input)) {
                    loader = null;
                }
            }
            if (loader == null) {
                function = calculator.parseEquation(input, AppEnvironment.createCalculatorBackend(), null);

                // The step is passed as a plain string so a small step such as 1E-7 is written
                // without an exponent.
                Graph2DOptions options = new Graph2DOptions(null, null, stepY.toPlainString(), OutputFormat.NONE);
                TileGrid grid = new TileGrid((int)(range[1] - range[0]) / 2);
                loader = new Graph2DLoader(grid, function, options, new GraphListener(column), null);
                newGraphs.put(rowIndex, loader);
            } else {
                function = loader.getFunction();
                newGraphs.put(rowIndex, loader);
            }
            column.row = rowIndex;
            column.hint = loader;
            // Returns the page set covering the range; computeColumnValues reads points from it as
            // pages finish loading.
            column.rowStyle = loader.load(range[0], range[1]);
            column.valueCell = function;
            
            // The header formula is produced by formatting the expression as MathML and building a
            // RowBox from it; a null view leaves the header empty rather than failing the load.
            String mathml = new MathMLFormatter(true).format(function.expression);
            RowBox view = new MathBoxBuilder(mathml, dictionary, null).build();
            if (view != null) {
                view.applyScope(formatInfo);
                view.layout(context, null);
            }
            column.mainNodeView = view;
            
            return column;
        }
        
        /**
         * Builds a point-list column whose expression is a flat vector [arg0, value0, arg1,
         * value1, ...]. Without a cached loader it reads stored args and values; with one and a
         * draft it patches the cached vector, and any draft discards the loader so a fresh one is
         * built.
         */
        protected Item buildSequenceEntry(GraphItem function, TextStyle formatInfo, LayoutContext context, IntersectionCalculator calculator, long[] range) throws IOException, XmlPullParserException, CalcException {
            Graph2DLoader loader;
            Graph2DTask entry;
            VectorExpression vector;
            Item column = new Item(newTable);
            CalcContext calc = AppEnvironment.createCalculatorBackend();
            int rowIndex = function.getIndex();
            loader = oldGraphs.get(rowIndex);
            List<Expression> list = new ArrayList<Expression>();
            if (loader == null) {
                Parser parser = new Parser(calc);
                String input = function.getLabel();
                List<String> args = function.getArgs();
                List<String> values = function.getValues();
                // When the model has no stored cells, they are derived by parsing the label as a
                // piecewise expression and are written back with type "P", so later loads take the
                // stored path instead of parsing again.
                if (args == null || values == null) {
                    args = new ArrayList<String>();
                    values = new ArrayList<String>();
                    Node node = parser.parse(input);
                    if (node instanceof us.evveno.a.function.Expression) {
                        Piecewise piecewise = new Piecewise((us.evveno.a.function.Expression)node, null);
                        // A failure to load cases is printed and ignored; only the conditions that
                        // were loaded produce cells.
                        try {
                            piecewise.loadCases(calc);
                        } catch (CalcException e) {
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        for (int i = 0, n = piecewise.conditionCount(); i < n; i++) {
                            Expression arg = piecewise.getCondition(i);
                            if (arg instanceof EmptyExpression) {
                                args.add("");
                            } else {
                                args.add(arg.format2(true));
                            }
                            Expression value = piecewise.getValue(i);
                            if (value instanceof EmptyExpression) {
                                values.add("");
                            } else {
                                values.add(value.format2(true));
                            }
                        }
                    }

                    function.setArgs(args);
                    function.setValues(values);
                    function.setType("P");
                }
                // Missing values pair with empty placeholders: args ["1", "2"] with values ["3"]
                // give [1, 3, 2, empty].
                if (args != null && values != null) {
                    for (int i = 0; i < args.size(); i++) {
                        list.add(parseArg(parser, args.get(i)));
                        list.add(parseArg(parser, values.size() > i? values.get(i) : null));
                    }
                }
                vector = new VectorExpression(list);
                entry = new Graph2DTask();
                entry.input = function.getLabel();
                entry.expression = vector;
                entry.vars = new HashSet<ConstantDefinition>();
                // The entry plots as P_xy with x as var1, so row values are later substituted for
                // x when cells are evaluated.
                entry.plotType = PlotType.P_xy;
                entry.var0 = new ConstantDefinition("y", null);
                entry.var1 = new ConstantDefinition("x", null);
            } else {
                entry = loader.getFunction();
                vector = (VectorExpression)entry.expression;
                String draft = function.getDraft();
                if (draft != null) {
                    list = vector.getItems();
                    Parser parser = new Parser(calc);
                    // For draft "arg3" the argument goes in slot 6; the list is padded until it
                    // has a slot 6, and when that leaves size 7 an empty value slot is added so
                    // pairs stay complete. A 4-item list ends with 8 items.
                    if (draft.startsWith("arg")) {
                        int changed = Integer.parseInt(draft.substring(3));
                        String arg = function.getArgs().get(changed);
                        Expression exprArg = parseArg(parser, arg);
                        while (list.size() <= changed * 2) {
                            list.add(new EmptyExpression(true));
                        }
                        list.set(changed * 2, exprArg);
                        if (list.size() == changed * 2 + 1) {
                            list.add(new EmptyExpression(true));
                        }
                    } else if (draft.startsWith("value")) {
                        // For draft "value2" the value goes in slot 5, padding with empty
                        // expressions until the list has that slot.
                        int changed = Integer.parseInt(draft.substring(5));
                        String value = function.getValues().get(changed);
                        Expression exprValue = parseArg(parser, value);
                        while (list.size() <= changed * 2 + 1) {
                            list.add(new EmptyExpression(true));
                        }
                        list.set(changed * 2 + 1, exprValue);
                    } else {
                        // Any other draft rebuilds the whole list from the stored args and values,
                        // filling missing values with empty placeholders.
                        List<String> args = function.getArgs();
                        List<String> values = function.getValues();
                        if (args != null && values != null) {
                            list.clear();
                            for (int i = 0; i < args.size(); i++) {
                                list.add(parseArg(parser, args.get(i)));
                                if (values.size() > i) {
                                    list.add(parseArg(parser, values.get(i)));
                                } else {
                                    list.add(new EmptyExpression(true));
                                }
                            }
                        }
                    }
                    // Dropping the loader forces the block below to build a new Piecewise and
                    // loader from the edited vector.
                    loader = null;
                }
            }
            if (loader == null) {
                // The single branch evaluates the vector as a piecewise in x; case loading errors
                // are printed and ignored here as well.
                Piecewise piecewise = new Piecewise(vector, entry.var1);
                try {
                    piecewise.loadCases(calc);
                } catch (CalcException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                entry.branches = Collections.singletonList(new GraphBranch(piecewise, null));

                Graph2DOptions options = new Graph2DOptions(null, null, stepY.toPlainString(), OutputFormat.NONE);
                TileGrid grid = new TileGrid((int)(range[1] - range[0]) / 2);
                loader = new Graph2DLoader(grid, entry, options, new GraphListener(column), null);
            }
            // Reused and new loaders alike go into the task's map, so releaseOldGraphs later keeps
            // the reused ones alive.
            newGraphs.put(rowIndex, loader);
            column.row = rowIndex;
            column.hint = loader;
            column.rowStyle = loader.load(range[0], range[1]);
            column.valueCell = entry;
            
            // The header shows at most two points: a list of three points has 6 items, so the
            // first 4 are kept and an ellipsis appended.
            if (vector.count() > 4) {
                list = new ArrayList<Expression>(vector.getItems().subList(0, 4));
                Expression ellipsis = new ConstantDefinition("\u2026", null);
                list.add(ellipsis);
                vector = new VectorExpression(list);
            }
            // The shortened vector text becomes the model's name as well as the header formula.
            function.setName(vector.format2(true));

            String mathml = new MathMLFormatter(true).format(vector);
            RowBox view = new MathBoxBuilder(mathml, dictionary, null).build();
            if (view != null) {
                view.applyScope(formatInfo);
                view.layout(context, null);
            }
            column.mainNodeView = view;
            
            return column;
        }

        /**
         * Cancels only loaders created by this task, used when its result is discarded; reused
         * loaders still belong to the installed table.
         */
        public void releaseNewGraphs() {
            for (int i = 0; i < newGraphs.size(); i++) {
                int rowIndex = newGraphs.keyAt(i);
                if (oldGraphs.get(rowIndex) == null) {
                    newGraphs.valueAt(i).cancel();
                }
            }
        }

        /**
         * Runs on the UI thread from onPostExecute, or directly from setFunction when execute
         * throws. Holding the view's monitor keeps the generation check and the swap of table,
         * graphsById and selection from interleaving with another setFunction or refresh.
         */
        protected void applyResult(Void r) {
            if (!isCancelled()) {
                synchronized (Table2DView.this) {
                    if (generation == loadGeneration) {
                        Table2DView.this.errorInfo = error;
                        Table2DView.this.table = newTable;
                        Table2DView.this.graphsById = newGraphs;
                        Table2DView.this.selectedColumn = newTable.getSelectedIndex();
                        // Cancels the loaders of the previous table that the new table did not
                        // carry over.
                        releaseOldGraphs();
                        updateViews();
                    } else {
                        releaseNewGraphs();
                    }
                }
            } else {
                onCancelled();
            }
        }

        /**
         * Counterpart of releaseNewGraphs: cancels only the snapshot loaders that the new map does
         * not reference.
         */
        public void releaseOldGraphs() {
            for (int i = 0; i < oldGraphs.size(); i++) {
                int rowIndex = oldGraphs.keyAt(i);
                if (newGraphs.get(rowIndex) == null) {
                    oldGraphs.valueAt(i).cancel();
                }
            }
        }

        /**
         * A cancelled current task still installs whatever table it has built so far, with a
         * "Timeout" error; a stale one only cancels its new loaders.
         */
        @Override
        protected void onCancelled() {
            synchronized (Table2DView.this) {
                if (generation == loadGeneration) {
                    Table2DView.this.errorInfo = new LogMessage("Timeout");
                    Table2DView.this.table = newTable;
                    Table2DView.this.graphsById = newGraphs;
                    Table2DView.this.selectedColumn = newTable.getSelectedIndex();
                    releaseOldGraphs();
                    updateViews();
                } else {
                    releaseNewGraphs();
                }
            }
        }

        @Override
        protected void onPostExecute(Void r) {
            applyResult(r);
        }
        
        /**
         * Shows or hides the error view, scrolls the selected column into view, recomputes
         * point-list state, and, when this load turned point-list mode on, reports the selected
         * cell as "valueN" or "argN".
         */
        protected void updateViews() {
            if (errorView != null) {
                errorView.setVisibility(errorInfo != null? View.VISIBLE: View.GONE);
            }
            if (table != null) {
                selectionChanged = true;
                scrollToSelected(table);
                // Captured before updateSequenceState so a switch into point-list mode can be
                // detected afterwards.
                boolean sequenceChanged = !sequenceMode;
                Item selectedItem = table.getSelectedItem();
                updateSequenceState(selectedItem);
                if (sequenceChanged && sequenceMode) {
                    if (graphViewListener != null) {
                        String name = selectedValue >= 0? "value" + selectedValue: "arg" + selectedArg;
                        graphViewListener.onItemSelected(selectedItem.column, name);
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Starts loading the table columns for the given functions.
     * @param functions the functions to show
     * @param label the selected label
     */
    @Override
    public synchronized void setFunction(ExpressionList functions, String label) {
        // Incrementing first makes any task still running stale. The item list is copied so later
        // edits to functions do not reach the background task.
        int generation = ++loadGeneration;
        List<GraphItem> items = new ArrayList<GraphItem>(functions.getItems());
        TableLoadTask task = new TableLoadTask(items, generation, functions.getCurrentIndex());
        try {
            evaluationCache.execute(task);
        } catch (RuntimeException e) {
            // When execute throws, the error is applied at once through the same path as a
            // finished task, so the view still shows errorInfo.
            task.error = new LogMessage(items.toString(), e);
            task.applyResult(null);
        }
    }
    
    /**
     * Keeps the same row at the top when padding changes: offset = remainder + whole rows * new
     * row height, where the new height is rowHeight - 2 * old + 2 * new padding. With rowHeight
     * 60, padding 0 and offset 250, padding 5 gives 10 + 4 * 70 = 290.
     */
    public void setCellPadding(int padding) {
        if (padding != cellPadding) {
            BigInteger[] divRem = scrollOffset.divideAndRemainder(BigInteger.valueOf(rowHeight));
            scrollOffset = divRem[1].add(divRem[0].multiply(BigInteger.valueOf(rowHeight - cellPadding * 2 + padding * 2)));
            cellPadding = padding;
        }
    }
    
    public void setIndexColumnOffset(int offset) {
        // The base width matches init's formula, so an offset of 0 restores the original index
        // column width.
        int newWidth = Math.round(charWidth + textPaint.getStrokeWidth()) + offset;
        if (newWidth != indexColumnWidth) {
            indexColumnWidth = newWidth;
        }
    }

    @Override
    public void setRange(int offset, int height) {
        int newBottomLine = offset + height;
        int delta = newBottomLine - bottomLine;
        if (delta != 0) {
            bottomLine = newBottomLine;
            if (sequenceMode) {
                BigInteger maximum = BigInteger.valueOf(getMaxUpScrollY());
                if (maximum.signum() > 0) {
                    scrollOffset = scrollOffset.subtract(maximum);
                    if (scrollOffset.signum() < 0) {
                        scrollOffset = BigInteger.ZERO;
                    }
                }
            } else {
                scrollOffset = scrollOffset.add(BigInteger.valueOf(delta / 2));
            }
            // Pads the zoom controls up by the bottom line so they stay above it.
            zoomController.getZoomControls().setPadding(0, 0, 0, newBottomLine);
            invalidate();
        }
    }
    
    /**
     * Recomputes all geometry for a size and table: header and row heights, the first visible row
     * and its y, the var column width, the column widths and the first visible column. Drawing,
     * hit testing and scrollToSelected all depend on these fields being current.
     */
    protected void layoutColumns(int width, int height, GraphItemsLayout newTable) {
        // At least one column slot is kept even without a table, so columnWidths is never empty.
        int itemCount = newTable == null? 1: Math.max(1, newTable.items.size());
        if (columnDigits.length < itemCount) {
            int[] oldDigits = new int[itemCount];
            Arrays.fill(oldDigits, defaultDigits);
            System.arraycopy(columnDigits, 0, oldDigits, 0, columnDigits.length);
            columnDigits = oldDigits;
        }
        // Without a table the header is sized from the legend font; otherwise from the laid-out
        // formula extent, the table's vertical padding and half the stroke width.
        if (newTable == null || itemCount <= 0) {
            headerHeight = Math.round(legendPaint.descent() * 2.0f - legendPaint.ascent());
        } else {
            float textStroke = textPaint.getStrokeWidth();
            headerHeight = Math.round(textStroke / 2.0f + (newTable.maxBottom - newTable.minTop) + newTable.getPaddingVertical());
        }
        float fontSpacing = textPaint.getFontSpacing();
        verticalInset = Math.round(fontSpacing * 0.25f);
        // With a font spacing of 40, the inset is 10 and rowHeight is 40 + 20 + 2 * cellPadding,
        // so 60 at zero padding.
        rowHeight = Math.round(fontSpacing) + 2 * verticalInset + 2 * cellPadding;
        // Rows that fit below the header plus 2 for partial rows at both ends: height 1000, header
        // 100 and rowHeight 60 give 15 + 2 = 17.
        int rowCount = (height - headerHeight) / rowHeight + 2;
        BigInteger[] divRem = scrollOffset.divideAndRemainder(BigInteger.valueOf(rowHeight));
        
        if (sequenceMode) {
            // In point-list mode row 0 starts right under the header and the offset maps directly
            // to rows; at most sequenceLength rows are counted, and the var column keeps at least
            // 5 digits.
            firstRow = divRem[0].longValue();
            rowOriginY = headerHeight - divRem[1].intValue();
            if (rowCount > sequenceLength) {
                rowCount = sequenceLength;
            }
            if (valueDigits < 5) {
                valueDigits = 5;
            }
        } else {
            firstRow = divRem[0].longValue();
            // In value mode an offset of 0 puts row 0 two rows above the middle of the view. With
            // header 100, height 1000 and rowHeight 60, rowOriginY starts at 430 and the loop
            // below steps back 6 rows to firstRow -6 and rowOriginY 70, so drawing starts at or
            // above the header.
            rowOriginY = (headerHeight + height) / 2 - 2 * rowHeight - divRem[1].intValue();
            while (rowOriginY > headerHeight) {
                --firstRow;
                rowOriginY -= rowHeight;
            }
            
            // The var column only grows: with firstRow -6 and 17 rows, maxRow is 11 and step 0.1
            // gives "1.1", so at least max(4, 4) = 4 digits. At step 1E-7 the same row gives
            // "11E-7".
            long maxRow = Math.max(Math.abs(firstRow + rowCount), Math.abs(firstRow));
            BigDecimal lastY = new BigDecimal(maxRow).multiply(stepY);
            int scale = lastY.scale();
            String lastValue = scale > 6 ? lastY.movePointRight(scale).toPlainString() + "E-" + scale: lastY.toPlainString();
            int minDigits = Math.max(lastValue.length() + 1, 4);
            if (minDigits > valueDigits) {
                valueDigits = minDigits;
            }
        }
        // Two extra characters of room: 4 digits at charWidth 20 give 120 px; a column of 12
        // digits gives 280 px.
        varColumnWidth = Math.round(charWidth * (valueDigits + 2));

        int[] newWidths = new int[itemCount];
        contentWidth = varColumnWidth;
        for (int i = 0; i < itemCount; i++) {
            newWidths[i] = Math.round(charWidth * (columnDigits[i] + 2));
            contentWidth += newWidths[i];
        }
        columnWidths = newWidths;
        
        // A shrinking table or view can leave scrollX past the new maximum, so it is pulled back
        // here.
        int maxScrollX = Math.max(contentWidth - width, 0);
        if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
        }
        
        // Skips columns whose right edge lies at or left of the var column, keeping at least the
        // last one. With var width 120, scrollX 300 and 280 px columns, column 0 ends at 100, so
        // firstColumn becomes 1 at offset 100.
        firstColumn = 0;
        columnOffset = varColumnWidth - scrollX;
        while (columnOffset + newWidths[firstColumn] <= varColumnWidth && firstColumn < itemCount - 1) {
            columnOffset += newWidths[firstColumn];
            firstColumn++;
        }
    }
 
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Layout must run before layoutReady is set, since a waiting TableLoadTask reads rowHeight
        // and firstRow as soon as the flag flips.
        layoutColumns(w, h, table);
        
        layoutReady = true;
    }
    
    /**
     * Moves stepY down the 1-2-5 sequence chosen by its last unscaled digit: 0.5 becomes 0.2, 0.2
     * becomes 0.1 and 0.1 becomes 0.05. scrollOffset grows by the same ratio so the same value
     * stays in place, for example 300 becomes 600 at 0.05. Other last digits, such as a stored
     * 0.10, leave the step unchanged.
     */
    protected void zoomIn() {
        if (stepY.scale() < 9) {
            int unscaledValue = stepY.unscaledValue().remainder(BigInteger.TEN).intValue();
            switch (unscaledValue) {
            case 1:
            case 2:
                stepY = stepY.divide(new BigDecimal(2));
                scrollOffset = scrollOffset.multiply(BigInteger.valueOf(2));
                break;
            case 5:
                stepY = stepY.divide(new BigDecimal("2.5"));
                scrollOffset = scrollOffset.multiply(BigInteger.valueOf(5)).divide(BigInteger.valueOf(2));
                break;
            default:
                break;
            }
        }
        // Zooming in stops at scale 9; zoom-out is re-enabled because any step here can be zoomed
        // back out.
        if (stepY.scale() >= 9) {
            zoomController.setZoomInEnabled(false);
        }
        zoomController.setZoomOutEnabled(true);
        // Geometry is recomputed before the loaders are rebuilt, since createGraphs reads the
        // visible range from firstRow and rowHeight.
        layoutColumns(getWidth(), getHeight(), table);
        createGraphs(table);
        invalidate();
    }

    /**
     * Recreates the graph loaders of the table columns for the current step.
     * @param newTable the new table
     */
    public synchronized void createGraphs(GraphItemsLayout newTable) {
        // Each column with a loader gets a new one for the same function at the current step,
        // loading the current visible range, and graphsById is updated under the column's row key;
        // columns without a loader, such as the plus column, are skipped.
        if (newTable != null) {
            List<Item> items = newTable.items;
            long[] range = getVisibleRange(8);
            for (int i = 0, count = items.size(); i < count; i++) {
                Item column = items.get(i);
                if (column.hint != null) {
                    column.hint.cancel();
                    Graph2DOptions options = new Graph2DOptions(null, null, stepY.toPlainString(), OutputFormat.NONE);
                    TileGrid grid = new TileGrid((int)(range[1] - range[0]) / 2);
                    Graph2DLoader newLoader = new Graph2DLoader(grid, column.hint.getFunction(), options, new GraphListener(column), null);
                    column.hint = newLoader;
                    column.rowStyle = newLoader.load(range[0], range[1]);
                    graphsById.put(column.row, newLoader);
                }
            }
        }
    }

    public synchronized void updateGraphBounds(GraphItemsLayout newTable) {
        // Keeps the existing loaders and only asks them for pages covering the new visible range;
        // called on every scroll step and fling frame.
        if (newTable != null) {
            List<Item> items = newTable.items;
            long[] range = getVisibleRange(8);
            for (int i = 0, count = items.size(); i < count; i++) {
                Item column = items.get(i);
                if (column.hint != null) {
                    column.rowStyle = column.hint.load(range[0], range[1]);
                }
            }
        }
    }
    
    /**
     * Moves stepY up the 1-2-5 sequence: 0.1 becomes 0.2, 0.2 becomes 0.5 and 0.5 becomes 1.
     * stripTrailingZeros turns 1.0 into 1 so its last digit stays 1 for the next step. The offset
     * shrinks by the same ratio with integer division, so 301 becomes 150 when 0.1 becomes 0.2.
     */
    protected void zoomOut() {
        if (stepY.scale() > -9 ) {
            int unscaledValue = stepY.unscaledValue().remainder(BigInteger.TEN).intValue();
            switch (unscaledValue) {
            case 1:
            case 5:
                stepY = stepY.multiply(new BigDecimal(2)).stripTrailingZeros();
                scrollOffset = scrollOffset.divide(BigInteger.valueOf(2));
                break;
            case 2:
                stepY = stepY.multiply(new BigDecimal("2.5")).stripTrailingZeros();
                scrollOffset = scrollOffset.multiply(BigInteger.valueOf(2)).divide(BigInteger.valueOf(5));
                break;
            default:
                break;
            }
        }
        // Zooming out stops at scale -9, a step of 1E+9 or larger.
        if (stepY.scale() <= -9) {
            zoomController.setZoomOutEnabled(false);
        }
        zoomController.setZoomInEnabled(true);
        layoutColumns(getWidth(), getHeight(), table);
        createGraphs(table);
        invalidate();
    }
    
    /**
     * Brings the selected column fully into view. With var width 120, scrollX 0, 280 px columns,
     * column 3 and a 1080 px view, the column spans 960..1240, so scrollX becomes 160; a column
     * hidden behind the var column is scrolled so its left edge meets it instead.
     */
    protected void scrollToSelected(GraphItemsLayout newTable) {
        int newScrollX = scrollX;
        int count = newTable.items.size();
        if (selectedColumn >= 0 && selectedColumn < count) {
            layoutColumns(getWidth(), getHeight(), newTable);
            
            float startX = varColumnWidth - scrollX;
            for (int i = 0; i < selectedColumn; i++) {
                startX += columnWidths[i];
            }
            float endX = startX + columnWidths[selectedColumn];
            if (startX < varColumnWidth) {
                newScrollX = scrollX - varColumnWidth + (int)startX;
            } else if (endX > getWidth()) {
                newScrollX = scrollX + (int)endX - getWidth();
            } else {
                newScrollX = scrollX;
            }
        }
        if (newScrollX != scrollX) {
            scrollX = newScrollX;
            layoutColumns(getWidth(), getHeight(), newTable);
            invalidate();
        }
    }
    
    /**
     * Returns the first and last row indices around the visible rows.
     * @param pageSize the number of extra rows on each side
     * @return the long[] containing the first and last row indices.
     */
    public long[] getVisibleRange(int pageSize) {
        // Uses the same row count as layoutColumns: with firstRow -6, 17 rows and a page size of
        // 8, the range is [-14, 19].
        int rowCount = (getHeight() - headerHeight) / rowHeight + 2;
        return new long[] { firstRow - pageSize, firstRow + rowCount + pageSize };
    }

    @Override
    public void computeScroll() {
        boolean invalidate = false;
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            scrollOffset = flingStartOffset.subtract(BigInteger.valueOf(currY));
            updateGraphBounds(table);
            invalidate = true;
        }
        if (invalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void refresh() {
        // Bumping the generation under the monitor makes any running load stale before its loaders
        // are released; the visible updates are posted so they run on the UI thread.
        synchronized (this) {
            ++loadGeneration;
            releaseGraphs();
            errorInfo = null;
            selectedColumn = 0;
            selectedLine = 0;
            stepY = new BigDecimal("0.1");
            scrollOffset = BigInteger.ZERO;
            scrollX = 0;
            post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                    if (errorView != null) {
                        errorView.setVisibility(View.GONE);
                    }
                    invalidate();
                }
            });
        }
    }

    /**
     * Cancels and discards all the graph loaders.
     */
    protected void releaseGraphs() {
        // Clearing after cancelling leaves no cancelled loader behind for a later TableLoadTask to
        // reuse.
        for (int i = 0; i < graphsById.size(); i++) {
            graphsById.valueAt(i).cancel();
        }
        graphsById.clear();
    }
    
    /**
     * Posted because loader callbacks that start progress can arrive off the UI thread.
     */
    protected void showProgress() {
        if (progressBar != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
            });
        }
    }
    
    /**
     * @return the bottomLine
     */
    @Override
    public int getBottomLine() {
        return bottomLine;
    }
    
    /**
     * @return the stepY
     */
    public BigDecimal getStepY() {
        return stepY;
    }
    
    /**
     * @return the textPaint
     */
    @Override
    public Paint getTextPaint() {
        return textPaint;
    }
    
    protected int getRowIndex(GraphItemsLayout items, int rowIndex) {
        int ndx = 0;
        for (int line = 0; line < items.items.size(); line++) {
            Item item = items.items.get(line);
            if (item.span == 0) {
                if (rowIndex == 0) {
                    break;
                }
                rowIndex--;
            }
            ndx++;
        }
        return selectedLine + ndx;
    }
    
    /**
     * Walks the column widths from firstColumn, starting at columnOffset; an x on a shared edge
     * belongs to the left column, and an x at or left of columnOffset gives -1. The returned value
     * is the item's index field, not the position in the list.
     */
    protected int columnAt(GraphItemsLayout layout, int x, int y) {
        if (columnWidths != null) {
            int offsetX = x - columnOffset;
            
            if (offsetX > 0) {
                for (int i = firstColumn; i < columnWidths.length; i++) {
                    if (offsetX >= 0 && offsetX <= columnWidths[i]) {
                        return layout.items.get(i).index;
                    }
                    offsetX -= columnWidths[i];
                }
            }
        }

        return -1;
    }

    /**
     * Calls layoutColumns first, so every frame draws with geometry matching the current size,
     * scroll and padding. The "var" label, separators and header line are drawn before clipping;
     * each column header is then drawn inside a clip that excludes the var column.
     */
    protected void drawColumns(Canvas canvas, GraphItemsLayout table) {
        List<Item> items = table == null? null: table.items;
        int itemCount = table == null? 1: items.size();
        int height = getHeight();
        int width = getWidth();
        
        layoutColumns(width, height, table);

        Paint helperPaint = new Paint(textPaint);
        helperPaint.setColor(0xffe7c3cd);
        Paint heavyPaint = new Paint(textPaint);
        heavyPaint.setColor(0xffa7a4bc);
        float r = textPaint.getStrokeWidth();
        float headerOffset;
        int paddingTop;
        // Header baseline: with no table it sits one and a half legend descents above the header
        // line; otherwise the formulas are shifted down by their top extent so they start at the
        // table's top padding.
        if (table == null || itemCount <= 0) {
            headerOffset = headerHeight - legendPaint.descent() * 1.5f;
            paddingTop = 0;
        } else {
            headerOffset = -table.minTop;
            paddingTop = table.getPaddingTop();
        }
        // draw index header
        canvas.drawText("var", varColumnWidth / 2, paddingTop + headerOffset, legendPaint);
        // draw index-function separator line
        canvas.drawLine(varColumnWidth, 0, varColumnWidth, height, helperPaint);
        // draw header separator line
        canvas.drawLine(2, headerHeight, width - 2, headerHeight, heavyPaint);
        
        // clip function column and set origin
        Rect clipRect = new Rect();
        canvas.getClipBounds(clipRect);
        clipRect.left = (int)(varColumnWidth + r);
        canvas.clipRect(clipRect);
        
        float cumulWidth = columnOffset;
        for (int i = firstColumn; i < itemCount; i++) {
            // rowWidth holds half the column width: cumulWidth advances to the column centre
            // before drawing the header and to its right edge afterwards, where the separator is
            // drawn.
            int rowWidth = columnWidths[i] / 2;
            cumulWidth += rowWidth;
            
            if (table != null) {
                if (i < items.size()) {
                    Item item = items.get(i);
                    RectF bounds = item.bounds;
                    if (bounds == null) {
                        continue;
                    }

                    FormulaLayout value = item.mainMath;
                    boolean selected = selectedColumn == item.index;
                    canvas.save();
                    
                    // The formula is centred on the column unless wider than it. For the selected
                    // column, a formula that would run into the overflow icon is shifted left so
                    // its start moves toward the column's left edge.
                    float halfWidth = Math.min(bounds.centerX(), rowWidth);
                    if (selected && halfWidth < rowWidth && rowWidth < halfWidth + overflowWidth) {
                        halfWidth = Math.min(rowWidth, halfWidth * 2 - rowWidth + overflowWidth);
                    }
                    canvas.translate(cumulWidth - halfWidth, headerOffset);
                    canvas.getClipBounds(clipRect);
                    // The selected header's clip stops short of the overflow icon so the formula
                    // never draws under it.
                    int rightEdge = (int) (halfWidth + rowWidth) - (selected? overflowWidth: 0);
                    clipRect.right = rightEdge;
                    canvas.clipRect(clipRect);
                    if (cellBackground != null) {
                        // The selected header takes the focused state, and the accent tint with
                        // it, and its formula is made editable; every other header is reset so
                        // state from a previous frame cannot stay behind.
                        if (selected) {
                            cellBackground.setState(FormulaLayout.STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                            value.setEditable(true);
                        } else {
                            cellBackground.setState(FormulaLayout.STATE_ENABLED_WINDOW_FOCUSED);
                            value.setEditable(false);
                        }
                        cellBackground.setBounds((int)bounds.left, (int)bounds.top, (int)Math.min(bounds.right, clipRect.right), (int)bounds.bottom);
                        cellBackground.draw(canvas);
                    }
                    // For the selected fixed column the formula is not drawn; the cell menu
                    // handles that column instead.
                    boolean cursorVisible = selected && item.fixed;
                    if (value != null) {
                        if (!cursorVisible) {
                            clipRect.right = rightEdge - table.getPaddingRight();
                            canvas.clipRect(clipRect);
                            canvas.translate(value.getOffsetX(), value.getOffsetY());
                            value.draw(canvas);
                        }
                    }
                    canvas.restore();
                    // Drawn after the restore, in unclipped coordinates, at the column's right
                    // edge and centred vertically in the header; fixed columns never show it.
                    if (!item.fixed && selected) {
                        int x = (int)(cumulWidth + rowWidth);
                        int y = (headerHeight - overflowHeight) / 2;
                        overflowIcon.setBounds(x - overflowWidth, y, x, y + overflowHeight);
                        overflowIcon.draw(canvas);
                    }
                }
            }
            cumulWidth += rowWidth;
            
            // Separators that would fall at or left of x 0 are not drawn.
            if (cumulWidth > 0) {
                canvas.drawLine(cumulWidth, 0, cumulWidth, height, heavyPaint);
            }
        }
    }

    /**
     * Draws the var values, grid lines and, column by column, the sampled values below the header,
     * recomputing every value for the visible rows on each frame.
     */
    protected void drawRows(Canvas canvas, GraphItemsLayout table) {
        int height = getHeight();
        int width = getWidth();
        
        // Recomputed without the point-list cap used in layoutColumns; rows past the list get null
        // from computeRowValues and draw only their grid line.
        int rowCount = Math.max((height - headerHeight) / rowHeight + 2, 0);
        int[] colWidths = columnWidths;
        
        // Baseline of the first row: ascent is negative, so subtracting it moves from the row top
        // down to the baseline, past one pixel, the padding and the inset.
        float initialY = rowOriginY - textPaint.ascent() + 1 + cellPadding + verticalInset;
        
        float r = textPaint.getStrokeWidth();

        Rect clipRect = new Rect();
        canvas.getClipBounds(clipRect);
        clipRect.top = (int)(headerHeight + r / 2);
        canvas.clipRect(clipRect);
        
        // Right alignment makes every number end at the same x, so digits line up by their last
        // character.
        textPaint.setTextAlign(Paint.Align.RIGHT);            
        textPaint.setColor(mathColor);
        
        Paint helperPaint = new Paint(textPaint);
        helperPaint.setColor(0xff7c79a4);
        // Grid lines thicken during a pinch as feedback that the row height is changing.
        if (pinchZooming) {
            helperPaint.setStrokeWidth(r / 1.5f);
        } else {
            helperPaint.setStrokeWidth(1.f);
        }

        RealNumber2[] rowValues = computeRowValues(firstRow, rowCount);
        int valueDigits = this.valueDigits;
        // Point-list arguments format with scale 2, which only decides exponent form in
        // formatDecimal; value mode uses the step's own scale.
        int scale = sequenceMode? 2: stepY.scale();
        for (int line = 0; line < rowCount; line++) {
            float indexX = varColumnWidth - charWidth;
            float lineY = initialY + line * rowHeight;
            float y = lineY + textPaint.descent() + cellPadding + verticalInset;
            canvas.drawLine(2, y, width - 2, y, helperPaint);
            
            RealNumber2 value = rowValues[line];
            long rowIdx = line + firstRow;
            if (value != null) {
                if (value instanceof DecimalNumber) {
                    BigDecimal y2 = ((DecimalNumber)value).getValue();
                    String indexStr = formatDecimal(y2, scale);
                    // In point-list mode a decimal longer than the var column switches to
                    // significant-digit form so it fits.
                    if (sequenceMode && indexStr.length() > valueDigits) {
                        indexStr = NumberFormatter.formatSignificant(y2.doubleValue(), valueDigits);
                    }
                    canvas.drawText(indexStr, indexX, lineY, textPaint);
                } else if (value instanceof Quantity) {
                    String valueStr = ((Quantity) value).format2(true);
                    canvas.drawText(valueStr, indexX, lineY, textPaint);
                } else if (value instanceof RealNumber) {
                    double y2 = ((RealNumber) value).getValue();
                    if (Double.isNaN(y2)) {
                        canvas.drawText("#", indexX, lineY, textPaint);
                    } else {
                        canvas.drawText(NumberFormatter.formatSignificant(y2, valueDigits), indexX, lineY, textPaint);
                    }
                }
            } else if (sequenceMode && rowIdx == sequenceLength && selectedArg != sequenceLength && sequenceLength < maxPointsSize) {
                textPaint.setColor(accentColor);
                canvas.drawText("+", indexX, lineY, textPaint);
                textPaint.setColor(mathColor);
            }
            
            // Editable argument boxes cover every list row plus the add row while there is room;
            // the selected argument takes the focused state.
            if (sequenceMode && !readOnly && (rowIdx < sequenceLength || rowIdx == sequenceLength && sequenceLength < maxPointsSize)) {
                if (rowIdx == selectedArg) {
                    highlightBackground.setState(FormulaLayout.STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                } else {
                    highlightBackground.setState(FormulaLayout.STATE_ENABLED_ACTIVE_WINDOW_FOCUSED);
                }
                highlightBackground.setBounds(indexColumnWidth - highlightPadding.left, (int)(lineY - textPaint.getTextSize()),
                        (int)(indexX + highlightPadding.right), (int)(lineY + textPaint.descent() + highlightPadding.bottom));
                highlightBackground.draw(canvas);
            }
        }
        
        if (table != null && table.items.size() != 0) {
            // clip rest of columns and set origin
            clipRect.left = (int)(varColumnWidth + r / 2);
            canvas.clipRect(clipRect);

            int itemCount = Math.min(table.items.size(), colWidths.length);
            // The text of column i ends indexColumnWidth before its right separator: with
            // columnOffset 120, a 280 px column and indexColumnWidth 25, text ends at 375 and the
            // separator sits at 400.
            float cumulWidth = columnOffset - indexColumnWidth;
            for (int i = firstColumn; i < itemCount; i++) {
                float indexX = cumulWidth + colWidths[i];
                
                int digitCount;
                float offsetX;
                // While a column is dragged narrower, its text shifts left by the removed digits
                // and is formatted to the previewed width: 12 digits dragged to 8 at charWidth 20
                // shift the text by 80 px.
                if (columnResizing && i == resizeColumn && resizeDigits < columnDigits[i]) {
                    offsetX = -(columnDigits[i] - resizeDigits) * charWidth;
                    digitCount = resizeDigits;
                } else {
                    offsetX = 0;
                    digitCount = columnDigits[i];
                }
                
                Item item = table.items.get(i);
                RealNumber2[] yValues = computeColumnValues(item, item.rowStyle, firstRow, rowCount, rowValues);
                // In point-list mode only the selected column shows editable boxes, and other
                // columns are drawn at half alpha.
                boolean active = sequenceMode && item == table.getSelectedItem();
                if (!sequenceMode || item == table.getSelectedItem()) {
                    textPaint.setColor(mathColor);
                } else {
                    textPaint.setAlpha(0x80);
                }
                for (int line = 0; line < rowCount; line++) {
                    float y = initialY + line * rowHeight;
                    RealNumber2 indexValue = yValues[line];
                    if (indexValue != null) {
                        canvas.drawText(formatValue(indexValue, 0, digitCount), indexX + offsetX, y, textPaint);
                    }
                    if (active && !readOnly && (line + firstRow < sequenceLength || line + firstRow == sequenceLength && sequenceLength < maxPointsSize)) {
                        if (line + firstRow == selectedValue) {
                            highlightBackground.setState(FormulaLayout.STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                        } else {
                            highlightBackground.setState(FormulaLayout.STATE_ENABLED_ACTIVE_WINDOW_FOCUSED);
                        }
                        highlightBackground.setBounds((int)(indexX - colWidths[i] + indexColumnWidth * 2 - highlightPadding.left), (int)(y - textPaint.getTextSize()),
                                (int)(indexX + offsetX + highlightPadding.right), (int)(y + textPaint.descent() + highlightPadding.bottom));
                        highlightBackground.draw(canvas);
                    }
                }
                
                cumulWidth += colWidths[i];
                
                // Each later column is clipped to start at the previous column's right separator,
                // so long text cannot overdraw its neighbour.
                clipRect.left = (int)(cumulWidth + indexColumnWidth);
                canvas.clipRect(clipRect);
            }
        }
    }

    /**
     * In point-list mode each row evaluates the matching condition of the selected list with the
     * loader's cancellation context, converted to decimal form with integers wrapped as
     * DecimalNumber; a non-numeric result shows NaN unless the cell is empty, which stays null. In
     * value mode row values are firstRow * stepY and then exact decimal sums, so firstRow -6 at
     * 0.1 gives -0.6, -0.5 and so on without binary rounding.
     */
    protected RealNumber2[] computeRowValues(long firstRow, int rowCount) {
        RealNumber2[] rowValues = new RealNumber2[rowCount];
        if (sequenceMode) {
            Item column = table.getSelectedItem();
            if (column.valueCell != null && column.valueCell.plotType == PlotType.P_xy) {
                List<GraphBranch> branches = column.valueCell.branches;
                if (branches != null && branches.size() > 0) {
                    GraphBranch branch = branches.get(0);
                    if (branch.expr instanceof Piecewise) {
                        CalcContext context = column.hint.getCancellation();
                        IntersectionCalculator calculator = new IntersectionCalculator();
                        Piecewise piecewise = (Piecewise)branch.expr;
                        for (int line = 0, n = piecewise.conditionCount(); line < rowCount; line++) {
                            long index = line + firstRow;
                            if (index >= 0 && index < n) {
                                Expression condition = piecewise.getCondition((int)index);
                                AbstractNumber value = calculator.evaluate(condition, context);
                                if (value instanceof RealNumber2) {
                                    value = NumberUtil.withFormat(value, NumberFormat2.DECIMAL);
                                    if (value instanceof IntegerNumber) {
                                        rowValues[line] = new DecimalNumber(new BigDecimal(((IntegerNumber) value).getValue()));
                                    } else if (value instanceof DecimalNumber) {
                                        rowValues[line] = (DecimalNumber) value;
                                    } else {
                                        rowValues[line] = (RealNumber2)value;
                                    }
                                } else if (!(condition instanceof EmptyExpression)) {
                                    rowValues[line] = RealNumber.NAN;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            DecimalNumber yStep = new DecimalNumber(stepY);
            RealNumber2 y0 = new DecimalNumber(new BigDecimal(firstRow).multiply(stepY));
            rowValues[0] = y0;
            for (int line = 1; line < rowCount; line++) {
                y0 = y0.add3(yStep);
                rowValues[line] = y0;
            }
        }
        return rowValues;
    }

    /**
     * The selected point list evaluates its value expression for each row with x replaced by that
     * row's argument; other columns evaluate their branch at the same arguments. Results are
     * rounded to IntersectionCalculator.MATH_CONTEXT, and non-numeric non-empty values show NaN
     * only in the selected list.
     */
    protected RealNumber2[] computeColumnValues(Item column, Page2DSet rowStyle, long firstRow, int rowCount, RealNumber2[] rowValues) {
        RealNumber2[] yValues = new RealNumber2[rowCount];
        if (sequenceMode) {
            if (column.valueCell != null) {
                List<GraphBranch> branches = column.valueCell.branches;
                if (branches != null && branches.size() > 0) {
                    GraphBranch branch = branches.get(0);
                    CalcContext context = column.hint.getCancellation();
                    IntersectionCalculator calculator = new IntersectionCalculator();
                    if (column == table.getSelectedItem()) {
                        if (column.valueCell.plotType == PlotType.P_xy && branch.expr instanceof Piecewise) {
                            Piecewise piecewise = (Piecewise)branch.expr;
                            for (int line = 0, n = piecewise.conditionCount(); line < rowCount; line++) {
                                long index = line + firstRow;
                                if (index >= 0 && index < n) {
                                    Expression valueExpr = piecewise.getValue((int)index);
                                    AbstractNumber result = calculator.evaluateSubstituted(valueExpr, context, column.valueCell.var1, rowValues[line]);
                                    result = NumberUtil.roundTo(result, IntersectionCalculator.MATH_CONTEXT);
                                    if (result instanceof RealNumber2) {
                                        yValues[line] = (RealNumber2)result;
                                    } else if (!(valueExpr instanceof EmptyExpression)) {
                                        yValues[line] = RealNumber.NAN;
                                    }
                                }
                            }
                        }
                    } else {
                        for (int line = 0; line < rowCount; line++) {
                            if (rowValues[line] != null) {
                                AbstractNumber result = calculator.evaluateSubstituted(branch.expr, context, column.valueCell.var1, rowValues[line]);
                                result = NumberUtil.roundTo(result, IntersectionCalculator.MATH_CONTEXT);
                                if (result instanceof RealNumber2) {
                                    yValues[line] = (RealNumber2)result;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // In value mode values come from loaded pages overlapping the visible rows: each point
            // of the first path goes to row round(x / step), so x 0.30000000000000004 at step 0.1
            // fills row 3. For P_xy plots a point counts only within 1e-10 of the row's exact
            // value, NaN y values are skipped, and a later point overwrites an earlier one for the
            // same row.
            double step = stepY.doubleValue();
            if (rowStyle != null) {
                boolean snapToX = column.valueCell.plotType == PlotType.P_xy;
                for (Page2D page: rowStyle) {
                    if (!page.loaded || page.paths == null || page.paths.size() == 0) {
                        continue;
                    }
                    long pageStart = page.getStart();
                    if (page.getEnd() < firstRow || pageStart > rowCount + firstRow) {
                        continue;
                    }
                    Iterable<PathPoint> points = page.paths.get(0);
                    for (PathPoint pt: points) {
                        double x = pt.x;
                        double y = pt.y;
                        long index = Math.round(x / step);
                        if (index >= firstRow && index < rowCount + firstRow) {
                            if (!snapToX || !(Math.abs(index * step - x) > 1.0e-10)) {
                                if (!Double.isNaN(y)) {
                                    yValues[(int)(index - firstRow)] = new RealNumber(y);
                                }
                            }
                        }
                    }
                }
            }
        }
        return yValues;
    }
    
    /**
     * Row index times step at that product's own scale: index 3 at step 0.1 gives "0.3".
     */
    public String formatLongValue(long value) {
        BigDecimal longValue = new BigDecimal(value).multiply(stepY);
        return formatDecimal(longValue, longValue.scale());
    }

    /**
     * Above scale 6 the value switches to an exponent one below its scale: 0.0000003, with scale
     * 7, becomes "0.3E-6". The result then gets the locale's decimal separator.
     */
    public String formatDecimal(BigDecimal value, int scale) {
        String str;
        if (scale > 6) {
            str = value.movePointRight(scale - 1).toPlainString() + "E-" + (scale - 1);
        } else {
            str = value.toPlainString();
        }
        return NumberFormatter.localizeDecimal(str);
    }
    
    /**
     * Integers and decimals longer than maxLength fall back to significant-digit form, or "###"
     * when the value overflows a double. Radian quantities print as plain numbers; other
     * quantities convert to degrees and keep one character for the degree suffix; NaN reals print
     * "#".
     */
    private String formatValue(RealNumber2 value, int precision, int maxLength) {
        String valueStr;
        
        if (value instanceof IntegerNumber) {
            BigInteger intValue = ((IntegerNumber) value).getValue();
            valueStr = intValue.toString();
            if (valueStr.length() > maxLength) {
                double doubleVale = intValue.doubleValue();
                if (Double.isInfinite(doubleVale)) {
                    valueStr = "###";
                } else {
                    valueStr = NumberFormatter.formatSignificant(Double.valueOf(doubleVale), maxLength);
                }
            }
        } else if (value instanceof DecimalNumber) {
            BigDecimal decimalValue = ((DecimalNumber)value).getValue();
            valueStr = formatDecimal(decimalValue, precision);
            if (valueStr.length() > maxLength) {
                double doubleVale = decimalValue.doubleValue();
                if (Double.isInfinite(doubleVale)) {
                    valueStr = "###";
                } else {
                    valueStr = NumberFormatter.formatSignificant(Double.valueOf(decimalValue.doubleValue()), maxLength);
                }
            }
        } else if (value instanceof Quantity) {
            Quantity qy = (Quantity) value;
            valueStr = qy.format2(true);
            if (valueStr.length() > maxLength) {
                if (qy.getMeasure() == AngleMeasure.RADIAN) {
                    valueStr = NumberFormatter.formatSignificant(NumberUtil.toDouble(qy), maxLength);
                } else {
                    valueStr = NumberFormatter.formatSignificant(NumberUtil.toDouble(AngleMeasure.DEGREE.convert(qy)), maxLength - 1) + SymbolTable.DEGREE_SUFFIX.getSymbol();
                }
            }
        } else if (value instanceof RealNumber) {
            double y2 = ((RealNumber) value).getValue();
            if (Double.isNaN(y2)) {
                valueStr = "#";
            } else {
                valueStr = NumberFormatter.formatSignificant(y2, maxLength);
            }
        } else {
            valueStr = value.format2(true);
        }
        return valueStr;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Loaders are cancelled and the zoom buttons hidden before the view leaves the window, so
        // no background work keeps posting to a detached view.
        releaseGraphs();
        
        zoomController.setVisible(false);
        
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Each pass runs inside save and restore because both change the clip and translation; the
        // resize guide is drawn last over everything.
        canvas.save();
        drawColumns(canvas, table);
        canvas.restore();

        canvas.save();
        drawRows(canvas, table);
        canvas.restore();

        if (columnResizing) {
            int height = getHeight();
            canvas.drawLine(resizeX, 0, resizeX, height, textPaint);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Fields of Table2DState map by position: step to stepY, count to scrollOffset, rows to
        // selectedColumn, columns to selectedLine and points to columnDigits, mirroring
        // onSaveInstanceState; any other state goes straight to the superclass.
        if (!(state instanceof Table2DState)) {
            super.onRestoreInstanceState(state);
        } else {
            Table2DState savedState = (Table2DState)state;
            super.onRestoreInstanceState(savedState.getSuperState());
            
            stepY = savedState.step;
            scrollOffset = savedState.count;
            selectedColumn = savedState.rows;
            selectedLine = savedState.columns;
            columnDigits = savedState.points;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Table2DState newState = new Table2DState(superState);
        newState.step = stepY;
        newState.count = scrollOffset;
        newState.rows = selectedColumn;
        newState.columns = selectedLine;
        newState.points = columnDigits;
        return newState;
    }
    
    /**
     * Handles taps: a double tap resets the zoom, and onShowPress, also called from onSingleTapUp,
     * turns a tap into a selection. The inequality checks against the current selection make the
     * second call for the same tap do nothing new.
     */
    private final class TableGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            resetZoom();
            return true;
        }
        
        @Override
        public void onShowPress(MotionEvent e) {
            GraphItemsLayout newTable = table;
            if (newTable != null) {
                int x = (int)e.getX();
                int y = (int)e.getY();
                if (x > varColumnWidth) {
                    int index = columnAt(newTable, x, y);
                    if (index != -1) {
                        Item item = newTable.getItem(index);
                        // A header tap selects that column and reports it as "valueN" or "argN" in
                        // point-list mode, "line1" for a second-line column, or null; tapping the
                        // fixed plus column also opens the cell menu.
                        if (y < headerHeight) {
                            // headers
                            if (item.index != selectedColumn) {
                                selectedColumn = item.index;
                                // The column's span becomes selectedLine, so selecting the second
                                // line of a "T" entry sets it to 1 for getRowIndex.
                                selectedLine = item.span;
                                newTable.setSelectedIndex(selectedColumn);
                                updateSequenceState(item);
                                if (graphViewListener != null) {
                                    String label = null;
                                    if (sequenceMode) {
                                        label = selectedValue >= 0? "value" + selectedValue: "arg" + selectedArg;
                                    } else if (item.span > 0) {
                                        label = "line" + item.span;
                                    }
                                    graphViewListener.onItemSelected(item.column, label);
                                }
                                selectionChanged = true;
                                if (item.fixed) {
                                    showCellMenu(selectedColumn, x, headerHeight);
                                }
                            }
                            if (selectionChanged) {
                                invalidate();
                            }
                            headerTapped = true;
                        } else {
                            if (sequenceMode && item.index == selectedColumn) {
                                // Row under the tap: with rowOriginY 120, rowHeight 60 and
                                // firstRow 0, y 250 gives (250 - 120) / 60 = 2. Only rows
                                // 0..sequenceLength, the last while room remains, can be selected.
                                int value = (int)((y - rowOriginY) / rowHeight + firstRow);
                                if (value != selectedValue && value >= 0 && (value < sequenceLength || value == sequenceLength && sequenceLength < maxPointsSize)) {
                                    selectedValue = value;
                                    selectedArg = -1;
                                    if (graphViewListener != null) {
                                        graphViewListener.onItemSelected(item.column, "value" + selectedValue);
                                    }
                                    invalidate();
                                }
                            }
                        }
                    }
                } else if (sequenceMode) {
                    // A tap on the var column in point-list mode selects the argument of that row
                    // with the same row rule and reports it as "argN".
                    int arg = (int)((y - rowOriginY) / rowHeight + firstRow);
                    if (arg != selectedArg && arg >= 0 && (arg < sequenceLength || arg == sequenceLength && sequenceLength < maxPointsSize)) {
                        selectedArg = arg;
                        selectedValue = -1;
                        if (graphViewListener != null) {
                            Item selectedItem = newTable.getSelectedItem();
                            graphViewListener.onItemSelected(selectedItem.column, "arg" + selectedArg);
                        }
                        invalidate();
                    }
                }
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onShowPress(e);
            return false;
        }
        
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        boolean moved = false;
        int action = event.getActionMasked();
        int x = (int)event.getX();
        int y = (int)event.getY();
        // When the gesture detector reports the event handled, none of the scrolling, resizing or
        // pinch handling below runs for it.
        if (!gestureDetector.onTouchEvent(event)) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                // A new touch stops any running fling so the content stays under the finger.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                // A touch below the header within one digit width of the var separator starts
                // resizing the var column, marked by resizeColumn -1.
                if (touchDownY > headerHeight && Math.abs(varColumnWidth - touchDownX) <= charWidth) {
                    columnResizing = true;
                    resizeColumn = -1;
                    resizeStartX = resizeX = varColumnWidth;
                    resizeDigits = valueDigits;
                    invalidate();
                } else if (columnWidths != null) {
                    float cumulativeX = columnOffset;
                    // Walks column right edges until they pass the touch by more than a digit
                    // width: in the header, a touch on the overflow icon of the selected non-fixed
                    // column opens the delete menu; below it, a touch within a digit width of an
                    // edge starts resizing that column.
                    for (int i = firstColumn; cumulativeX <= touchDownX + charWidth && i < columnWidths.length; i++) {
                        cumulativeX += columnWidths[i];
                        if (touchDownY <= headerHeight) {
                            if (touchDownX > cumulativeX - overflowWidth && touchDownX < cumulativeX &&
                                    !table.items.get(i).fixed && selectedColumn == i) {
                                showDeleteMenu(i, cumulativeX, headerHeight);
                                break;
                            }
                        } else if (Math.abs(cumulativeX - touchDownX) <= charWidth) {
                            columnResizing = true;
                            resizeColumn = i;
                            resizeX = cumulativeX;
                            resizeStartX = cumulativeX;
                            resizeDigits = columnDigits[i];
                            invalidate();
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels one-finger scrolling and resizing; outside point-list
                // mode it starts a pinch if the two fingers are vertically apart.
                if (scrollingX) {
                    scrollingX = false;
                    invalidate();
                }
                if (scrollingY) {
                    scrollingY = false;
                    invalidate();
                }
                if (columnResizing) {
                    columnResizing = false;
                    invalidate();
                }
                if (!pinchZooming && !sequenceMode) {
                    pinchStartSpan = Math.abs(event.getY(0) - event.getY(1));
                    if (pinchStartSpan != 0) {
                        pinchZooming = true;
                        pointer1Y = event.getY(0);
                        pointer2Y = event.getY(1);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending a pinch resets the padding and index column, so rowHeight returns to its
                // base size at the new step.
                if (pinchZooming) {
                    pinchZooming = false;
                    setCellPadding(0);
                    setIndexColumnOffset(0);
                    invalidate();
                } else if (columnResizing) {
                    columnResizing = false;
                    // The previewed width is committed to valueDigits or to the column's digits,
                    // and layout runs only when the width really changed.
                    if (resizeColumn == -1) {
                        if (resizeDigits != valueDigits) {
                            valueDigits = resizeDigits;
                            layoutColumns(getWidth(), getHeight(), table);
                        }
                    } else {
                        if (resizeDigits != columnDigits[resizeColumn]) {
                            columnDigits[resizeColumn] = resizeDigits;
                            layoutColumns(getWidth(), getHeight(), table);
                        }
                    }
                    invalidate();
                } else if (scrollingX || scrollingY) {
                    // Velocity in pixels per second, capped at the system maximum; only vertical
                    // scrolling flings, and only above the minimum fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    if (scrollingY) {
                        int velocity = (int)velocityTracker.getYVelocity();
                        if (Math.abs(velocity) > minFlingVelocity) {
                            fling(velocity);
                        }
                        scrollingY = false;
                    }
                    if (scrollingX) {
                        scrollingX = false;
                    }
                } else if (zoomEnabled && !headerTapped && !sequenceMode) {
                }
                
                if (headerTapped) {
                    headerTapped = false;
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinchZooming) {
                    pinchZooming = false;
                    setCellPadding(0);
                    setIndexColumnOffset(0);
                    invalidate();
                }
                // When one of two fingers lifts, the other becomes the new reference point, so a
                // continuing drag does not jump; (actionIndex + 1) % 2 picks the finger that
                // stays.
                if (event.getPointerCount() == 2) {
                    int pointerIndex = (event.getActionIndex() + 1) % 2;
                    touchDownX = (int)event.getX(pointerIndex);
                    touchDownY = (int)event.getY(pointerIndex);
                }
                break;
            
            case MotionEvent.ACTION_MOVE:
                int deltaX = touchDownX - x;
                int deltaY = touchDownY - y;
                if (pinchZooming) {
                    pointer1Y = event.getY(0);
                    pointer2Y = event.getY(1);
                    float span = Math.abs(pointer1Y - pointer2Y);
                    // The stretch factor scales the base row height, rowHeight without padding.
                    // Spreading past 30 percent zooms in one step and keeps the excess as padding:
                    // base 60, factor 1.4 gives 24 over a limit of 18, so padding 6, zoomIn, and
                    // pinchStartSpan grows by 1.3 so the factor restarts.
                    float factor = span / pinchStartSpan;
                    int newCellPadding = Math.round((rowHeight - cellPadding * 2) * (factor - 1));
                    if (newCellPadding != cellPadding) {
                        if (span > pinchStartSpan) {
                            float interleave = 0.3f;
                            int cellPaddingLimit = (int)((rowHeight - cellPadding * 2) * interleave);
                            if (newCellPadding > cellPaddingLimit) {
                                if (stepY.scale() < 9) {
                                    setCellPadding(Math.min(newCellPadding - cellPaddingLimit, cellPaddingLimit));
                                    zoomIn();
                                    pinchStartSpan *= 1 + interleave;
                                } else {
                                    setCellPadding(cellPaddingLimit);
                                }
                            } else {
                                setCellPadding(newCellPadding);
                            }
                        } else {
                            // Pinching together past 15 percent zooms out: base 60 and factor 0.8
                            // give -12 under a limit of -9, so padding max(-3, -9) = -3, zoomOut,
                            // and pinchStartSpan shrinks by 0.85. At either scale limit the
                            // padding simply stops at the limit.
                            float interleave = 0.15f;
                            int cellPaddingLimit = -(int)((rowHeight - cellPadding * 2) * interleave);
                            if (newCellPadding < cellPaddingLimit) {
                                if (stepY.scale() > -9) {
                                    setCellPadding(Math.max(newCellPadding - cellPaddingLimit, cellPaddingLimit));
                                    zoomOut();
                                    pinchStartSpan *= 1 - interleave;
                                } else {
                                    setCellPadding(cellPaddingLimit);
                                }
                            } else {
                                setCellPadding(newCellPadding);
                            }
                        }
                        invalidate();
                    }
                } else if (columnResizing) {
                    if (deltaX != 0) {
                        resizeX -= deltaX;
                        touchDownX = x;
                        // Digits follow the guide line: at charWidth 20, dragging left by 65 px
                        // gives 3.25, rounded to 3, so 12 digits become 9, always clamped to
                        // 6..18.
                        float dV = (resizeStartX - resizeX) / charWidth;
                        int currentDigits = resizeColumn == -1? valueDigits: columnDigits[resizeColumn];
                        resizeDigits = Math.min(18, Math.max(6, currentDigits - Math.round(dV)));
                        invalidate();
                    }
                } else {
                    if (deltaY != 0 && !scrollingY) {
                        // Vertical scrolling starts only after the touch slop, and the slop is
                        // taken off both the delta and the reference point so the content does not
                        // jump by it.
                        if (Math.abs(deltaY) >= touchSlop) {
                            scrollingY = true;
                            float s = Math.signum(deltaY) * touchSlop;
                            deltaY -= s;
                            touchDownY -= s;
                        } else {
                            deltaY = 0;
                        }
                    }
                    // Horizontal scrolling starts only while no vertical scroll is active, and
                    // only three eighths of the slop is taken off its first delta.
                    if (deltaX != 0 && !scrollingX && !scrollingY) {
                        if (Math.abs(deltaX) >= touchSlop) {
                            scrollingX = true;
                            float s = Math.signum(deltaX) * touchSlop * 3 / 8;
                            deltaX -= s;
                        } else {
                            deltaX = 0;
                        }
                    }
                    // scrollX stays within 0 and contentWidth minus the view width, and layout
                    // runs again at once so firstColumn and columnOffset follow the scroll.
                    if (scrollingX && deltaX != 0) {
                        scrollX += deltaX;
                        if (scrollX < 0) {
                            scrollX = 0;
                        } else if (scrollX > 0) {
                            int maxScrollX = Math.max(contentWidth - getWidth(), 0);
                            if (scrollX > maxScrollX) {
                                scrollX = maxScrollX;
                            }
                        }
                        touchDownX = x;
                        layoutColumns(getWidth(), getHeight(), table);
                        invalidate();
                    }
                    if (scrollingY && deltaY != 0) {
                        // Clamps the drag to the scroll bounds, which only bite in point-list
                        // mode: at offset 100 a drag of -150 becomes -100, stopping at 0, and when
                        // all rows fit a downward drag becomes 0.
                        if (deltaY < 0) {
                            int minimum = -getMaxDownScrollY();
                            deltaY = deltaY < minimum? minimum > 0? 0: minimum: deltaY;
                        } else if (deltaY > 0) {
                            int maximum = -getMaxUpScrollY();
                            deltaY = deltaY > maximum? maximum < 0? 0: maximum: deltaY;
                        }
                        if (deltaY != 0) {
                            scrollOffset = scrollOffset.add(BigInteger.valueOf(deltaY));
                        }
                        touchDownY = y;
                        // Visible rows changed, so the loaders are asked for pages covering the
                        // new range.
                        updateGraphBounds(table);
                        invalidate();
                    }
                }
                moved = true;
                break;

            default:
                break;
            }
            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
            
            // Move events are fully handled here; every other action also goes to View's own
            // handler, whose result is returned.
            if (!moved) {
                handled = super.onTouchEvent(event);
            }
        }
        return handled;
    }
    
    @Override
    public void savePreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // BigDecimal.toString may write exponent form such as 1E-7, which the BigDecimal
        // constructor in loadPreferences parses back exactly; digits are stored comma-joined, for
        // example "12,8,12".
        editor.putString("tableStepY", stepY.toString());
        if (columnDigits != null && columnDigits.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columnDigits.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(columnDigits[i]);
            }
            editor.putString("tableColumnDigits", sb.toString());
        }
        
        editor.apply();
    }
    
    @Override
    public void loadPreferences(SharedPreferences prefs) {
        // An unparsable stored step is ignored and the current step kept. The digit array is
        // replaced only when too short, so extra existing slots keep their values, and a bad entry
        // stops parsing with earlier entries already applied.
        String stepYValue = prefs.getString("tableStepY", "0.1");
        try {
            this.stepY = new BigDecimal(stepYValue);
        } catch (RuntimeException e) {
        }
        String digits = prefs.getString("tableColumnDigits", null);
        if (!TextUtils.isEmpty(digits)) {
            try {
                String[] values = digits.split(",");
                if (columnDigits.length < values.length) {
                    columnDigits = new int[values.length];
                }
                for (int i = 0; i < values.length; i++) {
                    columnDigits[i] = Math.min(18, Math.max(6, Integer.parseInt(values[i])));
                }
            } catch (RuntimeException e) {
            }
        }
    }
    
    @Override
    public void setLabel(int index, String label) {
        // Expects a loaded table. null selects the first line and "line1" the second; "argN" or
        // "valueN" select a point-list cell; other labels leave the selection fields unchanged.
        // When no label was given and the column turns out to be a point list, the listener learns
        // which cell is selected.
        if (label == null) {
            selectedLine = 0;
        } else if (label.equals("line1")) {
            selectedLine = 1;
        } else if (label.startsWith("arg")) {
            selectedArg = Integer.parseInt(label.substring(3));
            selectedValue = -1;
            selectedLine = 0;
        } else if (label.startsWith("value")) {
            selectedValue = Integer.parseInt(label.substring(5));
            selectedArg = -1;
            selectedLine = 0;
        }
        selectedColumn = getRowIndex(table, index);
        table.setSelectedIndex(selectedColumn);
        updateSequenceState(table.getSelectedItem());
        if (label == null && sequenceMode && graphViewListener != null) {
            label = selectedValue >= 0? "value" + selectedValue: "arg" + selectedArg;
            graphViewListener.onItemSelected(index, label);
        }
        invalidate();
    }
    
    public void updateSequenceState(Item column) {
        // sequenceMode and sequenceLength are set before getMaxUpScrollY is read, so the scroll
        // clamp below uses the new list length. Selections past the add row are pulled back and
        // reported: a list shrinking to 4 with argument 7 selected sends "arg4".
        sequenceMode = false;
        if (column != null && column.valueCell != null && column.valueCell.plotType == PlotType.P_xy) {
            List<GraphBranch> branches = column.valueCell.branches;
            if (branches != null && branches.size() > 0) {
                GraphBranch branch = branches.get(0);
                if (branch.expr instanceof Piecewise) {
                    Piecewise piecewise = (Piecewise)branch.expr;
                    sequenceMode = true;
                    sequenceLength = piecewise.conditionCount();
                    if (selectedArg > sequenceLength) {
                        selectedArg = sequenceLength;
                        if (graphViewListener != null) {
                            graphViewListener.onItemSelected(column.column, "arg" + selectedArg);
                        }
                    }
                    if (selectedValue > sequenceLength) {
                        selectedValue = sequenceLength;
                        if (graphViewListener != null) {
                            graphViewListener.onItemSelected(column.column, "value" + selectedValue);
                        }
                    }
                    // With neither cell selected, the first argument is selected by default.
                    if (selectedArg == -1 && selectedValue == -1) {
                        selectedArg = 0;
                    }
                    // A negative offset from value mode is reset to 0, and an offset past the end
                    // is pulled back so the last rows fill the view.
                    if (scrollOffset.signum() < 0) {
                        scrollOffset = BigInteger.ZERO;
                    } else {
                        BigInteger maximum = BigInteger.valueOf(getMaxUpScrollY());
                        if (maximum.signum() > 0) {
                            scrollOffset = scrollOffset.subtract(maximum);
                            if (scrollOffset.signum() < 0) {
                                scrollOffset = BigInteger.ZERO;
                            }
                        }
                    }
                }
            }
        }
    }

    protected void resetZoom() {
        // Ignored in point-list mode, where rows do not depend on stepY; otherwise restores step
        // 0.1 at offset 0 and rebuilds every loader for that step.
        if (!sequenceMode) {
            stepY = new BigDecimal("0.1");
            scrollOffset = BigInteger.ZERO;
            layoutColumns(getWidth(), getHeight(), table);
            createGraphs(table);
            invalidate();
        }
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * The progress bar to update and show and hide.
     * @param progressBar the progressBar to set
     */
    @Override
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Exports rowCount rows starting at minIndex. Each column with a loader gets one tile covering
     * the whole range, computed synchronously with UTF output and sampled the same way as drawing.
     * Columns without a valueCell are left out of both the heading and the rows, so fields stay
     * aligned, and rows without a var value are skipped.
     */
    public String exportCsv(ExpressionList functions, long minIndex, int rowCount) {
        BigDecimal yStep = getStepY();
        long maxRow = minIndex + rowCount;
        Graph2DOptions options = new Graph2DOptions(null, null, yStep.toPlainString(), OutputFormat.UTF);
        List<Item> columns = table.items;
        int colCount = columns.size();
        CalcContext context = AppEnvironment.createCalculatorBackend();
        IntersectionCalculator calculator = new IntersectionCalculator();
        RealNumber2[] rowValues = computeRowValues(minIndex, rowCount);
        RealNumber2[][] colValues = new RealNumber2[colCount][];
        for (int i = 0; i < colCount; i++) {
            Item column = columns.get(i);
            Graph2DLoader loader = column.hint;
            if (loader != null) {
                // compute the pages of the exported rows
                int pageSize = (int) (maxRow - minIndex);
                // One tile of pageSize rows covers the requested range, so tilesBetween returns
                // the pages computed in the loop below.
                TileGrid tileGrid = new TileGrid(pageSize);
                Page2DSet pages = tileGrid.tilesBetween(minIndex, maxRow);
                for (Page2D page: pages) {
                    calculator.computePoints(page, options, loader.getFunction(), context);
                    page.loaded = true;
                }
                colValues[i] = computeColumnValues(column, pages, minIndex, rowCount, rowValues);
            }
        }

        // True when the decimal separator is a comma, which would otherwise split a value such as
        // "0,1" into two CSV fields.
        boolean showDecimals = NumberFormatter.decimalSeparator == ',';
        
        // functions on columns
        StringBuilder sb = new StringBuilder();
        // write the headings joined by commas, first heading is "var" for the index column
        sb.append("\"var\"");
        for (int i = 0; i < colCount; i++) {
            Item column = columns.get(i);
            if (column.valueCell != null) {
                sb.append(",\"");
                sb.append(column.valueCell.input);
                sb.append("\"");
            }
        }
        sb.append('\n');
        
        // The step's scale only decides whether var values are written in exponent form, as
        // formatDecimal switches above scale 6.
        int tableScale = stepY.scale();
        // write index (X) and Y values of each column joined by commas
        for (long x = minIndex; x < maxRow; x++) {
            RealNumber2 yValue = rowValues[(int)(x - minIndex)];
            if (yValue != null) {
                // values are quoted when comma is the decimal separator
                String yStr = formatValue(yValue, tableScale, valueDigits);
                if (showDecimals) {
                    sb.append('"');
                }
                sb.append(yStr);
                if (showDecimals) {
                    sb.append('"');
                }
                for (int i = 0; i < colCount; i++) {
                    Item column = columns.get(i);
                    if (column.valueCell != null) {
                        sb.append(',');
                        RealNumber2 value = colValues[i][(int)(x - minIndex)];
                        if (value != null) {
                            // Values use each column's own digit width, so the export matches what
                            // the table shows.
                            String valueStr = formatValue(value, 0, columnDigits[i]);
                            if (showDecimals) {
                                sb.append('"');
                            }
                            sb.append(valueStr);
                            if (showDecimals) {
                                sb.append('"');
                            }
                        }
                    }
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Configures the view to be either editable or read-only.
     * 
     * @param readOnly  whether the view is to be read-only, or read-write.
     */
    public void setReadOnly(boolean readOnly) {
        // Read-only removes the header cell background at once; drawRows reads the flag on the
        // next draw to hide the editable boxes.
        this.readOnly = readOnly;
        if (table != null) {
            table.setBackground(readOnly? null: cellBackground);
        }
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }
    
}
