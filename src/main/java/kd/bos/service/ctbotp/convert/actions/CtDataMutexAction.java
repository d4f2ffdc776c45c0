/*
 * Narrows a push's selected source rows to the bills it could lock, but only for rules set to push
 * a bill once. doAction gathers the distinct bill ids and has requirePushMutex ask the data mutex
 * service for all of them in one batch. It then rebuilds the shared selected-row list in place
 * with only the locked rows and records the locked ids on the result manager. Each refused bill
 * gets one failure entry, and when no row is left the following actions are skipped.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * {@link CtPushProcessEnum#CtDataMutexAction}
 * <p>
 * Locks the selected source bills of a rule that may push a bill only once, so that two pushes
 * cannot work on one bill at the same time. Bills locked by someone else are refused with a message
 * naming the holder when known; the locked ones are recorded so the engine releases them at the end.
 */
public class CtDataMutexAction extends AbstractCtConvertAction {

    /**
     * Resource project passed to every localized message lookup in this class.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /**
     * Group id sent with every lock request and with the getLockInfo lookup; the operation key
     * below goes with the requests only.
     */
    private static final String DATA_MUTEX_GROUP = "default_netctrl";

    private static final String DATA_MUTEX_OPERATION = "ctbotp_convert";

    public CtDataMutexAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtDataMutexAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // Rules that allow a bill to be pushed more than once take no lock, so the selection is
        // left as it is.
        if (!getRuleContext().getRule().getCtOptionPolicy().isPushOneTime()) {
            return;
        }
        List<ListSelectedRow> selectedRows = getRuleContext().getSelectedRows();
        // A set, so a bill selected through several entry rows is asked for once; from here on ids
        // are compared as strings.
        Set<String> srcBillIds = new HashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            srcBillIds.add(selectedRow.getPrimaryKeyValue().toString());
        }
        if (srcBillIds.isEmpty()) {
            return;
        }

        Set<String> successIds = new HashSet<>();
        Map<String, Map<String, String>> fails = new HashMap<>();
        requirePushMutex(getContext().getSourceMainType().getName(), srcBillIds, successIds, fails);

        // The copy is needed because selectedRows is the rule context's own list, cleared and
        // refilled here so later actions see only locked rows. Example: rows for bills 1, 1, 2
        // with only bill 1 locked keep both rows of bill 1 and drop bill 2.
        List<ListSelectedRow> rows = new ArrayList<>(selectedRows);
        selectedRows.clear();
        for (ListSelectedRow row : rows) {
            if (successIds.contains(row.getPrimaryKeyValue().toString())) {
                selectedRows.add(row);
            }
        }
        // Each granted id is handed to the result manager, which is where the taken locks are
        // recorded.
        for (String srcBillId : successIds) {
            getResultManager().addDataMutexSrcBillId(srcBillId);
        }

        if (!fails.isEmpty()) {
            String failMessage = ResManager.loadKDString("单据转换申请网络互斥失败，其他人正在处理源单，请稍后再试",
                    "DataMutexAction_3", BOS_MSERVICE_BOTP, new Object[0]);
            Set<Object> reported = new HashSet<>();
            // Walking the original rows keeps failure reports in selection order; the reported set
            // makes a bill with several rows report only once.
            for (ListSelectedRow row : rows) {
                Map<String, String> ret = fails.get(row.getPrimaryKeyValue().toString());
                if (ret == null || !reported.add(row.getPrimaryKeyValue())) {
                    continue;
                }
                String message = failMessage;
                String userId = ret.get("userid");
                // Without a holder user id, or when that user is not found in the cache, the
                // generic refusal message is kept.
                if (userId != null) {
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(
                            Long.valueOf(Long.parseLong(userId)), "bos_user", "name");
                    if (userObj != null) {
                        message = String.format(ResManager.loadKDString("单据转换申请网络互斥失败，%s正在处理源单，请稍后再试",
                                "DataMutexAction_4", BOS_MSERVICE_BOTP, new Object[0]), userObj.getString("name"));
                    }
                }
                // The failure is reported under the numeric bill id, so the primary key must parse
                // as a long.
                getResultManager().getReporter().addFailId(Long.parseLong(row.getPrimaryKeyValue().toString()), message);
            }
        }

        // When every row was refused there is nothing left to convert, so the next actions are
        // skipped.
        if (getRuleContext().getSelectedRows().isEmpty()) {
            setSkipNextAction(true);
        }
    }

    /**
     * Asks for the push lock of each source bill (group, entity and operation as the batch push uses,
     * so the engine's release frees them). Granted ids go to successIds; refused ids go to fails with
     * the lock holder's details when known.
     */
    private static void requirePushMutex(String srcEntityNumber, Set<String> srcBillIds, Set<String> successIds,
                                         Map<String, Map<String, String>> fails) {
        // Builds one request per distinct bill, all in strict mode, and sends them in a single
        // batch call.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
        for (String srcBillId : srcBillIds) {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId", srcBillId);
            requireParam.put("groupId", DATA_MUTEX_GROUP);
            requireParam.put("entityKey", srcEntityNumber);
            requireParam.put("operationKey", DATA_MUTEX_OPERATION);
            requireParam.put("isStrict", true);
            mutexRequireList.add(requireParam);
        }
        DataMutex dataMutex = DataMutex.create();
        try {
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (String srcBillId : srcBillIds) {
                Boolean ret = mutexResult == null ? null : mutexResult.get(srcBillId);
                // A bill missing from the result, or a null result map, counts as locked; only an
                // explicit false is refused.
                if (ret == null || ret) {
                    successIds.add(srcBillId);
                } else {
                    // A null lock info is stored as an empty map, so the bill still counts as
                    // failed and the caller falls back to the generic message.
                    Map<String, String> lockInfo = dataMutex.getLockInfo(srcBillId, DATA_MUTEX_GROUP, srcEntityNumber);
                    fails.put(srcBillId, lockInfo == null ? new HashMap<>() : lockInfo);
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, while checked ones are wrapped in a
            // KDException carrying the MUTEX_REQUIRE_ERROR code.
            throw e;
        } catch (Exception e) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString(
                    "申请互斥锁出错;err:%s", "DataMutexAction_1", BOS_MSERVICE_BOTP, new Object[0]), e.getMessage()));
            throw new KDException(e, ec, new Object[0]);
        } finally {
            // A failure while closing the client is swallowed, so it never replaces the outcome or
            // exception of the request above.
            try {
                dataMutex.close();
            } catch (Exception e) {
                // the locks stay held until released by the engine
            }
        }
    }
}
