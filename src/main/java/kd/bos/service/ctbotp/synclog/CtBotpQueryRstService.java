/*
 * Reports and refreshes the results of cross-tenant sync logs. getCtSyncLogResult answers a query
 * by loading the logs that match the requested unique keys and copying six of their fields into
 * result items. updateCtSSyncLogResult works the other way. It groups local logs by tenant code
 * and account id and asks each tenant for results through the QUERYSYNCRESULT API. It copies
 * status, description and target bill id and number back onto the matching logs, then writes every
 * log in the list back through SSyncLogService.
 */
package kd.bos.service.ctbotp.synclog;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiparam.CtQuerySyncResultReq;
import kd.bos.entity.ctbotp.apiresponse.CtQuerySyncResultRes;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.constants.CtSyncLogConst;
import kd.bos.entity.ctbotp.result.CtSyncLogResultItem;
import kd.bos.entity.ctbotp.runtime.CtTenantTable;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.servicehelper.CtSyncLogServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class CtBotpQueryRstService {

    private static Log log = LogFactory.getLog(CtBotpQueryRstService.class);

    /**
     * Builds one result item per log the helper returns, in the helper's order; no remote call is
     * made here.
     */
    public static CtQuerySyncResultRes getCtSyncLogResult(CtQuerySyncResultReq ctQuerySyncResultReq) {
        CtQuerySyncResultRes ctSyncLogResult = new CtQuerySyncResultRes();
        List<CtSyncLogResultItem> ctSyncLogResultItems = new ArrayList<CtSyncLogResultItem>(16);

        List<SyncLog> syncLogs = CtSyncLogServiceHelper.getTSyncLogsByUniqueKeys(ctQuerySyncResultReq.getUniqueKeys());

        for (SyncLog syncLog : syncLogs) {
            CtSyncLogResultItem ctSyncLogResultItem = new CtSyncLogResultItem();
            ctSyncLogResultItem.setId(syncLog.getId());
            ctSyncLogResultItem.setDesc(syncLog.getDesc());
            ctSyncLogResultItem.setStatus(syncLog.getStatus());
            ctSyncLogResultItem.setTbillId(syncLog.getTbillId());
            ctSyncLogResultItem.setTbillNo(syncLog.getTbillNo());
            ctSyncLogResultItem.setUniqueKey(syncLog.getUniqueKey());

            ctSyncLogResultItems.add(ctSyncLogResultItem);
        }
        ctSyncLogResult.setCtSyncResultItems(ctSyncLogResultItems);
        return ctSyncLogResult;
    }

    /**
     * Returns at once for a null or empty list. Every log is written back at the end whether or
     * not its tenant answered, so its update count still rises when the remote query fails.
     */
    public static void updateCtSSyncLogResult(List<SyncLog> syncLogs) {
        if (CollectionUtils.isEmpty(syncLogs)) {
            return;
        }
        Map<CtTenantTable, List<SyncLog>> ctTenantTableListMap = new HashMap<>(16);
        // Index used to route remote items back to local logs; with duplicate unique keys the
        // later log wins and only it receives the remote values.
        Map<String, SyncLog> syncLogMap = new HashMap<>(16);
        for (SyncLog syncLog : syncLogs) {
            syncLogMap.put(syncLog.getUniqueKey(), syncLog);
            // Logs share a request only when their CtTenantTable keys are equal under that class's
            // equals and hashCode.
            CtTenantTable ctTenantTable = new CtTenantTable(syncLog.getTtenantCode(), syncLog.gettAccountId());
            List<SyncLog> syncLogList;
            if (ctTenantTableListMap.containsKey(ctTenantTable)) {
                syncLogList = ctTenantTableListMap.get(ctTenantTable);
            } else {
                syncLogList = new ArrayList<>();
            }
            syncLogList.add(syncLog);
            // The put matters only for a new list; for an existing key it stores the same list
            // again.
            ctTenantTableListMap.put(ctTenantTable, syncLogList);
        }
        for (Map.Entry<CtTenantTable, List<SyncLog>> entry : ctTenantTableListMap.entrySet()) {
            List<SyncLog> syncLogList = entry.getValue();
            CtTenantTable ctTenantTable = entry.getKey();
            List<String> uniqueKeyList = syncLogList.stream().map(syncLog -> syncLog.getUniqueKey()).collect(Collectors.toList());
            CtQuerySyncResultReq ctQuerySyncResultReq = new CtQuerySyncResultReq();
            ctQuerySyncResultReq.setUniqueKeys(uniqueKeyList);
            CtQuerySyncResultRes ctQuerySyncResultRes = null;
            try {
                // One post per tenant group carries all of that group's unique keys, e.g. five
                // logs across two accounts give two calls.
                String result = CtBotpApiUtils.post(ctTenantTable.getTenantId(), ctTenantTable.getAccountId(), CtApiUrlEnum.QUERYSYNCRESULT, SerializationUtils.toJsonString(ctQuerySyncResultReq));
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);

                // Only the data member of the reply is kept: it is turned back into JSON and bound
                // to CtQuerySyncResultRes by fastjson.
                ctQuerySyncResultRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtQuerySyncResultRes.class);

            } catch (Exception e) {
                // Any failure in posting or parsing is logged with its tenant key and leaves the
                // response null, so this group is skipped while the other groups still run.
                log.error("ctTenantTable IS " + SerializationUtils.toJsonString(ctTenantTable));
                log.error(e);
            }

            if (ctQuerySyncResultRes != null && CollectionUtils.isNotEmpty(ctQuerySyncResultRes.getCtSyncResultItems())) {
                for (CtSyncLogResultItem ctSyncLogResultItem : ctQuerySyncResultRes.getCtSyncResultItems()) {
                    // Remote items are matched to local logs by unique key; the fields copied here
                    // are what the final loop persists.
                    SyncLog syncLog = syncLogMap.get(ctSyncLogResultItem.getUniqueKey());
                    syncLog.setStatus(ctSyncLogResultItem.getStatus());
                    syncLog.setDesc(ctSyncLogResultItem.getDesc());
                    syncLog.setTbillId(ctSyncLogResultItem.getTbillId());
                    syncLog.setTbillNo(ctSyncLogResultItem.getTbillNo());
                }
            }

        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(CtSyncLogConst.SYNC_FORMID_S);
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // One timestamp is shared by every row written in this call.
        Date now = new Date();
        for (SyncLog sSyncLog : syncLogs) {
            DynamicObject obj = new DynamicObject(mainType);
            obj.set("id", sSyncLog.getId());
            obj.set("updatetime", now);
            obj.set("tbillId", sSyncLog.getTbillId());
            obj.set("tbillno", sSyncLog.getTbillNo());
            obj.set("status", sSyncLog.getStatus());
            if (StringUtils.isNotBlank(sSyncLog.getDesc())) {
                obj.set("desc_tag", sSyncLog.getDesc());
            }
            // Counts each refresh attempt, e.g. a stored count of 2 is written as 3.
            obj.set("updatestatuscount", sSyncLog.getUpdateStatusCount() + 1);

            dynamicObjects.add(obj);
        }

        if (kd.bos.util.CollectionUtils.isNotEmpty(dynamicObjects)) {
            SSyncLogService.create().update(dynamicObjects);
        }
    }
}
