/*
 * Retries write-back requests recorded as logs. retry first validates each log in checkLogStatus,
 * then takes a strict data mutex per log id in doStartNetworkCtrl, and for each locked log doRetry
 * rebuilds the snapshot and current sheets, compiles the rule versions they use, merges row
 * changes into write-back rules and runs the write-back engine. Rejected logs are reported as
 * Error entries in opResult, and ids rejected during validation also go to failWbLogIds.
 * allRuleVers, dctRuleBySrcBill and mutexDataIds are instance state shared by these steps, and the
 * mutexes are released in a finally block.
 */
package kd.bos.service.ctbotp.track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctbotp.CtBOTPLogService;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.CtLinkSetItemElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.entity.ctbotp.log.CtWBLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtWFLogDetailInfo;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleCache;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtSheetSync;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.service.ctbotp.track.helper.CtWbLogBuilder;
import kd.bos.service.ctbotp.track.opcontroller.ICtOpController;
import kd.bos.servicehelper.TimeServiceHelper;

public class CtWriteBackRetryer extends CtWriteBacker {

	private static final Log LOG = LogFactory.getLog(CtWriteBackRetryer.class);
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

	/**
	 * 反写需求开始后未超过这个时间，则认为可能还在执行，不允许重试。
	 */
	private static final long OVER_TIME = 10 * 60 * 1000L;

	/**
	 * Compiled rules keyed by rule version id; loadRuleVers adds to it for every log in a retry
	 * call without clearing, and calcRealAmount reads it.
	 */
	private Map<Long, CtWRuleCompiler> allRuleVers = new HashMap<>();
	/**
	 * The same compilers grouped by the rule's source entity number; execWriteLogicUnit picks the
	 * group matching the log's source entity.
	 */
	private Map<String, Map<Long, CtWRuleCompiler>> dctRuleBySrcBill = new HashMap<>();
	private OperationResult opResult = new OperationResult();
	/**
	 * String ids of logs whose mutex this instance holds; doReleaseDataMutex releases them and
	 * clears the set only when the release succeeds.
	 */
	private Set<String> mutexDataIds = new HashSet<>();

	/**
	 * Ids rejected during validation; the second pass of checkLogStatus uses it to skip logs
	 * already rejected in the first pass. Mutex failures are not added here.
	 */
	private Set<Long> failWbLogIds = new HashSet<>();

	public CtWriteBackRetryer(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
			ICtOpController opController, CtBFTrackerDbService dbService) {
		super(trackerContext, trackerResult, opController,dbService);
	}

	public OperationResult getOpResult() {
		return opResult;
	}

	public Set<Long> getFailWbLogIds() {
		return failWbLogIds;
	}

	@Override
	public void retry(CtBOTPLog[] wbLogs) {
		super.retry(wbLogs);

		try {
			// Filled by checkLogStatus with parent row-link logs keyed by their own id; doRetry
			// looks them up by each write-back log's parent id.
			Map<Long, CtBOTPLog> tcLogs = new HashMap<>(wbLogs.length);

			List<CtBOTPLog> canRetryLogs = checkLogStatus(wbLogs, tcLogs);
			if (canRetryLogs.isEmpty()) {
				// 全部校验不通过，直接退出。
				return;
			}

			List<CtBOTPLog> mutexSuccessLogs = doStartNetworkCtrl(canRetryLogs);
			if (mutexSuccessLogs.isEmpty()) {
				// 全部申请互斥锁失败，直接退出。
				return;
			}

			doRetry(mutexSuccessLogs, tcLogs);
		} finally {
			// Runs even after an early return or an exception from the write-back, so every mutex
			// acquired here is released; with none held it returns at once.
			doReleaseDataMutex();
		}
	}

