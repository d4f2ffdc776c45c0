/*
 * Builds a save request from the push arguments and the converted target data, posts it as JSON to
 * the target tenant's save API, and writes the outcome into the result manager's reporter.
 * doAction runs the parent step first, then ctSave. ctSave handles three outcomes: no response, a
 * non-"0" error code, or a data payload. A data payload is re-parsed into a CtSaveOperationResult,
 * and its fail and success ids, flags, bill numbers and links are copied onto the result manager.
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
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 转换完成后，传输到目标应用保存
 */
public class CtConvertSaveAction extends AbstractCtConvertAction {// NOSONAR
	
	private static final Log log = LogFactory.getLog(CtConvertSaveAction.class);
	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

	public CtConvertSaveAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	/**
	 * The body is empty, so this action records no push-process stage on the result manager,
	 * unlike the plugin-building action.
	 */
	@Override
	public void setProcess() {
	}

	@Override
	protected void doAction() {
		super.doAction();
		// 调用租户应用保存方法
		this.ctSave(this.resultManager, this.context.getCtPushArgs());
	}

	private void ctSave(CtConvertResultManager resultManager, CtPushArgs args) {

		// The request carries the source and target entity keys, the rule and its version ids,
		// both sides' account ids and tenant codes, the converted target data and the source sync
		// logs.
		CtSaveArgs ctSaveArgs = new CtSaveArgs();
		ctSaveArgs.setSyncType(args.getSyncType());
		ctSaveArgs.setData(resultManager.getTargetCtDataObjects());
		ctSaveArgs.setsEntityKey(args.getSourceEntityNumber());
		ctSaveArgs.settEntityKey(args.getTargetEntityNumber());
		ctSaveArgs.setRuleId(args.getRuleId());
		ctSaveArgs.setRuleVerId(args.getRuleVerId());
		ctSaveArgs.setRuleExtVerId(args.getRuleExtVerId());
		ctSaveArgs.setsAccountId(args.getsAccountId());
		ctSaveArgs.setsTenantCode(args.getsTenantCode());
		ctSaveArgs.settAccountId(args.gettAccountId());
		ctSaveArgs.settTenantCode(args.gettTenantCode());
		ctSaveArgs.setsSyncLogs(resultManager.getsSyncLogs());
		ctSaveArgs.setCheckPushAgain(args.isCheckPushAgain());
		ctSaveArgs.setTargetBillOp(args.getTargetBillOp());
		String result = null;
		boolean isApiException = false;
		String errorMsg = "";
		try {
			log.info("before ctSave:" + args.getRuleId() + "|" + args.getRuleVerId() + "|" + args.getRuleExtVerId()
					+ "|" + args.getSyncType());
			// The target tenant code and account id choose where the request goes; any exception
			// is only logged and leaves result null.
			result = CtBotpApiUtils.post(ctSaveArgs.gettTenantCode(), ctSaveArgs.gettAccountId(),
					CtApiUrlEnum.CTSAVE,
					SerializationUtils.toJsonString(ctSaveArgs));
		} catch (Exception e) {
			log.error(e);
		}
		// 封装业务操作结果
		if (result == null) {
			// 如果API调用异常，则结果为空
			errorMsg = ResManager.loadKDString("调用保存目标单接口异常，返回数据为空，请查看日志。",
					"CtBatchSyncAction_0", "bos-mservice-ctbotp", new Object[0]);
			// A null result covers both a thrown exception and an empty response; the reporter is
			// marked failed and the method returns before any parsing.
			resultManager.getReporter().setException(Boolean.TRUE);
			resultManager.getReporter().setErrorMsg(errorMsg);
			return;
		}
		Map<String, Object> openApiResult = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
		// Any errorCode other than the string "0" is a failure; for example, errorCode "500" with
		// a blank message yields the localized text with 500 put in place of %s.
		if (openApiResult != null && !openApiResult.get("errorCode").equals("0")) {
			resultManager.getReporter().setException(Boolean.TRUE);
			Object message = openApiResult.get("message");
			if (StringUtils.isNotBlank(message)) {
				errorMsg = message.toString();
			} else {
				errorMsg = String.format(ResManager.loadKDString("调用保存目标单接口异常，请查看日志。错误码：%s",
						"CtBatchSyncAction_1", "bos-mservice-ctbotp", new Object[0]), openApiResult.get("errorCode"));
			}
			resultManager.getReporter().setErrorMsg(errorMsg);
			return;
		}

		// After the first parse, data is only a generic map, so it is turned back into JSON and
		// parsed again to get a typed CtSaveOperationResult.
		CtSaveOperationResult ctSaveOperationResult = (CtSaveOperationResult) SerializationUtils
				.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")),
						CtSaveOperationResult.class);

		this.outMessage(ctSaveOperationResult);
		// Set after outMessage, so the reporter's exception flag and message end up equal to the
		// save result's, including resetting the flag to false when the result reports no
		// exception.
		resultManager.getReporter().setException(ctSaveOperationResult.isException());
		resultManager.getReporter().setErrorMsg(ctSaveOperationResult.getMessage());
		// The target bill number map and bill links from the remote save are stored on the result
		// manager.
		resultManager.settBillNoMap(ctSaveOperationResult.gettBillNoMap());
		resultManager.setCtBillLks(ctSaveOperationResult.getCtBillLks());
	}

	/**
	 * 输出结果
	 */
	private void outMessage(CtSaveOperationResult saveResult) {
		if (saveResult.isException()) {
			this.resultManager.getReporter().setException(true);
			this.resultManager.getReporter().setErrorMsg(saveResult.getMessage());
		}

		if (saveResult != null && saveResult.getReporter() != null) {
			// Remote fail ids are merged one entry at a time through addFailId, keeping each id's
			// message.
			if (MapUtils.isNotEmpty(saveResult.getReporter().getFailIds())) {
				Map<Long, String> errorMap = saveResult.getReporter().getFailIds();
				for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
					this.resultManager.getReporter().addFailId(entry.getKey(), entry.getValue());
				}
			}

			if (CollectionUtils.isNotEmpty(saveResult.getReporter().getSuccessIds())) {
				// Remote success ids are copied into a new list and then added to the local
				// reporter's success ids.
				List<Long> successPkIds = new ArrayList<>(saveResult.getReporter().getSuccessIds());
				this.resultManager.getReporter().getSuccessIds().addAll(successPkIds);
			}
		}

	}

}
