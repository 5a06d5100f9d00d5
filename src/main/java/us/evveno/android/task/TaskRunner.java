package us.evveno.android.task;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so that a long task (such as streaming a shared
 * file) does not wait behind others.
 */
public class TaskRunner {

    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
