/*
 * Pushes selected source bills of one entity to a target entity, possibly in another tenant or
 * account, under one cross-tenant conversion rule, and reports what happened. ctEventPush guards a
 * run with a distributed lock keyed on tenant, account and root job id, then calls ctPush. ctPush
 * checks the arguments, builds a CtConvertContext from the rule (createContext and loadRule),
 * records source bill ids and numbers, and picks an engine service for the rule. It then runs that
 * service's actions in order against a shared result manager. Finally it releases data mutexes,
 * writes logs, copies the reporter's outcome into the CtConvertOperationResult and calls
 * afterConvert.
 */
package kd.bos.service.ctbotp.convert;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.apiparam.CtMainEntityTypeReq;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.SourceOperateEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.ctbotp.runtime.AbstractCtConvertServiceArgs;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.ctbotp.runtime.CtSourceBillReport;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ctbotp.BillInfoManage;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.sort.CtListSelectedRowComparator;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.SyncRuleRecUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

public class CtConvertEngine {
    private static final Log log = LogFactory.getLog(CtConvertEngine.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    private static final String CONVERT_ENGINE = "CtConvertEngine";

    /**
     * Loaded once per engine instance through ResManager, so the text follows the locale in effect
     * when the engine is constructed.
     */
    private String ERROR_NOSOURCE = ResManager.loadKDString("未指定源单类型", "CtConvertEngine_0", BOS_MSERVICE_BOTP, new Object[0]);
    private String ERROR_NOTARGET = ResManager.loadKDString("未指定目标单类型", "CtConvertEngine_1", BOS_MSERVICE_BOTP, new Object[0]);
    private String ERROR_NODATA = ResManager.loadKDString("未选择需要下推的数据", "CtConvertEngine_2", BOS_MSERVICE_BOTP, new Object[0]);

    private static final String OP_NAME_PUSH = "ctpush";

    /**
     * Set once at construction, and writeLog reports "Cost" as now minus this value. An engine
     * reused for several pushes would therefore report times that include the earlier runs.
     */
    private long startTime = TimeServiceHelper.now().getTime();

    /**
     * Uses a non-blocking tryLock. If another run holds the same event key, this returns at once
     * with success false and a "running" message instead of waiting. The lock is released in
     * finally only when it was acquired, and any exception from ctPush is logged and rethrown.
     */
    public CtConvertOperationResult ctEventPush(CtPushArgs args) {
        DLock lock = null;
        boolean isLock = false;
        try {
            lock = DLock.create(getEventKey(args.getRootJobId()));
            isLock = lock.tryLock();
            if (!isLock) {
                String msg = ResManager.loadKDString("当前事件正在执行中。", "CtConvertEngine_15", BOS_MSERVICE_BOTP, new Object[0]);
                log.info(msg);
                CtConvertOperationResult busyResult = new CtConvertOperationResult();
                busyResult.setSuccess(false);
                busyResult.setMessage(msg);
                return busyResult;
            }
            CtConvertOperationResult ctConvertOperationResult = ctPush(args);
            return ctConvertOperationResult;
        } catch (Exception exception) {
            log.error("事件订阅跨租户下推异常:", exception);
            throw exception;
        } finally {
            if (null != lock && isLock) {
                lock.unlock();
            }
        }
    }

    /**
     * Concatenates tenant id, account id and rootJobId with no separators. For example, tenant
     * "t1", account "100" and job 5 give "t11005". A null rootJobId appends "null".
     */
    private String getEventKey(Long rootJobId) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(RequestContext.get().getTenantId());
        keyBuilder.append(RequestContext.get().getAccountId());
        keyBuilder.append(rootJobId);
        return keyBuilder.toString();
    }