	private void doRetry(List<CtBOTPLog> wbLogs, Map<Long, CtBOTPLog> tcLogs) {
		CtWbLogBuilder wbLogBuilder = new CtWbLogBuilder();

		for (CtBOTPLog wbLog : wbLogs) {
			CtWBLogDetailInfo wbDetails = (CtWBLogDetailInfo) wbLog.getDetailInfo();
			CtLinkSetItemElement linkSetItem = loadLinkSetItem(wbDetails.getEntityKey());
			// A log whose entity key matches no link set item is reported and skipped, and the
			// remaining logs still run.
			if (linkSetItem == null) {
				// 读取【%s】的关联主实体属性配置失败，无法重新反写，请打开单据设计器，检查关联配置属性。
				addFailWbLog(wbLog.getId(), "retrywb.linksetitem_null", String.format(
						ResManager.loadKDString(
								"重试反写，读取【%s】的关联主实体属性配置失败，无法重新反写，请打开单据设计器，检查关联配置属性。",
								"WriteBackRetryer_4", BOS_MSERVICE_BOTP,
								new Object[0]),
						trackerContext.getTargetMainType().getDisplayName().toString()));
				continue;
			}

			CtBOTPLog tcLog = tcLogs.get(wbLog.getParentId());
			CtSheets snapshot = wbLogBuilder.createSnapshot(tcLog, wbLog);
			CtSheets sheets = wbLogBuilder.createSheets(tcLog, wbLog);

			// Must come before syncing and calcRealAmount, because both depend on compilers loaded
			// into allRuleVers.
			loadRuleVers(snapshot, sheets);

			// Rows of the current sheets are compared with the snapshot into added, edited and
			// deleted lists, then turned into merged rules whose amounts calcRealAmount works out
			// from the compiled rules.
			CtAED<CtRow> aedRows = CtSheetSync.syncRows(sheets, snapshot);
			List<CtWRule> lstWRules = mergeWRuleWithHistory(aedRows);
			CtSheetSync.calcRealAmount(allRuleVers, lstWRules);

			CtLinkItemContext ctLinkItemContext = CtLinkItemContext.create(trackerContext, trackerOpContext, linkSetItem);

			execWriteLogicUnit(ctLinkItemContext, wbLog.getSentityNumber(),lstWRules);

			// Records a retry write-back log for this single write-back log together with its
			// snapshot and sheets.
			trackerResult.getTrackerLog().addRetryWriteBackLogs(ctLinkItemContext,
				snapshot, sheets, new CtBOTPLog[] { wbLog });
		}

	}

	private void execWriteLogicUnit(CtLinkItemContext ctLinkItemContext,String srcEntityNumber, List<CtWRule> wRules) {
		CtWriteBackContext ctWriteBackContext = new CtWriteBackContext(trackerContext,
				ctLinkItemContext, trackerResult, trackerContext.getDbService());
		CtWriteBackEngine ctWriteBackEngine = new CtWriteBackEngine(ctWriteBackContext);
		// Selects only the compilers whose rule has this source entity number, so rules from other
		// source bills in the same call are not applied.
		Map<Long, CtWRuleCompiler> rules = dctRuleBySrcBill.get(srcEntityNumber);
		ctWriteBackEngine.doWriteBack(rules, wRules);
	}

	/**
	 * Deleted rules are merged with no current rule, edited ones with both the current rule and
	 * the snapshot, and added ones with no snapshot; the result lists deletes, then edits, then
	 * adds.
	 */
	private List<CtWRule> mergeWRuleWithHistory(CtAED<CtRow> aedRows) {
		CtAED<CtWRule> aedWRule = CtSheetSync.syncWRules(aedRows);

		int size = aedWRule.getDeleteList().size() + aedWRule.getEditList().size() + aedWRule.getAddList().size();
		List<CtWRule> wrules = new ArrayList<>(size);
		for (CtWRule snapWRule : aedWRule.getDeleteList()) {
			CtWRule wRule = CtWRule.mergeHistoryRow(null, snapWRule);
			wrules.add(wRule);
		}

		for (Tuple<CtWRule, CtWRule> tuple : aedWRule.getEditList()) {
			CtWRule currWRule = tuple.item1;
			CtWRule snapWRule = tuple.item2;
			CtWRule wRule = CtWRule.mergeHistoryRow(currWRule, snapWRule);
			wrules.add(wRule);
		}

		for (CtWRule currWRule : aedWRule.getAddList()) {
			CtWRule wRule = CtWRule.mergeHistoryRow(currWRule, null);
			wrules.add(wRule);
		}

		return wrules;
	}

