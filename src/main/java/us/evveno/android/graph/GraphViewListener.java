/*
 * Callbacks a graph view fires for loading, selection, index, path and zoom changes.
 */
package us.evveno.android.graph;

public interface GraphViewListener {
	void onLoadingChanged(boolean loading);
	void onItemSelected(int count, String label);
	void onIndexChanged(int index);
	void onPathSelected(GraphItem item);
	void onZoomed(float width, float height);
}
