package com.soltefen.mobile.tasks.callback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Completion signal of a task that TaskExecutor waits for. complete() may be called from any
 * thread and any number of times; only the first call counts.
 */
public class TaskResult {

    private final CountDownLatch latch = new CountDownLatch(1);

    public void complete() {
        latch.countDown();
    }

    /**
     * Waits up to timeoutMs for complete(); returns whether it came.
     */
    public boolean await(long timeoutMs) throws InterruptedException {
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