	/**
	 * Works in three phases: checks each log on its own, loads parent and result logs in bulk,
	 * then rejects logs whose parent is missing or whose result log already exists. Passing logs
	 * keep their input order.
	 */
	private List<CtBOTPLog> checkLogStatus(CtBOTPLog[] wbLogs, Map<Long, CtBOTPLog> tcLogs) {
		Set<Long> tcLogIds = new HashSet<>(wbLogs.length);
		Map<Long, Set<Long>> wbLogIdGroupByST = new HashMap<>(wbLogs.length);
		Date currTime = TimeServiceHelper.now();
		for (CtBOTPLog wbLog : wbLogs) {
			if (wbLog.getDetailInfo() instanceof CtWBLogDetailInfo) {
				// Only status "0" or "2" (ignoring case) goes on; the next check rejects a log
				// started at t ms until the current time exceeds t + 600000, ten minutes later.
				if (!(StringUtils.equalsIgnoreCase(wbLog.getStatus(), "0")
						|| StringUtils.equalsIgnoreCase(wbLog.getStatus(), "2"))) {
					// 验证反写需求的状态
					// 传入的反写需求已经完成，不需要重新反写。
					addFailWbLog(wbLog.getId(), "retrywb.wblog_finish",
						ResManager.loadKDString(
							"重试反写，传入的反写需求已经完成，不需要重新反写。",
							"WriteBackRetryer_1",BOS_MSERVICE_BOTP, new Object[0]));
				} else if (wbLog.getStartTime().getTime() + OVER_TIME > currTime.getTime()) {
					// 验证反写需求是否超时
					// 传入的反写需求还未超时，可能还在执行，请稍后再试。
					addFailWbLog(wbLog.getId(), "retrywb.wblog_overtime",
						ResManager.loadKDString(
							"重试反写，传入的反写需求还未超时，可能还在执行，请稍后再试。",
							"WriteBackRetryer_2", BOS_MSERVICE_BOTP, new Object[0]));
				} else {
					// Log ids are grouped by source table id so result logs are loaded once per
					// table, using that table's database route.
					tcLogIds.add(wbLog.getParentId());
					wbLogIdGroupByST.computeIfAbsent(wbLog.getSTableId(),s->new HashSet<>()).add(wbLog.getId());
				}

			} else {
				// 传入的日志，不是反写需求日志，不能据此抓取反写需求重新反写。
				addFailWbLog(wbLog.getId(), "retrywb.wblog_isnot",
					ResManager.loadKDString(
						"重试反写，传入的日志，不是反写需求日志，不能据此抓取反写需求重新反写。",
						"WriteBackRetryer_5", BOS_MSERVICE_BOTP, new Object[0]));
			}
		}

		// 验证行关联关系日志状态、最终反写目标单的状态
		CtBOTPLogService service = new CtBOTPLogService();
		// Parent logs are loaded through the target main type's route key.
		if (!tcLogIds.isEmpty()) {
			CtBOTPLog[] logs = service.load(trackerContext.getTargetMainType().getDBRouteKey(), tcLogIds.toArray(new Long[0]));
			for (CtBOTPLog log : logs) {
				tcLogs.put(log.getId(), log);
			}
		}

		Map<Long, CtBOTPLog> wfLogs = new HashMap<>(wbLogs.length);
		for (Map.Entry<Long, Set<Long>> wbLogIdOneST : wbLogIdGroupByST.entrySet()) {
			Long sTableId = wbLogIdOneST.getKey();
			// Source table id leads to its table define, then its entity number, then its main
			// type, which gives the route key for loading child logs by write-back log id.
			TableDefine sTableDefine = EntityMetadataCache.loadTableDefine(sTableId);
			MainEntityType sMainType = EntityMetadataCache.getDataEntityType(sTableDefine.getEntityNumber());
			CtBOTPLog[] logs = service.loadByParentIds(sMainType.getDBRouteKey(), wbLogIdOneST.getValue().toArray(new Long[0]));
			for (CtBOTPLog log : logs) {
				// Only children with write-back result details count; they are keyed by their
				// parent, which is the write-back log id.
				if (log.getDetailInfo() instanceof CtWFLogDetailInfo) {
					Long wbLogId = log.getParentId();
					wfLogs.put(wbLogId, log);
				}
			}
		}

		List<CtBOTPLog> passLogs = new ArrayList<>(wbLogs.length);
		// The second pass runs over the original array, so the failWbLogIds check is what keeps
		// first-pass rejections out of the result.
		for (CtBOTPLog wbLog : wbLogs) {
			if (failWbLogIds.contains(wbLog.getId())) {
				continue;
			}

			if (!tcLogs.containsKey(wbLog.getParentId())) {
				// 行关联日志不存在
				addFailWbLog(wbLog.getId(), "retrywb.tclog_null",
					ResManager.loadKDString(
						"重试反写，传入的反写需求未找到关联的行关联关系日志，数据缺失，无法重新反写。",
						"WriteBackRetryer_3", BOS_MSERVICE_BOTP, new Object[0]));
				continue;
			}

			if (wfLogs.containsKey(wbLog.getId())) {
				// 已存在反写结果日志，说明已完成反写。
				addFailWbLog(wbLog.getId(), "retrywb.wblog_finish",
					ResManager.loadKDString(
						"重试反写，传入的反写需求已经完成，不需要重新反写。",
						"WriteBackRetryer_1", BOS_MSERVICE_BOTP, new Object[0]));
				continue;
			}

			// 校验都通过的日志
			passLogs.add(wbLog);
		}

		return passLogs;
	}

