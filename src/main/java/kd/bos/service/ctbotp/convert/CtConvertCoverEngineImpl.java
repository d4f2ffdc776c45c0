/*
 * Assembles the full action chain for a cover-style push and, once conversion ends, records sync
 * logs for it. createActions orders the steps: rule checks, mutex and push-again checks, filtering
 * of downstream bills, loading, sorting and grouping of source rows, target bill, link and
 * dependency creation, field mapping, attachments, result merge, bill route and save. afterConvert
 * then opens a new transaction and calls addSSyncLog before updateSSyncLog. The order matters
 * because addSSyncLog inserts failed-status logs and stores them in the result manager, and
 * updateSSyncLog reads those logs to set the final status. The two methods also share the
 * reporter's success and fail ids.
 */
package kd.bos.service.ctbotp.convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.constants.CtSyncLogConst;
import kd.bos.entity.ctbotp.constants.LkSyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.actions.CtAddBillRouteAction;
import kd.bos.service.ctbotp.convert.actions.CtAttachmentPanelPushAction;
import kd.bos.service.ctbotp.convert.actions.CtBuildQueryParameterAction;
import kd.bos.service.ctbotp.convert.actions.CtCompileRuleAction;
import kd.bos.service.ctbotp.convert.actions.CtConvertSaveAction;
import kd.bos.service.ctbotp.convert.actions.CtCreateConvertPlugAction;
import kd.bos.service.ctbotp.convert.actions.CtCreateDependEntityRowsAction;
import kd.bos.service.ctbotp.convert.actions.CtCreateLinkEntityRowsAction;
import kd.bos.service.ctbotp.convert.actions.CtCreateSyncLogAction;
import kd.bos.service.ctbotp.convert.actions.CtCreateTargetBillAction;
import kd.bos.service.ctbotp.convert.actions.CtCreateTargetBillIdAction;
import kd.bos.service.ctbotp.convert.actions.CtDataMutexAction;
import kd.bos.service.ctbotp.convert.actions.CtFillLinkInfoAction;
import kd.bos.service.ctbotp.convert.actions.CtFilterCoverBillAction;
import kd.bos.service.ctbotp.convert.actions.CtGroupSourceRowsAction;
import kd.bos.service.ctbotp.convert.actions.CtInitializeAction;
import kd.bos.service.ctbotp.convert.actions.CtLoadDependEntityRowsAction;
import kd.bos.service.ctbotp.convert.actions.CtLoadFunctionTypesAction;
import kd.bos.service.ctbotp.convert.actions.CtLoadSourceDataAction;
import kd.bos.service.ctbotp.convert.actions.CtMappingDependFieldAction;
import kd.bos.service.ctbotp.convert.actions.CtMappingFieldAction;
import kd.bos.service.ctbotp.convert.actions.CtMergePushResultAction;
import kd.bos.service.ctbotp.convert.actions.CtPushAgainCheckForCoverAction;
import kd.bos.service.ctbotp.convert.actions.CtRunRuleConditionAction;
import kd.bos.service.ctbotp.convert.actions.CtSortSourceRowsAction;
import kd.bos.service.ctbotp.utils.CtDescUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.MapUtils;

