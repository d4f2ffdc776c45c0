/*
 * Compares the batch's current sheets with its snapshot to get added, edited and deleted rows.
 * From these it builds entry tracker records: new ones for added rows and deletion records for
 * removed rows. Both kinds go into the batch result and the tracker result. The diff is then
 * stored on the batch result, where later actions read it through getAEDRows. Edited rows produce
 * no tracker objects here.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;
import kd.bos.service.ctbotp.track.helper.CtSheetSync;
import kd.bos.service.ctbotp.track.helper.CtTrackerTypes;
import kd.bos.servicehelper.DBServiceHelper;

public class CtSyncEntryTrackerAction extends AbstractCtTrackAction {
    public CtSyncEntryTrackerAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext, CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult, CtBillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // The batch's sheets and snapshot must already be filled in before this call.
        CtAED<CtRow> aedRows = CtSheetSync.syncRows(this.batchResult.getSheets(), this.batchResult.getSnapshot());
        // Runs before setAEDRows, because it gives each added row its new entry tracker id, so the
        // stored diff already carries those ids.
        applyEntryTracker(aedRows);
        this.batchResult.setAEDRows(aedRows);
        if (this.trackerContext.getOperateLog().isWriteLog()) {
            String logMsg = String.format("SyncEntryTrackerAction.doAction(), batch = %s, add %s rows, modify %s rows, delete %s rows", Integer.valueOf(this.batchContext.getBatchIndex()), Integer.valueOf(aedRows.getAddList().size()), Integer.valueOf(aedRows.getEditList().size()), Integer.valueOf(aedRows.getDeleteList().size()));
            this.trackerContext.getOperateLog().info(logMsg);
        }
    }

    private void applyEntryTracker(CtAED<CtRow> aed) {
        List<DynamicObject> trackerObjs = new ArrayList<>(aed.getAddList().size());
        // Each added row gets a fresh tracker object and id.
        for (CtRow row : aed.getAddList()) {
            DynamicObject trackerObj = buildNewEntryTracker(row);
            trackerObjs.add(trackerObj);
        }
        this.batchResult.getNewEntryTrackers().addAll(trackerObjs);
        this.trackerResult.addNewEntryTrackers(trackerObjs);
        // Deleted rows keep their existing tracker ids. The ids go to both results, but the full
        // objects go only to the tracker result.
        List<Long> delIds = new ArrayList<>(aed.getDeleteList().size());
        List<DynamicObject> delTrackerObjs = new ArrayList<>(aed.getDeleteList().size());
        for (CtRow row : aed.getDeleteList()) {
            delIds.add(row.getEntryTrackerId());
            DynamicObject trackerObj = buildEntryTracker(row);
            delTrackerObjs.add(trackerObj);
        }
        this.batchResult.getDelEntryTrackerIds().addAll(delIds);
        this.trackerResult.addDelEntryTrackerIds(delIds);
        this.trackerResult.addDelEntryTrackers(delTrackerObjs);
    }

    /**
     * Gets a global id and stores it on the row as well, so later steps such as snapshot building
     * can read it through getEntryTrackerId.
     */
    private DynamicObject buildNewEntryTracker(CtRow row) {
        CtTrackerTypes trackerTypes = this.trackerContext.getTrackerTypes();
        BillEntityType trackerType = trackerTypes.getEntryTrackerType();
        DynamicObject trackerObj = new DynamicObject(trackerType);
        long trackerId = DBServiceHelper.genGlobalLongId();
        row.setEntryTrackerId(trackerId);
        trackerTypes.getTC_idProp().setValueFast(trackerObj, trackerId);
        trackerTypes.getTC_tBillIdProp().setValueFast(trackerObj, row.getId().getBillId());
        trackerTypes.getTC_tTableIdProp().setValueFast(trackerObj, row.getId().getTableId());
        trackerTypes.getTC_tIdProp().setValueFast(trackerObj, row.getId().getEntryId());
        trackerTypes.getTC_sBillIdProp().setValueFast(trackerObj, row.getSId().getBillId());
        trackerTypes.getTC_sTableIdProp().setValueFast(trackerObj, row.getSId().getTableId());
        trackerTypes.getTC_sIdProp().setValueFast(trackerObj, row.getSId().getEntryId());
        // The tc table keeps the main tables beside the rows' own tables, as the save side writes them.
        trackerObj.set("ttableid", row.getId().getMainTableId());
        trackerObj.set("stableid", row.getSId().getMainTableId());
        return trackerObj;
    }

    /**
     * Rebuilds the record of an existing tracker from the row's stored id, with no new id and
     * without the main table ids that buildNewEntryTracker sets.
     */
    private DynamicObject buildEntryTracker(CtRow row) {
        CtTrackerTypes trackerTypes = this.trackerContext.getTrackerTypes();
        BillEntityType trackerType = trackerTypes.getEntryTrackerType();
        DynamicObject trackerObj = new DynamicObject(trackerType);
        trackerTypes.getTC_idProp().setValueFast(trackerObj, row.getEntryTrackerId());
        trackerTypes.getTC_tBillIdProp().setValueFast(trackerObj, row.getId().getBillId());
        trackerTypes.getTC_tTableIdProp().setValueFast(trackerObj, row.getId().getTableId());
        trackerTypes.getTC_tIdProp().setValueFast(trackerObj, row.getId().getEntryId());
        trackerTypes.getTC_sBillIdProp().setValueFast(trackerObj, row.getSId().getBillId());
        trackerTypes.getTC_sTableIdProp().setValueFast(trackerObj, row.getSId().getTableId());
        trackerTypes.getTC_sIdProp().setValueFast(trackerObj, row.getSId().getEntryId());
        return trackerObj;
    }
}
