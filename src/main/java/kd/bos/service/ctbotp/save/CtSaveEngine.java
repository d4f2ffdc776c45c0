/*
 * Converts and saves target bills for one request described by CtSaveArgs. It builds a
 * CtSaveContext holding the target entity type and the conversion rule for the given rule id and
 * versions, and rejects the request when no rule is found. It then runs an ordered list of actions
 * chosen by sync type, batch flag and the rule's mirror flags, all sharing that context and one
 * CtSaveResultManager. Exceptions from the actions become a failed result instead of propagating,
 * and the data mutex keys in the context are released in every case. Afterwards the result is
 * filled from the result manager, and each target sync log in the context is written back as
 * succeeded or failed.
 */
package kd.bos.service.ctbotp.save;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.TSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.constants.CtSyncLogConst;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.BillInfoManage;
import kd.bos.service.ctbotp.save.actions.AbstractCtSaveAction;
import kd.bos.service.ctbotp.save.actions.CtConvertToDynamicObAction;
import kd.bos.service.ctbotp.save.actions.CtCreateSavePlugAction;
import kd.bos.service.ctbotp.save.actions.CtCreateTSyncLogAction;
import kd.bos.service.ctbotp.save.actions.CtInitAction;
import kd.bos.service.ctbotp.save.actions.CtSaveAction;
import kd.bos.service.ctbotp.save.actions.CtSaveAgainCheckAction;
import kd.bos.service.ctbotp.save.actions.CtSaveBillRouteAction;
import kd.bos.service.ctbotp.save.actions.CtSaveDataMutexAction;
import kd.bos.service.ctbotp.save.actions.CtSaveSyncRouteAction;
import kd.bos.service.ctbotp.save.batchactions.CtBatchConvertToDynamicObAction;
import kd.bos.service.ctbotp.save.batchactions.CtBatchCreateTSyncLogAction;
import kd.bos.service.ctbotp.save.batchactions.CtBatchInitAction;
import kd.bos.service.ctbotp.save.batchactions.CtBatchSaveAgainCheckAction;
import kd.bos.service.ctbotp.utils.SyncRuleRecUtil;
import kd.bos.util.CollectionUtils;

/**
 * 将源单转换为目标单
 *
 */
public class CtSaveEngine {
    private static final Log log = LogFactory.getLog("ConvertEngine");
    /**
     * Resource project name passed to ResManager when loading the localized rule-not-found
     * message.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    /**
     * Cached action list, filled by whichever builder runs first while it is null and returned
     * unchanged by every builder afterwards.
     */
    private List<AbstractCtSaveAction> pushActions;

    /**
     * Runs ctSave on a newly constructed CtSaveArgs and discards the returned result.
     */
    public void syncData() {
        CtSaveArgs ctPushArgs = new CtSaveArgs();
        ctSave(ctPushArgs);
    }

    /**
     * 单据推送转换使用
     *
     * @param args
     * @return
     */
    public CtSaveOperationResult ctSave(CtSaveArgs args) {
        log.info("begin ctSave:" + args.getRuleId() + "|" + args.getRuleVerId() + "|" + args.getRuleExtVerId());
        CtSaveOperationResult result = new CtSaveOperationResult();
        // createContext runs before the try, so an exception while loading metadata or the rule
        // reaches the caller directly, and neither the catches nor the mutex release in finally
        // run for it.
        CtSaveContext context = createContext(args);
        CtSaveResultManager resultManager = new CtSaveResultManager();
        try {
            // Must precede createSaveActions, which dereferences the rule in the forward branch; a
            // missing rule raises KDBizException, handled by the first catch.
            checkParams(context, resultManager);

            List<AbstractCtSaveAction> runAction = null;
            runAction = createSaveActions(context, resultManager);
            // The first exception thrown by an action skips all later actions in the list.
            for (AbstractCtSaveAction action : runAction) {
                action.action();
            }
        } catch (KDBizException exp) {
            result.setException(true);
            result.setSuccess(false);
            result.setMessage(JSON.toJSONString(exp));
            log.warn(exp);
        } catch (Exception exp) {
            result.setException(true);
            result.setSuccess(false);
            result.setMessage(JSON.toJSONString(exp));
            String expJson = JSON.toJSONString(exp);
            // Every bill id in the context's bill-id map is marked failed with the exception JSON
            // cut to at most 500 characters; a 1200-character JSON keeps its first 500, and a
            // 300-character one is kept whole.
            for (Long id : context.getBillIdMaps().values().stream().flatMap(Set::stream).toList()) {
                resultManager.getReporter().addFailId(id, expJson.substring(0, Math.min(500, expJson.length())));
            }
            log.warn(exp);
        } finally {
            // Runs after success and after either catch, releasing the locks named by the
            // context's data mutex keys under the target entity name.
            CtSaveDataMutexAction.releasePushMutex(context.getTargetMainType().getName(), context.getDataMutexKeys());
        }
        // Reached after either catch, so the caller always gets a result object; merging must come
        // first because updateTSyncLog reads the bill numbers loaded there.
        merageResult(result, resultManager, context);
        updateTSyncLog(context, resultManager, result);
        return result;
    }


