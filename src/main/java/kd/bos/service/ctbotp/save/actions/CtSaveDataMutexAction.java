/*
 * Takes a network data mutex on every source bill referenced by the incoming link rows, so that
 * concurrent saves cannot push the same source. doAction derives one lock key per source bill from
 * the billhead_lk child rows and requests all locks in one batch. It stores the obtained keys and
 * their bill ids in the context, then reports each bill whose lock was refused, naming the holding
 * user when the lock service supplies one. If no bill ended up locked, the context skip flag is
 * set. The static releasePushMutex builds requests with the same group, entity and operation keys
 * used here.
 */
package kd.bos.service.ctbotp.save.actions;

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
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.CollectionUtils;

public class CtSaveDataMutexAction extends AbstractCtSaveAction {

    private static final String DATA_MUTEX_KEY_SUCCESS = "success";
    private static final String DATA_MUTEX_MC_ON_KEY = "bos_push_data_mutex_on";
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
    /**
     * The group id is used by the acquire requests, the release requests and the lock-info lookup
     * alike.
     */
    private static final String DATA_MUTEX_GROUPID = "ctbotp_save_targetbill";
    /**
     * doAction replaces this with the key view of the map built in getKeys.
     */
    private Set<String> dataMutexKeys = new HashSet<>();

    private boolean isRequireDataMutex() {
        return true;
    }

    /**
     * Builds each lock key by concatenating source tenant code, account id, entity key and bill id
     * with no separator. For example, tenant t1, account 7, entity bill and id 42 give t17bill42,
     * and a missing field appends as null. Rows with equal keys collapse into one map entry, so
     * each distinct key is locked once.
     */
    private Map<String, Long> getKeys(){
        List<CtBillLk> ctBillLks = getLinks();
        Map<String, Long> ctBillLkMap = new HashMap<>(ctBillLks.size());
        for(CtBillLk ctBillLk : ctBillLks) {
            StringBuilder key = new StringBuilder();
            key.append(ctBillLk.getsTenantCode());
            key.append(ctBillLk.getsAccountId());
            key.append(ctBillLk.getsEntityKey());
            key.append(ctBillLk.getSBillId());
            dataMutexKeys.add(key.toString());
            ctBillLkMap.put(key.toString(),ctBillLk.getSBillId());
        }
        return ctBillLkMap;
    }

    /**
     * Turns each billhead_lk child row of every data entity into a link holding only the four
     * source fields. Other field names are ignored, and a row without fields still yields an empty
     * link.
     */
    private List<CtBillLk> getLinks(){
        List<CtDataEntity> ctDataEntityList = context.getCtSaveArgs().getData();
        List<CtBillLk> ctBillLks = new ArrayList<>();
        for(CtDataEntity ctDataEntity : ctDataEntityList){
            List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
            for(CtDataEntity ctLink : ctDataEntities){
                CtBillLk ctBillLk = new CtBillLk();
                if(CollectionUtils.isNotEmpty(ctLink.getFields())){
                    for(CtDataEntityField ctDataEntityField : ctLink.getFields()){
                        switch (ctDataEntityField.getName()){
                            case "sBillId": {
                                // Long.valueOf throws NumberFormatException when the value is not
                                // a decimal number, which aborts the whole action.
                                Long sBillId =  Long.valueOf(ctDataEntityField.getValue().getValue());
                                ctBillLk.setSBillId(sBillId);
                                break;
                            }
                            case "sTenantCode": ctBillLk.setsTenantCode(ctDataEntityField.getValue().getValue());break;
                            case "sAccountId": ctBillLk.setsAccountId(ctDataEntityField.getValue().getValue());break;
                            case "sEntityKey": ctBillLk.setsEntityKey(ctDataEntityField.getValue().getValue());break;
                        }
                    }
                }
                ctBillLks.add(ctBillLk);
            }
        }
        return ctBillLks;
    }

    /**
     * Reads a per-tenant boolean system property for the tenant of the current request.
     */
    private boolean forceRequireDataMutex() {
        String tenantId = RequestContext.get().getTenantId();
        return SystemPropertyUtils.getBoolean(tenantId, DATA_MUTEX_MC_ON_KEY);
    }



