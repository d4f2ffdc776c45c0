/*
 * Checks a forward push in cover mode. Only source bills whose sync log is still in progress are
 * removed; existing downstream bills are not checked. Bill ids come from the selected rows, and
 * the sync logs are queried by source and target tenant, account and entity. Ids that are in
 * progress are reported as failed, the selected rows are rebuilt from the rest, and if none remain
 * the following actions are skipped.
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
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.servicehelper.CtSyncLogServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 下推准备
 * 1、校验重复下推、避免并发、重复下推等问题；
 * 2、只需要移除正在同步中的单据，与 CtPushAgainCheckAction 相比不需要判断是否已下推
 */
public class CtPushAgainCheckForCoverAction extends AbstractCtConvertAction {

    public CtPushAgainCheckForCoverAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        // Sets the same process step as CtPushAgainCheckAction, so the result manager cannot tell
        // the two checks apart.
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtPushAgainCheckAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // 单据下推才需要检查
        if(!SyncTypeEnum.FORWARD.getValue().equals(getContext().getCtPushArgs().getSyncType())){
            return;
        }
        Set<Long> srcBillIds = getSrcBillIds();
        Set<Long> noPushBillIds = findNoPushBills(srcBillIds);
        // 保留可下推单据
        filterSelectedRows(noPushBillIds);
        if(ruleContext.getSelectedRows().isEmpty()) {
            // 全部下推失败，跳过后续动作
            setSkipNextAction(true);
        }
    }

    /**
     * 获取源单单据内码
     */
    private Set<Long> getSrcBillIds() {
        Set<Long> srcBillIds = new HashSet<>(getRuleContext().getSelectedRows().size());

        for (ListSelectedRow selectedRow : getRuleContext().getSelectedRows()) {
            // The cast assumes every primary key is a Long. Any other key type throws
            // ClassCastException.
            Long srcBillId = (Long) selectedRow.getPrimaryKeyValue();
            srcBillIds.add(srcBillId);
        }
        return srcBillIds;
    }

    /**
     * 过滤未下推
     */
    private Set<Long> findNoPushBills(Set<Long> srcBillIds) {
        // A null return means no ids. filterSelectedRows then returns with the selection cleared.
        if (srcBillIds == null || srcBillIds.size() == 0) {
            return null;
        }

        // 查询同步日志
        SyncQueryArgs syncQueryArgs = SyncQueryArgs.create()
                .addSTenantCode(RequestContext.get().getTenantId())
                .addSAccountId(RequestContext.get().getAccountId());
        syncQueryArgs.addSEntityKey(getContext().getCtPushArgs().getSourceEntityNumber()).addSBillIds(new ArrayList<>(srcBillIds));
        syncQueryArgs.addTTenantCode(getContext().getCtPushArgs().gettTenantCode()).addTAccountId(getContext().getCtPushArgs().gettAccountId()).addTEntityKey(getContext().getCtPushArgs().getTargetEntityNumber());
        syncQueryArgs.setSyncType(getContext().getCtPushArgs().getSyncType());
        // The query filters by sync type as well, so logs from other sync types do not block this
        // push.
        Map<Long, SyncLog> sSyncLogMaps = CtSyncLogServiceHelper.getSSyncLogMaps(syncQueryArgs);

        // 校验结果
        Set<Long> noPushBillIds = new HashSet<>(16);
        for (Long srcBillId : srcBillIds) {
            // 无同步记录
            if (MapUtils.isEmpty(sSyncLogMaps)) {
                noPushBillIds.add(srcBillId);
                continue;
            }

            // A bill with a log in any status other than A, or with no log at all, stays pushable.
            // For example, logs {1: A, 2: another status} with ids {1,2,3} give {2,3}, and 1 is
            // reported as still syncing.
            SyncLog sSyncLog = sSyncLogMaps.get(srcBillId);
            if (sSyncLog != null) { // 存在同步记录
                // 正在处理中，待跳过，不能加入到不下推中，以免重复下推
                if (sSyncLog.getStatus().equals(SyncStatusEnum.A.getStatus())) {
                    getResultManager().getReporter().addFailId(srcBillId, ResManager.loadKDString("正在同步中，请稍后。",
                            "CtPushAgainCheckForCoverAction_0", "bos-mservice-ctbotp"));
                    continue;
                }
            }

            // 不存在同步日志 或者 未在处理中 均可加入下推
            noPushBillIds.add(srcBillId);
        }
        return noPushBillIds;

    }

    /**
     * 只保留可下推单据
     */
    private void filterSelectedRows(Set<Long> noPushBillIds) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(ruleContext.getSelectedRows());
        ruleContext.getSelectedRows().clear();
        // The selection is already cleared, so a null set leaves no rows and doAction then sets
        // the skip flag.
        if(noPushBillIds==null){
            return;
        }
        for (ListSelectedRow selectedRow : selectedRows) {
            Object billId = selectedRow.getPrimaryKeyValue();
            if (noPushBillIds.contains(billId)) {
                ruleContext.getSelectedRows().add(selectedRow);
            }
        }
    }

}
