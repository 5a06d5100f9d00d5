/*
 * Callbacks that Graph2DIntersector and Graph2DLoader make as background work starts, produces
 * points, curves and intersections, fails or finishes.
 */
package us.evveno.android.graph;

import us.evveno.android.util.LogMessage;
import us.evveno.graph.Page2D;

public interface GraphIntersectionListener {
    public void onPointsReady(Page2D curve);
    public void onIntersectionsStart();
    public void onIntersectionFound(Page2D curveA, Page2D curveB);
    public void onIntersectionsDone();
    public void onCurveReady(Page2D curve);
    public void onError(LogMessage message);
}
