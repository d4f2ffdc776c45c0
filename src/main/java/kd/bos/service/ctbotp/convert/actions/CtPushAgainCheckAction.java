/*
 * Before a forward push, removes from the selected source rows every bill that is still syncing or
 * already has a downstream bill in the rule's target. Other sync types return at once. Bill ids
 * come from the selected rows' primary keys. Downstream links and sync logs are queried for them,
 * and each rejected id is reported with a reason. The selected rows are then rebuilt from the
 * allowed ids, and if none remain the following actions are skipped.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.servicehelper.CtSyncLogServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 下推准备
 * 1、校验重复下推、避免并发、重复下推等问题；
 * 2、上游单据移除不可下推单据；
 */
public class CtPushAgainCheckAction extends AbstractCtConvertAction {

    public CtPushAgainCheckAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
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
        // With no rows left, setSkipNextAction prevents conversion from running on an empty
        // selection.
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
            // ClassCastException here.
            Long srcBillId = (Long) selectedRow.getPrimaryKeyValue();
            srcBillIds.add(srcBillId);
        }
        return srcBillIds;
    }

    /**
     * 过滤未下推
     */
    private Set<Long> findNoPushBills(Set<Long> srcBillIds) {
        // The null result causes no error further on: an empty id set means an empty selection, so
        // filterSelectedRows never calls contains.
        if (srcBillIds == null || srcBillIds.size() == 0) {
            return null;
        }
        // 查询下游关联记录，避免对已产生下游单据的源单重复下推
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(RequestContext.get().getTenantId());
        ctLkDownQueryArgs.setsAccountId(RequestContext.get().getAccountId());
        ctLkDownQueryArgs.setsEntityKey(getContext().getCtPushArgs().getSourceEntityNumber());
        ctLkDownQueryArgs.setsBillIds(new ArrayList<>(srcBillIds));
        // Links are queried by the current tenant, account, source entity and the selected bill
        // ids.
        List<CtBillLkRes> ctBillLks = CtBillLkServiceHelper.getDirtBillLkDown(ctLkDownQueryArgs);
        Map<Long, CtBillLkRes> ctBillLkMap = new HashMap<>();
        for (CtBillLkRes ctBillLk : ctBillLks) {
            // Only links into the rule's target tenant, data center and entity count. Links to any
            // other target are ignored.
            if (!ctBillLk.gettTenantCode().equals(ruleContext.getRule().getTargetTenant())
                    || !ctBillLk.gettAccountId().equals(ruleContext.getRule().getTargetDataCenter())
                    || !ctBillLk.gettEntityKey().equals(ruleContext.getRule().getTargetEntityNumber())) {
                continue;
            }
            // Keyed by source bill id, so when several links exist, the later one overwrites the
            // earlier. Only the presence of a link is used.
            ctBillLkMap.put(ctBillLk.getsBillId(), ctBillLk);
        }

        // 查询同步日志
        SyncQueryArgs syncQueryArgs = SyncQueryArgs.create()
                .addSTenantCode(RequestContext.get().getTenantId())
                .addSAccountId(RequestContext.get().getAccountId());
        syncQueryArgs.addSEntityKey(getContext().getCtPushArgs().getSourceEntityNumber()).addSBillIds(new ArrayList<>(srcBillIds));
        syncQueryArgs.addTTenantCode(getContext().getCtPushArgs().gettTenantCode()).addTAccountId(getContext().getCtPushArgs().gettAccountId()).addTEntityKey(getContext().getCtPushArgs().getTargetEntityNumber());
        syncQueryArgs.setSyncType(getContext().getCtPushArgs().getSyncType());
        Map<Long, SyncLog> sSyncLogMaps = CtSyncLogServiceHelper.getSSyncLogMaps(syncQueryArgs);

        // 校验结果
        String failMessage = String.format(ResManager.loadKDString("已有下游单据，请勿重复下推。",
                "CtPushAgainCheckAction_0", "bos-mservice-ctbotp"), "");
        Set<Long> noPushBillIds = new HashSet<>(16);
        for (Long srcBillId : srcBillIds) {
            // 无同步记录
            if (MapUtils.isEmpty(sSyncLogMaps)) {
                noPushBillIds.add(srcBillId);
                continue;
            }

            SyncLog sSyncLog = sSyncLogMaps.get(srcBillId);
            // A downstream link is checked only when the bill has a sync log. For example, with
            // ids {1,2,3}, a log in status A for 1, a log in another status plus a link for 2, and
            // no log for 3, ids 1 and 2 are reported as failed and {3} is returned.
            if (sSyncLog != null) { // 存在同步记录
                // 正在处理中，待跳过，不能加入到不下推中，以免重复下推
                if (sSyncLog.getStatus().equals(SyncStatusEnum.A.getStatus())) {
                    getResultManager().getReporter().addFailId(srcBillId, ResManager.loadKDString("正在下推中，请稍后。",
                            "CtPushAgainCheckAction_1", "bos-mservice-ctbotp"));
                    continue;
                }

                CtBillLkRes ctBillLk = ctBillLkMap.get(srcBillId);
                // 已下推单据
                if (ctBillLk != null) {
                    getResultManager().getReporter().addFailId(srcBillId, failMessage);
                    continue;
                }
            }

            // 不存在同步日志 或者 未在处理中且无下游单据 均可加入下推
            noPushBillIds.add(srcBillId);
        }
        return noPushBillIds;

    }

    /**
     * 只保留可下推单据
     */
    private void filterSelectedRows(Set<Long> noPushBillIds) {
        // The list is copied before clearing because the loop re-adds to the same live list.
        List<ListSelectedRow> selectedRows = new ArrayList<>(ruleContext.getSelectedRows());
        ruleContext.getSelectedRows().clear();

        for (ListSelectedRow selectedRow : selectedRows) {
            Object billId = selectedRow.getPrimaryKeyValue();
            // Rows whose key is missing from the allowed set are dropped. Their failure was
            // already reported in findNoPushBills.
            if (noPushBillIds.contains(billId)) {
                ruleContext.getSelectedRows().add(selectedRow);
            }
        }
    }

}
