/*
 * Saves the target bills held by the result manager and, when the push arguments ask for it,
 * submits and then audits the saved bills, recording each phase's results in the target reporter.
 * doAction sets the target entity key, runs doSaveOperate, then merageResult copies target-bill
 * failures and successes into the source-side reporter. In doSaveOperate, the reverse sync type
 * updates the bills directly, while every other type saves, handles attachments, collects per-bill
 * errors through outFailMessage and may chain doSubmit and doAudit. Each phase reads the success
 * sets filled by the earlier phase, so save, submit and audit must run in that order. The
 * after-target-bill-operation plug-in event fires once per non-empty call.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.service.ctbotp.helper.CtAttachmentConvertHelper;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 单据保存服务
 *
 */
public class CtSaveAction extends AbstractCtSaveAction{

    private static final Log log = LogFactory.getLog(CtSaveAction.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call for the localized failure
     * messages.
     */
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";

    /**
     * Phase tags that select message headers and failure rules, and that serve as the default
     * operation keys when the target bill configures no custom submit or audit key.
     */
    private static final String OP_TYPE_SAVE = "save";
    private static final String OP_TYPE_SUBMIT = "submit";
    private static final String OP_TYPE_AUDIT = "audit";

    /**
     * Target entity key, set in doAction before any metadata lookup or submit/audit call that uses
     * it.
     */
    String targetBill;
    BillEntityType targetMainType;
    /**
     * Lazily loaded by getTargetOperations and reused for the rest of this action.
     */
    Operations targetOperations;

    /**
     * Cached submit operation metadata; null means not yet looked up, and a lookup that returns
     * null is repeated on the next call.
     */
    Map<String, Object> submitOp;

    Map<String, Object> auditOp;


    public CtSaveAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // Must be assigned before doSaveOperate, because getTargetOperations, getTargetOpMeta and
        // the submit/audit calls all read targetBill.
        this.targetBill = this.context.getCtSaveArgs().gettEntityKey();
        doSaveOperate(this.resultManager.getTargetDataObjects(), this.resultManager);
        // Runs after saving so the target reporter already holds this call's success and fail ids.
        merageResult(this.resultManager.getTargetDataObjects());

    }

    private void merageResult(List<DynamicObject> dynamicObjects) {
        CtReportManager targetReporter = this.resultManager.getTargetReporter();
        CtReportManager ctReportManager = this.resultManager.getReporter();

        // The reverse path updates bills directly and produces no operation result; doSaveOperate
        // already counted every target object as a success.
        if (SyncTypeEnum.REVERSE.getValue().equals(context.getCtSaveArgs().getSyncType())) {
            targetReporter.setSuccess(!dynamicObjects.isEmpty());
        }

        // Each failed target id is mapped back through getBillIdMaps to the source bills that
        // produced it, and each of those gets the same message. Example: target 100 fails with "x"
        // and maps to {1, 2}, so source ids 1 and 2 are both recorded with "x".
        if (targetReporter != null && MapUtils.isNotEmpty(targetReporter.getFailIds())) {
            for (Map.Entry<Long, String> entry : targetReporter.getFailIds().entrySet()) {
                Set<Long> sIds = this.context.getBillIdMaps().get(entry.getKey());
                for (Long id : sIds) {
                    String errorMsg = entry.getValue();
                    ctReportManager.getFailIds().put(id, errorMsg);
                }
            }
            // Partial success still counts: saved target ids are added to the source reporter even
            // when other target bills failed.
            if (CollectionUtils.isNotEmpty(targetReporter.getSuccessIds())){
                ctReportManager.addSuccessIds(targetReporter.getSuccessIds());
            }
        }

        else if (targetReporter != null && CollectionUtils.isNotEmpty(targetReporter.getSuccessIds())) {
            // No failures at all, so only the success ids need copying.
            ctReportManager.addSuccessIds(targetReporter.getSuccessIds());
        }
    }

