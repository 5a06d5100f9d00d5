package us.evveno.android.concurrent;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs AsyncTasks on a worker of its own rather than on the shared AsyncTask pool, one at a time
 * in the order given, so a long evaluation does not hold up the app's other tasks. The worker
 * stops after keepAliveMillis without work when allowTimeout is set.
 */
public class BoundedCache extends ThreadPoolExecutor {

    public BoundedCache(long keepAliveMillis, boolean allowTimeout) {
        super(1, 1, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
        allowCoreThreadTimeOut(allowTimeout);
    }

    @SafeVarargs
    public final <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(this, params);
    }

    @SafeVarargs
    public final <P> AsyncTask<P, ?, ?> submit(AsyncTask<P, ?, ?> task, P... params) {
        return task.executeOnExecutor(this, params);
    }
}
