/*
 * Narrows the source bills this save holds a lock on to those that may still be pushed, and
 * reports the rest as failures. doAction reads the locked bill ids from the context, and
 * findNoPushBills checks each one against existing downstream links and against the sync log
 * between source and target. The surviving ids are written back to the context as the list later
 * steps use. If none survive, the context skip flag is set. It depends on the data mutex action
 * having filled the context's locked-id list beforehand.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.servicehelper.CtSyncLogServiceHelper;

public class CtSaveAgainCheckAction extends AbstractCtSaveAction{

    private void initVar() {

    }

    public CtSaveAgainCheckAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // The mutex action appends to this list the bill id of every lock key it obtained. An
        // empty list yields an empty result and so sets the skip flag below.
        List<Long> srcBillIds = context.getDataMutexBillids();
        Set<Long> noPushBillIds = findNoPushBills(srcBillIds);
        context.setNoPushSrcIds(noPushBillIds.stream().collect(Collectors.toList()));
        // Example: every id is either mid-push or already linked downstream, so nothing is left
        // and the skip flag is raised.
        if (noPushBillIds.isEmpty()) {
            context.setSkipNextAction(true);
        }
    }

    /**
     * Returns the ids that are neither mid-push nor already linked, and gives every other id one
     * failure entry. A bill with no sync log is always returned, even when a downstream link
     * exists, because the link check runs only for bills that have a log. Example: ids 1, 2 and 3,
     * where 1 has a log in status A, 2 has a log and a link, and 3 has no log. Id 1 gets the wait
     * message, id 2 the duplicate message, and only 3 is returned.
     */
    private Set<Long> findNoPushBills(List<Long> srcBillIds){
        // 查询是否已经存在下游单据
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(context.getCtSaveArgs().getsTenantCode());
        ctLkDownQueryArgs.setsAccountId(context.getCtSaveArgs().getsAccountId());
        ctLkDownQueryArgs.setsEntityKey(context.getCtSaveArgs().getsEntityKey());
        // The query carries only the source tenant, account, entity key and the bill ids. The list
        // is copied so the query args do not share the caller's list.
        ctLkDownQueryArgs.setsBillIds(new ArrayList<>(srcBillIds));
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
        List<Long> hasBillLkSids = new ArrayList<>(16);
        for(CtBillLk ctBillLk : ctBillLks){
            hasBillLkSids.add(ctBillLk.getSBillId());
        }
        // 查询单据日志
        SyncQueryArgs syncQueryArgs = SyncQueryArgs.create().addSTenantCode(context.getCtSaveArgs().getsTenantCode())
                .addSAccountId(context.getCtSaveArgs().getsAccountId());
        syncQueryArgs.addSEntityKey(context.getCtSaveArgs().getsEntityKey())
                .addSBillIds(srcBillIds);
        syncQueryArgs.addTTenantCode(context.getCtSaveArgs().gettTenantCode()).addTAccountId(
                context.getCtSaveArgs().gettAccountId()).addTEntityKey(context.getCtSaveArgs().gettEntityKey());
        syncQueryArgs.setSyncType(context.getCtSaveArgs().getSyncType());
        // The log lookup is keyed by both sides and the sync type, and the returned map is read by
        // source bill id below.
        Map<Long, SyncLog> sSyncLogMaps = CtSyncLogServiceHelper.getTSyncLogMaps(syncQueryArgs);
        // The duplicate message names the target entity key from the save args.
        String failMessage = String.format(ResManager.loadKDString(
                "已有下游【%s】存在，请勿重复下推", "PushAgainCheckAction_0", "bos-mservice-botp",
                new Object[0]), context.getCtSaveArgs().gettEntityKey());
        String pushIngMsg = ResManager.loadKDString("正在下推中，请稍后。", "CtSaveAgainCheckAction_0", "bos-mservice-ctbotp");
        Set<Long> noPushBillIds = new HashSet<>(srcBillIds.size());
        for (Long srcBillId : srcBillIds) {
            SyncLog sSyncLog = sSyncLogMaps.get(srcBillId);
            if (sSyncLog != null) {
                // Status A is treated as a push still running, so the bill gets the wait message
                // and its downstream links are not checked.
                if (sSyncLog.getStatus().equals(SyncStatusEnum.A.getStatus())) {
                    getResultManager().getReporter().addFailId(srcBillId, pushIngMsg);
                } else {
                    if (hasBillLkSids.contains(srcBillId)) {
                        getResultManager().getReporter().addFailId(srcBillId, failMessage);
                    } else {
                        noPushBillIds.add(srcBillId);
                    }
                }
            } else {
                noPushBillIds.add(srcBillId);
            }
        }
        return noPushBillIds;
    }

}