    /**
     * Either updates the bills directly (reverse sync) or runs the save/submit/audit chain,
     * filling the target reporter's success, submit, audit and fail collections along the way.
     */
    private void doSaveOperate(List<DynamicObject> dynamicObjects, CtSaveResultManager ctSaveResultManager) {
        // Empty or null input returns before any save and also skips the
        // after-target-bill-operation event.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }

        //反向同步时直接更新目标单据
        if (SyncTypeEnum.REVERSE.getValue().equals(this.context.getCtSaveArgs().getSyncType())) {
            SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
            // In the reverse path every object's pk value is recorded as a save success, read as a
            // Long.
            resultManager.getTargetReporter()
                    .addSuccessIds(dynamicObjects.stream().map(dynamicObject -> (Long) dynamicObject.getPkValue())
                    .collect(Collectors.toList()));
        }

        else {
            String strTure = String.valueOf(true);
            OperateOption saveOption = OperateOption.create();
            // Suppresses warning and interaction prompts so the save operation can proceed in this
            // non-interactive call.
            saveOption.setVariableValue("ignorewarn", strTure);
            saveOption.setVariableValue("ignoreinteraction", strTure);
            saveOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
            // Batch pushes additionally set the append-entry-rows flag on the save.
            if (this.context.getCtSaveArgs().isBatchPush()){
                saveOption.setVariableValue("bos_save_appendentryrows", strTure);
            }
            // ishasright is the negation of the rule's checknewright policy: when checknewright is
            // true the option is "false".
            saveOption.setVariableValue("ishasright", String.valueOf(!this.context.getRule().getCtOptionPolicy().isChecknewright()));

            // Link data is serialized to JSON and passed through the option only when present; the
            // tc links go under their own key.
            if (CollectionUtils.isNotEmpty(ctSaveResultManager.getCtBillLks())) {
                String ctBillLkStr = SerializationUtils.toJsonString(ctSaveResultManager.getCtBillLks());
                saveOption.setVariableValue("opt_ctbotp_billlks", ctBillLkStr);
            }
            saveOption.setVariableValue("opt_ctbotp_isctbotp", "true");
            if (CollectionUtils.isNotEmpty(ctSaveResultManager.getTcLks())) {
                String ctBillLkTcStr = SerializationUtils.toJsonString(ctSaveResultManager.getTcLks());
                saveOption.setVariableValue("opt_ctbotp_billlks_tc", ctBillLkTcStr);
            }
            saveOption.setVariableValue("showscene", "");


            DynamicObject[] saveDynObjs = dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);

            // The save uses the name of the context's target main type as the entity number.
            OperationResult saveResult = SaveServiceHelper.saveOperate(context.getTargetMainType().getName(), saveDynObjs, saveOption);

            log.info("SaveServiceHelper.saveOperate saveDynObjs is " + DynamicObjectUtil.serializeToListMap(saveDynObjs));

            //保存成功后的单据id
            List<Object> successPkIds= new ArrayList<>(0);
            // successPkIds stays an empty list when the result is null or has no ids, so the
            // stream below always has a list to read.
            if (saveResult != null && saveResult.getSuccessPkIds() != null && !saveResult.getSuccessPkIds().isEmpty()) {
                successPkIds =saveResult.getSuccessPkIds();
            }
            //记录成功的id
            resultManager.getTargetReporter()
                    .addSuccessIds(successPkIds.stream().map(pkId -> Long.parseLong(pkId.toString()))
                    .collect(Collectors.toList()));
            // Overall success is set only when every object saved. Example: 3 objects and 3
            // success ids sets it; 2 of 3 leaves it unchanged.
            if (successPkIds.size() > 0 && dynamicObjects.size() == successPkIds.size()) {
                resultManager.getTargetReporter().setSuccess(true);
            }

            //用于存放单据id
            Set<Object> billIdLists = new HashSet<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                billIdLists.add(dynamicObject.getPkValue());
            }

