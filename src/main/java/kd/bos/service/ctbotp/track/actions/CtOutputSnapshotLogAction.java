/*
 * Adds this batch's write-back details to the tracker result's log.
 */
package kd.bos.service.ctbotp.track.actions;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;

public class CtOutputSnapshotLogAction extends AbstractCtTrackAction {
    private static final Log LOG = LogFactory.getLog(CtOutputSnapshotLogAction.class);
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public CtOutputSnapshotLogAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext, CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult, CtBillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // The link item, the batch context and the batch result all go to the tracker log, which
        // decides what it records.
        this.trackerResult.getTrackerLog().addWriteBackLogs(linkItemContext, this.batchContext, this.batchResult);
    }
}
