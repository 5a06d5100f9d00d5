/*
 * Holds axis scale modes, step texts and display flags for the 3D graph. An axis counts as enabled
 * or adjustable when its mode is not GraphScale.fixed. consumeModified reads and clears a change
 * flag in one call.
 */
package us.evveno.android.graph;

public class Graph3DSettings {
    private boolean modified;
    private GraphScale xMode = GraphScale.standard;
    private String xStep = "1";
    private GraphScale yMode = GraphScale.standard;
    private String yStep = "1";
    private GraphScale zMode = GraphScale.standard;
    private String zStep = "1";
    /**
     * Grid, axes and ticks are on by default, and the legend is off.
     */
    private boolean showAxes = true, showGrid = true, showTicks = true, showLegend = false;

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    /**
     * True if at least one of the three axes is not fixed.
     */
    public boolean isAnyAxisEnabled() {
        return isXAdjustable() || isYAdjustable() || isZAdjustable();
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isXAxisEnabled() {
        return isXAdjustable();
    }

    public void setShowTicks(boolean showTicks) {
        this.showTicks = showTicks;
    }

    public boolean isYAxisEnabled() {
        return isYAdjustable();
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isZAxisEnabled() {
        return isZAdjustable();
    }

    public boolean isXAdjustable() {
        return xMode != GraphScale.fixed;
    }

    public GraphScale getXMode() {
        return xMode;
    }

    public boolean isYAdjustable() {
        return yMode != GraphScale.fixed;
    }

    public GraphScale getYMode() {
        return yMode;
    }

    public boolean isZAdjustable() {
        return zMode != GraphScale.fixed;
    }

    public GraphScale getZMode() {
        return zMode;
    }

    /**
     * Returns the flag and clears it, so a second call right after returns false.
     */
    public boolean consumeModified() {
        boolean modified = this.modified;
        this.modified = false;
        return modified;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public enum SurfaceStyle {
        dots,
        mesh,
        surface
    }
}
