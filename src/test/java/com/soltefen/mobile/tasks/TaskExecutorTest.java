package com.soltefen.mobile.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soltefen.mobile.tasks.callback.TaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    private final AtomicInteger ran = new AtomicInteger();
    private final AtomicInteger timeouts = new AtomicInteger();

    private final TaskExecutor.Task task = new TaskExecutor.Task() {
        @Override
        public void onTimeout() {
            timeouts.incrementAndGet();
        }

        @Override
        public void runOnUiThread(TaskResult result) {
            ran.incrementAndGet();
            result.complete();
            result.complete();
        }
    };

    private Thread runOffUiThread(final int timeoutMs) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new TaskExecutor().executeOnUiThread(task, timeoutMs);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        worker.start();
        return worker;
    }

    @Test
    public void uiTaskThatCannotRunInTimeTimesOutAndIsDropped() throws Exception {
        // The UI thread (this test's) is busy, so the task cannot run within 50 ms.
        runOffUiThread(50).join();
        assertEquals(1, timeouts.get());
        assertEquals(0, ran.get());
        // Nor does it run late, once the UI thread is free.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ran.get());

        Thread worker = runOffUiThread(10000);
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(5);
        }
        assertEquals(1, ran.get());
        assertEquals(1, timeouts.get());
    }

    @Test
    public void onTheUiThreadTheTaskRunsInlineWithoutWaiting() throws Exception {
        TaskExecutor.Task neverCompletes = new TaskExecutor.Task() {
            @Override
            public void onTimeout() {
                timeouts.incrementAndGet();
            }

            @Override
            public void runOnUiThread(TaskResult result) {
                ran.incrementAndGet();
            }
        };
        long start = System.currentTimeMillis();
        new TaskExecutor().executeOnUiThread(neverCompletes, 5000);
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(1, ran.get());
        assertEquals(0, timeouts.get());
    }
}
