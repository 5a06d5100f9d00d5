/*
 * Declares the calls a graph control view takes: resizing, reset, label, flag and value updates
 * for one item, and a readiness check.
 */
package us.evveno.android.graph;

/**
 * Methods implemented by graph control views
 */
public interface GraphControls {
	void setSize(int width, int height);
	void reset();
	boolean applyLabel(GraphItemsLayout.Item item, String label);
	boolean applyFlag(GraphItemsLayout.Item item, boolean flag);
	void applyValue(GraphItemsLayout.Item item, int value);
	boolean isReady();
}
