/*
 * Delete-specific hooks. init turns processing off for any operation other than Delete. Before the
 * operation executes, the primary keys of the bills being deleted are collected and their linked
 * tracker rows are removed through the context's db service. The other hooks add nothing beyond a
 * log line.
 */
package kd.bos.service.ctbotp.facade;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerOpType;

public class CtDeleteOperateSeviceImpl extends CtBotpOperateSevice  {
    private Log log = LogFactory.getLog(CtDeleteOperateSeviceImpl.class);

    private boolean isDoStatusB = false;
    private boolean isGotoAfCommitOrAfRollback = false;

    @Override
    public void init(OperateOption operateOption, int bfTrackerOpType, MainEntityType mainEntityType) {
        super.init(operateOption, bfTrackerOpType, mainEntityType);

        // Applied after the parent's init, so it can override a true value the parent set from the
        // sync routes.
        if (BFTrackerOpType.Delete.getValue() != bfTrackerOpType) {
            this.context.setContinueExecution(false);
        }
    }

    @Override
    public void beforeCallOperationTransaction(Map<String, Object> params) {

    }

    @Override
    public void beforeExecuteOperate(Map<String, Object> params) {
        // hasCttcTable puts the tracker types and the db service in the context; without a
        // tracker table there are no linked rows to remove.
        if(this.context.isContinueExecution() && hasCttcTable()){
            // Expects the "objs" parameter to hold a DynamicObject array.
            DynamicObject[] dataEntities = (DynamicObject[]) params.get("objs");
            for (DynamicObject obj : dataEntities) {
                // Only Long primary keys are collected. Keys of any other type are skipped and get
                // no tracker cleanup.
                if (obj.getPkValue() instanceof Long) {
                    this.context.getBillIds().add((Long) obj.getPkValue());
                }
            }

            // The bill ids gathered from every object are looked up together, and the link ids
            // found are then used to delete entry trackers.
            List<Long> tcIds = this.context.getDbService().getTcLinkIds(this.context.getBillIds().toArray(new Long[0]));
            this.context.getDbService().deleteEntryTrackers(tcIds);
        }
    }

    @Override
    public void afterCommit(Map<String, Object> params) {
        this.log.info("OperateSyncFacade.afterCommit");
        if (this.context.isContinueExecution()) {
        }

    }

    @Override
    public void afterRollback(Map<String, Object> params) {

    }

    @Override
    public void afterRelease() {

    }
}
