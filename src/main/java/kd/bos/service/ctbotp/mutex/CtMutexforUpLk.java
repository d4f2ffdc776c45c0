/*
 * Takes and releases data-mutex locks on bill IDs of one entity, all under a fixed group and
 * operation key. requireMutex asks for the whole batch in one call, records the granted IDs in
 * requeireSuccessIds, and can throw when any ID was refused. releaseDataMutex frees a batch built
 * from the same parameters, so a release with the granted IDs matches the locks taken.
 */
package kd.bos.service.ctbotp.mutex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;

public class CtMutexforUpLk {

	//操作服务标识，用于资源翻译
	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";

    /**
     * Guards release calls only, so two releases on one instance run one after the other;
     * requireMutex does not take this lock.
     */
    private Object lockMutex = new Object();

    /**
     * Overwritten by each requireMutex call and set before the failure exception is thrown, so
     * callers can still release the IDs that were granted when another ID was refused.
     */
    public Set<String> requeireSuccessIds;

    public static final String MUTEX_GROUP_UPDATEBILLLK_DELSTATUS = "updatebilllkdelstatus";
    private static final String MUTEX_OP_KEY_UPDATEBILLLKDELSTATUS = "updatebilllkdelstatus";

    /**
     * With hasFailThrowEx false, refused IDs are only left out of requeireSuccessIds. For example,
     * with IDs {1,2,3} where 2 is held elsewhere, the field becomes {1,3} and no exception is
     * raised.
     */
    public void requireMutex(String entityKey, Set<String> billIds, boolean hasFailThrowEx) {

        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());

        for (String objId : billIds) {
            Map<String, Object> requireParam = createDataMutexParam(objId, entityKey);
            mutexRequireList.add(requireParam);
        }

        Set<String> failIds = new HashSet<>();
        Set<String> successIds = new HashSet<>();

        try (TXHandle h = TX.notSupported()) {
            try (DataMutex dataMutex = DataMutex.create();) {
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                //key为加锁对象ID，value为是否加锁成功
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    // 加锁成功
                    if (ret) {
                        successIds.add(objId);
                    }
                    // 加锁失败
                    else {
                        failIds.add(objId);
                    }
                }
                requeireSuccessIds = successIds;
                if (!failIds.isEmpty() && hasFailThrowEx) {
                    // The message is formatted with an empty detail. Because this is a
                    // KDBizException, the IOException handler below does not catch it.
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "CtMutexforUpLk_1",
                        		BOS_MSERVICE_OPERATION, new Object[0]), ""));
                }
            } catch (IOException e) {
                // An IOException from the batch call or from closing the mutex is wrapped into a
                // KDException with its own error code, keeping the original message.
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR_CTBOTP", String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "CtMutexforUpLk_1",
                		BOS_MSERVICE_OPERATION, new Object[0]), e.getMessage()));
                throw new KDException(e, ec, new Object[0]);
            }
        }
    }

    /**
     * Empty input returns true without opening a DataMutex; an IOException is reported as false
     * instead of being thrown.
     */
    private boolean doReleaseDataMutex(String entityKey, Set<String> billIds) {
        if(billIds.isEmpty()){
            return true;
        }
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
        for (String billId : billIds) {
            Map<String, Object> requireParam = createDataMutexParam(billId, entityKey);
            mutexRequireList.add(requireParam);
        }

        try (DataMutex dataMutex = DataMutex.create();) {
            dataMutex.batchRelease(mutexRequireList);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public boolean releaseDataMutex(String entityKey, Set<String> billIds) {
        synchronized (lockMutex){
            return doReleaseDataMutex(entityKey, billIds);
        }
     }

    /**
     * Require and release share these parameters, so a release names exactly the lock a require
     * took; strict mode is on and intent locks are off.
     */
    private Map<String, Object> createDataMutexParam(String billId, String entityKey){
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", billId);
        requireParam.put("groupId", MUTEX_GROUP_UPDATEBILLLK_DELSTATUS);
        requireParam.put("entityKey", entityKey);
        requireParam.put("operationKey", MUTEX_OP_KEY_UPDATEBILLLKDELSTATUS);
        requireParam.put("isStrict", true);
        requireParam.put("isOpenIntentLocks", false);
        return requireParam;
    }
}
