package us.evveno.android.util;

import android.app.Activity;
import android.util.Log;

/**
 * Helper class to run tasks in the UI thread.
 */
public abstract class RunOnUiThread implements Runnable {
	protected Activity activity;

	/**
	 * Create a new task with the specified activity
	 * @param activity host context
	 */
	public RunOnUiThread(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Log a failed attempt to post or run the task.
	 * @param e exception thrown
	 */
	public void logFailure(Exception e) {
		Log.w("RunOnUIThread", "Failed: " + e.getMessage(), e);
	}

	/**
	 * Posts the task to the UI thread.  The default implementation just calls
	 * {@link Activity#runOnUiThread(Runnable)} and logs any failure.
	 * @return {@code true} if successful; {@code false} otherwise
	 */
	public boolean post() {
		try {
			activity.runOnUiThread(this);
			return true;
		} catch (RuntimeException e) {
			logFailure(e);
			return false;
		}
	}

	public abstract void runTask();

	@Override
	public void run() {
		try {
			runTask();
		} catch (RuntimeException e) {
			logFailure(e);
		}
	}
}
