/*
 * Runs a source-to-target bill conversion as an ordered chain of actions and then records the
 * outcome in sync log rows. createActions returns the stage list, and every stage shares the same
 * context and result manager, so later stages read what earlier ones stored there. After the run,
 * afterConvert writes the log in its own transaction in two steps. addSSyncLog inserts
 * failed-state rows only when no rows exist yet in the operation result or the result manager.
 * updateSSyncLog then sets each row's final status from the run's reporter.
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
import kd.bos.service.ctbotp.convert.actions.CtGroupSourceRowsAction;
import kd.bos.service.ctbotp.convert.actions.CtInitializeAction;
import kd.bos.service.ctbotp.convert.actions.CtLoadDependEntityRowsAction;
import kd.bos.service.ctbotp.convert.actions.CtLoadFunctionTypesAction;
import kd.bos.service.ctbotp.convert.actions.CtLoadSourceDataAction;
import kd.bos.service.ctbotp.convert.actions.CtMappingDependFieldAction;
import kd.bos.service.ctbotp.convert.actions.CtMappingFieldAction;
import kd.bos.service.ctbotp.convert.actions.CtMergePushResultAction;
import kd.bos.service.ctbotp.convert.actions.CtPushAgainCheckAction;
import kd.bos.service.ctbotp.convert.actions.CtReversePushUpLKCheckAction;
import kd.bos.service.ctbotp.convert.actions.CtRunDataConditionAction;
import kd.bos.service.ctbotp.convert.actions.CtRunRuleConditionAction;
import kd.bos.service.ctbotp.convert.actions.CtSortSourceRowsAction;
import kd.bos.service.ctbotp.utils.CtDescUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 转单引擎实现
 */
public class CtConvertEngineImpl implements ICtConvertEngineService {
    private static final Log log = LogFactory.getLog(CtConvertEngineImpl.class);
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    private static final String CONVERT_ENGINE = "CtConvertEngine";

    /**
     * 创建拉单所有阶段的行为
     */
    @Override
    public List<AbstractCtConvertAction> createActions(CtConvertContext context, CtConvertResultManager resultManager) {
        // Each stage reads data placed in the context or result manager by earlier stages, so the
        // order is the pipeline. For example, target bill ids and sync log rows are created before
        // the target bills are built, and saving comes last. Reordering or removing an entry can
        // leave a later stage without the data it expects.
        List<AbstractCtConvertAction> pushActions = new ArrayList<>(16);
        pushActions.add(new CtCreateConvertPlugAction(context,resultManager));//1 转单插件（默认）
        pushActions.add(new CtLoadFunctionTypesAction(context, resultManager));//2 加载功能类型（默认）
        pushActions.add(new CtInitializeAction(context, resultManager));//3 转单初始化阶段
        pushActions.add(new CtRunRuleConditionAction(context,resultManager));//检查规则上条件
        pushActions.add(new CtDataMutexAction(context,resultManager));//校验数据互斥
        pushActions.add(new CtPushAgainCheckAction(context,resultManager));//下推重复校验
        pushActions.add(new CtReversePushUpLKCheckAction(context, resultManager));//反写触发逻辑检查（默认）
        pushActions.add(new CtCompileRuleAction(context,resultManager));//4 编译规则
        pushActions.add(new CtBuildQueryParameterAction(context,resultManager));//5 构造queryparamter
        pushActions.add(new CtLoadSourceDataAction(context,resultManager));//6 加载数据
        pushActions.add(new CtLoadDependEntityRowsAction(context, resultManager));//6.1 加载参照孤儿单据
        pushActions.add(new CtRunDataConditionAction(context,resultManager));//检查数据条件
        pushActions.add(new CtSortSourceRowsAction(context,resultManager));//拉单分录排序
        pushActions.add(new CtGroupSourceRowsAction(context, resultManager));//7 生成单据分组
        pushActions.add(new CtCreateTargetBillIdAction(context, resultManager));//8 创建目标单据id
        pushActions.add(new CtCreateSyncLogAction(context, resultManager));//s_sync_log 表生成记录
        pushActions.add(new CtCreateTargetBillAction(context, resultManager));//9 生成单据表头
        pushActions.add(new CtCreateLinkEntityRowsAction(context, resultManager));//11 生成单据分录行
        pushActions.add(new CtCreateDependEntityRowsAction(context, resultManager));//12 生成单据参照分录行
        pushActions.add(new CtMappingDependFieldAction(context, resultManager));//13 映射参照表头字段
        pushActions.add(new CtMappingFieldAction(context, resultManager));//14 映射字段
        pushActions.add(new CtFillLinkInfoAction(context, resultManager));//15 表头关联字段填充，默认填充botp字段
        pushActions.add(new CtAttachmentPanelPushAction(context, resultManager));//17 附件面板下推
        pushActions.add(new CtMergePushResultAction(context, resultManager));//18 合并表头与分录
        pushActions.add(new CtAddBillRouteAction(context, resultManager));//19 构造单据路由
        pushActions.add(new CtConvertSaveAction(context,resultManager));//20 保存目标单据
        return pushActions;
    }

