package kd.bos.service.ctbotp.track.bizentity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;

/**
 * The source bills of one source entity that a write-back run changes: their heads and the entry
 * rows read so far (kept in memory until saved), the bill close items, the write-back logs to the
 * source side, and the locks taken on the bills so that two write-backs do not change one bill at
 * the same time.
 */
public class CtSourceBillInfo {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    private static final String OPERATION_KEY = "writeback";

    /**
     * Entry rows handed to the saver per page.
     */
    private static final int PAGE_SIZE = 2000;

    private static final long RETRY_WAIT_MILLIS = 200L;

    private final BillEntityType mainType;

    private final BillEntityType subMainType;

    private final List<String> selectFields;

    private final Map<Long, DynamicObject> headObjs = new LinkedHashMap<>();

    private final Map<EntityType, Map<Long, DynamicObject>> entryRowObjs = new LinkedHashMap<>();

    private final Set<CtBillCloseItem> ctBillCloseItems = new HashSet<>();

    private final List<CtBOTPLog> wbLogs = new ArrayList<>();

    private List<Map.Entry<EntityType, DynamicObject>> pageRows;

    private int pageStart;

    private boolean saveByNewThread;

    private String mutexGroupId = "writeback";

    private boolean mutexStrict = true;

    private boolean openIntentClocks;

    private int maxSameCountMutexId = 10;

    private int mutexTryAgain = 3;

    private final Set<String> mutexDataIds = new HashSet<>();

    public CtSourceBillInfo(BillEntityType mainType, BillEntityType subMainType, List<String> selectFields) {
        this.mainType = mainType;
        this.subMainType = subMainType;
        this.selectFields = selectFields;
    }

    public BillEntityType getMainType() {
        return mainType;
    }

    public BillEntityType getSubMainType() {
        return subMainType;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public DynamicObject getHeadObj(Long billId) {
        return headObjs.get(billId);
    }

    public DynamicObject[] getHeadObjs() {
        return headObjs.values().toArray(new DynamicObject[0]);
    }

    /**
     * Keeps the given heads; a head already kept for the same bill is replaced.
     *
     * @param splitPage whether the run reads the rows page by page (the heads are kept either way)
     */
    public void addHeadObjs(DynamicObject[] objs, boolean splitPage) {
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            headObjs.put((Long) obj.getPkValue(), obj);
        }
    }

    public Map<EntityType, Map<Long, DynamicObject>> getEntryRowObjs() {
        return entryRowObjs;
    }

    /**
     * Keeps the given entry rows of one entry; a row already kept with the same id is replaced.
     *
     * @param splitPage whether the run reads the rows page by page (the rows are kept either way)
     */
    public void addEntryRowObjs(EntryType entryType, DynamicObject[] rows, boolean splitPage) {
        if (rows == null) {
            return;
        }
        Map<Long, DynamicObject> kept = entryRowObjs.computeIfAbsent(entryType, key -> new LinkedHashMap<>());
        for (DynamicObject row : rows) {
            kept.put((Long) row.getPkValue(), row);
        }
    }

    /**
     * Rows are kept as objects in memory, so they are ready to be saved on another thread as they
     * are; nothing needs to be read back.
     */
    public void deserEntryRows() {
        pageRows = null;
        pageStart = 0;
    }

    /**
     * The next page of kept entry rows, grouped by entry; null once every row was handed out (the
     * next call starts again from the first page).
     */
    public Map<EntityType, List<DynamicObject>> nextPageEntryRowObjs() {
        if (pageRows == null) {
            pageRows = new ArrayList<>();
            for (Map.Entry<EntityType, Map<Long, DynamicObject>> entry : entryRowObjs.entrySet()) {
                for (DynamicObject row : entry.getValue().values()) {
                    pageRows.add(new AbstractMap.SimpleEntry<>(entry.getKey(), row));
                }
            }
            pageStart = 0;
        }
        if (pageStart >= pageRows.size()) {
            pageRows = null;
            pageStart = 0;
            return null;
        }
        int end = Math.min(pageStart + PAGE_SIZE, pageRows.size());
        Map<EntityType, List<DynamicObject>> page = new LinkedHashMap<>();
        for (Map.Entry<EntityType, DynamicObject> item : pageRows.subList(pageStart, end)) {
            page.computeIfAbsent(item.getKey(), key -> new ArrayList<>()).add(item.getValue());
        }
        pageStart = end;
        return page;
    }

    public Set<CtBillCloseItem> getCtBillCloseItems() {
        return ctBillCloseItems;
    }

    public void addBillCloseItem(CtBillCloseItem item) {
        ctBillCloseItems.add(item);
    }

    public List<CtBOTPLog> getWbLogs() {
        return wbLogs;
    }

    public boolean isSaveByNewThread() {
        return saveByNewThread;
    }

    public void setSaveByNewThread(boolean saveByNewThread) {
        this.saveByNewThread = saveByNewThread;
    }

    public void setMutexGroupId(String mutexGroupId) {
        this.mutexGroupId = mutexGroupId;
    }

