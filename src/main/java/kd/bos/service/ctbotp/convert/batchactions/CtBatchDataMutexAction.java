/*
 * Before a one-time push, each selected source bill is given a network data lock, so that two
 * users cannot convert the same bill at once. doAction collects the distinct bill ids from the
 * rule context's selected rows. startNetworkCtrl splits those ids into locked and failed by
 * calling requirePushMutex. doAction then shrinks the selected rows in place to the locked bills,
 * records those ids on the result manager and reports one failure per refused bill.
 * releasePushMutex sends requests with the same group, entity and operation keys as
 * requirePushMutex, so a release addresses the lock that a require took.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * {@link CtPushProcessEnum#CtDataMutexAction}
 * <p>
 * 数据互斥。
 */
public class CtBatchDataMutexAction extends AbstractCtConvertAction {

	/**
	 * Key of the boolean flag in each per-bill result map that requirePushMutex builds and
	 * startNetworkCtrl reads.
	 */
	private final static String DATA_MUTEX_KEY_SUCCESS = "success";

	private final static String DATA_MUTEX_MC_ON_KEY = "bos_push_data_mutex_on";
	private final static String BOS_MSERVICE_BOTP = "bos-mservice-botp";

	/** 是否需要检查互斥 */
	private boolean isRequireDataMutex() {
		return true;
	}

	/**
	 * 强制要求互斥
	 * 
	 * @return true -- 强制互斥, false -- 不强制
	 */
	private boolean forceRequireDataMutex() {
		// Reads the tenant-scoped boolean system property for the tenant of the current request.
		String tenantId = RequestContext.get().getTenantId();
		return SystemPropertyUtils.getBoolean(tenantId, DATA_MUTEX_MC_ON_KEY);
	}

	private boolean isStrict() {
		return true;
	}