    /**
     * 参数校验
     *
     * @param context
     */
    private void checkParams(CtSaveContext context, CtSaveResultManager resultManager) {
        // Only the rule is validated; loadRule yields null for a blank rule id or a rule the cache
        // cannot find, and the message includes the requested rule id.
        if (context.getRule() == null) {
            String notFoundMsg = String.format(ResManager.loadKDString("未查询到转换规则，转换规则id：%s", "CtSaveEngine_0", BOS_MSERVICE_BOTP)
                    , context.getCtSaveArgs().getRuleId());
            throw new KDBizException(notFoundMsg);
        }
    }

    /**
     * 合并结果
     *
     * @param result
     * @param resultManager
     */
    private void merageResult(CtSaveOperationResult result, CtSaveResultManager resultManager, CtSaveContext context) {
        result.setReporter(resultManager.getReporter());
        Set<Long> successIds = new HashSet<>(16);
        // Bill numbers are read from the database only for successful target bill ids, keyed by
        // id; with no successes the manager's existing map, empty by default, is passed on.
        if (resultManager != null && resultManager.getReporter() != null && CollectionUtils.isNotEmpty(resultManager.getReporter().getSuccessIds())) {
            successIds = resultManager.getReporter().getSuccessIds();
            Map<Long, String> billNoMap = BillInfoManage.loadBillNoFromDB(context.getCtSaveArgs().gettEntityKey(), successIds.toArray());
            resultManager.settBillNoMap(billNoMap);
        }
        result.settBillNoMap(resultManager.gettBillNoMap());
        // Overall success comes from the target reporter, not from the source-side reporter used
        // above, and is false once an exception has been recorded.
        result.setSuccess(!result.isException() && resultManager.getTargetReporter().isSuccess());
        // Runs last, so the result's links are filtered with the same success ids used for the
        // bill numbers.
        filterSetBillLks(result, resultManager, context);
    }

    /**
     * Each guard returns without setting links on the result, so with no reporter or no success id
     * the result keeps whatever links it was constructed with.
     */
    private void filterSetBillLks(CtSaveOperationResult result, CtSaveResultManager resultManager, CtSaveContext context) {
        if (resultManager == null) {
            return;
        }
        if (resultManager.getReporter() == null) {
            return;
        }
        if (CollectionUtils.isEmpty(resultManager.getReporter().getSuccessIds())) {
            return;
        }
        List<CtBillLk> ctBillLks = resultManager.getCtBillLks();
        List<CtBillLk> ctBillLkList = new ArrayList<>(16);

        Set<Long> successIds = resultManager.getReporter().getSuccessIds();
        // With links for target bills 1, 2 and 3 and success ids {1, 3}, the result gets the links
        // for 1 and 3 in their original order.
        for (CtBillLk ctBillLk : ctBillLks) {
            if (CollectionUtils.isNotEmpty(successIds) && successIds.contains(ctBillLk.getTBillId())) {
                ctBillLkList.add(ctBillLk);
            }
        }
        result.setCtBillLks(ctBillLkList);
    }

