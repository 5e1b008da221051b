/*
 * Runs one load off the main thread. execute marks the task running, calls onPreExecute, hands
 * doInBackground to a shared thread pool and posts the result back to the main Looper. status and
 * cancelled are volatile so the pool thread and the main thread see each other's writes.
 */
package app.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onPreExecute runs in execute() on the caller's (main) thread, doInBackground on a background
 * thread, onPostExecute on the main Looper. cancel() before doInBackground starts skips it and
 * onPostExecute.
 */
public abstract class AsyncLoadTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * One cached pool for all tasks: idle threads are reused and new ones start when none is free.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Only sets a flag and returns true unless the task has finished. A doInBackground already
     * running goes on, but its result is dropped.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    @SafeVarargs
    public final AsyncLoadTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        // A cancel made inside onPreExecute ends the task before any background work.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final Result result = cancelled ? null : doInBackground(params);
            main.post(() -> {
                if (!cancelled) {
                    onPostExecute(result);
                }
                // The status becomes FINISHED on the main thread even when onPostExecute is
                // skipped.
                status = TaskStatus.FINISHED;
            });
        });
        return this;
    }
}