	@Override
	public void setProcess() {
		resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtDataMutexAction);
	}

	public CtBatchDataMutexAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	protected void doAction() {
		super.doAction();

		// 不控制
		if (!getRuleContext().getRule().getCtOptionPolicy().isPushOneTime()) {
			return;
		}

		// 需要进行网络互斥
		List<ListSelectedRow> selectedRows = getRuleContext().getSelectedRows();
		// A set, because several selected rows, such as entry rows of one bill, can share a bill
		// id; ids are compared as strings.
		Set<String> srcBillIds = new HashSet<String>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows) {
			srcBillIds.add(selectedRow.getPrimaryKeyValue().toString());
		}

		// 请求互斥
		Map<String, Map<String, Object>> fails = new HashMap<>(srcBillIds.size());
		Set<String> successIds = startNetworkCtrl(srcBillIds, fails);

		// 互斥申请数据
		List<ListSelectedRow> rows = new ArrayList<>(selectedRows);

		// 只保留申请成功的单据
		selectedRows.clear();
		if (!successIds.isEmpty()) {
			for (ListSelectedRow row : rows) {
				String srcBillId = row.getPrimaryKeyValue().toString();
				if (successIds.contains(srcBillId)) {
					selectedRows.add(row);
				}
			}

			// 保存申请成功的单据
			for (String srcBillId : successIds) {
				getResultManager().addDataMutexSrcBillId(srcBillId);
			}
		}

		// 处理互斥
		if (!fails.isEmpty()) {
			String failMessage = ResManager.loadKDString("单据转换申请网络互斥失败，其他人正在处理源单，请稍后再试",
					"DataMutexAction_3", BOS_MSERVICE_BOTP, new Object[0]);
			// Several rows of one bill would otherwise report the same failure more than once;
			// only the first row of each bill is reported.
			Set<Object> reportIds = new HashSet<>();
			for (ListSelectedRow row : rows) {
				if (reportIds.contains(row.getPrimaryKeyValue())) { // 已报告过的单据跳过
					continue;
				}
				String srcBillId = row.getPrimaryKeyValue().toString();
				Map<String, Object> ret = fails.get(srcBillId);
				if (ret != null) {
					reportIds.add(row.getPrimaryKeyValue());
					// The fail map holds the lock info merged in by requirePushMutex, and the
					// holder's user id is read from it; without a user id only the generic message
					// can be given.
					Object userId = ret.get("userid");
					if (userId == null) {
						// Primary keys must parse as long; a non-numeric key throws
						// NumberFormatException here.
						getResultManager().getReporter().addFailId(Long.parseLong(row.getPrimaryKeyValue().toString()),
								failMessage);
						continue;
					}

					// 查找用户姓名
					DynamicObject userObj = BusinessDataServiceHelper
							.loadSingleFromCache(Long.valueOf(Long.parseLong(userId.toString())), "bos_user", "name");
					// A user id that loads no user record also falls back to the generic message
					// below.
					if (userObj != null) {
						String msg = String.format(
								ResManager.loadKDString("单据转换申请网络互斥失败，%s正在处理源单，请稍后再试",
										"DataMutexAction_4", BOS_MSERVICE_BOTP, new Object[0]),
								userObj.getString("name"));
						getResultManager().getReporter().addFailId(Long.parseLong(row.getPrimaryKeyValue().toString()),
								msg);
						continue;
					}
					getResultManager().getReporter().addFailId(Long.parseLong(row.getPrimaryKeyValue().toString()),
							failMessage);
				}
			}
		}

		// 如果没有一个可以下推的，直接结束，不进入后续流程。
		if (ruleContext.getSelectedRows().isEmpty()) {
			// Reached when every bill failed to lock or there were no rows; the flag stops later
			// actions from running on an empty selection.
			setSkipNextAction(true);
		}
	}

	/**
	 * 申请互斥
	 * 
	 * @param srcBillIds 源单id
	 * @param fails      申请失败的单据及其结果
	 * @return 申请成功的源单id
	 */
	private Set<String> startNetworkCtrl(Set<String> srcBillIds, Map<String, Map<String, Object>> fails) {
		// 1. 数据互斥，过滤互斥单据
		if (srcBillIds.isEmpty()) {
			return new HashSet<>();
		}

		// isStrict always returns true, so every request here asks for an exclusive lock.
		boolean strict = isStrict();
		// 申请互斥
		Map<String, Map<String, Object>> mutexResult = requirePushMutex(getContext().getSourceMainType().getName(),
				srcBillIds, strict);

		Set<String> successIds = new HashSet<>();
		for (String srcBillId : srcBillIds) {
			Map<String, Object> ret = mutexResult.get(srcBillId);
			// An id missing from the mutex result counts as locked; for example, a blank source
			// entity number makes requirePushMutex return an empty map, so every id lands in
			// successIds.
			if (ret == null) {
				successIds.add(srcBillId);
				continue;
			}
			// A missing or false flag sends the id, with its whole result map, to fails.
			Boolean success = (Boolean) ret.get(DATA_MUTEX_KEY_SUCCESS);
			if (success != null && success) {
				successIds.add(srcBillId);
			} else {
				fails.put(srcBillId, ret);
			}
		}
		return successIds;
	}

	/**
	 * 申请推拉锁
	 *
	 * @param srcEntityNumber 操作的单据
	 * @param srcBillIds      单据id集合
	 * @param isStrict        是否排他
	 * @return 申请的结果，key为申请单据id，value为结果，含success标识，失败时附带锁信息
	 */
	public static Map<String, Map<String, Object>> requirePushMutex(String srcEntityNumber, Set<String> srcBillIds,
			boolean isStrict) {
		// 1. 如果为空直接返回
		if (srcBillIds == null || srcBillIds.isEmpty()) {
			return new HashMap<>(0);
		}

		// 2. 未传入入参，直接返回空的map
		if (StringUtils.isBlank(srcEntityNumber)) {
			return new HashMap<>(0);
		}

		// 3. 构造互斥申请参数
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
		for (String srcBillId : srcBillIds) {
			Map<String, Object> requireParam = new HashMap<>();
			requireParam.put("dataObjId", srcBillId);
			requireParam.put("groupId", "default_netctrl");
			requireParam.put("entityKey", srcEntityNumber);
			requireParam.put("operationKey", "ctbotp_convert");
			requireParam.put("isStrict", isStrict);
			mutexRequireList.add(requireParam);
		}

		Map<String, Map<String, Object>> result = new HashMap<>(srcBillIds.size());
		// One shared map is placed under every locked id, so callers must treat result values as
		// read-only.
		Map<String, Object> success = new HashMap<>(1);
		success.put("success", Boolean.TRUE);

		// try-with-resources closes the mutex client; an IOException from the calls or from the
		// close is rethrown as a KDException with code MUTEX_REQUIRE_ERROR.
		try (DataMutex dataMutex = DataMutex.create()) {
			Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);

			for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
				String srcBillId = mutexItem.getKey();
				Boolean ret = mutexItem.getValue();
				if (ret) {
					result.put(srcBillId, success);
				} else {
					Map<String, Object> failed = new HashMap<>(4);
					failed.put("success", Boolean.FALSE);
					// For a refused id, the current holder's lock info is merged next to
					// success=false; doAction reads the userid key from this map.
					Map<String, String> lockInfo = dataMutex.getLockInfo(srcBillId, "default_netctrl", srcEntityNumber);
					if (lockInfo != null) {
						failed.putAll(lockInfo);
					}
					result.put(srcBillId, failed);
				}
			}
			return result;
		} catch (IOException e) {
			ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String
					.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "DataMutexAction_1", BOS_MSERVICE_BOTP, new Object[0]), e.getMessage()));
			throw new KDException(e, ec, new Object[0]);
		}
	}

	/**
	 * 释放推拉锁
	 *
	 * @param srcEntityNumber 源单实体编码
	 * @param srcBillIds      需要释放的源单id集合
	 * @return 释放结果，key为源单id，value为释放结果
	 */
	public static Map<String, Boolean> releasePushMutex(String srcEntityNumber, Set<String> srcBillIds) {
		// 1. 如果为空直接返回
		if (srcBillIds == null || srcBillIds.isEmpty()) {
			return new HashMap<>(0);
		}

		// 2. 未传入实体编码，全部返回释放失败
		if (StringUtils.isBlank(srcEntityNumber)) {
			Map<String, Boolean> result = new HashMap<>(srcBillIds.size());
			for (String srcBillId : srcBillIds) {
				result.put(srcBillId, Boolean.FALSE);
			}
			return result;
		}

		// 3. 释放互斥锁
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
		for (String billId : srcBillIds) {
			Map<String, Object> requireParam = new HashMap<>();
			requireParam.put("dataObjId", billId);
			requireParam.put("groupId", "default_netctrl");
			requireParam.put("entityKey", srcEntityNumber);
			requireParam.put("operationKey", "ctbotp_convert");
			mutexRequireList.add(requireParam);
		}

		try (DataMutex dataMutex = DataMutex.create()) {
			return dataMutex.batchRelease(mutexRequireList);
		} catch (IOException e) {
			ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String
					.format(ResManager.loadKDString("释放互斥锁出错;err:%s", "DataMutexAction_2", BOS_MSERVICE_BOTP, new Object[0]), e.getMessage()));
			throw new KDException(e, ec, new Object[0]);
		}
	}

}