    /**
     * Runs in a new transaction that is separate from any surrounding one. Any error, including
     * one from addSSyncLog, marks only this transaction for rollback and is logged rather than
     * rethrown. Both the insert and the status update are then undone, and the caller still
     * returns normally. Nothing happens when resultManager is null.
     */
    @Override
    public void afterConvert(CtConvertResultManager resultManager, CtConvertOperationResult ctConvertOperationResult, CtPushArgs pushArgs) {
        if (resultManager != null) {
            try (TXHandle constacts = TX.requiresNew()) {
                try {
                    addSSyncLog(resultManager, ctConvertOperationResult, pushArgs);
                    updateSSyncLog(resultManager, ctConvertOperationResult);
                } catch (Throwable ex) {
                    constacts.markRollback();
                    log.error(ex);
                }
            }
        }
    }

    /**
     * 创建拉单日志
     */
    private void addSSyncLog(CtConvertResultManager resultManager, CtConvertOperationResult ctConvertOperationResult, CtPushArgs pushArgs) {
        // Only Long ids are kept. Bill ids of any other type get no log row of their own.
        Set<Object> sbillIdSet=resultManager.getSbillIdSet();
        List<SyncLog> sSyncLogs =  new ArrayList<>(sbillIdSet.size());
        List<Long> ids = new ArrayList<>(sbillIdSet.size());
        //取单据规则
        CtConvertRuleElement rule = CtConvertRuleCache.loadRule(pushArgs.getRuleId());
        for(Object billId:sbillIdSet){
            if(billId instanceof Long){
                ids.add((Long) billId);
            }
        }

        //检查内存中是否有SSync
        List<SyncLog> syncLogs = ctConvertOperationResult.getsSyncLogs();
        // Rows already attached to the operation result take precedence over those on the result
        // manager. updateSSyncLog uses the same lookup order, so both methods work on the same
        // rows.
        if(CollectionUtils.isEmpty(syncLogs)) {
            syncLogs = resultManager.getsSyncLogs();
        }
        // When rows already exist, they were inserted earlier, so nothing new is written and only
        // the status update that follows applies.
        if(syncLogs !=null && syncLogs.size() > 0){
            //有日志，需要在下面更新
            return;
        }

        // For reverse sync the rows come from the stored link records of the source bills. The
        // log's source side takes each link's target side, and the log's target side takes the
        // link's source side. One row is written per link record, so a bill with no links produces
        // no row.
        if(SyncTypeEnum.REVERSE.getValue().equals(pushArgs.getSyncType())) {//反写日志处理
            CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
            ctLkUpQueryArgs.settTenantCode(RequestContext.get().getTenantCode());
            ctLkUpQueryArgs.settAccountId(RequestContext.get().getAccountId());
            ctLkUpQueryArgs.settEntityKey(pushArgs.getSourceEntityNumber());
            // The bill ids are passed as a new list, so the query arguments do not share the ids
            // list that is used again below.
            ctLkUpQueryArgs.settBillIds(new ArrayList<>(ids));
            //查询反写目标单的关联关系，日志的源、目标与关联关系相反
            List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
            for (CtBillLk ctBillLk : ctBillLks) {
                SyncLog sSyncLog = new SyncLog();
                sSyncLog.setUniqueKey(ID.genStringId());
                sSyncLog.setStenantCode(ctBillLk.gettTenantCode());
                sSyncLog.setsAccountId(ctBillLk.gettAccountId());
                sSyncLog.setsEntityKey(ctBillLk.gettEntityKey());
                sSyncLog.setSbillId(ctBillLk.getTBillId());
                // The bill number is looked up by the link's target bill id, which is this log
                // row's source bill. The value is null when the map has no entry for it.
                sSyncLog.setSbillNo(resultManager.getsBillNoMap().get(ctBillLk.getTBillId()));
                sSyncLog.setRulename(rule.getName().getLocaleValue());
                sSyncLog.setTtenantCode(ctBillLk.getsTenantCode());
                sSyncLog.settAccountId(ctBillLk.getsAccountId());
                sSyncLog.settEntityKey(ctBillLk.getsEntityKey());
                sSyncLog.setTbillId(ctBillLk.getSBillId());
                // Every new row starts as failed, for both status fields. Only updateSSyncLog
                // moves a row to success.
                sSyncLog.setStatus(SyncStatusEnum.F.getStatus());
                sSyncLog.setRuleId(pushArgs.getRuleId());
                sSyncLog.setId(DBServiceHelper.genGlobalLongId());
                sSyncLog.setCreateTime(new Date());
                sSyncLog.setSyncType(pushArgs.getSyncType());
                sSyncLog.setDesc(CtDescUtils.getDesc());
                sSyncLog.setLkSyncStatus(LkSyncStatusEnum.F.getStatus());
                if(pushArgs.getRootJobId() != null) {
                    sSyncLog.setRootJobId(pushArgs.getRootJobId());
                }
                sSyncLog.setSourceOperate(pushArgs.getSourceOperate());
                sSyncLogs.add(sSyncLog);
            }
        }else{
            // When there are no Long source ids, one generated id is added so that a single log
            // row is still written. That generated id then also counts as a non-empty ids list for
            // the fail-id check further down.
            if(ids.size()==0){
                //没有源单id时生成一个id写入日志
                ids.add(DBServiceHelper.genGlobalLongId());
            }
            // In the forward case there is one row per source bill, and the target side is taken
            // from the push arguments. The target bill id is not set here.
            for(Long sBillId:ids) {
                SyncLog sSyncLog = new SyncLog();
                sSyncLog.setUniqueKey(ID.genStringId());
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
                sSyncLog.setId(ID.genLongId());
                sSyncLog.setCreateTime(new Date());
                sSyncLog.setSyncType(pushArgs.getSyncType());
                sSyncLog.setRulename(rule.getName().getLocaleValue());
                sSyncLog.setDesc(CtDescUtils.getDesc());
                sSyncLog.setLkSyncStatus(LkSyncStatusEnum.F.getStatus());
                if(pushArgs.getRootJobId() != null) {
                    sSyncLog.setRootJobId(pushArgs.getRootJobId());
                }
                sSyncLog.setSourceOperate(pushArgs.getSourceOperate());
                sSyncLogs.add(sSyncLog);
            }
        }
        // The rows are stored on the result manager after insert so that updateSSyncLog, which
        // runs next, can find them when the operation result holds none.
        SSyncLogService.create().addSyncLogs(sSyncLogs);
        resultManager.setsSyncLogs(sSyncLogs);
        // A failed run with a message but no per-bill failures is charged to the first id. For
        // example, with ids [1001, 1002], isSuccess false, an empty fail map and the message "x",
        // bill 1001 is recorded with "x".
        if (!ids.isEmpty() && !ctConvertOperationResult.isSuccess() && resultManager.getReporter().getFailIds().isEmpty() && StringUtils.isNotEmpty(ctConvertOperationResult.getMessage())) {
            resultManager.getReporter().addFailId(ids.get(0), ctConvertOperationResult.getMessage());
        }
    }

