package us.evveno.android.feedback;

import android.os.AsyncTask;

/**
 * Runs feedback sends one at a time on a worker of their own (a concurrent.BoundedCache whose
 * worker stops when idle), so a slow network holds up no other task.
 */
public class BoundedCache {

	private static final us.evveno.android.concurrent.BoundedCache worker =
			new us.evveno.android.concurrent.BoundedCache(20000, true);

	public static void execute(AsyncTask<Void, ?, ?> task) {
		worker.execute(task);
	}
}
