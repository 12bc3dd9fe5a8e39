package com.soltefen.mobile.processor;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.ui.ServiceContext;

/**
 * One step of the event pipeline. The pipeline calls processTrigger; the three methods are
 * chained (processTrigger -> processEvent -> process), so a processor overrides the one it needs.
 */
public abstract class BaseSnapshotProcessor {

    protected final ServiceContext serviceContext;

    protected BaseSnapshotProcessor() {
        this(null);
    }

    protected BaseSnapshotProcessor(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    public ProcessResult process(InteractionEvent event, EventType.EventTrigger trigger) throws Exception {
        return ProcessResult.Processed;
    }

    public ProcessResult processEvent(InteractionEvent event, EventType.EventTrigger trigger) throws Exception {
        return process(event, trigger);
    }

    public ProcessingStatus processTrigger(InteractionEvent event, EventType.EventTrigger trigger) throws Exception {
        return processEvent(event, trigger) == ProcessResult.Discard ? ProcessingStatus.Discard : ProcessingStatus.Processed;
    }
}
