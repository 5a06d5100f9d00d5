package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.math.BigDecimal;

/**
 * Draws the axes, grid and labels of a two-dimensional graph in Cartesian or polar mode.
 */
public class Graph2DView extends GraphView {

    private GraphSettings settings2 = new GraphSettings();
    private float density;
    private DisplayMetrics displayMetrics;

    private float zoomX = 1f, zoomY = 1f;
    private boolean polarMode;
    private float scaleX2, scaleY2, scaleX3, scaleY3;
    private long downTime;
    private long baseOffset;
    private int angleHandlePos;
    private BigDecimal stepX, stepY;
    private boolean collectXIntercepts,
            collectYIntercepts,
            highlightXMarker,
            highlightYMarker,
            autoScaleDirty;
    private int baseColor, colorText;
    private int activePointer;
    private boolean dedupeMarkers;

    private int[] colors;
    private Rect textBounds;
    private Paint axisPaint2, labelPaint, gridPaint;
    private float dashLength;

    /**
     * zeroX and zeroY are the origin's screen position and may lie outside the view. zeroX2 and
     * zeroY2 are copies clamped to the view, used for the axis lines and labels.
     */
    protected void drawAxes(Canvas canvas) {
        // Tick half-length: 4 dp in pixels.
        float length5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics);
        boolean bxAxis = true, bxLabel = true, byAxis = true;
        int width = getWidth();
        int height = getHeight();
        int left = 0, right = width + left;
        int top = 0;
        int bottom = height - bottomLine + top;
        long zeroX = getZeroX();
        long zeroY = getZeroY();
        int zeroX2, zeroY2, labelY;

        // check x axis
        if (zeroY < top) {
            // Origin above the view: the x axis is pinned to the top edge and neither arrow is
            // drawn.
            bxAxis = bxLabel = byAxis = false;
            zeroY2 = top;
        }
        else if (zeroY > bottom - bottomLineHeight) {
            // Origin below the band above the bottom strip: the x axis is pinned to that band's
            // top, and the x arrow and label are hidden while the y arrow stays.
            bxAxis = bxLabel = false;
            zeroY2 = bottom - bottomLineHeight;
        }
        else {
            zeroY2 = (int) zeroY;
        }
        // textBounds.top is negative (above the baseline), so subtracting it puts the label's top
        // 1.5 density below the axis; if that falls into the bottom band, labels go above the axis
        // instead.
        labelY = (int) (zeroY2 + (density * 3 / 2) - textBounds.top);
        if (labelY > bottom - bottomLineHeight) {
            labelY = (int) (zeroY2 - (density * 3 / 2));
        }

        // check y axis
        if (zeroX < left) {
            // Origin left of the view: the y axis is pinned to the left edge and the y arrow is
            // hidden.
            byAxis = false;
            zeroX2 = left;
        }
        else if (zeroX > right) {
            // Origin right of the view: the y axis is pinned to the right edge and both arrows are
            // hidden.
            bxAxis = bxLabel = byAxis = false;
            zeroX2 = right;
        }
        else {
            zeroX2 = (int) zeroX;
        }
        // Y labels end density·4/3 left of the y axis; when that would cross the left edge, they
        // start the same distance right of it, left-aligned.
        int labelX = (int) (zeroX2 - (density * 4 / 3) - textBounds.right);
        boolean labelsRight = true;
        if (labelX < left) {
            labelsRight = false;
            labelX = (int) (zeroX2 + (density * 4 / 3));
        }

        // Grid dashes are 20% of dashLength and gaps 80%.
        float[] intervals = new float[] {
                dashLength * 0.2f, dashLength * 0.8f
        };

