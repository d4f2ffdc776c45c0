/*
 * Drops selected source bills that a one-time push has already handled or is still handling.
 * doAction reads the bill ids from the rule context's selected rows. findNoPushBills checks those
 * ids against downward link relations and against sync logs for the target tenant, account and
 * entity. filterSelectedRows then keeps only the rows whose bill passed. Each rejected bill gets a
 * failure message on the reporter, and if no row is left the later actions are skipped.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.servicehelper.CtSyncLogServiceHelper;

import org.apache.commons.collections.MapUtils;

public class CtBatchPushAgainCheckAction extends AbstractCtConvertAction{

    public CtBatchPushAgainCheckAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtPushAgainCheckAction);

    }

    @Override
    protected void doAction() {
        super.doAction();

        // 不控制
        if (!ruleContext.getRule().getCtOptionPolicy().isPushOneTime()) {
            return;
        }
        // 获取所有需要校验的源单Id
        Set<Long> srcBillIds = getSrcBillIds();

        // 查询每个单据是否已下推
        Set<Long> noPushBillIds = findNoPushBills(srcBillIds);

        // 将未下推的单据保留
        filterSelectedRows(noPushBillIds);

        if (ruleContext.getSelectedRows().isEmpty()) {
            setSkipNextAction(true);
        }
    }

    /**
     * 获取所有需要校验的源单Id
     */
    private Set<Long> getSrcBillIds() {
        Set<Long> srcBillIds = new HashSet<Long>(getRuleContext().getSelectedRows().size());
        for (ListSelectedRow selectedRow : getRuleContext().getSelectedRows()) {
            // Primary keys are cast to Long, so a key of another type throws ClassCastException;
            // rows of one bill collapse into one id in the set.
            Long srcBillId = (Long) selectedRow.getPrimaryKeyValue();
            srcBillIds.add(srcBillId);
        }
        return srcBillIds;
    }

    /**
     * 查询每个单据是否已下推，返回未下推的单据id
     *
     * @param srcBillIds 需要校验的源单id
     */
    private Set<Long> findNoPushBills(Set<Long> srcBillIds) {
        if (srcBillIds==null || srcBillIds.size()==0){
            return Collections.emptySet();
        }

        // 1、查询关联关系保存的源单数据
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(RequestContext.get().getTenantId());
        ctLkDownQueryArgs.setsAccountId(RequestContext.get().getAccountId());
        ctLkDownQueryArgs.setsEntityKey(getContext().getCtPushArgs().getSourceEntityNumber());
        // Link relations are looked up by source tenant, account, entity and bill ids only; the
        // target is not part of this query.
        ctLkDownQueryArgs.setsBillIds(new ArrayList<>(srcBillIds));

        List<CtBillLkRes> ctBillLks = CtBillLkServiceHelper.getDirtBillLkDown(ctLkDownQueryArgs);
        Map<Long, CtBillLkRes> ctBillLkMap = new HashMap<>(ctBillLks.size());
        for (CtBillLkRes ctBillLk : ctBillLks) {
            // One link record is kept per bill id; if the service returns several for a bill, the
            // last one wins.
            ctBillLkMap.put(ctBillLk.getsBillId(), ctBillLk);
        }

        // 2、查询同步历史
        SyncQueryArgs syncQueryArgs = SyncQueryArgs.create()
                .addSTenantCode(RequestContext.get().getTenantId()).addSAccountId(RequestContext.get().getAccountId());
        syncQueryArgs.addSEntityKey(getContext().getCtPushArgs().getSourceEntityNumber())
                .addSBillIds(new ArrayList<>(srcBillIds));
        // The sync log query adds the target tenant, account, entity and sync type, so only pushes
        // to this same target count.
        syncQueryArgs.addTTenantCode(getContext().getCtPushArgs().gettTenantCode())
                .addTAccountId(getContext().getCtPushArgs().gettAccountId())
                .addTEntityKey(getContext().getCtPushArgs().getTargetEntityNumber());
        syncQueryArgs.setSyncType(getContext().getCtPushArgs().getSyncType());
        Map<Long, SyncLog> sSyncLogMaps = CtSyncLogServiceHelper.getSSyncLogMaps(syncQueryArgs);

        // 3、获取所有不存在下游关系的单据
        String failMessage = String.format(ResManager.loadKDString(
                 "已有下游单据，请勿重复下推。", "CtPushAgainCheckAction_0",
                "bos-mservice-ctbotp", new Object[0]), "");

        Set<Long> noPushBillIds = new HashSet<>(16);
        // 遍历单据
        for (Long srcBillId : srcBillIds) {

            // With no sync logs at all, every bill is kept and the link relations are not
            // consulted. For example, with logs present for ids 1, 2 and 3: id 1 has status A and
            // is reported, id 2 has a finished log and a link and is reported, and id 3 has no log
            // and is kept.
            if (MapUtils.isEmpty(sSyncLogMaps)) {
                noPushBillIds.add(srcBillId);
                continue;
            }
            SyncLog sSyncLog = sSyncLogMaps.get(srcBillId);

            // 4、校验同步历史是否存在
            if (sSyncLog != null) {
                // 推拉时校验数否为正在下推中状态
                if ((sSyncLog.getStatus()).equals(SyncStatusEnum.A.getStatus())) {
                    getResultManager().getReporter().addFailId(srcBillId,
                              ResManager.loadKDString("正在下推中，请稍后。", "CtPushAgainCheckAction_1","bos-mservice-ctbotp", new Object[0])
                     );
                } else {
                    // 5、校验关联关系是否存在
                    CtBillLkRes ctBillLk = ctBillLkMap.get(srcBillId);
                    // A sync log that is not in status A, together with an existing downward link,
                    // means the bill was already pushed, so it is reported and dropped.
                    if (ctBillLk != null) {
                        // 忽略已下推
                        getResultManager().getReporter().addFailId(srcBillId, failMessage);
                    } else {
                        noPushBillIds.add(srcBillId);
                    }
                }
            } else {
                // A bill with no sync log is kept even if a link record exists for it, because the
                // link map is read only for bills that have a log.
                noPushBillIds.add(srcBillId);
            }
        }

        return noPushBillIds;
    }

    /**
     * 将未下推的单据保留
     *
     * @param noPushBillIds 未下推的源单id
     */
    private void filterSelectedRows(Set<Long> noPushBillIds) {
        // Copies the rule context's list before clearing it, so the original rows can be walked
        // while the shared list is refilled; a null set leaves the selection empty.
        List<ListSelectedRow> selectedRows =new ArrayList<ListSelectedRow>(ruleContext.getSelectedRows());
        ruleContext.getSelectedRows().clear();
        if(noPushBillIds ==null){
            return;
        }
        for (ListSelectedRow selectedRow : selectedRows) {
            Object billId = selectedRow.getPrimaryKeyValue();
            // contains relies on Long equality, so the primary key must be a Long with the same
            // value as the collected id.
            if(noPushBillIds.contains(billId)){
                ruleContext.getSelectedRows().add(selectedRow);
            }

        }
    }
}