	/**
	 * Each call adds one Error-level entry whose data key is the log id.
	 */
	private void addFailWbLog(Long wbLogId, String errCode, String message) {
		failWbLogIds.add(wbLogId);

		OperateErrorInfo errorInfo = new OperateErrorInfo(errCode, ErrorLevel.Error, wbLogId);
		errorInfo.setMessage(message);
		opResult.addErrorInfo(errorInfo);
	}

	/**
	 * Returns the first item whose parent entity key matches ignoring case, or null when none
	 * does.
	 */
	private CtLinkSetItemElement loadLinkSetItem(String parentEntityKey) {
		CtLinkSetItemElement linkSetItem = null;
		for (CtLinkSetItemElement item : trackerContext.getLinkSet().getItems()) {
			if (StringUtils.equalsIgnoreCase(item.getCtParentEntityKey(), parentEntityKey)) {
				linkSetItem = item;
				break;
			}
		}
		return linkSetItem;
	}

	/**
	 * Version ids are gathered from both the snapshot and the current sheets, either of which may
	 * be null; a version the cache does not return is left out of both maps.
	 */
	private void loadRuleVers(CtSheets snapshot, CtSheets sheets) {
		Set<Long> verIds = new HashSet<>();
		if (snapshot != null) {
			for (CtSheet sheet : snapshot.values()) {
				for (CtRow row : sheet.getCtRows().values()) {
					for (CtWRule wRule : row.getWrules().values()) {
						verIds.add(wRule.getRuleVerId());
					}
				}
			}
		}

		if (sheets != null) {
			for (CtSheet sheet : sheets.values()) {
				for (CtRow row : sheet.getCtRows().values()) {
					for (CtWRule wRule : row.getWrules().values()) {
						verIds.add(wRule.getRuleVerId());
					}
				}
			}
		}

		for (long verId : verIds) {
			CtWriteBackRuleElement rule = CtWriteBackRuleCache.loadRuleVer(verId);
			if (rule != null) {
				CtWRuleCompiler wRuleCompiler = new CtWRuleCompiler(trackerContext, verId, rule);
				allRuleVers.put(verId, wRuleCompiler);
				// Creates the inner map for a source entity on first use; a version id seen again
				// replaces its compiler.
				Map<Long, CtWRuleCompiler> map = dctRuleBySrcBill.get(rule.getSourceEntityNumber());
				if (map == null) {
					map = new HashMap<>(1);
					dctRuleBySrcBill.put(rule.getSourceEntityNumber(), map);
				}

				map.put(verId, wRuleCompiler);
			}
		}
	}