    public void setMutexStrict(boolean mutexStrict) {
        this.mutexStrict = mutexStrict;
    }

    public void setOpenIntentClocks(boolean openIntentClocks) {
        this.openIntentClocks = openIntentClocks;
    }

    public void setMAX_SAME_COUNT_MUTEX_ID(int maxSameCountMutexId) {
        this.maxSameCountMutexId = maxSameCountMutexId;
    }

    public void setMUTEX_TRY_AGAIN(int mutexTryAgain) {
        this.mutexTryAgain = mutexTryAgain;
    }

    /**
     * Ids of the source bills locked by this run.
     */
    public Collection<String> getMutexDataIds() {
        return mutexDataIds;
    }

    /**
     * Locks the given source bills. A bill held by someone else is tried again a few times (fewer when
     * the same holder keeps it, or when its lock is older than the longest allowed); if it still cannot
     * be locked, the write-back fails with a message naming the bills.
     */
    public void startNetworkCtrl(Set<String> billIds) {
        Set<String> pending = new HashSet<>(billIds);
        pending.removeAll(mutexDataIds);
        if (pending.isEmpty()) {
            return;
        }
        String entityNumber = mainType.getName();
        String holder = String.valueOf(Thread.currentThread().getId());
        CtSourceBillMutexInfo mutexInfo = new CtSourceBillMutexInfo();
        for (int attempt = 0; ; attempt++) {
            Set<String> locked = require(entityNumber, pending);
            mutexDataIds.addAll(locked);
            pending.removeAll(locked);
            if (!locked.isEmpty()) {
                CtSourceBillMutexInfo.putSourceBillMutexCache(holder, entityNumber, locked.toArray(new String[0]));
            }
            if (pending.isEmpty()) {
                return;
            }
            mutexInfo.getSourceBillMutexCache(entityNumber, pending.iterator().next());
            if (attempt >= mutexTryAgain || mutexInfo.getSameCount() > maxSameCountMutexId || mutexInfo.isOverMaxTime()) {
                break;
            }
            try {
                Thread.sleep(RETRY_WAIT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("反写源单失败，源单正在被其他操作处理，请稍后再试：%s",
                "CtSourceBillInfo_0", BOS_MSERVICE_BOTP, new Object[0]), String.join(",", pending)));
    }

    /**
     * Releases the locks taken by this run; ids that could not be released are named in errMsg.
     */
    public void releaseDataMutex(StringBuilder errMsg) {
        if (mutexDataIds.isEmpty()) {
            return;
        }
        String entityNumber = mainType.getName();
        List<Map<String, Object>> params = buildParams(entityNumber, mutexDataIds, false);
        DataMutex dataMutex = DataMutex.create();
        try {
            Map<String, Boolean> released = dataMutex.batchRelease(params);
            for (String id : mutexDataIds) {
                if (openIntentClocks) {
                    dataMutex.releaseIntent(entityNumber, id);
                }
                Boolean ok = released == null ? null : released.get(id);
                if (ok != null && !ok && errMsg != null) {
                    errMsg.append(String.format(ResManager.loadKDString("释放源单互斥锁失败：%s；", "CtSourceBillInfo_1",
                            BOS_MSERVICE_BOTP, new Object[0]), id));
                }
            }
        } catch (Exception e) {
            if (errMsg != null) {
                errMsg.append(e.getMessage());
            }
        } finally {
            close(dataMutex);
        }
        CtSourceBillMutexInfo.removeSourceBillMutexCache(entityNumber, mutexDataIds.toArray(new String[0]));
        mutexDataIds.clear();
    }

    private Set<String> require(String entityNumber, Set<String> ids) {
        Set<String> locked = new HashSet<>();
        DataMutex dataMutex = DataMutex.create();
        try {
            Map<String, Boolean> result = dataMutex.batchrequire(buildParams(entityNumber, ids, true));
            for (String id : ids) {
                Boolean ok = result == null ? null : result.get(id);
                if (ok != null && ok) {
                    locked.add(id);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString(
                    "申请互斥锁出错;err:%s", "DataMutexAction_1", BOS_MSERVICE_BOTP, new Object[0]), e.getMessage()));
            throw new KDException(e, ec, new Object[0]);
        } finally {
            close(dataMutex);
        }
        return locked;
    }

    private static void close(DataMutex dataMutex) {
        try {
            dataMutex.close();
        } catch (Exception e) {
            // nothing more to release
        }
    }

    private List<Map<String, Object>> buildParams(String entityNumber, Collection<String> ids, boolean withStrict) {
        List<Map<String, Object>> params = new ArrayList<>(ids.size());
        for (String id : ids) {
            Map<String, Object> param = new HashMap<>();
            param.put("dataObjId", id);
            param.put("groupId", mutexGroupId);
            param.put("entityKey", entityNumber);
            param.put("operationKey", OPERATION_KEY);
            if (withStrict) {
                param.put("isStrict", mutexStrict);
            }
            params.add(param);
        }
        return params;
    }
}