            //附件处理
            CtAttachmentConvertHelper.batchSaveAttachmentPanelData(this.context, successPkIds);
            outFailMessage(billIdLists, saveResult, OP_TYPE_SAVE);


            String targetBillOp = this.context.getCtSaveArgs().getTargetBillOp();
            // The chain stops when no follow-up operation is configured or the save produced no
            // success ids at all.
            boolean chainStops = StringUtils.isBlank(targetBillOp)
                    || saveResult == null
                    || (saveResult != null && saveResult.getSuccessPkIds() == null)
                    || (saveResult != null && saveResult.getSuccessPkIds() != null && saveResult.getSuccessPkIds().isEmpty());

            // isSubmit is true for both "submit" and "audit", so an audit request always submits
            // first; audit runs only if the submit returned at least one success id.
            if (!chainStops && isSubmit(targetBillOp)) {
                // doSubmit acts on the save-success ids, while billIdLists still covers every
                // input bill for error attribution.
                OperationResult submitResult = doSubmit(billIdLists, saveResult);
                if (submitResult == null || submitResult.getSuccessPkIds() == null || submitResult.getSuccessPkIds().isEmpty()) {
                    log.info("下推成功但提交失败。");
                } else if (isAudit(targetBillOp)) {
                    OperationResult auditResult = doAudit(billIdLists, submitResult);
                    if (auditResult == null
                            || auditResult.getSuccessPkIds() == null
                            || auditResult.getSuccessPkIds().isEmpty()) {
                        log.info("下推成功但审核失败。");
                    }
                }
            }
        }

        // Every save reaches this event; only the early return on empty input skips it.
        AfterTargetBillOperationEventArgs afterTargetBillOperationEventArgs = buildAfterTargetBillOperationEventArgs();
        // Plug-ins receive the reporter's final state after all phases that ran.
        this.context.getPlugInProxy().fireAfterTargetBillOperation(afterTargetBillOperationEventArgs);
    }

    /**
     * Records a fail message for each bill in pkIds that failed the given phase according to
     * isFailById. Bills with their own errors get the phase header plus their messages; other
     * failed bills get the joined general messages.
     */
    private void outFailMessage(Set<Object> pkIds, OperationResult saveResult, String targetBillOp) {
        List<IOperateInfo> opFailInfos = new ArrayList<>(0);
        Map<Object, List<IOperateInfo>> billErrors = new HashMap<>(0);
        splitErrorInfoByBill(pkIds, saveResult, opFailInfos, billErrors, targetBillOp);

        StringBuilder failMessage = new StringBuilder();
        for (IOperateInfo info : opFailInfos) {
            failMessage.append(info.getMessage()).append("  \r\n");
        }


        // Stays empty for an unrecognized phase tag, so bill-specific messages then have no
        // header.
        String errMsgHead = "";

        if (OP_TYPE_SAVE.equals(targetBillOp)) {
            errMsgHead = ResManager.loadKDString("下推成功但保存失败：\r\n",
                    "CtSaveAction_1", BOS_MSERVICE_OPERATION);
        } else if (OP_TYPE_SUBMIT.equals(targetBillOp)) {
            errMsgHead = ResManager.loadKDString("下推成功但提交失败：\r\n",
                    "CtSaveAction_2", BOS_MSERVICE_OPERATION);
        } else if (OP_TYPE_AUDIT.equals(targetBillOp)) {
            errMsgHead = ResManager.loadKDString("下推成功但审核失败：\r\n",
                    "CtSaveAction_3", BOS_MSERVICE_OPERATION);
        }

        // Bills that succeeded in this phase are skipped, so a bill that failed an earlier phase
        // is not reported again here.
        for (Object pkid : pkIds) {
            Long id = Long.parseLong(pkid.toString());
            if (this.isFailById(id, targetBillOp)) {
                if (!billErrors.containsKey(id)) {
                    this.resultManager.getTargetReporter().addFailId(id, failMessage.toString());
                } else {
                    StringBuilder errBuilder = new StringBuilder();
                    errBuilder.append(errMsgHead);
                    int i = 0;
                    // Keeps at most four messages: the first three end with a line break, the
                    // fourth ends with "  ..." and the loop stops. Example: five errors give
                    // messages 1 to 4, and message 5 is dropped.
                    for (IOperateInfo info : billErrors.get(id)) {
                        if (i >= 3) {
                            errBuilder.append(info.getMessage()).append("  ...");
                            break;
                        } else {
                            errBuilder.append(info.getMessage()).append("  \r\n");
                            i++;
                        }
                    }
                    this.resultManager.getTargetReporter().addFailId(id, errBuilder.toString());
                }
            }

        }
    }



    /**
     * Sorts the result's errors into billErrors, keyed by pk for bills in pkIds, and opFailInfos
     * for everything else, which becomes the general message list.
     */
    private void splitErrorInfoByBill(Set<Object> pkIds, OperationResult saveResult,
                                      List<IOperateInfo> opFailInfos, Map<Object,
            List<IOperateInfo>> billErrors, String targetBillOp) {
        // An empty (non-null) success list with a non-blank overall message turns that message
        // into a general error.
        if (saveResult.getSuccessPkIds()!=null&&saveResult.getSuccessPkIds().isEmpty()
                && StringUtils.isNotBlank(saveResult.getMessage())) {
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(saveResult.getMessage());
            opFailInfos.add(errInfo);
        }
        for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
            Object pkValue = info.getPkValue();
            // Matching uses equals on the pk objects, so an error whose pk has a different type
            // from the input pk values lands in the general list.
            if (!pkIds.contains(pkValue)) {
                opFailInfos.add(info);
            } else{
                if (!billErrors.containsKey(pkValue)){
                    billErrors.put(pkValue, new ArrayList<>());
                }
                billErrors.get(pkValue).add(info);
            }
        }
        // A general list left empty gets a default "unknown reason" message for the phase, so
        // bills failing without their own errors still receive some text; for an unknown phase tag
        // the message is left unset.
        if(opFailInfos.isEmpty()){
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            if (OP_TYPE_SAVE.equals(targetBillOp)) {
                errInfo.setMessage(ResManager.loadKDString("未知原因导致的保存失败。", "CtSaveAction_4", BOS_MSERVICE_OPERATION));
            } else if (OP_TYPE_SUBMIT.equals(targetBillOp)) {
                errInfo.setMessage(ResManager.loadKDString("未知原因导致的提交失败。", "CtSaveAction_5", BOS_MSERVICE_OPERATION));
            } else if (OP_TYPE_AUDIT.equals(targetBillOp)) {
                errInfo.setMessage(ResManager.loadKDString("未知原因导致的审核失败。", "CtSaveAction_6", BOS_MSERVICE_OPERATION));
            }
            opFailInfos.add(errInfo);
        }
    }

    /**
     * Decides failure relative to the previous phase: save fails without a save success; submit
     * fails when saved but not submitted; audit fails when submitted but not audited; any other
     * tag counts as failed. Example: a bill saved but not submitted is not reported as an audit
     * failure.
     */
    private boolean isFailById(Long id, String targetBillOp) {
        Set<Long> successIds = this.resultManager.getTargetReporter().getSuccessIds();
        Set<Long> submitSuccessIds = this.resultManager.getTargetReporter().getSubmitSuccessIds();
        Set<Long> auditSuccessIds = this.resultManager.getTargetReporter().getAuditSuccessIds();
        if (OP_TYPE_SAVE.equals(targetBillOp)) {
            return ! successIds.contains(id);
        }
        if (OP_TYPE_SUBMIT.equals(targetBillOp)) {
            return successIds.contains(id) && !submitSuccessIds.contains(id);
        }
        if (OP_TYPE_AUDIT.equals(targetBillOp)) {
            return submitSuccessIds.contains(id) && !auditSuccessIds.contains(id);
        }
        return true;
    }


    /**
     * Case-insensitive, and an audit request also counts as a submit request.
     */
    private boolean isSubmit(String afterOperation) {
        return StringUtils.equalsIgnoreCase(afterOperation, OP_TYPE_SUBMIT) ||
                StringUtils.equalsIgnoreCase(afterOperation, OP_TYPE_AUDIT);
    }

    private boolean isAudit(String afterOperation) {
        return StringUtils.equalsIgnoreCase(afterOperation, OP_TYPE_AUDIT);
    }

    /**
     * Resolves the target bill's submit operation once, using the custom key from the operation
     * list when it is set, else "submit".
     */
    private Map<String, Object> getSubmitOpMeta() {
        if (this.submitOp != null) {
            return this.submitOp;
        }
        Operations ops = this.getTargetOperations();
        String opKey = OP_TYPE_SUBMIT;
        if (StringUtils.isNotBlank(ops.getSubmit())) {
            opKey = ops.getSubmit();
        }
        this.submitOp = this.getTargetOpMeta(opKey);
        return this.submitOp;
    }

    /**
     * Same lazy lookup as getSubmitOpMeta, for the audit operation with default key "audit".
     */
    private Map<String, Object> getAuditOpMeta() {
        if (this.auditOp != null) {
            return this.auditOp;
        }
        Operations ops = this.getTargetOperations();
        String opKey = OP_TYPE_AUDIT;
        if (StringUtils.isNotBlank(ops.getAudit())) {
            opKey = ops.getAudit();
        }
        this.auditOp = this.getTargetOpMeta(opKey);
        return this.auditOp;
    }

    /**
     * Depends on targetBill being set; calling it before doAction assigns the key looks up a null
     * entity key.
     */
    public Operations getTargetOperations() {
        if (this.targetOperations == null) {
            this.targetOperations = EntityMetadataCache.getDataEntityOperations(this.targetBill);
        }
        return this.targetOperations;
    }

    /**
     * Returns the operation metadata map whose "key" entry doSubmit and doAudit pass to
     * executeOperate.
     */
    private Map<String, Object> getTargetOpMeta(String opKey) {
        return EntityMetadataCache.getDataEntityOperate(this.targetBill, opKey);
    }

    /**
     * Logs the option as JSON and runs the operation by key on the given entity and pk values.
     */
    private OperationResult doOperation(String operationKey, String entityNumber, Object[] pkValues, OperateOption option) {
        log.info("OperateOption:{}", SerializationUtils.toJsonString(option));
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pkValues, option);
    }


    /**
     * Submits the bills saved in the save phase, records submit successes, then writes submit
     * failure messages. Without bound submit metadata it sets an error message on the reporter and
     * returns null, which the caller treats as a failed submit.
     */
    private OperationResult doSubmit(Set<Object> billIdLists, OperationResult saveResult) {
        Map<String, Object> curSubmitOp = this.getSubmitOpMeta();
        if (curSubmitOp == null) {
            this.resultManager.getTargetReporter().setErrorMsg(ResManager.loadKDString("下游单据保存成功，未绑定提交操作，未提交",
                    "CtPushAndSaveExecuter_2", BOS_MSERVICE_OPERATION));
            return null;
        }

        String submitOpKey = (String) curSubmitOp.get("key");
        // Only bills that saved are submitted.
        Object[] targetBillIds = saveResult.getSuccessPkIds().toArray();
        String strTure = String.valueOf(true);
        OperateOption submitOption = OperateOption.create();
        submitOption.setVariableValue("ignorewarn", strTure);
        submitOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
        submitOption.setVariableValue("ignoreinteraction", strTure);
        submitOption.setVariableValue("opt_ctbotp_isctbotp", "true");
        // ishasright is the negation of the rule's checksubmitright policy.
        submitOption.setVariableValue("ishasright", String.valueOf(!this.context.getRule().getCtOptionPolicy().isChecksubmitright()));

        OperationResult submitResult = doOperation(submitOpKey, this.targetBill, targetBillIds, submitOption);

        List<Object> submitSuccessPkIds= new ArrayList<>(0);
        if(submitResult!=null && submitResult.getSuccessPkIds()!=null && ! submitResult.getSuccessPkIds().isEmpty()){
            submitSuccessPkIds = submitResult.getSuccessPkIds();
        }

        //提交成功的id
        this.resultManager.getTargetReporter()
                .addSubmitSuccessIds(submitSuccessPkIds.stream().map(pkId -> Long.parseLong(pkId.toString()))
                .collect(Collectors.toList()));
        // Must follow addSubmitSuccessIds, because isFailById reads the submit success set to
        // decide which bills failed.
        outFailMessage(billIdLists, submitResult, OP_TYPE_SUBMIT);
        return submitResult;
    }

    /**
     * Audits the bills that submitted, records audit successes, then writes audit failure
     * messages; returns null with an error message set when no audit operation is bound.
     */
    private OperationResult doAudit(Set<Object> billIdLists, OperationResult submitResult) {
        Map<String, Object> curAuditOp = this.getAuditOpMeta();
        if (curAuditOp == null) {
            this.resultManager.getTargetReporter().setErrorMsg(ResManager.loadKDString("下游单据提交成功，未绑定审核操作，未审核",
                    "CtPushAndSaveExecuter_4", BOS_MSERVICE_OPERATION));
            return null;
        }

        String auditOpKey = (String) curAuditOp.get("key");
        String strTure = String.valueOf(true);

        OperateOption auditOption = OperateOption.create();
        auditOption.setVariableValue("ignorewarn", strTure);
        auditOption.setVariableValue("WF", String.valueOf(false));
        auditOption.setVariableValue("ignoreinteraction", strTure);
        auditOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
        auditOption.setVariableValue("opt_ctbotp_isctbotp", "true");
        // ishasright is the negation of the rule's checkauditright policy.
        auditOption.setVariableValue("ishasright", String.valueOf(!this.context.getRule().getCtOptionPolicy().isCheckauditright()));

        // Only the submit-success ids are audited, so bills that failed submit never reach audit.
        OperationResult auditResult = doOperation(auditOpKey, this.targetBill, submitResult.getSuccessPkIds().toArray(), auditOption);

        List<Object> auditSuccessPkIds= new ArrayList<>(0);
        if(auditResult!=null && auditResult.getSuccessPkIds()!=null && ! auditResult.getSuccessPkIds().isEmpty()){
            auditSuccessPkIds = auditResult.getSuccessPkIds();
        }
        //审核成功的id
        this.resultManager.getTargetReporter()
                .addAuditSuccessIds(auditSuccessPkIds.stream().map(pkId -> Long.parseLong(pkId.toString()))
                .collect(Collectors.toList()));
        // Runs after addAuditSuccessIds for the same reason as in doSubmit.
        outFailMessage(billIdLists, auditResult, OP_TYPE_AUDIT);
        return auditResult;
    }

    /**
     * Fills the event args from the target reporter's save, submit, audit and fail collections and
     * the result manager's links, as they stand after every phase that ran.
     */
    private AfterTargetBillOperationEventArgs buildAfterTargetBillOperationEventArgs() {
        AfterTargetBillOperationEventArgs args = new AfterTargetBillOperationEventArgs();

        args.setSaveSuccessIds(this.resultManager.getTargetReporter().getSuccessIds());
        args.setSubmitSuccessIds(this.resultManager.getTargetReporter().getSubmitSuccessIds());
        args.setAuditSuccessIds(this.resultManager.getTargetReporter().getAuditSuccessIds());
        args.setFailIds(this.resultManager.getTargetReporter().getFailIds());
        args.setCtBillLks(this.resultManager.getCtBillLks());

        return args;
    }


}
