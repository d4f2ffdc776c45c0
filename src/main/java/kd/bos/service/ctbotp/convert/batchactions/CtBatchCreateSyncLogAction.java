/*
 * Builds the sync log records for one batch and writes the new ones. Each bill-level group under
 * the source rows group root is handled according to its batch. For groups that are not the first
 * batch, existing logs from ruleResultManager are reused, looked up by source bill id concatenated
 * with target bill id. For first-batch groups, the distinct target bill ids are collected for each
 * source bill id. A reverse sync then makes one log per link record found for the collected ids;
 * any other sync makes one log per source/target pair. Only the new logs are persisted, and the
 * reused and new logs together are stored on batchResultManager.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.LkSyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.group.CtSourceRowId;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.utils.CtDescUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtBatchCreateSyncLogAction extends AbstractCtConvertAction {

    private static final Log log = LogFactory.getLog("CtCreateSyncLogAction");

    public CtBatchCreateSyncLogAction(CtConvertContext context, CtConvertResultManager resultManager){
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateSyncLogAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // sSyncLogs collects the reused logs and later the new ones; addSyncLogs holds only the
        // new ones, which are the only ones written.
        List<SyncLog> sSyncLogs = new ArrayList<>(8);
        List<SyncLog> addSyncLogs = new ArrayList<>(8);

        // ids holds source bill ids; billIdMaps maps each first-batch source bill id to its
        // distinct target bill ids in first-seen order.
        Set<Long> ids = new HashSet<>(16);
        Map<Long, List<Long>> billIdMaps = new HashMap<>();

        CtSourceRowsGroup ctSourceRowsGroup = getSourceRowsGroupRoot();
        for(CtSourceRowsGroup group : ctSourceRowsGroup.getChildGroupList()){
            // Null groups and groups without source row ids add nothing.
            if(group != null && CollectionUtils.isNotEmpty(group.getSourceRowIds())) {
                Long tBillId = (Long) group.getTargetBillId();
                for (CtSourceRowId ctSourceRowId : group.getSourceRowIds()) {
                    Long sBillId = (Long) ctSourceRowId.getBillId();
                    if (!group.isFirstBatch()) {// 非首批：沿用已存在的同步日志
                        // For example, source bill 12 and target bill 34 give the key "1234".
                        String key = String.valueOf(sBillId)+tBillId;
                        if(MapUtils.isNotEmpty(ruleResultManager.getExistNextSyncLogs())) {
                            SyncLog syncLog = ruleResultManager.getExistNextSyncLogs().get(key);
                            // If no existing log matches the key, nothing is added for this pair
                            // here.
                            if(syncLog!=null) {
                                sSyncLogs.add(ruleResultManager.getExistNextSyncLogs().get(key));
                            }
                        }
                    } else {
                        ids.add(sBillId);

                        // 主--子
                        billIdMaps.putIfAbsent(sBillId, new ArrayList<>(16));

                        List<Long> tBillIds = billIdMaps.get(sBillId);
                        // The contains check keeps target ids distinct: three rows from bill 12
                        // that all go to bill 34 give [34].
                        if(!tBillIds.contains(tBillId)) {
                            tBillIds.add(tBillId);
                        }
                        billIdMaps.put(sBillId, tBillIds);
                    }
                }
                // Every group's source bill ids, including those from groups that are not the
                // first batch, go into ids, so the reverse branch also queries links for them.
                List<Long> srcIds = group.getSourceRowIds().stream().map(a -> (Long)a.getBillId()).collect(Collectors.toList());
                ids.addAll(srcIds);
            }
        }

        if(SyncTypeEnum.REVERSE.getValue().equals(context.getCtPushArgs().getSyncType())) {
            // Link records are fetched for all collected source ids under the current source
            // entity number.
            List<CtBillLk> ctBillLks = CtBillLinkService.getCtBillLks(new ArrayList<>(ids), context.getSourceEntityNumber());
            for (CtBillLk ctBillLk : ctBillLks) {
                SyncLog sSyncLog = new SyncLog();
                sSyncLog.setUniqueKey(ID.genStringId());

                // Sides are swapped from the link: the log's source fields come from the link's
                // t-side getters and its target fields from the s-side getters.
                sSyncLog.setStenantCode(ctBillLk.gettTenantCode());               //源租户代码
                sSyncLog.setsAccountId(ctBillLk.gettAccountId());                 //源账套Id

                sSyncLog.setsEntityKey(ctBillLk.gettEntityKey());               //源实体编码
                sSyncLog.setSbillId(ctBillLk.getTBillId());                     //源单据id
                // The bill number is looked up by the link's target bill id, which becomes this
                // log's source bill id.
                sSyncLog.setSbillNo(resultManager.getsBillNoMap().get(ctBillLk.getTBillId()));  //源单据编码
                sSyncLog.setRulename(ruleContext.getRule().getName().getLocaleValue());
                sSyncLog.setTtenantCode(ctBillLk.getsTenantCode());            //目标租户代码
                sSyncLog.settAccountId(ctBillLk.getsAccountId());              //目标账套id

                sSyncLog.settEntityKey(ctBillLk.getsEntityKey());           //目标实体编码
                sSyncLog.setTbillId(ctBillLk.getSBillId());                 //目标单据id
                sSyncLog.setStatus(SyncStatusEnum.A.getStatus());                        //同步状态
                sSyncLog.setRuleId(context.getCtPushArgs().getRuleId());    //转换规则编码
                // Each log gets a fresh string unique key and a fresh long id.
                sSyncLog.setId(ID.genLongId());                                   //主键Id
                sSyncLog.setCreateTime(new Date());                                //创建时间
                sSyncLog.setSyncType(context.getCtPushArgs().getSyncType());       //同步类型
                sSyncLog.setDesc(CtDescUtils.getDesc());                                  //Ctbotp描述
                sSyncLog.setLkSyncStatus(LkSyncStatusEnum.A.getStatus());               //关联同步状态
                // The root job id is set only when the push args carry one.
                if(context.getCtPushArgs().getRootJobId() != null) {
                    sSyncLog.setRootJobId(context.getCtPushArgs().getRootJobId());    //根任务Id
                }
                sSyncLog.setSourceOperate(context.getCtPushArgs().getSourceOperate());      //源单据操作
                addSyncLogs.add(sSyncLog);
            }
        }else if(MapUtils.isNotEmpty(billIdMaps)) {
            for (Long id : ids) {
                // One log is created per distinct (source bill, target bill) pair.
                for (Long tBillId : billIdMaps.get(id)) {
                    SyncLog sSyncLog = new SyncLog();
                    sSyncLog.setUniqueKey(ID.genStringId());

                    // The source tenant and account come from the current request context, and the
                    // target tenant and account from the push args.
                    sSyncLog.setStenantCode(RequestContext.get().getTenantId());               //源租户代码
                    log.info("上下文中的tenantId:" + RequestContext.get().getTenantId());
                    log.info("上下文中的tenantCode:" + RequestContext.get().getTenantCode());
                    log.info("下推参数中的stenantcode:" + context.getCtPushArgs().getsTenantCode());
                    sSyncLog.setsAccountId(RequestContext.get().getAccountId());                 //源账套Id

                    sSyncLog.setsEntityKey(context.getSourceEntityNumber());               //源实体编码
                    sSyncLog.setSbillId(id);                     //源单据id
                    sSyncLog.setSbillNo(resultManager.getsBillNoMap().get(id));  //源单据编码
                    sSyncLog.setTtenantCode(context.getCtPushArgs().gettTenantCode());            //目标租户代码
                    sSyncLog.settAccountId(context.getCtPushArgs().gettAccountId());              //目标账套id

                    sSyncLog.settEntityKey(context.getTargetEntityNumber());           //目标实体编码
                    sSyncLog.setTbillId(tBillId);                 //目标单据id
                    sSyncLog.setStatus(SyncStatusEnum.A.getStatus());                        //同步状态
                    sSyncLog.setRuleId(context.getCtPushArgs().getRuleId());    //转换规则编码
                    sSyncLog.setId(ID.genLongId());                                   //主键Id
                    sSyncLog.setCreateTime(new Date());                                //创建时间
                    sSyncLog.setSyncType(context.getCtPushArgs().getSyncType());       //同步类型
                    sSyncLog.setRulename(ruleContext.getRule().getName().getLocaleValue());
                    sSyncLog.setDesc(CtDescUtils.getDesc());                                  //Ctbotp描述
                    sSyncLog.setLkSyncStatus(LkSyncStatusEnum.A.getStatus());               //关联同步状态
                    if (context.getCtPushArgs().getRootJobId() != null) {
                        sSyncLog.setRootJobId(context.getCtPushArgs().getRootJobId());    //根任务Id
                    }
                    sSyncLog.setSourceOperate(context.getCtPushArgs().getSourceOperate());      //源单据操作
                    addSyncLogs.add(sSyncLog);
                }
            }
        }
        //写库添加同步日志
        SSyncLogService.create().addSyncLogs(addSyncLogs);
        sSyncLogs.addAll(addSyncLogs);
        // The combined list of reused and new logs is what later steps read from the batch result
        // manager.
        batchResultManager.setsSyncLogs(sSyncLogs);
    }
}