    /**
     * 更新日志
     *
     * @param context
     * @param ctSaveResultManager
     * @param ctSaveOperationResult
     */
    private void updateTSyncLog(CtSaveContext context, CtSaveResultManager ctSaveResultManager, CtSaveOperationResult ctSaveOperationResult) {
        // The message is the whole serialized exception, not the 500-character cut used for fail
        // ids in ctSave.
        String errorMsg = null;
        if (ctSaveOperationResult.isException()) {
            errorMsg = ctSaveOperationResult.getMessage();
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(CtSyncLogConst.SYNC_FORMID_T);
        // Nothing is written when the context holds no target sync logs.
        if (CollectionUtils.isEmpty(context.gettSyncLogs())) {
            return;
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(context.gettSyncLogs().size());
        for (SyncLog tSyncLog : context.gettSyncLogs()) {
            DynamicObject obj = new DynamicObject(mainType);
            // Each row reuses the sync log's id; tenant and account come from the current
            // RequestContext.
            obj.set("id", tSyncLog.getId());
            obj.set("ttenantcode", RequestContext.get().getTenantId());
            obj.set("tAccountId", RequestContext.get().getAccountId());
            Long tbillId = tSyncLog.getTbillId();
            // Null when merageResult loaded no number for this target bill, as happens when it did
            // not succeed.
            obj.set("tbillno", ctSaveResultManager.gettBillNoMap().get(tbillId));
            if (!ctSaveOperationResult.isException()) {
                // Success is tested against the log's target bill id, while the failure text is
                // looked up in the fail-id map by the log's source bill id.
                Set<Long> successIds = ctSaveResultManager.getReporter().getSuccessIds();
                Map<Long, String> errorIds = ctSaveResultManager.getReporter().getFailIds();
                if (successIds.contains(tbillId)) {
                    obj.set("status", SyncStatusEnum.S.getStatus());
                } else {
                    obj.set("desc_tag", errorIds.get(tSyncLog.getSbillId()));
                    obj.set("status", SyncStatusEnum.F.getStatus());
                }
            } else {
                // After an exception every log gets the same failed status and message, whatever
                // the reporter holds.
                obj.set("desc_tag", errorMsg);
                obj.set("status", SyncStatusEnum.F.getStatus());
            }
            obj.set("updatetime",new Date());
            dynamicObjects.add(obj);
        }
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            TSyncLogService.create().update(dynamicObjects);
        }
    }

    /**
     * 创建转换上下文
     *
     * @param args
     * @return
     */
    private CtSaveContext createContext(CtSaveArgs args) {
        CtSaveContext context = new CtSaveContext();
        context.setCtSaveArgs(args);
        // The cast means a target key naming an entity type that is not a BillEntityType ends in
        // ClassCastException here, outside ctSave's try.
        BillEntityType tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(args.gettEntityKey());
        context.setTargetMainType(tgtMainType);
        CtConvertRuleElement ctConvertRuleElement = loadRule(context);
        context.setRule(ctConvertRuleElement);
        context.setCheckPushAgain(args.isCheckPushAgain());
        return context;
    }


    private CtConvertRuleElement loadRule(CtSaveContext context) {
        CtSaveArgs args = context.getCtSaveArgs();
        // Returning null leaves the error message to checkParams.
        if (args == null || StringUtils.isBlank(context.getCtSaveArgs().getRuleId())) {
            return null;
        }
        // Version and extension version are converted with String.valueOf before the cache lookup.
        CtConvertRuleElement rule = CtConvertRuleCache.loadRuleByVerId(args.getRuleId(), String.valueOf(args.getRuleVerId()), String.valueOf(args.getRuleExtVerId()));
        if (rule == null) {
            return null;
        }
        // Called only for a rule the cache actually returned.
        SyncRuleRecUtil.updateSyncRuleRec(rule);
        return rule;
    }

    /**
     * 获取推送动作
     *
     * @param context
     * @param ctSaveResultManager
     * @return
     */
    private List<AbstractCtSaveAction> createSaveActions(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        // Only the FORWARD value selects a forward list; any other sync type, null included, gets
        // the reverse list. The batch flag is tested before the mirror flags, so a batch push
        // under a mirror-update rule still uses the batch list.
        if (SyncTypeEnum.FORWARD.getValue().equals(context.getCtSaveArgs().getSyncType())) {
            if (context.getCtSaveArgs().isBatchPush()) {
                return createSaveForwardBatchActions(context, ctSaveResultManager);
            } else if (context.getRule().isMirrorSync() && context.getRule().isMirrorUpdate()) {
                return createSaveCoverActions(context, ctSaveResultManager);
            } else {
                return createSaveForwardActions(context, ctSaveResultManager);
            }
        } else {
            return createSaveReverseActions(context, ctSaveResultManager);
        }
    }

    /**
     * 单条正向推送
     *
     * @param context
     * @param ctSaveResultManager
     * @return
     */
    private List<AbstractCtSaveAction> createSaveForwardActions(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        // Nine actions run in this order; CtSaveServiceImpl creates a new engine per request, so
        // each request builds its own list bound to its own context and result manager.
        if (pushActions == null) {
            pushActions = new ArrayList<>(8);
            pushActions.add(new CtInitAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveSyncRouteAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveDataMutexAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveAgainCheckAction(context, ctSaveResultManager));
            pushActions.add(new CtCreateTSyncLogAction(context, ctSaveResultManager));
            pushActions.add(new CtCreateSavePlugAction(context, ctSaveResultManager));
            pushActions.add(new CtConvertToDynamicObAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveBillRouteAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveAction(context, ctSaveResultManager));
        }
        return pushActions;
    }

    /**
     * 批量正推
     *
     * @param context
     * @param ctSaveResultManager
     * @return
     */
    private List<AbstractCtSaveAction> createSaveForwardBatchActions(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        // Eight actions: batch variants replace init, again-check, sync-log creation and
        // conversion, and CtSaveBillRouteAction is left out compared with the single forward list.
        if (pushActions == null) {
            pushActions = new ArrayList<>(8);
            pushActions.add(new CtBatchInitAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveSyncRouteAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveDataMutexAction(context, ctSaveResultManager));
            pushActions.add(new CtBatchSaveAgainCheckAction(context, ctSaveResultManager));
            pushActions.add(new CtBatchCreateTSyncLogAction(context, ctSaveResultManager));
            pushActions.add(new CtCreateSavePlugAction(context, ctSaveResultManager));
            pushActions.add(new CtBatchConvertToDynamicObAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveAction(context, ctSaveResultManager));
        }
        return pushActions;
    }

    /**
     * 反向推送
     *
     * @param context
     * @param ctSaveResultManager
     * @return
     */
    private List<AbstractCtSaveAction> createSaveReverseActions(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        // Six actions: compared with the single forward list there is no sync route, again-check
        // or bill route step.
        if (pushActions == null) {
            pushActions = new ArrayList<>(8);
            pushActions.add(new CtInitAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveDataMutexAction(context, ctSaveResultManager));
            pushActions.add(new CtCreateTSyncLogAction(context, ctSaveResultManager));
            pushActions.add(new CtCreateSavePlugAction(context, ctSaveResultManager));
            pushActions.add(new CtConvertToDynamicObAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveAction(context, ctSaveResultManager));
        }
        return pushActions;
    }

    /**
     * 镜像推送更新
     *
     * @param context
     * @param ctSaveResultManager
     * @return
     */
    private List<AbstractCtSaveAction> createSaveCoverActions(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        // Eight actions, the same as the single forward list without CtSaveAgainCheckAction.
        if (pushActions == null) {
            pushActions = new ArrayList<>(8);
            pushActions.add(new CtInitAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveSyncRouteAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveDataMutexAction(context, ctSaveResultManager));
            pushActions.add(new CtCreateTSyncLogAction(context, ctSaveResultManager));
            pushActions.add(new CtCreateSavePlugAction(context, ctSaveResultManager));
            pushActions.add(new CtConvertToDynamicObAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveBillRouteAction(context, ctSaveResultManager));
            pushActions.add(new CtSaveAction(context, ctSaveResultManager));
        }
        return pushActions;
    }
}
