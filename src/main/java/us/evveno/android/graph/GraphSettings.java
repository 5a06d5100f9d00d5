/*
 * Holds 2D graph settings: scale mode, step and label per axis, the range strings, display flags,
 * lock and animation state, and a SharedPreferences reference. Most axis methods take a boolean z
 * that swaps the z axis in for x or y, so one caller can serve both pairs. Changing a mode sets a
 * modified flag, which consumeModified reads and clears.
 */
package us.evveno.android.graph;

import android.content.SharedPreferences;

public class GraphSettings {
    /**
     * Public counts read and written directly, without setters.
     */
    public int labelCount, gridCount, sampleCount;
    private GraphScale xMode = GraphScale.standard;
    private String xStep = "1";
    private GraphScale yMode = GraphScale.standard;
    private String yStep = "1";
    private GraphScale zMode = GraphScale.standard;
    private String zStep = "1";
    /**
     * Range values stay strings, so no parsing or checking happens here.
     */
    private String rangeMin = "0", rangeMax = "10", rangeStep = "0.1";
    private String title, xLabel, yLabel, zLabel;
    private boolean modified;
    private boolean showAxes = true, showGrid = true, showTicks = false, showLegend = false;
    private boolean locked, animating, autoScale;
    private boolean lightBackground;
    /**
     * Stored for callers only; no other method here reads it.
     */
    private SharedPreferences preferences;

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setXStep(String xStep) {
        this.xStep = xStep;
    }

    /**
     * Only a real change marks the settings modified, so setting the current mode again does not.
     * The step, label and flag setters never touch the flag.
     */
    public void setXMode(GraphScale mode) {
        if (xMode != mode) {
            xMode = mode;
            modified = true;
        }
    }

    public boolean consumeModified() {
        boolean modified = this.modified;
        this.modified = false;
        return modified;
    }

    /**
     * True when not locked and either axis of the chosen pair is not fixed. For example, z = true
     * with zMode fixed gives false, because both checks read zMode.
     */
    public boolean isAdjustable(boolean z) {
        return !isLocked() && (isXAdjustable(z) || isYModeAdjustable(z));
    }

    public void setYStep(String yStep) {
        this.yStep = yStep;
    }

    public void setYMode(GraphScale mode) {
        if (yMode != mode) {
            yMode = mode;
            modified = true;
        }
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    /**
     * Only the first axis (x or z) decides, and a lock always blocks it.
     */
    public boolean isScalable(boolean z) {
        return !isLocked() && isXAdjustable(z);
    }

    public void setZStep(String zStep) {
        this.zStep = zStep;
    }

    public void setZMode(GraphScale mode) {
        if (zMode != mode) {
            zMode = mode;
            modified = true;
        }
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    /**
     * This one checks the lock, while isXAdjustable and isYModeAdjustable ignore it.
     */
    public boolean isYAdjustable(boolean z) {
        return !isLocked() && isYModeAdjustable(z);
    }

    public void setRangeMin(String rangeMin) {
        this.rangeMin = rangeMin;
    }

    public boolean isShowTicks() {
        return showTicks;
    }

    public boolean isXAdjustable(boolean z) {
        // With z set, zMode is read in place of xMode.
        return (z ? zMode : xMode) != GraphScale.fixed;
    }

    public String getRangeMin() {
        return rangeMin;
    }

    public void setRangeMax(String rangeMax) {
        this.rangeMax = rangeMax;
    }

    public boolean isLogarithmicX(boolean z) {
        return (z ? zMode : xMode) == GraphScale.logarithmic;
    }

    public String getRangeMax() {
        return rangeMax;
    }

    public GraphScale getXMode(boolean z) {
        return z ? zMode : xMode;
    }

    public void setRangeStep(String rangeStep) {
        this.rangeStep = rangeStep;
    }

    public String getRangeStep() {
        return rangeStep;
    }

    /**
     * Returns the first axis step (x or z), while getAxisStep returns the second (y or z). With z
     * set both return zStep.
     */
    public String getStep(boolean z) {
        return z ? zStep : xStep;
    }

    public void setXLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    public void setYLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public boolean isYModeAdjustable(boolean z) {
        // With z set this reads zMode, the same as isXAdjustable(true).
        return (z ? zMode : yMode) != GraphScale.fixed;
    }

    public void setZLabel(String zLabel) {
        this.zLabel = zLabel;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public boolean isLogarithmicY(boolean z) {
        return (z ? zMode : yMode) == GraphScale.logarithmic;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public GraphScale getYMode(boolean z) {
        return z ? zMode : yMode;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getAxisStep(boolean z) {
        return z ? zStep : yStep;
    }

    public String getXLabel() {
        return xLabel;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public String getYLabel() {
        return yLabel;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public String getZLabel() {
        return zLabel;
    }

    public void setShowTicks(boolean showTicks) {
        this.showTicks = showTicks;
    }

    public String getTitle() {
        return title;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLightBackground() {
        return lightBackground;
    }

    public void setLightBackground(boolean lightBackground) {
        this.lightBackground = lightBackground;
    }
}
