/*
 * Sends the converted target data of a push to the cross-tenant sync service and records the
 * outcome. doAction builds a CtSyncArgs from the push arguments and the result manager, then posts
 * it as JSON to the sync endpoint under the group tenant's ids. The reply is mapped onto the
 * reporter: a transport failure, a non-zero error code and the returned save result each set the
 * exception flag and message. A reply that carries data also stores the target bill numbers and
 * bill links in the result manager.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtBotpTenantUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtSyncAction extends AbstractCtConvertAction{
    private static final Log log = LogFactory.getLog(CtSyncAction.class);
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";
    public CtSyncAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {

    }

    @Override
    protected void doAction() {
        super.doAction();
        ctSync(resultManager, context.getCtPushArgs());
    }


    private void ctSync(CtConvertResultManager resultManager, CtPushArgs args) {
        CtSyncArgs ctSyncArgs = new CtSyncArgs();
        ctSyncArgs.setSyncType(args.getSyncType());
        ctSyncArgs.setData(resultManager.getTargetCtDataObjects());
        ctSyncArgs.setsEntityKey(args.getSourceEntityNumber());
        ctSyncArgs.settEntityKey(args.getTargetEntityNumber());
        ctSyncArgs.setRuleId(args.getRuleId());
        ctSyncArgs.setRuleVerId(args.getRuleVerId());
        ctSyncArgs.setRuleExtVerId(args.getRuleExtVerId());
        ctSyncArgs.setsAccountId(args.getsAccountId());
        ctSyncArgs.setsTenantCode(args.getsTenantCode());
        ctSyncArgs.settAccountId(args.gettAccountId());
        ctSyncArgs.settTenantCode(args.gettTenantCode());
        ctSyncArgs.setsSyncLogs(resultManager.getsSyncLogs());
        ctSyncArgs.setCheckPushAgain(args.isCheckPushAgain());
        ctSyncArgs.setTargetBillOp(args.getTargetBillOp());

        String result = null;
        String errorMsg = "";
        try {
            // Any exception from the call is only logged; result then stays null and is handled
            // below as an empty reply.
            result = CtBotpApiUtils.post(CtBotpTenantUtils.getGroupTenantInfo().getTenantId(), CtBotpTenantUtils.getGroupTenantInfo().getAccountId(), CtApiUrlEnum.CTSYNC,
                SerializationUtils.toJsonString(ctSyncArgs));
        } catch (Exception e) {
            log.error(e);
        }
        if (result == null) {
            errorMsg = ResManager.loadKDString("调用保存目标单接口异常，返回数据为空，请查看日志。", "CtBatchSyncAction_0", "bos-mservice-ctbotp",new Object[0]);
            resultManager.getReporter().setException(Boolean.TRUE);
            resultManager.getReporter().setErrorMsg(errorMsg);
            return;
        }
        Map<String, Object> openApiResult = (Map) SerializationUtils.fromJsonString(result, Map.class);
        // An error code other than "0" is a failure. The service's message is preferred, and the
        // error code is put into a generic message only when that message is blank.
        if (openApiResult != null && !openApiResult.get("errorCode").equals("0")) {
            resultManager.getReporter().setException(Boolean.TRUE);
            Object message = openApiResult.get("message");
            if (StringUtils.isNotBlank(message)) {
                errorMsg = message.toString();
            } else {
                errorMsg = String.format(ResManager.loadKDString("调用保存目标单接口异常，请查看日志。错误码：%s", "CtBatchSyncAction_1", "bos-mservice-ctbotp",new Object[0]), openApiResult.get("errorCode"));
            }
            resultManager.getReporter().setErrorMsg(errorMsg);
            return;
        }
        CtSaveOperationResult ctSyncResult = null;
        // The data entry comes back as a generic map, so it is serialized to JSON again and read
        // back to obtain a typed CtSaveOperationResult.
        if (openApiResult != null && openApiResult.get("data")!= null)
            ctSyncResult = (CtSaveOperationResult) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), CtSaveOperationResult.class);
        // A successful reply without data leaves the reporter and the result manager unchanged.
        if (ctSyncResult == null) return;
        outMessage(ctSyncResult);
        // After the per-bill merge, the reporter's exception flag and message are overwritten with
        // the service's values, so a false flag and its message are also written on success.
        resultManager.getReporter().setException(ctSyncResult.isException());
        resultManager.getReporter().setErrorMsg(ctSyncResult.getMessage());
        resultManager.settBillNoMap(ctSyncResult.gettBillNoMap());
        resultManager.setCtBillLks(ctSyncResult.getCtBillLks());
    }

    /**
     * Merges the service's per-bill outcome into this run's reporter: failed ids are added one by
     * one with their messages, and success ids are appended to the reporter's list. Nothing is
     * merged when the reply has no reporter.
     */
    private void outMessage(CtSaveOperationResult saveResult) {
        if (saveResult == null || saveResult.getReporter() == null) return;
        if (saveResult.isException()) {
            resultManager.getReporter().setException(true);
            resultManager.getReporter().setErrorMsg(saveResult.getMessage());
        }
        if (MapUtils.isNotEmpty(saveResult.getReporter().getFailIds())) {
            Map<Long, String> errorMap = saveResult.getReporter().getFailIds();
            for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
                resultManager.getReporter().addFailId(entry.getKey(), entry.getValue());
            }
        }
        if (CollectionUtils.isNotEmpty(saveResult.getReporter().getSuccessIds())) {
            List<Long> successPkIds = new ArrayList<>(saveResult.getReporter().getSuccessIds());
            resultManager.getReporter().getSuccessIds().addAll(successPkIds);
        }
    }

}