    public CtSaveDataMutexAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        Map<String, Long> srcBills = getKeys();
        dataMutexKeys = srcBills.keySet();
        // 网络锁申请
        Map<String, Map<String, Object>> fails = new HashMap<>(dataMutexKeys.size());
        // Keys that are not returned end up in fails, together with the lock details the service
        // reported.
        Set<String> successIds = startNetworkCtrl(dataMutexKeys, fails);
        // Only the keys actually locked are stored in the context, not every key requested.
        context.setDataMutexKeys(successIds);
        if (!successIds.isEmpty()) {
            for (Map.Entry<String, Long> entry : srcBills.entrySet()) {
                Long srcBillId = entry.getValue();
                String key = entry.getKey();
                if (successIds.contains(key)) {
                    context.getDataMutexBillids().add(srcBillId);
                }
            }
        }

        // 锁申请失败的单据
        if (!fails.isEmpty()) {
            String failMessage = ResManager.loadKDString(
                    "单据转换申请网络互斥失败，其他人正在处理源单，请稍后再试", "DataMutexAction_3", "bos-mservice-botp",
                    new Object[0]);
            // Tracks bill ids already reported, so a bill receives one message even when several
            // of its keys failed.
            Set<Object> reportIds = new HashSet<>();
            for (Map.Entry<String, Long> entry : srcBills.entrySet()) {
                Long srcBillId = entry.getValue();
                String key = entry.getKey();
                if (reportIds.contains(srcBillId)) {
                    continue;
                }
                Map<String, Object> ret = fails.get(key);
                if (ret != null) {
                    reportIds.add(srcBillId);
                    // userid is present only when the lock info from getLockInfo carried it,
                    // because that info is merged into the failure map.
                    Object userId = ret.get("userid");
                    if (userId == null) {
                        getResultManager().getReporter().addFailId(srcBillId, failMessage);
                    } else {
                        // 查询持锁用户名，提示该用户正在处理源单
                        DynamicObject userObj =
                                BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(userId.toString()),"bos_user","name");
                        if (userObj != null) {
                            String msg =
                                    String.format(
                                            ResManager.loadKDString(
                                                    "单据转换申请网络互斥失败，%s正在处理源单，请稍后再试",
                                                    "DataMutexAction_4", "bos-mservice-botp", new Object[0]),
                                            userObj.getString("name"));
                            getResultManager().getReporter().addFailId(srcBillId, msg);
                        } else {
                            getResultManager().getReporter().addFailId(srcBillId, failMessage);
                        }
                    }
                }
            }
        }
        // 所有单据获取互斥失败，流程短路
        if(context.getDataMutexBillids().isEmpty()){
            context.setSkipNextAction(true);
        }
    }

    /**
     * Splits the requested keys into locked and failed. A key missing from the mutex result counts
     * as locked, as does one whose success flag is true; any other key is copied into fails.
     * Because requirePushMutex returns an empty map for a blank entity name, every key is then
     * treated as locked.
     */
    private Set<String> startNetworkCtrl(Set<String> srcBillIds,
                                         Map<String, Map<String, Object>> fails) {
        if (srcBillIds.isEmpty()) {
            return new HashSet<>();
        }
        boolean strict = true;
        // The lock is taken under the name of the context's target main type.
        String srcEntityNumber = context.getTargetMainType().getName();
        Map<String, Map<String, Object>> mutexResult =requirePushMutex(srcEntityNumber, srcBillIds, strict);
        Set<String> successIds = new HashSet<>();
        for (String srcBillId : srcBillIds) {
            Map<String, Object> ret = mutexResult.get(srcBillId);
            if (ret == null) {
                successIds.add(srcBillId);
                continue;
            }
            Boolean success = (Boolean)ret.get("success");
            if (success != null && success.booleanValue()) {
                successIds.add(srcBillId);
                continue;
            }
            fails.put(srcBillId, ret);
        }
        return successIds;
    }


    /**
     * Acquires locks for all keys in one batch and returns a result map per key. Null or empty
     * keys and a blank entity name both return an empty map without creating a mutex client.
     */
    public static Map<String, Map<String, Object>> requirePushMutex(String srcEntityNumber,
                                                                    Set<String> srcBillIds,
                                                                    boolean isStrict) {
        if (srcBillIds != null && !srcBillIds.isEmpty()) {
            if (StringUtils.isBlank(srcEntityNumber)) {
                return new HashMap<>(0);
            }
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
            for (String srcBillId : srcBillIds) {
                final Map<String, Object> requireParam = new HashMap<>();
                requireParam.put("dataObjId", srcBillId);
                requireParam.put("groupId", DATA_MUTEX_GROUPID);
                requireParam.put("entityKey", srcEntityNumber);
                requireParam.put("operationKey", "ctbotp_save");
                requireParam.put("isStrict", isStrict);
                mutexRequireList.add(requireParam);
            }
            Map<String, Map<String, Object>> result = new HashMap<>(srcBillIds.size());
            // One shared success map is reused for every granted key, so callers must not modify
            // result entries.
            Map<String, Object> success = new HashMap<>(1);
            success.put("success", Boolean.valueOf(true));
            try {
                // The client is closed on every path. If the body already threw, a failure in
                // close is added as suppressed to that error, so the original cause is kept.
                DataMutex dataMutex = DataMutex.create();
                Throwable e = null;
                try {
                    Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                    for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                        String srcBillId = mutexItem.getKey();
                        Boolean ret = mutexItem.getValue();
                        if (ret.booleanValue()) {
                            result.put(srcBillId, success);
                            continue;
                        }
                        // A refused key gets success=false plus whatever lock info the service
                        // returns, which is where doAction finds userid.
                        Map<String, Object> failed = new HashMap<>(4);
                        failed.put("success", Boolean.valueOf(false));
                        Map<String, String> lockInfo = dataMutex.getLockInfo(srcBillId, DATA_MUTEX_GROUPID, srcEntityNumber);
                        if (lockInfo != null) {
                            failed.putAll(lockInfo);
                        }
                        result.put(srcBillId, failed);
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (dataMutex != null)
                        if (e != null) {
                            try {
                                dataMutex.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            dataMutex.close();
                        }
                }
                return result;
            } catch (IOException e) {
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "DataMutexAction_1", "bos-mservice-botp", new Object[0]), new Object[] { e.getMessage() }));
                throw new KDException(e, ec, new Object[0]);
            }
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * Releases the locks for the given keys in one batch, using the same group, entity and
     * operation keys as requirePushMutex but without the strict flag, and returns the service's
     * per-key outcome. A blank entity name reports false for every key without creating a client,
     * and null or empty keys give an empty map.
     */
    public static Map<String, Boolean> releasePushMutex(String srcEntityNumber, Set<String> srcBillIds) {
        if (srcBillIds != null && !srcBillIds.isEmpty()) {
            if (StringUtils.isBlank(srcEntityNumber)) {
                Map<String, Boolean> result = new HashMap<>(srcBillIds.size());
                for (String srcBillId : srcBillIds)
                    result.put(srcBillId, Boolean.valueOf(false));
                return result;
            }
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
            for (String billId : srcBillIds) {
                final Map<String, Object> requireParam = new HashMap<>();
                requireParam.put("dataObjId", billId);
                requireParam.put("groupId", DATA_MUTEX_GROUPID);
                requireParam.put("entityKey", srcEntityNumber);
                requireParam.put("operationKey", "ctbotp_save");
                mutexRequireList.add(requireParam);
            }
            try {
                DataMutex dataMutex = DataMutex.create();
                Throwable e = null;
                try {
                    return dataMutex.batchRelease(mutexRequireList);
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (dataMutex != null)
                        if (e != null) {
                            try {
                                dataMutex.close();
                            }catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            dataMutex.close();
                        }
                }
            } catch (IOException e) {
                // Release failures reuse the MUTEX_REQUIRE_ERROR code and differ only by the
                // release message.
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("释放互斥锁出错;err:%s", "DataMutexAction_2", "bos-mservice-botp", new Object[0]), new Object[] { e.getMessage() }));
                throw new KDException(e, ec, new Object[0]);
            }
        } else {
            return new HashMap<>(0);
        }
    }

}
