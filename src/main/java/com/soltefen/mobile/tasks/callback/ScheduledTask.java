package com.soltefen.mobile.tasks.callback;

/**
 * Work that TaskExecutor.schedule runs later on the UI thread.
 */
public interface ScheduledTask {
    void execute();
}
