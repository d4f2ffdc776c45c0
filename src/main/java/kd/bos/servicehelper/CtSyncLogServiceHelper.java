/*
 * Looks up sync log rows of the source or target tenant form and turns each into a SyncLog. Two
 * lookups filter by source bill ids and optional tenant, account, entity and sync type values,
 * then keep one log per source bill, the one created last; the third fetches target logs by unique
 * key and keeps every match. Both paths share the same field list and row-to-SyncLog mapping.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.constants.CtSyncLogConst;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.orm.query.QFilter;

/**
 * Reads the sync logs of the source and target tenants.
 */
public class CtSyncLogServiceHelper {

    /**
     * Every column read by toSyncLog must appear here, since the query returns only these fields.
     */
    private static final String FIELDS = "id,uniquekey,ruleid,rulename,synctype,sourceoperate,stenantcode,saccountid,"
            + "sentitykey,sbillid,sbillno,ttenantcode,tAccountId,tentitykey,tbillid,tbillno,status,lksyncstatus,"
            + "desc_tag,rootjobid,createtime,updatestatuscount";

    private CtSyncLogServiceHelper() {
    }

    /**
     * Source tenant logs matching the query, the latest one per source bill id.
     */
    public static Map<Long, SyncLog> getSSyncLogMaps(SyncQueryArgs args) {
        return latestBySourceBill(CtSyncLogConst.SYNC_FORMID_S, args);
    }

    /**
     * Target tenant logs matching the query, the latest one per source bill id.
     */
    public static Map<Long, SyncLog> getTSyncLogMaps(SyncQueryArgs args) {
        return latestBySourceBill(CtSyncLogConst.SYNC_FORMID_T, args);
    }

    /**
     * Target tenant logs with the given unique keys.
     */
    public static List<SyncLog> getTSyncLogsByUniqueKeys(List<String> uniqueKeys) {
        List<SyncLog> logs = new ArrayList<>();
        // A null or empty key list returns an empty list without querying.
        if (uniqueKeys == null || uniqueKeys.isEmpty()) {
            return logs;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(CtSyncLogConst.SYNC_FORMID_T, FIELDS,
                new QFilter[]{new QFilter("uniquekey", "in", uniqueKeys)});
        // Every matching row is kept, so a key shared by several rows yields several logs.
        for (DynamicObject row : rows) {
            logs.add(toSyncLog(row));
        }
        return logs;
    }

    /**
     * The source bill ids are required; with none the map is empty and no query runs. The args
     * object itself must not be null.
     */
    private static Map<Long, SyncLog> latestBySourceBill(String formId, SyncQueryArgs args) {
        Map<Long, SyncLog> map = new HashMap<>();
        if (args.getsBillIds() == null || args.getsBillIds().isEmpty()) {
            return map;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sbillid", "in", args.getsBillIds()));
        // Each further condition applies only when its value is non-blank, so a blank value leaves
        // that column unrestricted.
        addEq(filters, "stenantcode", args.getsTenantCode());
        addEq(filters, "saccountid", args.getsAccountId());
        addEq(filters, "sentitykey", args.getsEntityKey());
        addEq(filters, "ttenantcode", args.gettTenantCode());
        addEq(filters, "tAccountId", args.gettAccountId());
        addEq(filters, "tentitykey", args.gettEntityKey());
        addEq(filters, "synctype", args.getSyncType());
        DynamicObjectCollection rows = QueryServiceHelper.query(formId, FIELDS, filters.toArray(new QFilter[0]));
        List<SyncLog> logs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            logs.add(toSyncLog(row));
        }
        // Sorted by creation time ascending with missing times first, so the map put below leaves
        // the newest log for each bill: logs created at 10:00 and 11:00 for bill 5 end with the
        // 11:00 one, and one without a time always loses to one with a time.
        logs.sort(Comparator.comparing(SyncLog::getCreateTime, Comparator.nullsFirst(Comparator.naturalOrder())));
        for (SyncLog log : logs) {
            map.put(log.getSbillId(), log);
        }
        return map;
    }

    private static void addEq(List<QFilter> filters, String field, String value) {
        if (StringUtils.isNotBlank(value)) {
            filters.add(new QFilter(field, "=", value));
        }
    }

    private static SyncLog toSyncLog(DynamicObject row) {
        SyncLog log = new SyncLog();
        log.setId(row.getLong("id"));
        log.setUniqueKey(row.getString("uniquekey"));
        log.setRuleId(row.getString("ruleid"));
        log.setRulename(row.getString("rulename"));
        log.setSyncType(row.getString("synctype"));
        log.setSourceOperate(row.getString("sourceoperate"));
        log.setStenantCode(row.getString("stenantcode"));
        log.setsAccountId(row.getString("saccountid"));
        log.setsEntityKey(row.getString("sentitykey"));
        log.setSbillId(row.getLong("sbillid"));
        log.setSbillNo(row.getString("sbillno"));
        log.setTtenantCode(row.getString("ttenantcode"));
        log.settAccountId(row.getString("tAccountId"));
        log.settEntityKey(row.getString("tentitykey"));
        log.setTbillId(row.getLong("tbillid"));
        log.setTbillNo(row.getString("tbillno"));
        log.setStatus(row.getString("status"));
        log.setLkSyncStatus(row.getString("lksyncstatus"));
        log.setDesc(row.getString("desc_tag"));
        log.setRootJobId(row.getLong("rootjobid"));
        log.setCreateTime(row.getDate("createtime"));
        Object count = row.get("updatestatuscount");
        // A missing or non-numeric count reads as zero.
        log.setUpdateStatusCount(count instanceof Number ? ((Number) count).intValue() : 0);
        return log;
    }
}
