/*
 * Saves the target bills built for one batch by posting them to a remote sync API, then turns the
 * response into batch and rule results. doAction keeps the target heads that have convert source
 * rows. It drops any head whose target bill already failed in another batch and records that
 * head's source bills as failed here. doSave calls ctSync, then records success ids, failure
 * messages, bill links and bill numbers. Failed bills are passed to the rule result manager as
 * target bill ids, and saved heads of bills that continue in later batches are handed on. Finally
 * the target extended data and cached source rows are released.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtBotpTenantUtils;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 保存目标单
 */
public class CtBatchSyncAction extends AbstractCtConvertAction {


    /**
     * Resource project name passed to ResManager.loadKDString for this class's localized messages.
     */
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";

    private static final Log LOG = LogFactory.getLog(CtBatchSyncAction.class);

    public CtBatchSyncAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    /**
     * Intentionally empty; this action sets no process state.
     */
    @Override
    public void setProcess() {

    }

    @Override
    protected void doAction() {
        super.doAction();

        CtExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        // Head-level extended entities of the target entity, one per target bill built in this
        // batch.
        CtExtendedDataEntity[] headExtEntitys = targetExtDataSet.FindByEntityKey(this.context.getInputArgs().getTargetEntityNumber());
        List<CtDataEntity> ctDataEntities = new ArrayList<CtDataEntity>(16);
        // First pass: a head whose ConvertSource list is null or empty is left out of the data
        // sent to the save API.
        for(int i=0; i<headExtEntitys.length;i++){
            List<DynamicObject> sourceRows = (List)headExtEntitys[i].getValue("ConvertSource");
            if(CollectionUtils.isEmpty(sourceRows)){
                // 没有转换来源行的数据，跳过
                continue;
            }
            ctDataEntities.add(headExtEntitys[i].getCtDataEntity());
        }

        // 过滤其他分批已失败的目标单
        Set<Object> savingBillList = new HashSet<>(headExtEntitys.length);
        List<CtDataEntity> targetBillObjs = new ArrayList<>(headExtEntitys.length);
        // Second pass runs over all heads, including those without source rows, and decides which
        // bill ids may be saved. Example: heads A and B where A's bill failed in an earlier batch;
        // every source bill in A's group gets the skip message, and only B enters savingBillList.
        for(int i=0;i<headExtEntitys.length;i++){
            CtDataEntity obj = headExtEntitys[i].getCtDataEntity();
            Long billId = obj.getId();
            if (ruleResultManager.isFail(billId)) {
                // The batch fail ids are source bill ids, as the target side reports them.
                for (CtSourceRowsGroup billGroup : getSourceRowsGroupRoot().getChildGroupList()) {
                    if (billId.equals(billGroup.getTargetBillId())) {
                        billGroup.getSourceRowIds().forEach(row -> batchResultManager.addFailId((Long) row.getBillId(),
                                ResManager.loadKDString("目标单其他分批转换失败，本批跳过", "CtBatchSyncAction_2", BOS_MSERVICE_OPERATION)));
                    }
                }
            } else {
                targetBillObjs.add(obj);
                savingBillList.add(billId);
            }
        }

        if (!targetBillObjs.isEmpty()) {
            // Keeps only first-pass entities whose id passed the failure check. doSave runs
            // whenever at least one head passed that check, even if this filter leaves the list
            // empty.
            ctDataEntities.removeIf(obj -> !savingBillList.contains(obj.getId()));
            doSave(savingBillList, ctDataEntities);
        }

        // 释放目标单扩展数据
        setTargetExtendedDataEntities(null);
        // 清除源单行缓存
        batchContext.getSourceRowsGroupRoot().clearSourceRow();
    }

