// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.mutex;

import java.io.Closeable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Data locks held in this process, keyed by entity, group and data id. A request is granted when
 * no one holds the lock; the holder's user and operation are kept for getLockInfo.
 */
public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object entityKey, Object groupId, Object dataObjId) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            String dataObjId = String.valueOf(p.get("dataObjId"));
            Map<String, String> info = new HashMap<>();
            info.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
            info.put("operationkey", String.valueOf(p.get("operationKey")));
            info.put("entitykey", String.valueOf(p.get("entityKey")));
            info.put("groupid", String.valueOf(p.get("groupId")));
            boolean granted = LOCKS.putIfAbsent(key(p.get("entityKey"), p.get("groupId"), dataObjId), info) == null;
            result.put(dataObjId, granted);
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            String dataObjId = String.valueOf(p.get("dataObjId"));
            result.put(dataObjId, LOCKS.remove(key(p.get("entityKey"), p.get("groupId"), dataObjId)) != null);
        }
        return result;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(key(entityKey, groupId, dataObjId));
        return info == null ? null : new HashMap<>(info);
    }

    /** The stand-in takes no intent locks, so there is none to release. */
    public void releaseIntent(String entityKey, String dataObjId) {
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
