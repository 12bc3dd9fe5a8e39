/*
 * For every trigger but Debug, merges the event's own snapshot info, when present, into the
 * SnapshotSettings service, replaces the event's info with the settings' build result and adds the
 * WindowFinder's stats under "statsData". Debug events are left as they are, and the result is
 * always Processed.
 */
package com.soltefen.mobile.processor;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event.InteractionEvent;
import com.soltefen.mobile.snapshot.SnapshotSettings;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.ui.ServiceContext;

public class StatsProcessor extends BaseSnapshotProcessor {

    public final WindowFinder statsProvider;

    public StatsProcessor(ServiceContext aServiceContext) {
        super(aServiceContext);
        statsProvider = (WindowFinder) aServiceContext.getService(33);
    }

    @Override
    public ProcessResult process(InteractionEvent aEvent, EventType.EventTrigger aTrigger) {
        if(aTrigger != EventType.EventTrigger.Debug){
            SnapshotSettings snapshotSettings = (SnapshotSettings) serviceContext.getService(13);
            if(aEvent.getSnapshotInfo() != null) {
                snapshotSettings.update(aEvent.getSnapshotInfo());
            }
            aEvent.setSnapshotInfo(snapshotSettings.build());
            aEvent.addData("statsData",statsProvider.getStats());
        }
        return ProcessResult.Processed;
    }
}