    /**
     * Copies the push args, the entities and this batch's sync logs into sync args, then posts
     * them as JSON to the CTSYNC endpoint for the group tenant. Returns the parsed save result, or
     * null. Every null return except a response without data also sets the reporter's exception
     * flag and message.
     */
    private CtSaveOperationResult ctSync(List<CtDataEntity> ctDataEntities){
        CtPushArgs args = getContext().getCtPushArgs();
        CtSyncArgs ctSyncArgs = new CtSyncArgs();
        ctSyncArgs.setSyncType(args.getSyncType());
        ctSyncArgs.setData(ctDataEntities);
        ctSyncArgs.setsEntityKey(args.getSourceEntityNumber());
        ctSyncArgs.settEntityKey(args.getTargetEntityNumber());
        ctSyncArgs.setRuleId(args.getRuleId());
        ctSyncArgs.setsAccountId(args.getsAccountId());
        ctSyncArgs.setsTenantCode(args.getsTenantCode());
        ctSyncArgs.settAccountId(args.gettAccountId());
        ctSyncArgs.settTenantCode(args.gettTenantCode());
        ctSyncArgs.setsSyncLogs(batchResultManager.getsSyncLogs());
        ctSyncArgs.setCheckPushAgain(args.isCheckPushAgain());
        ctSyncArgs.setBatchPush(args.isBatchPush());

        String result = null;
        String errorMsg = "";
        // An exception from the post is logged and leaves result null, so it is reported as the
        // empty-response error below.
        try {
            result = CtBotpApiUtils.post(CtBotpTenantUtils.getGroupTenantInfo().getTenantId(),CtBotpTenantUtils.getGroupTenantInfo().getAccountId(), CtApiUrlEnum.CTSYNC, SerializationUtils.toJsonString(ctSyncArgs));
        }catch (Exception e){
            LOG.error("CtBatchSyncAction ctSync post failed", e);
        }
        // A null result means either the post threw (already logged) or it returned nothing; both
        // are reported with the same empty-response message.
        if (result == null) {
            errorMsg = ResManager.loadKDString("调用保存目标单接口异常，返回数据为空，请查看日志。", "CtBatchSyncAction_0", BOS_MSERVICE_OPERATION);
            this.batchResultManager.getReporter().setException(true);
            this.batchResultManager.getReporter().setErrorMsg(errorMsg);
            return null;
        }
        Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
        // Any error code other than "0" is a failure. The response message is used when it is not
        // blank; otherwise the message includes the error code.
        if (openApiResult != null && !openApiResult.get("errorCode").equals("0")) {
            this.batchResultManager.getReporter().setException(true);
            Object message = openApiResult.get("message");
            if (StringUtils.isNotBlank(message)) {
                errorMsg = message.toString();
            } else {
                errorMsg = String.format(ResManager.loadKDString("调用保存目标单接口异常，请查看日志。错误码：%s", "CtBatchSyncAction_1", BOS_MSERVICE_OPERATION), openApiResult.get("errorCode"));
            }
            this.batchResultManager.getReporter().setErrorMsg(errorMsg);
            return null;
        }
        // The data field arrives as a generic map, so it is serialized back to JSON and parsed as
        // CtSaveOperationResult.
        if (openApiResult != null && openApiResult.get("data") != null) {
            return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")),CtSaveOperationResult.class);
        }
        return null;
    }

    private void doSave(Set<Object> savingBillList, List<CtDataEntity> ctDataEntities) {
        // 直接数据方式入库
        CtSaveOperationResult ctConvertOperationResult = ctSync(ctDataEntities);

        // Defaults to an empty set, so addSuccessIds always receives a set, even when the call
        // failed or reported no successes.
        Set<Long> successPkIds = new HashSet<>(16);
        if(ctConvertOperationResult!=null && ctConvertOperationResult.getReporter()!=null && CollectionUtils.isNotEmpty(ctConvertOperationResult.getReporter().getSuccessIds())) {
            successPkIds = new HashSet<>(ctConvertOperationResult.getReporter().getSuccessIds());
        }

        //验证结果集
        batchResultManager.addSuccessIds(successPkIds);
        if(ctConvertOperationResult!=null) {
            batchResultManager.getReporter().addSuccessIds(ctConvertOperationResult.getReporter().getSuccessIds());
        }

        // 获取错误描述
        outFailMessage(ctConvertOperationResult);
        // 对于成功的进行缓存处理
        outSuccessObjs(ctConvertOperationResult, ctDataEntities);

        // Bill links and the target bill number map are stored only when the remote call returned
        // a result.
        if(ctConvertOperationResult!=null) {
            // 将结果集提交
            this.batchResultManager.setCtBillLks(ctConvertOperationResult.getCtBillLks());
            this.batchResultManager.settBillNoMap(ctConvertOperationResult.gettBillNoMap());
        }
    }