//转换引擎扩展
public class CtConvertCoverEngineImpl implements ICtConvertEngineService {
    private static final Log log = LogFactory.getLog(CtConvertCoverEngineImpl.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    private static final String CONVERT_ENGINE = "CtConvertEngine";

    @Override
    public List<AbstractCtConvertAction> createActions(CtConvertContext context, CtConvertResultManager resultManager) {
        // The list's position defines run order; for example CtCreateSyncLogAction must run before
        // CtCreateTargetBillAction and the link and mapping steps, and the save action is last so
        // it persists everything built before it.
        List<AbstractCtConvertAction> pushActions = new ArrayList<>(16);
        pushActions.add(new CtCreateConvertPlugAction(context, resultManager));
        // 加载功能类型
        pushActions.add(new CtLoadFunctionTypesAction(context, resultManager));
        //初始化目标主形态
        pushActions.add(new CtInitializeAction(context, resultManager));
        //加载目标规则、审批状态校验、目标规则为空判定、目标适用开始时间校验、规则条件执行
        pushActions.add(new CtRunRuleConditionAction(context, resultManager));
        //数据互斥
        pushActions.add(new CtDataMutexAction(context, resultManager));
        //再次下推校验
        pushActions.add(new CtPushAgainCheckForCoverAction(context, resultManager));
        //过滤下游单据
        pushActions.add(new CtFilterCoverBillAction(context, resultManager));
        // 解析编译规则
        pushActions.add(new CtCompileRuleAction(context, resultManager));
        //构造数据查询对象
        pushActions.add(new CtBuildQueryParameterAction(context, resultManager));
        //加载下游主单源数据
        pushActions.add(new CtLoadSourceDataAction(context, resultManager));
        //加载下游关联实体源数据
        pushActions.add(new CtLoadDependEntityRowsAction(context, resultManager));
        //排序
        pushActions.add(new CtSortSourceRowsAction(context, resultManager));
        //分组
        pushActions.add(new CtGroupSourceRowsAction(context, resultManager));
        //生成目标单据id值
        pushActions.add(new CtCreateTargetBillIdAction(context, resultManager));
        //创建下推日志行
        pushActions.add(new CtCreateSyncLogAction(context, resultManager));
        //创建目标单据行
        pushActions.add(new CtCreateTargetBillAction(context, resultManager));
        //创建关联关系
        pushActions.add(new CtCreateLinkEntityRowsAction(context, resultManager));
        //创建依赖关系
        pushActions.add(new CtCreateDependEntityRowsAction(context, resultManager));
        // 子实体依赖字段映射
        pushActions.add(new CtMappingDependFieldAction(context, resultManager));
        // 字段映射
        pushActions.add(new CtMappingFieldAction(context, resultManager));
        //填充关联信息
        pushActions.add(new CtFillLinkInfoAction(context, resultManager));
        //拷贝附件
        pushActions.add(new CtAttachmentPanelPushAction(context, resultManager));
        //下推结果合并
        pushActions.add(new CtMergePushResultAction(context, resultManager));
        //新增单据流向
        pushActions.add(new CtAddBillRouteAction(context, resultManager));
        //保存数据
        pushActions.add(new CtConvertSaveAction(context, resultManager));
        return pushActions;
    }


    /**
     * With a null result manager nothing is logged at all.
     */
    @Override
    public void afterConvert(CtConvertResultManager resultManager, CtConvertOperationResult ctConvertOperationResult, CtPushArgs pushArgs) {
        if (resultManager != null) {
            // A requires-new transaction keeps the log writes apart from the conversion's own
            // transaction. On any Throwable the handle is marked for rollback and the error is
            // only logged, not rethrown, so a logging failure does not change the conversion
            // result returned to the caller.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    //下推日志登记
                    addSSyncLog(resultManager, ctConvertOperationResult, pushArgs);
                    //更新下推日志
                    updateSSyncLog(resultManager, ctConvertOperationResult);
                } catch (Throwable throwable) {
                    th.markRollback();
                    log.error(throwable);
                }
            }
        }
    }

    /**
     * Inserts one sync-log row per source bill, or in reverse sync one per upstream link, all
     * starting with failed status. It returns early without inserting when logs already exist on
     * the operation result or the result manager.
     */
    private void addSSyncLog(CtConvertResultManager resultManager, CtConvertOperationResult ctConvertOperationResult, CtPushArgs pushArgs) {
        Set<Object> sbillIdSet = resultManager.getSbillIdSet();
        List<SyncLog> sSyncLogs = new ArrayList<>(sbillIdSet.size());
        List<Long> ids = new ArrayList<>(sbillIdSet.size());
        // The rule's localized name is copied into every log row built below.
        CtConvertRuleElement rule = CtConvertRuleCache.loadRule(pushArgs.getRuleId());
        for (Object billId : sbillIdSet) {
            // Only Long bill ids are kept; other id types in the set are skipped and get no log
            // row.
            if (billId instanceof Long)
                ids.add((Long) billId);
        }

        List<SyncLog> syncLogs = ctConvertOperationResult.getsSyncLogs();
        if(CollectionUtils.isEmpty(syncLogs)) {
            syncLogs = resultManager.getsSyncLogs();
        }
        // Logs already produced during conversion, such as by the sync-log action in the chain,
        // are not duplicated. updateSSyncLog will update those instead.
        if (syncLogs != null && syncLogs.size() > 0) {
            return;
        }

        // In reverse sync the rows come from the bill links found for the source bills, with the
        // link's sides swapped. The log's source tenant, account, entity and bill are the link's
        // target values, and its target side is the link's source values.
        if (SyncTypeEnum.REVERSE.getValue().equals(pushArgs.getSyncType())) {
            CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
            ctLkUpQueryArgs.settTenantCode(RequestContext.get().getTenantCode());
            ctLkUpQueryArgs.settAccountId(RequestContext.get().getAccountId());
            ctLkUpQueryArgs.settEntityKey(pushArgs.getSourceEntityNumber());
            ctLkUpQueryArgs.settBillIds(new ArrayList<>(ids));
            List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
            for (CtBillLk ctBillLk : ctBillLks) {
                SyncLog sSyncLog = new SyncLog();
                sSyncLog.setUniqueKey(ID.genStringId());
                sSyncLog.setStenantCode(ctBillLk.gettTenantCode());
                sSyncLog.setsAccountId(ctBillLk.gettAccountId());
                sSyncLog.setsEntityKey(ctBillLk.gettEntityKey());
                sSyncLog.setSbillId(ctBillLk.getTBillId());
                // The bill number is looked up by the link's target bill id, which is the log's
                // source bill here.
                sSyncLog.setSbillNo(resultManager.getsBillNoMap().get(ctBillLk.getTBillId()));
                sSyncLog.setRulename(rule.getName().getLocaleValue());
                sSyncLog.setTtenantCode(ctBillLk.getsTenantCode());
                sSyncLog.settAccountId(ctBillLk.getsAccountId());
                sSyncLog.settEntityKey(ctBillLk.getsEntityKey());
                sSyncLog.setTbillId(ctBillLk.getSBillId());
                sSyncLog.setStatus(SyncStatusEnum.F.getStatus());
                sSyncLog.setRuleId(pushArgs.getRuleId());
                sSyncLog.setId(DBServiceHelper.genGlobalLongId());
                sSyncLog.setCreateTime(new Date());
                sSyncLog.setSyncType(pushArgs.getSyncType());
                sSyncLog.setDesc(CtDescUtils.getDesc());
                sSyncLog.setLkSyncStatus(LkSyncStatusEnum.F.getStatus());
                if (pushArgs.getRootJobId() != null)
                    sSyncLog.setRootJobId(pushArgs.getRootJobId());
                sSyncLog.setSourceOperate(pushArgs.getSourceOperate());
                sSyncLogs.add(sSyncLog);
            }
        } else {
            // When no Long source id was collected, one generated id is added so that a single log
            // row is still written for the attempt. Its source bill id is that new number rather
            // than a real bill.
            if (ids.size() == 0) {
                ids.add(DBServiceHelper.genGlobalLongId());
            }
            for (Long sBillId : ids) {
                SyncLog sSyncLog = new SyncLog();
                sSyncLog.setUniqueKey(ID.genStringId());
                // The source tenant code field is filled from the context's tenant id. The three
                // info lines that follow record tenant id, tenant code and the push argument's
                // tenant code side by side.
                sSyncLog.setStenantCode(RequestContext.get().getTenantId());
                log.info("上下文中的tenantId:" + RequestContext.get().getTenantId());
                log.info("上下文中的tenantCode:" + RequestContext.get().getTenantCode());
                log.info("下推参数中的stenantcode:" + pushArgs.getsTenantCode());
                sSyncLog.setsAccountId(RequestContext.get().getAccountId());
                sSyncLog.setsEntityKey(pushArgs.getSourceEntityNumber());
                sSyncLog.setSbillId(sBillId);
                sSyncLog.setSbillNo(resultManager.getsBillNoMap().get(sBillId));
                sSyncLog.setTtenantCode(pushArgs.gettTenantCode());
                sSyncLog.settAccountId(pushArgs.gettAccountId());
                sSyncLog.settEntityKey(pushArgs.getTargetEntityNumber());
                sSyncLog.setStatus(SyncStatusEnum.F.getStatus());
                sSyncLog.setRuleId(pushArgs.getRuleId());
                // Forward rows get their id from ID.genLongId, while reverse rows use
                // DBServiceHelper.genGlobalLongId.
                sSyncLog.setId(ID.genLongId());
                sSyncLog.setCreateTime(new Date());
                sSyncLog.setSyncType(pushArgs.getSyncType());
                sSyncLog.setRulename(rule.getName().getLocaleValue());
                sSyncLog.setDesc(CtDescUtils.getDesc());
                sSyncLog.setLkSyncStatus(LkSyncStatusEnum.F.getStatus());
                if (pushArgs.getRootJobId() != null)
                    sSyncLog.setRootJobId(pushArgs.getRootJobId());
                sSyncLog.setSourceOperate(pushArgs.getSourceOperate());
                sSyncLogs.add(sSyncLog);
            }
        }

        // The rows are persisted first and then stored on the result manager, which is where
        // updateSSyncLog falls back to when the operation result has no logs.
        SSyncLogService.create().addSyncLogs(sSyncLogs);
        resultManager.setsSyncLogs(sSyncLogs);
        // This makes a failure visible on the reporter. If the operation failed with a non-empty
        // message but the reporter holds no fail ids, the first collected id is recorded as failed
        // with that message. For example, ids [100] and message "m" give failIds {100: "m"}.
        if (!ids.isEmpty() && !ctConvertOperationResult.isSuccess() && resultManager.getReporter().getFailIds().isEmpty() && StringUtils.isNotEmpty(ctConvertOperationResult.getMessage())) {
            resultManager.getReporter().addFailId(ids.get(0), ctConvertOperationResult.getMessage());
        }
    }

     /**
      * Turns each sync log into an update row with id, rule name, update time and, when the target
      * bill-number map is non-empty, the target bill number. It then sets status and link-sync
      * status to success or failure.
      */
     private void updateSSyncLog(CtConvertResultManager resultManager, CtConvertOperationResult ctConvertOperationResult) {
        String errorMsg = null;
        // The operation message is used as the error text only when the result is marked as an
        // exception.
        if (ctConvertOperationResult.isException()) {
            errorMsg = ctConvertOperationResult.getMessage();
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(CtSyncLogConst.SYNC_FORMID_S);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // Logs on the operation result take priority; the result manager's list, set by
        // addSSyncLog, is used when that is empty.
        List<SyncLog> syncLogs = ctConvertOperationResult.getsSyncLogs();
        if(CollectionUtils.isEmpty(ctConvertOperationResult.getsSyncLogs())) {
            syncLogs = resultManager.getsSyncLogs();
        }
        for (SyncLog sSyncLog : syncLogs) {
            DynamicObject obj = new DynamicObject(mainType);
            obj.set("id", sSyncLog.getId());
            obj.set("rulename", sSyncLog.getRulename());
            Long sbillId = sSyncLog.getSbillId();
            Long tbillId = sSyncLog.getTbillId();
            obj.set("updatetime", new Date());
            if (MapUtils.isNotEmpty(resultManager.gettBillNoMap())) {
                obj.set("tbillno", resultManager.gettBillNoMap().get(tbillId));
            }
            // Without an exception, a row succeeds only when its target bill id is among the
            // reporter's success ids. Otherwise its message is the fail text keyed by the source
            // bill id, or the operation message if that is empty. For example, sbillId 100 with
            // failIds {100: "x"} gives desc_tag "x" and status F.
            if (!ctConvertOperationResult.isException()) {
                Set<Long> successIds = ctConvertOperationResult.getReporter().getSuccessIds();
                Map<Long, String> errorIds = ctConvertOperationResult.getReporter().getFailIds();
                if (successIds.contains(tbillId)) {
                    obj.set("status", SyncStatusEnum.S.getStatus());
                    obj.set("lksyncstatus", LkSyncStatusEnum.S.getStatus());
                    dynamicObjects.add(obj);
                } else {
                    String errMsg = errorIds.get(sbillId);
                    if (StringUtils.isEmpty(errMsg)) {
                        errMsg = ctConvertOperationResult.getMessage();
                    }
                    obj.set("desc_tag", errMsg);
                    obj.set("status", SyncStatusEnum.F.getStatus());
                    obj.set("lksyncstatus", LkSyncStatusEnum.F.getStatus());
                    dynamicObjects.add(obj);
                }
            } else {
                obj.set("desc_tag", errorMsg);
                obj.set("status", SyncStatusEnum.F.getStatus());
                obj.set("lksyncstatus", LkSyncStatusEnum.F.getStatus());
                dynamicObjects.add(obj);
            }
        }
        // The update is skipped when no rows were built. updateNoTx runs inside the requires-new
        // transaction opened by afterConvert, so it commits or rolls back together with the
        // inserts from addSSyncLog.
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            SSyncLogService.create().updateNoTx(dynamicObjects);
        }
    }

}
