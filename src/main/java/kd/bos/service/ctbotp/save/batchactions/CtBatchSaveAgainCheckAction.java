/*
 * Screens first-batch source bills before a batch push when re-push checking is on. Source ids
 * from every first-batch entity are pooled and checked against two lookups: the downstream bill
 * links of the source entity and the target-side sync logs. Bills that are still pushing or
 * already linked downstream are reported as failures. The remaining ids are stored on the context
 * through setNoPushSrcIds. If none remain, the context is flagged to skip the next action.
 */
package kd.bos.service.ctbotp.save.batchactions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.actions.AbstractCtSaveAction;
import kd.bos.servicehelper.CtSyncLogServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * Description 批量 校验是否重复下推
 *          依据下游关联关系和同步目标端数据列表，筛选首批中可下推的源单
 *
 */
public class CtBatchSaveAgainCheckAction extends AbstractCtSaveAction {

    private void initVar(){

    }

    public CtBatchSaveAgainCheckAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }



    @Override
    protected void doAction(){
        super.doAction();


        if(!context.isCheckPushAgain()){
            return;
        }
        context.getDataMutexBillids();

        Map<Long, List<Long>> firstMap = context.getCtSaveBacthContext().getFirstMap();
        if(MapUtils.isEmpty(firstMap)){
            return;
        }
        // Ids from all first-batch entities are flattened into one list, so a source id shared by
        // two entities appears twice and is checked twice, while the result set keeps it only
        // once.
        List<Long> firstSBillIds = new ArrayList<>(16);
        for(List<Long> ids : firstMap.values()){
            firstSBillIds.addAll(ids);
        }

        // 筛选可下推的源单
        Set<Long> noPushBillIds = findNoPushBills(firstSBillIds);
        context.setNoPushSrcIds(new ArrayList<>(noPushBillIds));

        // An empty result means every first-batch bill failed the check.
        if(noPushBillIds.isEmpty()){
            context.setSkipNextAction(true);
        }
    }

    /**
     * 校验是否可以下推（单据粒度校验），下推中或已存在下游的源单记为失败
     *
     * @param srcBillIds 源单id
     * @return 可以下推的源单id
     */
    private Set<Long> findNoPushBills(List<Long> srcBillIds){

        // 源单编号+源表标识，获取是否存在下游
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(context.getCtSaveArgs().getsTenantCode());
        ctLkDownQueryArgs.setsAccountId(context.getCtSaveArgs().getsAccountId());
        ctLkDownQueryArgs.setsEntityKey(context.getCtSaveArgs().getsEntityKey());
        ctLkDownQueryArgs.setsBillIds(new ArrayList<>(srcBillIds));
        // Links are queried by source tenant, account, entity key and bill ids, and only the
        // source bill id of each link is kept.
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
        List<Long> hasBillLkSids = new ArrayList<>(16);
        for(CtBillLk ctBillLk : ctBillLks){
            hasBillLkSids.add(ctBillLk.getSBillId());
        }

        // 获取同步目标端数据列表
        SyncQueryArgs syncQueryArgs = SyncQueryArgs.create()
                .addSTenantCode(context.getCtSaveArgs().getsTenantCode())
                .addSAccountId(context.getCtSaveArgs().getsAccountId());
        syncQueryArgs.addSEntityKey(context.getCtSaveArgs().getsEntityKey())
                .addSBillIds(srcBillIds);

        syncQueryArgs.addTTenantCode(context.getCtSaveArgs().gettTenantCode())
                .addTAccountId(context.getCtSaveArgs().gettAccountId())
                .addTEntityKey(context.getCtSaveArgs().gettEntityKey());
        syncQueryArgs.setSyncType(context.getCtSaveArgs().getSyncType());
        Map<Long, SyncLog> sSyncLogMaps = CtSyncLogServiceHelper.getTSyncLogMaps(syncQueryArgs);

        // 校验msg
        String msg = String.format(ResManager.loadKDString("已有下游【%s】存在，请勿重复下推", "PushAgainCheckAction_0", "bos-mservice-botp", new Object[0]),context.getCtSaveArgs().gettEntityKey());
        String pushIngMsg = ResManager.loadKDString("正在下推中，请稍后。", "CtSaveAgainCheckAction_0", "bos-mservice-ctbotp", new Object[0]);

        // 可下推的源单id
        Set<Long> noPushBillIds = new HashSet<>(srcBillIds.size());
        for(Long srcBillId : srcBillIds){
            SyncLog sSyncLog = sSyncLogMaps.get(srcBillId);
            // The order of checks matters. Status A (pushing) is tested before the link check, so
            // a bill that is both pushing and linked gets the pushing message. A bill with no sync
            // log is never checked against the link list, so it counts as pushable even if a link
            // exists.
            if(sSyncLog != null){
                // 如果存在同步目标端数据列表，则判断状态是否是A状态
                if(sSyncLog.getStatus().equals(SyncStatusEnum.A.getStatus())){
                    // 下推中
                    getResultManager().getReporter().addFailId(srcBillId,pushIngMsg);
                }else if(hasBillLkSids.contains(srcBillId)){
                    // 存在下游单据
                    getResultManager().getReporter().addFailId(srcBillId,msg);
                }else{
                    // 不存在下游，可下推
                    noPushBillIds.add(srcBillId);
                }
            }else{
                // 不存在同步目标端数据列表，即可下推
                noPushBillIds.add(srcBillId);
            }
        }
        return noPushBillIds;

    }
}