    /**
     * 更新拉单日志状态
     */
    private void  updateSSyncLog(CtConvertResultManager resultManager, CtConvertOperationResult ctConvertOperationResult){
        // Set only when the run ended in an exception. In that case every row gets this message.
        String errorMsg = null;
        //处理 s_sync_log 表的最后状态
        if(ctConvertOperationResult.isException()){
            errorMsg = ctConvertOperationResult.getMessage();
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(CtSyncLogConst.SYNC_FORMID_S);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        List<SyncLog> syncLogs = ctConvertOperationResult.getsSyncLogs();
        if(CollectionUtils.isEmpty(ctConvertOperationResult.getsSyncLogs())) {
            syncLogs = resultManager.getsSyncLogs();
        }
        // Each row becomes a partial DynamicObject of the sync log entity, keyed by the row id. It
        // carries only the fields set here and is passed to updateNoTx, so the update runs inside
        // the transaction opened by afterConvert.
        for(SyncLog sSyncLog:syncLogs){
            DynamicObject obj = new DynamicObject(mainType);
            obj.set("id", sSyncLog.getId());
            obj.set("rulename", sSyncLog.getRulename());
            Long sbillId = sSyncLog.getSbillId();
            Long tbillId = sSyncLog.getTbillId();
            obj.set("updatetime", new Date());
            // The target bill number is looked up by the row's target bill id. A row without a
            // target id, or with an unmapped one, gets null.
            if(MapUtils.isNotEmpty(resultManager.gettBillNoMap())) {
                obj.set("tbillno", resultManager.gettBillNoMap().get(tbillId));
            }
            if (!ctConvertOperationResult.isException()) {
                Set<Long> successIds = ctConvertOperationResult.getReporter().getSuccessIds();
                Map<Long, String> errorIds = ctConvertOperationResult.getReporter().getFailIds();
                // Success depends only on whether the row's target bill id is in the reporter's
                // success set. Any other row is marked failed.
                if (successIds.contains(tbillId)) {
                    obj.set("status", SyncStatusEnum.S.getStatus());
                    obj.set("lksyncstatus", LkSyncStatusEnum.S.getStatus());
                    dynamicObjects.add(obj);
                } else {
                    // Failure messages are looked up by the source bill id. When that bill has no
                    // message, the run's overall message is used instead.
                    String errMsg = errorIds.get(sbillId);
                    if(StringUtils.isEmpty(errMsg)){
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
        if(CollectionUtils.isNotEmpty(dynamicObjects)) {
            SSyncLogService.create().updateNoTx(dynamicObjects);
        }
    }
}