        /* Draw X axis. */
        if (polarMode) {
            // In polar mode only the positive half of the x axis is solid; the negative half is
            // dashed.
            canvas.drawLine(zeroX, zeroY2, right, zeroY2, axisPaint2);
            // The phase comes from the origin's x, so the dash pattern is anchored at the origin
            // and moves with it when the view pans, instead of being anchored at the left edge.
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroX - dashLength / 2f));
            canvas.drawLine(left, zeroY2, zeroX, zeroY2, gridPaint);
        }
        else {
            canvas.drawLine(left, zeroY2, right, zeroY2, axisPaint2);
        }

        /* Draw Y axis. */
        if (polarMode) {
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroY - dashLength / 2f));
            canvas.drawLine(zeroX2, top, zeroX2, bottom, gridPaint);
            // lbot is how far the 45° line can run down-left from the origin before it meets the
            // left or bottom edge; rbot is the same up-right toward the right or top edge.
            long lbot = Math.min(zeroX - left, bottom - zeroY);
            long rbot = Math.min(right - zeroX, zeroY - top);
            // The diagonal starts lbot pixels left of and below the origin, so the origin lies
            // lbot·√2 along the line, and the phase uses that length. Example: zeroX 100, zeroY
            // 300, bottom 500 give lbot 100, a start at (0, 400), and the origin about 141 px
            // along.
            gridPaint.setPathEffect(new DashPathEffect(intervals, (float) (-lbot * Math.sqrt(2) - dashLength / 2f)));
            canvas.drawLine(zeroX - lbot, zeroY + lbot, zeroX + rbot, zeroY - rbot, gridPaint);
            // Same as above for the other diagonal, up-left and down-right.
            long ltop = Math.min(zeroX - left, zeroY - top);
            long rtop = Math.min(right - zeroX, bottom - zeroY);
            gridPaint.setPathEffect(new DashPathEffect(intervals, (float) (-ltop * Math.sqrt(2) - dashLength / 2f)));
            canvas.drawLine(zeroX - ltop, zeroY - ltop, zeroX + rtop, zeroY + rtop, gridPaint);
        }
        else {
            canvas.drawLine(zeroX2, top, zeroX2, bottom, axisPaint2);
        }

        /* Draw X arrow. */
        if (bxAxis) {
            canvas.drawLine(right, zeroY2, right - density, zeroY2 - density, axisPaint2);
            canvas.drawLine(right, zeroY2, right - density, zeroY2 + density, axisPaint2);
            Rect bounds = new Rect();
            String text = polarMode ? "r" : "x";
            axisPaint2.getTextBounds(text, 0, 1, bounds);
            // The axis name is right-aligned at the right edge.
            canvas.drawText(text, width - bounds.right + left, labelY, axisPaint2);
        }

        /* Draw Y arrow. */
        if (byAxis && !polarMode) {
            canvas.drawLine(zeroX2, top, zeroX2 + density, top + density, axisPaint2);
            canvas.drawLine(zeroX2, top, zeroX2 - density, top + density, axisPaint2);
            Rect bounds = new Rect();
            axisPaint2.getTextBounds("y", 0, 1, bounds);
            // Subtracting bounds.top puts the top of "y" at the view's top edge.
            canvas.drawText("y", labelX , top - bounds.top, axisPaint2);
        }

        Rect minusRect = new Rect();
        axisPaint2.getTextBounds("-", 0, 1, minusRect);

        if (!polarMode) {
            GraphScale xMode = settings2.getXMode(polarMode);
            GraphScale yMode = settings2.getYMode(polarMode);

            /* *********************************************************************************
             * Draw x axis labels.                                                             *
             ***********************************************************************************/
            BigDecimal labelValue = stepX;

            double xdrawStep = scaleX2 * zoomX;
            // cx counts the steps from the origin to the left edge. xtimes is the first tick index
            // at or right of that edge, never below 1, so the origin gets no tick label. Example:
            // zeroX -250 and step 100 give cx 2.5 and xtimes 3, so the first tick is at x 50,
            // labelled 3·stepX.
            double cx = (left - zeroX) / xdrawStep;
            long xtimes = Math.max(1, (long) (cx + 1));
            if (xtimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(xtimes));
            }
            else if (xtimes == 0) {
                if (xMode.isLogarithmic() && yMode.isLogarithmic()) {
                    labelValue = BigDecimal.ONE;
                }
                else if (!xMode.isLogarithmic() && !yMode.isLogarithmic()) {
                    labelValue = BigDecimal.ZERO;
                }
                else {
                    xtimes = 1;
                }
            }

            // For logarithmic, degrees, radians and fixed modes, the label is built as text from
            // the step and index and passed to formatLabel. Other modes leave suffix null and
            // format labelValue. Fixed mode spaces ticks scaleX2 apart, ignoring zoomX.
            String suffix = null;
            switch (xMode) {
                case logarithmic:
                    suffix = stepX.toPlainString() + "^";
                    break;
                case degrees:
                    suffix = stepX.toPlainString() + "°*";
                    break;
                case radians:
                    suffix = stepX.toPlainString() + "/180π*";
                    break;
                case fixed:
                    xdrawStep = scaleX2;
                    suffix = "(" + settings2.getStep(polarMode) + ")*";
                    break;
            }

            // When the x arrow is drawn, ticks stop density pixels short of the right edge so they
            // do not run into it.
            int stopRight = bxLabel ? (int) (right - density) : right;
            // textGap is how many character widths fit between two ticks, at least 1.
            // textBounds.right serves as the width of one character throughout.
            int textGap = (int) Math.max(Math.round(xdrawStep / textBounds.right), 1);
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroY - dashLength / 2f));
            float x = (float) (zeroX + xtimes * xdrawStep);
            while (x < stopRight) {
                canvas.drawLine(x, top, x, bottom, gridPaint);
                String label;
                if (suffix == null) {
                    label = formatDecimal(labelValue, 3);
                }
                else {
                    label = formatLabel(suffix + xtimes, 3, xMode.isLogarithmic());
                }
                // Only every n-th tick gets a label, where n = label length / textGap + 1; the
                // rest get half-height ticks. Example: textGap 3 and label "1.25" give n = 2, so
                // labels fall on even indices.
                if (xtimes % (label.length() / (textGap) + 1) == 0) {
                    canvas.drawLine(x, zeroY2 - length5, x, zeroY2 + length5, axisPaint2);
                    canvas.drawText(label, x - textBounds.right * label.length() / 2 , labelY, axisPaint2);
                }
                else {
                    canvas.drawLine(x, zeroY2 - length5 / 2f, x, zeroY2 + length5 / 2f, axisPaint2);
                }
                // labelValue and xtimes advance together, so labelValue stays stepX·xtimes exactly
                // in BigDecimal.
                labelValue = labelValue.add(stepX);
                x += xdrawStep;
                xtimes++;
            }

            labelValue = stepX.negate();
            cx = (zeroX - right) / xdrawStep;
            xtimes = Math.max(1, (long) (cx + 1));
            if (xtimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(xtimes));
            }

            x = (float) (zeroX - xtimes * xdrawStep);
            // The negative side runs leftward until x reaches 0, the left edge. cx skips the steps
            // the origin lies beyond the right edge, and the check below skips ticks between
            // stopRight and right.
            while (x > 0) {
                if (x < stopRight) {
                    canvas.drawLine(x, top, x, bottom, gridPaint);
                    String label;
                    if (suffix == null) {
                        label = formatDecimal(labelValue, 3);
                    }
                    else {
                        label = formatLabel(suffix + "-" + xtimes, 3, xMode.isLogarithmic());
                    }
                    if (xtimes % (label.length() / (textGap) + 1) == 0) {
                        canvas.drawLine(x, zeroY2 - length5, x, zeroY2 + length5, axisPaint2);
                        canvas.drawText(label, x - textBounds.right * label.length() / 2, labelY, axisPaint2);
                    }
                    else {
                        canvas.drawLine(x, zeroY2 - length5 / 2f, x, zeroY2 + length5 / 2f, axisPaint2);
                    }
                }
                labelValue = labelValue.subtract(stepX);
                x -= xdrawStep;
                xtimes++;
            }

            /* *********************************************************************************
             * Draw y axis labels.                                                             *
             ***********************************************************************************/
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroX - dashLength / 2f));
            labelValue = stepY;
            double ydrawStep = scaleY2 * zoomY;
            // ytimes is the first tick index at or above the bottom edge. Screen y grows downward,
            // so positive values sit at zeroY minus multiples of the step.
            long ytimes = Math.max(1, (long) ((zeroY - bottom) / ydrawStep + 1));
            if (ytimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(ytimes));
            }

            suffix = null;
            switch (yMode) {
                case logarithmic:
                    suffix = stepY.toPlainString() + "^";
                    break;
                case degrees:
                    suffix = stepY.toPlainString() + "°*";
                    break;
                case radians:
                    suffix = stepY.toPlainString() + "/180π*";
                    break;
                case fixed:
                    ydrawStep = scaleY2;
                    suffix = "(" + settings2.getAxisStep(polarMode) + ")*";
                    break;
            }

            int stopTop = byAxis ? (int) (top + density) : top;
            float y = (float) (zeroY - ytimes * ydrawStep);
            while (y > stopTop) {
                canvas.drawLine(left, y, right, y, gridPaint);
                canvas.drawLine(zeroX2 - length5, y, zeroX2 + length5, y, axisPaint2);
                String label;
                if (suffix == null) {
                    label = formatDecimal(labelValue, 3);
                }
                else {
                    label = formatLabel(suffix + ytimes, 3, yMode.isLogarithmic());
                }
                if (labelsRight) {
                    // labelX marks the right end of the first character, so moving left by (length
                    // - 1) character widths right-aligns the label. Subtracting half of
                    // textBounds.top centres it on the grid line.
                    canvas.drawText(label,
                            labelX - (label.length() - 1) * textBounds.right,
                            y - textBounds.top / 2, axisPaint2);
                }
                else {
                    canvas.drawText(label, labelX, y - textBounds.top / 2, axisPaint2);
                }
                labelValue = labelValue.add(stepY);
                y -= ydrawStep;
                ytimes++;
            }

            labelValue = stepY.negate();
            cx = (0 - zeroY) / ydrawStep;
            ytimes = Math.max(1, (long) (cx + 1));
            if (ytimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(ytimes));
            }

            y = (float) (zeroY + ytimes * ydrawStep);
            while (y < bottom) {
                if (y > stopTop) {
                    canvas.drawLine(left, y, right, y, gridPaint);
                    canvas.drawLine(zeroX2 - length5, y, zeroX2 + length5, y, axisPaint2);
                    String label;
                    if (suffix == null) {
                        label = formatDecimal(labelValue, 3);
                    }
                    else {
                        label = formatLabel(suffix + "-" + ytimes, 3, yMode.isLogarithmic());
                    }
                    if (labelsRight) {
                        // One character of these labels is measured with minusRect instead of the
                        // character width, keeping them right-aligned.
                        canvas.drawText(label,
                                labelX - (label.length() - 2) * textBounds.right - minusRect.right,
                                y - textBounds.top / 2, axisPaint2);
                    }
                    else {
                        canvas.drawText(label, labelX, y - textBounds.top / 2, axisPaint2);
                    }
                }
                labelValue = labelValue.subtract(stepY);
                y += ydrawStep;
                ytimes++;
            }
        }
        else {
            /* *************************************************************************
             * Draw polar x axis labels.                                               *
             ***************************************************************************/
            GraphScale xMode = settings2.getXMode(polarMode);
            BigDecimal labelValue = stepX;
            double xdrawStep = scaleX2 * zoomX;
            // Unlike Cartesian mode, the index may be 0, so the radius axis gets a label at the
            // origin: 0, or 1 when logarithmic.
            long xtimes = Math.max(0, (long) (((left - zeroX) / xdrawStep + 1)));
            if (xtimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(xtimes));
            }
            else {
                if (xtimes == 0) {
                    if (xMode.isLogarithmic()) {
                        labelValue = BigDecimal.ONE;
                    }
                    else {
                        labelValue = BigDecimal.ZERO;
                    }
                }
            }

            String suffix = null;
            switch (xMode) {
                case logarithmic:
                    suffix = stepX.toPlainString() + "^";
                    break;
                case degrees:
                    suffix = stepX.toPlainString() + "°*";
                    break;
                case radians:
                    suffix = stepX.toPlainString() + "/180π*";
                    break;
                case fixed:
                    xdrawStep = scaleX2;
                    suffix = "(" + settings2.getStep(polarMode) + ")*";
                    break;
            }

            int stopRight = bxLabel ? (int) (right - density) : right;
            int textGap = (int) Math.max(Math.round(xdrawStep / textBounds.right), 1);
            float x = (float) (zeroX + xtimes * xdrawStep);
            while (x < stopRight) {
                String label;
                if (suffix == null) {
                    label = formatDecimal(labelValue, 3);
                }
                else {
                    label = formatLabel(suffix + xtimes, 3, xMode.isLogarithmic());
                }
                if (xtimes % (label.length() / (textGap) + 1) == 0) {
                    canvas.drawLine(x, zeroY2 - length5, x, zeroY2 + length5, axisPaint2);
                    canvas.drawText(label, x - textBounds.right * label.length() / 2, labelY, axisPaint2);
                }
                else {
                    canvas.drawLine(x, zeroY2 - length5 / 2f, x, zeroY2 + length5 / 2f, axisPaint2);
                }
                labelValue = labelValue.add(stepX);
                x += xdrawStep;
                xtimes++;
            }

            // first circle outside the visible area's distance from the origin, then circles up to the farthest corner
            float max = Math.max((float) Math.max(Math.max((0 - zeroX) / xdrawStep, (zeroX - right) / xdrawStep), 0.0),
                    (float) Math.max(Math.max((zeroY - bottom) / xdrawStep, (0 - zeroY) / xdrawStep), 0.0)) + 1;
            float radius = (float) (max * xdrawStep);
            long maxDist = (long) Math.max(Math.max(right - zeroX, zeroX - left), Math.max(zeroY - top, bottom - zeroY));
            // The factor 1.4 (about √2) stretches the largest edge distance toward the farthest
            // corner. Example: an origin at (300, 200) in an 800 by 600 view gives 500, then 700.
            maxDist *= 1.4;
            gridPaint.setPathEffect(new DashPathEffect(intervals, dashLength / 2f));
            while (maxDist > radius) {
                canvas.drawCircle(zeroX, zeroY, radius, gridPaint);
                radius += xdrawStep;
            }

            /* ************************************************************
             * Draw the angle.                                            *
             **************************************************************/
            if (autoScaleDirty) {
                drawAngleLabel(canvas, left, top, right, bottom, zeroX, zeroY);
            }
        }

        /* *********************************************************************************
         * Draw the x and y marker lines.                                                  *
         ***********************************************************************************/
        if (collectXIntercepts) {
            DashPathEffect selectionEffect = new DashPathEffect(
                    new float[] {
                            dashLength * 0.7f, dashLength * 0.3f
                    }, -zeroY - dashLength / 2);
            gridPaint.setPathEffect(selectionEffect);
            float x = zeroX + downTime * scaleX3;
            if (highlightXMarker) {
                // The highlight colour is set only for this line and baseColor is restored, since
                // gridPaint is shared with later grid drawing.
                gridPaint.setColor(colorText);
                canvas.drawLine(x, top, x, bottom, gridPaint);
                gridPaint.setColor(baseColor);
            }
            else {
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
        }
        if (collectYIntercepts) {
            DashPathEffect selectionEffect = new DashPathEffect(
                    new float[] {
                            dashLength * 0.7f, dashLength * 0.3f
                    }, -zeroX - dashLength / 2);
            gridPaint.setPathEffect(selectionEffect);
            float y = zeroY + baseOffset * scaleY3;
            if (highlightYMarker) {
                gridPaint.setColor(colorText);
                canvas.drawLine(left, y, right, y, gridPaint);
                gridPaint.setColor(baseColor);
            }
            else {
                canvas.drawLine(left, y, right, y, gridPaint);
            }
        }
    }

    /**
     * Draws the ray from the origin at gridBase degrees (to x1, y1) and the opposite ray (to x2,
     * y2), both ending at the view edges. It also draws an "N°" label near where the first ray
     * leaves; b decides whether the label is drawn.
     */
    protected void drawAngleLabel(Canvas canvas, int left, int top, int right, int bottom, long zeroX, long zeroY) {
        gridPaint.setPathEffect(new DashPathEffect(new float[] {
                dashLength * 0.7f, dashLength * 0.3f
        },
                dashLength / 2f));
        // Draw the current base.
        long gridBase = angleHandlePos * settings2.gridCount;
        // Adding 360 once maps -360..-1 to 0..359.
        if (gridBase < 0) {
            gridBase = 360 + gridBase;
        }
        double alpha = gridBase * Math.PI / 180;
        float cosa = (float) Math.cos(alpha);
        float sina = (float) Math.sin(alpha);
        if (gridBase == 90) { // cosa is zero!
            cosa = 0f;
            sina = 1f;
        }
        else	if (gridBase == 180) { // sina is zero!
            cosa = -1f;
            sina = 0f;
        }
        else	if (gridBase == 270) { // cosa is zero!
            cosa = 0f;
            sina = -1f;
        }
        float x1 = 0;
        float y1 = 0;
        float x2 = 0;
        float y2 = 0;
        float labelX = left;
        float labelY = top;
        String label = Long.toString(gridBase) + "°";
        boolean b = true;

        float labelWidth = labelPaint.measureText(label);
        float fontHeight = labelPaint.getFontSpacing();
        if (gridBase == 0) {
            x1 = right;
            y1 = zeroY;
            x2 = left;
            y2 = zeroY;
            labelX = x1 - labelWidth;
            labelY = y1;
            b = zeroX < right;
        }
        else if (gridBase < 90) { // quadrant 1
            // y-value on the right side
            y1 = zeroY - (right - zeroX) * sina / cosa;
            // The ray meets the right edge below the top; otherwise it leaves through the top
            // edge, found with cot instead of tan.
            if (y1 > top) {
                x1 = right;
                labelX = x1 - labelWidth;
                labelY = y1;
                if (y1 < top + fontHeight + 2) {
                    // not enough room below the top edge for the label
                    labelX = x1 - labelWidth - 2 - (fontHeight - (y1 - top) + 2) * cosa / sina;
                    labelY = top + fontHeight + 2;
                    // The label is hidden when it would end left of the origin.
                    b = !(labelX + labelWidth < zeroX);
                }
            }
            else {
                // top
                x1 = zeroX + (zeroY - top) * cosa / sina;
                y1 = top;
                // The label sits one line below the top, moved left by fontHeight·cot so it stays
                // beside the sloped ray.
                labelX = x1 - labelWidth - 2 - fontHeight * cosa / sina;
                labelY = y1 + fontHeight + 2;
                b = !(labelX + labelWidth < zeroX);
            }

            // y-value at the left side
            y2 = zeroY - (left - zeroX) * sina / cosa;
            if (y2 < bottom) {
                x2 = left;
            }
            else {
                // bottom
                x2 = zeroX + (zeroY - bottom) * cosa / sina;
                y2 = bottom;
            }
            b = b && zeroX < right;
        }
        else if (gridBase > 270) { // quadrant 4
            // y-value on the right side
            y1 = zeroY - (right - zeroX) * sina / cosa;
            if (y1 < bottom) {
                x1 = right;
                labelX = x1 - labelWidth;
                // labelY is the ray's height at the label's left end, so the text stays above the
                // descending ray.
                labelY = y1 + labelWidth / cosa * sina;
                b = !(labelX < zeroX);
            }
            else {
                // bottom
                x1 = zeroX + (zeroY - bottom) * cosa / sina;
                y1 = bottom;
                labelX = x1 + 2;
                labelY = y1;
                if (labelX + labelWidth > right) {
                    labelX = right - labelWidth;
                    labelY = y1 + (labelWidth - (right - x1) + 2) / cosa * sina;
                }
                b = !(labelX < zeroX);
            }

            // y-value at the left side
            y2 = zeroY - (left - zeroX) * sina / cosa;
            if (y2 > top) {
                x2 = left;
            }
            else {
                // top
                x2 = zeroX + (zeroY - top) * cosa / sina;
                y2 = top;
            }
            b = b && zeroX < right;
        }
        else	if (gridBase == 90) { // vertical
            x1 = zeroX;
            y1 = top;
            x2 = zeroX;
            y2 = bottom;
            labelX = x1 - labelWidth - 2;
            labelY = y1 + fontHeight + 2;
            // The label is drawn only while the origin lies at or below it.
            b = labelY <= zeroY;
        }
        else if (gridBase == 180) { // horizontal
            x1 = left;
            y1 = zeroY;
            x2 = right;
            y2 = zeroY;
            labelX = x1;
            labelY = y1 + fontHeight + 2;
            b = labelX <= zeroX;
        }
        else	if (gridBase == 270) { // vertical
            x1 = zeroX;
            y1 = bottom;
            x2 = zeroX;
            y2 = top;
            labelX = x1 + 2;
            labelY = y1;
            b = labelY >= zeroY;
        }
        else	if (gridBase < 180) { // quadrant 2
            // y-value at the left
            y1 = zeroY - (left - zeroX) * sina / cosa;
            if (y1 > top) {
                x1 = left;
                labelX = x1;
                labelY = y1 + fontHeight + 2 - labelWidth / cosa * sina;
                b = labelY - fontHeight <= zeroY;
            }
            else {
                // top
                x1 = zeroX + (zeroY - top) * cosa / sina;
                y1 = top;
                labelX = x1 - labelWidth - 2;
                labelY = y1 + fontHeight + 2;
                if (labelX < left) {
                    labelX = left;
                    labelY = y1 + fontHeight + 2 - (labelWidth - (x1 - left) + 2) / cosa * sina;
                }
                b = labelY - fontHeight <= zeroY;
            }

            // y-value at the right side
            y2 = zeroY - (right - zeroX) * sina / cosa;
            if (y2 < bottom) {
                x2 = right;
            }
            else {
                // bottom
                x2 = zeroX + (zeroY - bottom) * cosa / sina;
                y2 = bottom;
            }
            b = b && labelX <= zeroX;
        }
        else { // quadrant 3
            // y-value at the left
            y1 = zeroY - (left - zeroX) * sina / cosa;
            if (y1 < bottom) {
                x1 = left;
                labelY = y1 + fontHeight + 2;
                if (labelY > bottom) {
                    labelX = left + (fontHeight - (bottom - y1)) * cosa / sina;
                    labelY = bottom;
                }
                else {
                    labelX = left;
                }
            }
            else {
                // bottom
                x1 = zeroX + (zeroY - bottom) * cosa / sina;
                y1 = bottom;
                labelX = x1 + fontHeight * cosa / sina;
                labelY = y1;
            }

            // y-value at the right side
            y2 = zeroY - (right - zeroX) * sina / cosa;
            if (y2 > top) {
                x2 = right;
            }
            else {
                // top
                x2 = zeroX + (zeroY - top) * cosa / sina;
                y2 = top;
            }
            b = labelX <= zeroX;
        }

        // While activePointer is nonzero the rays use colorText, then baseColor is restored for
        // later drawing.
        if (activePointer != 0) {
            gridPaint.setColor(colorText);
            canvas.drawLine(zeroX, zeroY, x1, y1, gridPaint);
            canvas.drawLine(zeroX, zeroY, x2, y2, gridPaint);
            gridPaint.setColor(baseColor);
        }
        else {
            canvas.drawLine(zeroX, zeroY, x1, y1, gridPaint);
            canvas.drawLine(zeroX, zeroY, x2, y2, gridPaint);
        }
        if (b) {
            // colors must hold at least one entry.
            labelPaint.setColor(colors[0]);
            // The baseline is raised by descent plus 2 so descenders clear labelY, where the
            // underline below is drawn.
            canvas.drawText(label, labelX, labelY - labelPaint.descent() - 2, labelPaint);
            if (dedupeMarkers) {
                canvas.drawLine(labelX, labelY, labelX+labelWidth, labelY, labelPaint);
            }
        }
    }
}
