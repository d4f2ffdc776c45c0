/*
 * Holds back, in a push started by an event, each selected source bill that the same root job
 * already has a sync log for to this target, unless that log is in status F. It reads the push
 * arguments from the convert context and looks up the source-side sync logs of all selected bills
 * in one query. Each matched bill is reported as failed, and the shared selected-row list is
 * rewritten without it.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.SourceOperateEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.servicehelper.CtSyncLogServiceHelper;

/**
 * For a push started by an event: a source bill that the same event (root job) already pushed, or
 * is pushing, to this rule's target is not pushed again when the event is delivered again. Other
 * pushes pass untouched.
 */
public class CtEventAgainPushAction extends AbstractCtConvertAction {

    public CtEventAgainPushAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void setProcess() {
        // The step is reported under the CtPushAgainCheckAction stage.
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtPushAgainCheckAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        CtPushArgs pushArgs = getContext().getCtPushArgs();
        // Only pushes with a root job id and a source operation equal, as a string, to the EVENT
        // value are checked; all others return here untouched.
        if (pushArgs.getRootJobId() == null || pushArgs.getSourceOperate() == null
                || !SourceOperateEnum.EVENT.getValue().equals(String.valueOf(pushArgs.getSourceOperate()))) {
            return;
        }
        List<ListSelectedRow> selectedRows = getRuleContext().getSelectedRows();
        Set<Long> srcBillIds = new HashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            // Primary keys are cast to Long, and the sync log map is keyed by Long, so matching
            // depends on that type.
            srcBillIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        if (srcBillIds.isEmpty()) {
            return;
        }
        // The query covers the current tenant and account as source, the source entity and
        // selected ids, the push's target tenant, account and entity, and its sync type; the
        // result maps each source bill id to its log.
        SyncQueryArgs syncQueryArgs = SyncQueryArgs.create()
                .addSTenantCode(RequestContext.get().getTenantId()).addSAccountId(RequestContext.get().getAccountId());
        syncQueryArgs.addSEntityKey(pushArgs.getSourceEntityNumber()).addSBillIds(new ArrayList<>(srcBillIds));
        syncQueryArgs.addTTenantCode(pushArgs.gettTenantCode()).addTAccountId(pushArgs.gettAccountId())
                .addTEntityKey(pushArgs.getTargetEntityNumber());
        syncQueryArgs.setSyncType(pushArgs.getSyncType());
        Map<Long, SyncLog> sSyncLogs = CtSyncLogServiceHelper.getSSyncLogMaps(syncQueryArgs);

        String failMessage = ResManager.loadKDString("当前事件已下推该单据，请勿重复下推。", "CtEventAgainPushAction_0",
                "bos-mservice-ctbotp", new Object[0]);
        Set<Long> pushedIds = new HashSet<>();
        for (Long srcBillId : srcBillIds) {
            SyncLog sSyncLog = sSyncLogs.get(srcBillId);
            // A bill is held back only when its log carries this same root job id and its status
            // is not F; a log from another job, or one in status F, lets the push go on.
            if (sSyncLog != null && pushArgs.getRootJobId().equals(sSyncLog.getRootJobId())
                    && !SyncStatusEnum.F.getStatus().equals(sSyncLog.getStatus())) {
                pushedIds.add(srcBillId);
                getResultManager().getReporter().addFailId(srcBillId, failMessage);
            }
        }
        if (pushedIds.isEmpty()) {
            return;
        }
        // The rule context's list is copied, cleared and refilled with the remaining rows, so
        // later actions work on the reduced selection.
        List<ListSelectedRow> rows = new ArrayList<>(selectedRows);
        selectedRows.clear();
        for (ListSelectedRow row : rows) {
            if (!pushedIds.contains(row.getPrimaryKeyValue())) {
                selectedRows.add(row);
            }
        }
        // No row is left to push, so the following actions are skipped.
        if (selectedRows.isEmpty()) {
            setSkipNextAction(true);
        }
    }
}