    /**
     * Builds one result for the whole push. Validation failures clear continueFlag so no action
     * runs, but the context, result manager, mutex release, logging and report export still
     * happen. The result is returned rather than thrown, except when createContext throws.
     */
    public CtConvertOperationResult ctPush(CtPushArgs args) {
        boolean continueFlag = true;
        try (TraceSpan span = Tracer.create(CONVERT_ENGINE, OP_NAME_PUSH)) {
            CtConvertOperationResult result = new CtConvertOperationResult();
            result.setSourceEntityNumber(args.getSourceEntityNumber());
            result.setTargetEntityNumber(args.getTargetEntityNumber());
            result.setStartTime(new Date());
            // The three checks are independent, so each failing check overwrites the message and
            // the last one wins. writeLog returns early when either entity number is blank, so a
            // no-data failure is logged here only when both numbers are set.
            if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
                result.setSuccess(false);
                continueFlag = false;
                result.setMessage(ERROR_NODATA);
                writeLog(OP_NAME_PUSH, args, result);
            }
            if (StringUtils.isBlank(args.getSourceEntityNumber())) {
                result.setSuccess(false);
                continueFlag = false;
                result.setMessage(ERROR_NOSOURCE);
                writeLog(OP_NAME_PUSH, args, result);
            }
            if (StringUtils.isBlank(args.getTargetEntityNumber())) {
                result.setSuccess(false);
                continueFlag = false;
                result.setMessage(ERROR_NOTARGET);
                writeLog(OP_NAME_PUSH, args, result);
            }
            // Runs even after a validation failure. A blank or unknown rule id makes createContext
            // throw KDBizException here, outside the inner try, so that error leaves ctPush with
            // only the trace span closed.
            CtConvertContext ctConvertContext = createContext(args);
            if(null == ctConvertContext){
                result.setSuccess(false);
                continueFlag = false;
                result.setMessage(ResManager.loadKDString("没有找到正常启用的转换路线。", "Draw_0", "bos-botp-business", new Object[0]));
            }
            CtConvertResultManager ctConvertResultManager = createResultManager();
            // Fills the source bill id set and bill number map before any action runs. The mutex
            // release and the report built later read these same collections.
            if (args.getSelectedRows() != null && ctConvertContext != null && StringUtils.isNotBlank(ctConvertContext.getSourceEntityNumber())) {
                initPushContext(result, ctConvertContext, ctConvertResultManager, args);
            }
            ctConvertResultManager.setCtPushProcessEnum(CtPushProcessEnum.Init);
            ICtConvertEngineService ctConvertEngineService = null;
            List<AbstractCtConvertAction> actions;
            try {
                if (continueFlag) {
                    // createContext puts exactly one rule in this list, so the loop body runs once
                    // per push.
                    for (CtConvertRuleElement rule : ctConvertContext.getConvertRuleElements()) {
                        // Every rule that is not reverse sync registers a route built from args
                        // before its actions run. args already carries the rule's tenant and
                        // account values copied in createContext.
                        if(!SyncTypeEnum.REVERSE.getValue().equals(rule.getSyncType())){
                            // 非反向同步时登记同步路线
                            CtSyncRouteService.addSyncRoute(pushArgToSyncRoute(args));
                        }
                        // Must come before the service is chosen and the actions run, because it
                        // writes the rule's batch, push-once and target-operation options into the
                        // CtPushArgs held by the context. That is the same object as args.
                        updatePushArgs(rule, ctConvertContext);
                        CtSingleRuleContext ruleContext = createRuleContext(ctConvertContext, rule);
                        actions = null;
                        ctConvertEngineService = getCtConvertEngineService(rule);
                        // All actions share one rule context and one per-rule result manager that
                        // wraps the run-wide manager. They run strictly in the order the service
                        // returns them.
                        actions = ctConvertEngineService.createActions(ctConvertContext, ctConvertResultManager);
                        CtSingleRuleResultManager ruleResultManager = createRuleResultManager(ctConvertResultManager);
                        for (AbstractCtConvertAction action : actions) {
                            action.setRuleContext(ruleContext);
                            action.setRuleResultManager(ruleResultManager);
                            action.action();
                        }
                    }
                }
            } catch (KDBizException exp) {
                result.setException(true);
                result.setMessage(JSON.toJSONString(exp));
                log.warn(exp);
            } catch (Throwable exp) {
                result.setException(true);
                result.setMessage(JSON.toJSONString(exp));
                log.error(exp);
            } finally {
                // Runs on success and failure alike. It frees the data mutexes for the bill ids
                // the actions recorded, then logs. A failed release is only logged and does not
                // change the result.
                StringBuilder errMsg = new StringBuilder();
                if (ctConvertContext != null && ctConvertContext.getSourceMainType() != null) {
                    if (!releaseDataMutex(ctConvertContext.getSourceMainType().getName(), ctConvertResultManager.getDataMutexSrcBillIds(), errMsg)) {
                        log.error(errMsg.toString());
                    }
                }
                writeLog(OP_NAME_PUSH, args, result);
            }

            result.setFinishedTime(new Date());
            // When no rule ran, for example after a validation failure, the default service still
            // receives afterConvert.
            if(ctConvertEngineService == null)
                ctConvertEngineService = new CtConvertEngineImpl();
            if(null != ctConvertContext){
                // Replaces the caller's root job id with this run's generated task id, so
                // afterConvert and the caller see the id of this push.
                args.setRootJobId(ctConvertContext.getTaskId());
            }
            // Must run before afterConvert, because it sets success, exception, message, reporter
            // and target details on the result that afterConvert receives.
            exportPushResult(args, ctConvertResultManager, result);
            if(null != ctConvertEngineService)
                ctConvertEngineService.afterConvert(ctConvertResultManager, result, args);
            return result;
        }
    }

    /**
     * Batch push and check-push-again are only switched on here, never off. The target bill
     * operation is always overwritten with the rule's value, null included.
     */
    private void updatePushArgs(CtConvertRuleElement rule, CtConvertContext ctConvertContext) {
        if(rule.getCtOptionPolicy().isBatchPush()){
            ctConvertContext.getCtPushArgs().setBatchPush(true);
        }
        if(rule.getCtOptionPolicy().isPushOneTime()){
            ctConvertContext.getCtPushArgs().setCheckPushAgain(true);
        }
        ctConvertContext.getCtPushArgs().setTargetBillOp(rule.getCtOptionPolicy().getTargetBillOp());
    }

    /**
     * 获取当前转换规则对应的转换服务
     */
    private ICtConvertEngineService getCtConvertEngineService(CtConvertRuleElement rule) {
        ICtConvertEngineService iCtConvertEngineService = null;
        if(rule.getCtOptionPolicy().isBatchPush()){
            iCtConvertEngineService = new CtBatchConvertEngineImpl();
        }else if(rule.isMirrorSync() && rule.isMirrorUpdate()){
            iCtConvertEngineService = new CtConvertCoverEngineImpl();
        }else{
            iCtConvertEngineService= new CtConvertEngineImpl();
        }
        return iCtConvertEngineService;
    }

    /**
     * Copies the source and target tenant, account and entity number from the push arguments into
     * a route. In ctPush this happens after createContext has filled the tenant and account fields
     * from the rule.
     */
    public static SyncRoute pushArgToSyncRoute(CtPushArgs ctPushArgs){
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(ctPushArgs.getsTenantCode());
        syncRoute.setsAccountId(ctPushArgs.getsAccountId());
        syncRoute.setsEntityKey(ctPushArgs.getSourceEntityNumber());
        syncRoute.setTtenantCode(ctPushArgs.gettTenantCode());
        syncRoute.settAccountId(ctPushArgs.gettAccountId());
        syncRoute.settEntityKey(ctPushArgs.getTargetEntityNumber());
        return syncRoute;
    }

    /**
     * 清理占用的数据互斥锁
     *
     * @param srcEntityNumber 源单实体名称
     * @param srcBillIds      源单单据ID集合
     * @param errMsg          存放错误信息
     */
    private boolean releaseDataMutex(String srcEntityNumber, Set<String> srcBillIds, StringBuilder errMsg) {
        // Returns true without touching DataMutex when no bill ids were recorded. Otherwise it
        // releases all locks in one batch call.
        if (srcBillIds.isEmpty()) {
            return true;
        }
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(10);
        for (String billId : srcBillIds) {
            Map<String, Object> requireParam = new HashMap<>(16);
            // Each request names one bill under fixed group and operation keys together with the
            // source entity. These four values identify which lock is released.
            requireParam.put("dataObjId", billId);
            requireParam.put("groupId", "default_netctrl");
            requireParam.put("entityKey", srcEntityNumber);
            requireParam.put("operationKey", "ctbotp_convert");
            mutexRequireList.add(requireParam);
        }
        // try-with-resources closes the mutex client. An IOException from the release or the close
        // is turned into a message in errMsg and a false return.
        try (DataMutex dataMutex = DataMutex.create()) {
            dataMutex.batchRelease(mutexRequireList);
        } catch (IOException e) {
            errMsg.append(ResManager.loadKDString("释放数据对象互斥锁出错: ", "CtConvertEngine_7", BOS_MSERVICE_BOTP, new Object[0])).append(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns null when the rule exists but is not in normal status, which ctPush reports as "no
     * enabled route". It throws KDBizException when the rule cannot be loaded. On success it
     * mutates the caller's args, defaulting sourceOperate and filling the tenant, account and rule
     * fields.
     */
    private CtConvertContext createContext(CtPushArgs args) {
        if(StringUtils.isBlank(args.getSourceOperate())){
            args.setSourceOperate(SourceOperateEnum.OTHER.getValue());
        }
        CtConvertContext context = new CtConvertContext();
        // A new task id for each call. ctPush later copies it into args as the root job id.
        context.setTaskId(ID.genLongId());
        context.setInputArgs(args);
        context.setCtPushArgs(args);
        if (StringUtils.isNotBlank(args.getSourceEntityNumber())) {
            // The cast requires the source entity's metadata to be a BillEntityType. It is only
            // loaded when a source number is given.
            BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
            context.setSourceMainType(srcMainType);
        }

        if (args.getCustomParams() != null) {
            for (Map.Entry<String, String> item : args.getCustomParams().entrySet()) {
                context.getOption().setVariableValue(item.getKey(), item.getValue());
            }
        }
        CtConvertRuleElement rule = loadRule(args);
        if (rule == null) {
            String message = String.format(ResManager.loadKDString("找不到转换规则：%s", "CtConvertEngine_8", BOS_MSERVICE_BOTP, new Object[0]), args.getRuleId());
            log.error(message);
            throw new KDBizException(message);
        }


        // This check comes before args is filled, so a null return leaves the source and target
        // tenant and account fields unchanged.
        if(!rule.isNormual()) {
            return null;
        }
        args.setsAccountId(rule.getSourceDataCenter());
        args.setsTenantCode(rule.getSourceTenant());
        args.settAccountId(rule.getTargetDataCenter());
        args.settTenantCode(rule.getTargetTenant());
        args.setRuleName(rule.getName().getLocaleValue());
        args.setRuleVerId(rule.getCurrentVerId());
        args.setRuleExtVerId(rule.getExtVerId());
        List<CtConvertRuleElement> convertRuleElements = new ArrayList<>();
        convertRuleElements.add(rule);
        context.setConvertRuleElements(convertRuleElements);
        context.setSourceEntityNumber(args.getSourceEntityNumber());
        context.setTargetEntityNumber(args.getTargetEntityNumber());
        return context;
    }

    /**
     * The source bill count comes from the id set, so duplicate selected rows are counted once.
     */
    private void initPushContext(CtConvertOperationResult result, CtConvertContext ctConvertContext, CtConvertResultManager ctConvertResultManager, CtPushArgs args) {
        initBillInfo(ctConvertContext, ctConvertResultManager, args.getSelectedRows());
        ctConvertResultManager.getCtReporter().initBillAndRules(args.getSelectedRows());
        result.getReporter().setsBillCounts(ctConvertResultManager.getSbillIdSet().size());
    }

    /**
     * Sorts a copy of the rows, leaving the caller's list untouched, and casts each primary key to
     * Long, which requires Long keys. Bill numbers come from the rows if any row carries one. Only
     * when no row has a number are all numbers reloaded from the database. For example, with rows
     * 1 (no number) and 2 ("B2") the map is {2: "B2"} and id 1 has no entry.
     */
    public void initBillInfo(CtConvertContext ctConvertContext, CtConvertResultManager ctConvertResultManager, List<ListSelectedRow> selectedRows) {
        List<ListSelectedRow> sortRows = new ArrayList<>(selectedRows.size());
        sortRows.addAll(selectedRows);
        CtListSelectedRowComparator comparator = new CtListSelectedRowComparator();
        sortRows.sort(comparator);
        boolean isHasBillNo = Boolean.FALSE;
        List<Long> sBillIds = new ArrayList<>(16);
        Map<Long, String> billIdNoMap = new HashMap<>(16);
        for (ListSelectedRow row : sortRows) {
            Long billId = (Long) row.getPrimaryKeyValue();
            String billNo = row.getBillNo();
            sBillIds.add(billId);
            if (StringUtils.isNotBlank(billNo)) {
                isHasBillNo = Boolean.TRUE;
                billIdNoMap.put(billId, billNo);
            }
            ctConvertResultManager.getSbillIdSet().add(billId);
        }
        if (!isHasBillNo) {
            // 重载编号
            Map<Long, String> billNoMap = BillInfoManage.loadBillNoFromDB(ctConvertContext.getSourceEntityNumber(), sBillIds.toArray(new Object[0]));
            for (Long id : sBillIds) {
                billIdNoMap.put(id, billNoMap.get(id));
            }
        }
        ctConvertResultManager.setsBillNoMap(billIdNoMap);
    }

    private CtSingleRuleContext createRuleContext(CtConvertContext context, CtConvertRuleElement rule) {
        CtSingleRuleContext ruleContext = new CtSingleRuleContext();
        ruleContext.setContext(context);
        ruleContext.setRule(rule);
        return ruleContext;
    }

    /**
     * Returns null for a blank id or a cache miss. A found rule has its sync record updated before
     * it is returned, so every successful load also updates that record.
     */
    private CtConvertRuleElement loadRule(CtPushArgs context) {
        if (StringUtils.isNotBlank(context.getRuleId())) {
            CtConvertRuleElement rule = CtConvertRuleCache.loadRule(context.getRuleId());
            if(null == rule) return null;
            // 更新规则同步记录
            SyncRuleRecUtil.updateSyncRuleRec(rule);
            return rule;
        }
        return null;
    }

    private CtConvertResultManager createResultManager() {
        return new CtConvertResultManager();
    }

    /**
     * A fresh per-rule manager wraps the shared run-wide manager, so actions of one rule get their
     * own state while results accumulate in the shared one.
     */
    private CtSingleRuleResultManager createRuleResultManager(CtConvertResultManager resultManager) {
        CtSingleRuleResultManager ruleResultManager = new CtSingleRuleResultManager();
        ruleResultManager.setConvertResultManager(resultManager);
        return ruleResultManager;
    }

    /**
     * Success is only ever set to true here, and only when the reporter has some success ids and
     * no fail ids. An earlier false therefore stays false otherwise. A reporter exception replaces
     * the message with the reporter's error text.
     */
    private void exportPushResult(CtPushArgs args, CtConvertResultManager resultManager, CtConvertOperationResult operationResult) {
        createConvertReport(args, resultManager.getReporter(), resultManager, operationResult);
        if (resultManager != null && resultManager.getReporter() != null) {
            if (CollectionUtils.isNotEmpty(resultManager.getReporter().getSuccessIds()) && resultManager.getReporter().getFailIds().isEmpty()) {
                operationResult.setSuccess(true);
            }
            if (resultManager.getReporter().isException()) {
                operationResult.setException(true);
                operationResult.setMessage(resultManager.getReporter().getErrorMsg());
            }
        }
        operationResult.setTargetCtDataObjects(resultManager.getTargetCtDataObjects());
        operationResult.setsSyncLogs(resultManager.getsSyncLogs());
        operationResult.setReporter(resultManager.getReporter());
        operationResult.setTargetTenantCode(args.gettTenantCode());
        operationResult.setTargetAccountId(args.gettAccountId());
        operationResult.setTargetEntityNumber(args.getTargetEntityNumber());
    }

    /**
     * 构建转换报告
     */
    private void createConvertReport(CtPushArgs args, CtReportManager reportManager,
                                     CtConvertResultManager resultManager, CtConvertOperationResult operationResult) {
        List<CtSourceBillReport> ctSourceBillReports = new ArrayList<>(16);

        if (reportManager != null && MapUtils.isNotEmpty(reportManager.getFailIds())) {
            for (Map.Entry<Long, String> entry : reportManager.getFailIds().entrySet()) {
                CtSourceBillReport ctSourceBillReport = new CtSourceBillReport();
                ctSourceBillReport.setBillId(entry.getKey());
                ctSourceBillReport.addFailMessage(entry.getValue());
                if(resultManager != null  && MapUtils.isNotEmpty(resultManager.getsBillNoMap())){
                    ctSourceBillReport.setBillNo(resultManager.getsBillNoMap().get(entry.getKey()));
                }
                ctSourceBillReports.add(ctSourceBillReport);
            }
        } else if (!operationResult.isSuccess() && StringUtils.isNotBlank(operationResult.getMessage())) {
            Set<Object> sbillIdSet = resultManager.getSbillIdSet();
            if(sbillIdSet.size() == 0){
                // 没有选择单据的情况
                CtSourceBillReport ctSourceBillReport = new CtSourceBillReport();
                ctSourceBillReport.setBillId(0);
                ctSourceBillReport.addFailMessage(operationResult.getMessage());
                ctSourceBillReports.add(ctSourceBillReport);
            }else{
                for(Object billId: sbillIdSet){
                    CtSourceBillReport ctSourceBillReport = new CtSourceBillReport();
                    ctSourceBillReport.setBillId(billId);
                    ctSourceBillReport.addFailMessage(operationResult.getMessage());
                    if(MapUtils.isNotEmpty(resultManager.getsBillNoMap())){
                        ctSourceBillReport.setBillNo(resultManager.getsBillNoMap().get(billId));
                    }
                    ctSourceBillReports.add(ctSourceBillReport);
                }
            }
        }
        if(resultManager != null){
            resultManager.getReporter().setsBillCounts(resultManager.getSbillIdSet().size());
        }
        operationResult.setBillReports(ctSourceBillReports);
        // Target bill ids are set only when the reporter has success ids, leaving the result's own
        // value in place otherwise.
        if (reportManager != null && CollectionUtils.isNotEmpty(reportManager.getSuccessIds())) {
            operationResult.setTargetBillIds(reportManager.getSuccessIds());
        }
    }

    /**
     * 转换报告-更新执行结果
     */
    private void updateConvertReport(CtConvertReportManager reportManager, CtConvertOperationResult operationResult) {
        if (!reportManager.getBreakMessages().isEmpty()) {
            operationResult.setSuccess(false);
            operationResult.setMessage(reportManager.getBreakMessages().entrySet().iterator().next().getValue());
        }
        // 计算转换报告
        for (CtSourceBillReport billReport : reportManager.getBillReports()) {
            billReport.copyReportToList();
            operationResult.getBillReports().add(billReport);
        }

        // 将超出一定数量的源单报告信息行数据清理掉
        if (operationResult.getBillReports().size() > 200) {
            int size = operationResult.getBillReports().size();
            for (int i = 200; i < size; i++) {
                CtSourceBillReport billReport = operationResult.getBillReports().get(i);
                billReport.getLinkEntityRowReports().clear();
                billReport.getDependEntityRowReports().clear();
            }

        }
    }

    /**
     * Skips logging when the service name or either entity number is blank. Otherwise it writes
     * one text log and, through ILogService, a batch of application log entries.
     */
    private void writeLog(String serviceName, AbstractCtConvertServiceArgs args, CtConvertOperationResult convertResult) {
        if (StringUtils.isBlank(serviceName) || args == null || convertResult == null
            || StringUtils.isBlank(args.getSourceEntityNumber()) || StringUtils.isBlank(args.getTargetEntityNumber())) {
            return;
        }

        int count = 5;
        StringBuilder sb = new StringBuilder();
        sb.append("ConvertEngine.").append(serviceName).append("(");
        sb.append(args.getSourceEntityNumber()).append("->");
        sb.append(args.getTargetEntityNumber()).append(",");
        sb.append("ruleId:").append(args.getRuleId());
        // Ids are gathered into a HashSet, so at most count (5) distinct ids are listed, in set
        // order. For example, 7 distinct ids print five of them followed by ", total 7 bills".
        if (args instanceof CtPushArgs && ((CtPushArgs) args).getSelectedRows() != null) {
            Set<Object> pkIds = new HashSet<>(((CtPushArgs) args).getSelectedRows().size());
            for (ListSelectedRow row : ((CtPushArgs) args).getSelectedRows()) {
                pkIds.add(row.getPrimaryKeyValue());
            }
            sb.append(",ids:[");
            int i = 0;
            for (Object pk : pkIds) {
                if (i >= count) {
                    break;
                }
                if (i > 0) {
                    sb.append(",");
                }

                sb.append(String.valueOf(pk));
                i++;
            }
            if (pkIds.size() > count) {
                sb.append(", total ").append(String.valueOf(pkIds.size())).append(" bills");
            }
            sb.append("]");
        }
        sb.append(") \r\n");
        sb.append("Cost ").append(TimeServiceHelper.now().getTime() - this.startTime).append(" ms,");

        // Success for logging means at least one target bill id exists. This is independent of the
        // result's success flag.
        int successCount = convertResult.getTargetBillIds().size();
        boolean success = successCount > 0;
        if (success) {
            sb.append(" success = true, build ").append(successCount).append(" bills \r\n");
        } else {
            sb.append(" success = false, message : ").append(convertResult.getMessage()).append(" \r\n");
        }

        List<AppLogInfo> appLogInfoList = null;
        String appId = "";
        String objectType = convertResult.getSourceEntityNumber();
        String opName = serviceName;
        // Only the push operation gets an app id from the source entity's metadata and a localized
        // "data collaboration - target entity" operation name. Other names keep an empty app id.
        if (StringUtils.equals(serviceName, OP_NAME_PUSH)) {
            appId = getAppId(convertResult.getSourceEntityNumber());
            objectType = convertResult.getSourceEntityNumber();
            opName = String.format("%s-%s", ResManager.loadKDString("数据协同", "CtConvertEngine_6", BOS_MSERVICE_BOTP, new Object[0]), convertResult.getTargetEntityNumber());
        }
        log.info("convertResult:" + SerializationUtils.toJsonString(convertResult));
        // With no bill reports, one entry carries the result message. Otherwise there is one entry
        // per report that yields a description, and the result message is used as a fallback when
        // none does.
        if (convertResult.getBillReports().isEmpty()) {
            appLogInfoList = new ArrayList<>(1);
            AppLogInfo logInfo = buildLogInfo(appId, objectType, opName, 0L, convertResult.getMessage());
            appLogInfoList.add(logInfo);
        } else {
            appLogInfoList = new ArrayList<>(convertResult.getBillReports().size());
            int i = 0;
            for (CtSourceBillReport billReport : convertResult.getBillReports()) {
                String opDesc = buildOpDescription(success, billReport);
                if (opDesc != null) {
                    AppLogInfo logInfo = buildLogInfo(appId, objectType, opName, 0L, opDesc);
                    appLogInfoList.add(logInfo);
                }
                // The text log includes reports with index 0 to 30, that is, at most 31 reports.
                // Every report still gets an application log entry.
                if (i <= 30) {
                    sb.append(billReport.toString()).append("; ").append("ruleid:").append(billReport.getRuleId()).append(" \r\n");
                }
                i++;
            }
            if (appLogInfoList.isEmpty()) {
                AppLogInfo logInfo = buildLogInfo(appId, objectType, opName, 0L, convertResult.getMessage());
                appLogInfoList.add(logInfo);
            }
        }

        if (!appLogInfoList.isEmpty()) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
        log.info(sb.toString());
    }

    /**
     * A null or zero orgId falls back to the request context's organization. Callers in this class
     * always pass 0L, so the current organization is used.
     */
    protected AppLogInfo buildLogInfo(String appId, String entityNumber, String opName, Long orgId, String msg) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityNumber);
        if (orgId == null || Long.compare(0, orgId) == 0) {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        } else {
            logInfo.setOrgID(orgId);
        }
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(msg);

        return logInfo;
    }

    /**
     * Uses the localized "push" operation name from the bos-mservice-botp resource project.
     */
    protected AppLogInfo buildLogInfo(String appId, String entityNumber, Long orgId, String msg) {
        String opName = ResManager.loadKDString("下推", "ConvertEngine_6", "bos-mservice-botp", new Object[0]);
        return buildLogInfo(appId, entityNumber, opName, orgId, msg);
    }

    /**
     * Returns null, so no log entry is made, for a fully successful bill when the overall push
     * counted as failed. The rule name and id are appended only when the report has a rule name.
     */
    private String buildOpDescription(boolean success, CtSourceBillReport billReport) {
        if (!success && billReport.isFullSuccess()) {
            return null;
        }
        if (StringUtils.isBlank(billReport.getRuleName())) {
            return billReport.toString();
        }
        return String.format("%s; %s(%s)", billReport.toString(), billReport.getRuleName(), billReport.getRuleId());
    }

    /**
     * Returns an empty string when the entity has no metadata, no business app number or no app
     * info. A KDException from the app cache is logged and also gives an empty string.
     */
    private String getAppId(String entityNumber) {
        String appId = "";
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        String appNumber = mainType == null ? "" : mainType.getBizAppNumber();
        if (StringUtils.isNotBlank(appNumber)) {
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                if (null != appInfo) {
                    appId = appInfo.getId();
                }
            } catch (KDException e) {
                log.error(e);
            }
        }
        return appId;
    }

    /**
     * 调用openapi获取单据元数据信息
     */
    public MainEntityTypeDto getMainEntityType(String tenant, String accountId, String entityNumber){
        MainEntityTypeDto mainEntityTypeDto = null;
        String localeId = RequestContext.get().getLang().toString();
        CtMainEntityTypeReq mainEntityTypeReq = new CtMainEntityTypeReq(entityNumber, false, false, localeId);
        String result = CtBotpApiUtils.post(tenant,accountId, CtApiUrlEnum.GETMAINENTITYINFO, // 实体元数据通过openapi请求
                SerializationUtils.toJsonString(mainEntityTypeReq));
        if(StringUtils.isNotBlank(result)){
            Map openApiResult = SerializationUtils.fromJsonString(result, Map.class);
            if(Boolean.parseBoolean(openApiResult.get("status").toString()) && openApiResult.get("errorCode").equals("0")){
                mainEntityTypeDto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), MainEntityTypeDto.class);
            }
        }
        return mainEntityTypeDto;
    }
}
