package com.soltefen.mobile.tasks;

import android.os.Handler;
import android.os.Looper;

import com.soltefen.mobile.exceptions.SnapshotException;
import com.soltefen.mobile.exceptions.UiThreadException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.callback.ScheduledTask;
import com.soltefen.mobile.tasks.callback.TaskResult;

/**
 * Runs the recorder's work on the UI thread and waits for it with a timeout. The waits block the
 * caller, so events are processed off the UI thread; called on the UI thread, UI work runs
 * inline without waiting, since the asynchronous results it waits for arrive on the same thread.
 */
public class TaskExecutor {

    private static final Logger LOG = LogFactory.getLogger(TaskExecutor.class);

    /**
     * Work done on the UI thread. It calls result.complete() when done, possibly later from an
     * asynchronous callback; onTimeout is called when that does not happen in time.
     */
    public interface Task {
        void onTimeout();

        void runOnUiThread(TaskResult result);
    }

    public interface ThreadPolicy {
        boolean isUiThread();
    }

    /**
     * Work started on the caller's thread that completes the result, possibly from another
     * thread.
     */
    public interface TaskCallback {
        void onReady(TaskResult result);

        void onTimeout();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Whether the caller runs on the UI thread; {@code executor::isUiThread} serves as a
     * ThreadPolicy.
     */
    public boolean isUiThread() {
        return Looper.myLooper() == mainHandler.getLooper();
    }

    /**
     * Runs the task on the UI thread and waits up to timeoutMs for its result; on timeout calls
     * task.onTimeout() and drops the task if it has not started. A task that throws on the UI thread ends the wait with UiThreadException.
     */
    public void executeOnUiThread(final Task task, int timeoutMs) throws SnapshotException {
        final TaskResult result = new TaskResult();
        if (isUiThread()) {
            task.runOnUiThread(result);
            return;
        }
        final RuntimeException[] failure = new RuntimeException[1];
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    task.runOnUiThread(result);
                } catch (RuntimeException e) {
                    LOG.log('e', "task failed on the UI thread", e);
                    failure[0] = e;
                    result.complete();
                }
            }
        };
        if (!mainHandler.post(run)) {
            throw new UiThreadException("UI thread is not running");
        }
        try {
            if (!result.await(timeoutMs)) {
                LOG.log('w', "UI task timed out after %d ms", timeoutMs);
                // A task that has not started by now never starts.
                mainHandler.removeCallbacks(run);
                task.onTimeout();
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SnapshotException("interrupted while waiting for the UI thread", e);
        }
        if (failure[0] != null) {
            UiThreadException e = new UiThreadException("task failed on the UI thread: " + failure[0]);
            e.initCause(failure[0]);
            throw e;
        }
    }

    /**
     * Starts the work on the caller's thread and waits up to timeoutMs for its result; on timeout
     * calls callback.onTimeout().
     */
    public void runWithTimeout(TaskCallback callback, long timeoutMs) throws InterruptedException {
        TaskResult result = new TaskResult();
        callback.onReady(result);
        if (!result.await(timeoutMs)) {
            callback.onTimeout();
        }
    }

    /**
     * Runs the task on the UI thread after delayMs.
     */
    public void schedule(final ScheduledTask task, long delayMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, delayMs);
    }
}