	/**
	 * Returns the logs whose mutex was granted; denied logs get an Error entry in opResult only.
	 */
	private List<CtBOTPLog> doStartNetworkCtrl(List<CtBOTPLog> wbLogs) {
		// 申请互斥锁
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(wbLogs.size());
		for (CtBOTPLog wbLog : wbLogs) {
			String objId = String.valueOf(wbLog.getId());
			// Ids already held by this instance are not requested again.
			if (mutexDataIds.contains(objId)) {
				continue;
			}

			Map<String, Object> requireParam = createDataMutexParam(objId);
			mutexRequireList.add(requireParam);
		}

		List<CtBOTPLog> successLogs = new ArrayList<>(wbLogs.size());
		try (TXHandle txHandle = TX.notSupported();
				DataMutex dataMutex = DataMutex.create()) {
			Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
			for (CtBOTPLog wbLog : wbLogs) {
				String objId = String.valueOf(wbLog.getId());
				// batchrequire reports results keyed by the dataObjId string, so the lookup uses
				// the same String.valueOf form as the request.
				Boolean ret = mutexResult.get(objId);
				if (ret) {
					// Recording the id here is what lets the finally block in retry release it.
					mutexDataIds.add(objId);
					successLogs.add(wbLog);
				} else {
					OperateErrorInfo errorInfo = new OperateErrorInfo("retrywb.mutex_fail", ErrorLevel.Error, wbLog.getId());
					errorInfo.setMessage(ResManager.loadKDString(
						"并发冲突，重试反写，申请互斥锁失败，请稍后再试。",
						"WriteBackRetryer_0", BOS_MSERVICE_BOTP, new Object[0]));
					opResult.addErrorInfo(errorInfo);
				}
			}

		} catch (IOException ioe) {
			// An IOException while locking is rethrown as a KDException with code
			// MUTEX_REQUIRE_ERROR carrying the original message.
			ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
				String.format(
					ResManager.loadKDString( "申请互斥锁出错;err:%s",
							"WriteBackRetryer_6", BOS_MSERVICE_BOTP,new Object[0]),
					ioe.getMessage()));
			throw new KDException(ioe, ec);
		}

		return successLogs;
	}

	/**
	 * Rebuilds the same parameters used for locking; on IOException it logs and returns false,
	 * keeping the ids, and retry ignores the return value.
	 */
	private boolean doReleaseDataMutex() {
		if (mutexDataIds.isEmpty()) {
			return true;
		}

		List<Map<String, Object>> mutexRequireList = new ArrayList<>(mutexDataIds.size());
		for (String billId : mutexDataIds) {
			Map<String, Object> requireParam = createDataMutexParam(billId);
			mutexRequireList.add(requireParam);
		}

		try (DataMutex dataMutex = DataMutex.create()) {
			dataMutex.batchRelease(mutexRequireList);
		} catch (IOException e) {
			LOG.error(e);
			return false;
		}

		mutexDataIds.clear();
		return true;
	}

	/**
	 * Request and release must use identical parameters: the log id as dataObjId plus a fixed
	 * group, entity key, operation key and strict flag.
	 */
	private Map<String, Object> createDataMutexParam(String billId) {
		Map<String, Object> requireParam = new HashMap<>();
		requireParam.put("dataObjId", billId);
		requireParam.put("groupId", "default_netctrl");
		requireParam.put("entityKey", "botp_log");
		requireParam.put("operationKey", "retry");
		requireParam.put("isStrict", true);
		return requireParam;
	}

}