    /**
     * Copies each failed id and message into both the batch result manager and its reporter, then
     * maps the failures onto bill groups.
     */
    private void outFailMessage(CtSaveOperationResult saveResult) {
        if(saveResult==null || saveResult.getReporter()==null || MapUtils.isEmpty(saveResult.getReporter().getFailIds())){
            return;
        }
        // 获取错误描述
        Map<Long, String> errorMap = saveResult.getReporter().getFailIds();
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            batchResultManager.addFailId(entry.getKey(), entry.getValue());
            batchResultManager.getReporter().addFailId(entry.getKey(), entry.getValue());
        }
        // 将失败单据传递给规则转换结果集，供后续批次跳过: the target side names failures by source
        // bill id, the rule result keeps the target bill ids of their groups.
        Set<Long> failTargetIds = new HashSet<>(errorMap.size());
        // A group counts as failed if any of its source rows belongs to a failed bill. Example:
        // the group with target 100 has rows from source bills 7 and 8; if errorMap holds 8,
        // target 100 is added, and a later batch's isFail(100) check skips that bill.
        for (CtSourceRowsGroup billGroup : getSourceRowsGroupRoot().getChildGroupList()) {
            if (billGroup.getSourceRowIds().stream().anyMatch(row -> errorMap.containsKey(row.getBillId()))) {
                failTargetIds.add((Long) billGroup.getTargetBillId());
            }
        }
        this.ruleResultManager.addFailBillIds(failTargetIds);

    }

    /**
     * Hands on the saved heads of bills split across batches; does nothing when there is no result
     * or no success ids.
     */
    private void outSuccessObjs(CtSaveOperationResult ctConvertOperationResult, List<CtDataEntity> ctDataEntities) {
        if(ctConvertOperationResult==null || ctConvertOperationResult.getReporter()==null || CollectionUtils.isEmpty(ctConvertOperationResult.getReporter().getSuccessIds())){
            return;
        }
        Map<Object,CtDataEntity> idDataMaps = new HashMap<Object,CtDataEntity>(16);
        for(CtDataEntity ctDataEntity:ctDataEntities){
            idDataMaps.put(ctDataEntity.getId(),ctDataEntity);
        }

        // A success id that does not match any entity sent in this batch maps to null.
        Map<Object,CtDataEntity> idToObjs = new HashMap<Object,CtDataEntity>(16);
        for(Object id:ctConvertOperationResult.getReporter().getSuccessIds()){
            idToObjs.put(id, idDataMaps.get(id));
        }

        List<CtDataEntity> successObjs = new ArrayList<>();
        for (CtSourceRowsGroup billGroup : getSourceRowsGroupRoot().getChildGroupList()) {
            // 只处理从首行开始且存在后续批次的单据分组
            if (billGroup.getStartEntrySeq() != 1 || !billGroup.isExistNextBatch()) {
                continue;
            }

            // 保存成功，需要将单据头插入数据集合
            if (batchResultManager.getSuccessIds().contains(billGroup.getTargetBillId())) {
                successObjs.add(idToObjs.get(billGroup.getTargetBillId()));
            }
        }
        if (!successObjs.isEmpty()) {
            // 将保存成功的单据头传递给规则转换结果集，供后续批次使用
            ruleResultManager.putTargetBillHeads(successObjs);
        }
    }
}
