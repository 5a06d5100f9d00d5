/*
 * Receives each loaded mesh and the start and end of loading.
 */
package us.evveno.android.graph;

import us.evveno.graph.Page3D;

public interface LoadListener {
	void onMeshLoaded(Page3D mesh);
	void onLoadStarted();
	void onLoadFinished();
}
