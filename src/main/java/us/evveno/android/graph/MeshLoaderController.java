/*
 * Computes 3D mesh pages in the background. generate asks the page cache for the page set of a
 * range, then queues each page from the set's grid views that is neither evaluated nor already in
 * flight onto a one-thread executor. Each MeshLoadTask evaluates its page with the math parser and
 * reports it to the listener. A map of in-flight pages, guarded by the controller's monitor,
 * triggers onLoadStarted when it first fills and onLoadFinished when it empties. shutdown marks
 * the shared cancel token done, so work that finishes afterwards is not reported.
 */
package us.evveno.android.graph;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.evveno.expr.CalcContext;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.context.ChildContext;
import us.evveno.graph.Graph3DTask;
import us.evveno.graph.GraphParams;
import us.evveno.graph.Page3D;
import us.evveno.graph.Page3DSet;
import us.evveno.graph.PageCache;
import us.evveno.piecewise.MathParser;

public class MeshLoaderController {
	private final PageCache generator;
	private final Graph3DTask settings;
	private final CalcContext cancelToken;
	private final GraphParams options;
	private final Map<Page3D.PageKey, Page3D> loadingMeshes;
	private final MathParser loader;
	private final ThreadPoolExecutor executor;
	private LoadListener listener;
	private LogMessage lastError;

	public MeshLoaderController(PageCache generator, Graph3DTask settings, GraphParams options, LoadListener listener) {
		this.loadingMeshes = new HashMap<Page3D.PageKey, Page3D>();
		this.generator = generator;
		this.settings = settings;
		this.cancelToken = AppEnvironment.createCalculatorBackend();
		this.loader = new MathParser();
		this.options = options;
		this.listener = listener;
		// The executor has one worker thread, so pages are evaluated one at a time in the order
		// queued. After shutdownNow, the discard policy silently drops any further submissions.
		this.executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
		this.executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
	}
	
	/**
	 * Hands the mesh to the executor for evaluation.
	 * If the mesh is already evaluated or is being loaded then nothing happens.
	 */
	private void schedule(Page3D page) {
		// schedule is called only from the synchronized generate, so its map checks and updates
		// share the lock that the task's finally block takes.
		if(page.evaluated || loadingMeshes.containsKey(page.key))
			return;
		
		// Fires once per batch: for example, three pages queued into an empty map give one
		// onLoadStarted, and onLoadFinished follows after the third page leaves the map.
		if(listener != null && loadingMeshes.isEmpty())
			listener.onLoadStarted();
		
		loadingMeshes.put(page.key, page);
		executor.execute(new MeshLoadTask(page));
	}

	/**
	 * Generates the set of pages for the given range.
	 */
	public synchronized Page3DSet generate(long minX, long maxX, long minY, long maxY) {
		final Page3DSet result = generator.getPageSet(minX, maxX, minY, maxY);

		int count = result.countS;
		for(int px=0; px<count; ++px) {
			for(Page3D page : result.gridView(px, false, false))
				schedule(page);
		}
		
		return result;
	}
	
	public void shutdown() {
		cancelToken.markDone();
		executor.shutdownNow();
	}
	
	public LogMessage getError() {
		return lastError;
	}
	
	public Graph3DTask getSettings() {
		return settings;
	}

	/**
	 * Threaded task that calculates vertices for a given mesh.
	 */
	public class MeshLoadTask implements Runnable {
		private Page3D mesh;

		public MeshLoadTask(Page3D mesh) {
			this.mesh = mesh;
		}

		@Override
		public void run() {
			try {
				loader.evaluate(mesh, options, new ChildContext(cancelToken), settings);
				// After shutdown the result is discarded: the page stays unevaluated and the
				// listener is not called.
				if(!cancelToken.isDone()) {
					mesh.evaluated = true;
					if(listener != null) {
						listener.onMeshLoaded(mesh);
					}
				}
			} catch (Exception e) {
				if(!cancelToken.isDone()) {
					e.printStackTrace();
					lastError = new LogMessage(settings.input, e);
				}
			} catch(StackOverflowError e) {
				e.printStackTrace();
				lastError = new LogMessage(settings.input, e);
			} catch(NoSuchMethodError e) {
				e.printStackTrace();
				lastError = new LogMessage(settings.input, e);
			} finally {
				// Always removes the page, even on failure, so a later generate can queue it
				// again. The finish callback is skipped once the token is done.
				synchronized(MeshLoaderController.this) {
					loadingMeshes.remove(mesh.key);
					if(listener != null && loadingMeshes.isEmpty()  && !cancelToken.isDone()) {
						listener.onLoadFinished();
					}
				}
			}
			
			Log.i("Mesh3DLoader", "Loaded vertices for: " + mesh.key);
		}
	}
}
