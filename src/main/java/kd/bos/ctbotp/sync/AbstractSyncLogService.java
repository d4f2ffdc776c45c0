/*
 * Turns SyncLog objects into rows of the log entity named by the subclass's getFormId, saves them,
 * and later updates stored rows field by field, matched by id. addSyncLogs and update each run in
 * a new transaction that is marked for rollback and rethrows on any RuntimeException; updateNoTx
 * works inside whatever transaction is current. Updates load the full stored row with every
 * property of the entity, overlay the changed fields and save the whole row back.
 */
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the sync logs of one tenant role (source, group or target) into its log entity.
 */
public abstract class AbstractSyncLogService {

    /**
     * Primary key field name; it is used to match rows and is skipped when copying changed fields,
     * so an update never rewrites the id.
     */
    private static final String KEY_ID = "id";

    /**
     * @return number of the sync log entity this service writes
     */
    protected abstract String getFormId();

    /**
     * Inserts the logs in a transaction of their own, so they stay even when the caller rolls back.
     */
    public void addSyncLogs(List<SyncLog> syncLogs) {
        // A null or empty list returns before any metadata lookup or transaction is opened.
        if (syncLogs == null || syncLogs.isEmpty()) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
        List<DynamicObject> rows = new ArrayList<>(syncLogs.size());
        for (SyncLog syncLog : syncLogs) {
            rows.add(toRow(type, syncLog));
        }
        // The rows are built before the new transaction opens, so a failure in toRow happens
        // outside it; marking rollback before rethrowing keeps the failed save from being
        // committed when the handle closes.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Partial update in a transaction of its own; see {@link #updateNoTx(List)}.
     */
    public void update(List<DynamicObject> objs) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                updateNoTx(objs);
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Partial update by id inside the caller's transaction: each object carries the id and the fields
     * to change; every field whose value differs from that of a new, blank object is written to the
     * stored log, the others are kept.
     */
    public void updateNoTx(List<DynamicObject> objs) {
        if (objs == null || objs.isEmpty()) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
        List<Object> ids = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            ids.add(obj.get(KEY_ID));
        }
        // Only ids listed by the caller are loaded, with every property of the entity selected, so
        // the row saved back is complete.
        DynamicObject[] stored = BusinessDataServiceHelper.load(getFormId(), selectFields(type),
                new QFilter[]{new QFilter(KEY_ID, "in", ids)});
        Map<Object, DynamicObject> storedById = new HashMap<>(stored.length);
        for (DynamicObject row : stored) {
            // Lookups below use obj.get("id"), which must equal the loaded pk value under equals;
            // for example a Long 5 does not match an Integer 5.
            storedById.put(row.getPkValue(), row);
        }
        List<DynamicObject> changed = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            DynamicObject row = storedById.get(obj.get(KEY_ID));
            // An id with no stored row is skipped without error.
            if (row == null) {
                continue;
            }
            // A field is written only if its value differs from a fresh object's default, so
            // setting a field back to its default cannot be expressed. For example, an object with
            // status "B" and updatestatuscount 0 changes status and leaves the stored count as it
            // was.
            DynamicObject blank = new DynamicObject(type);
            for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
                String name = prop.getName();
                Object value = obj.get(name);
                if (!KEY_ID.equals(name) && !Objects.equals(value, blank.get(name))) {
                    row.set(name, value);
                }
            }
            changed.add(row);
        }
        // Nothing is saved when none of the ids matched a stored row.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Comma-joined property names in the entity's property order, e.g. "id,uniquekey,...", used as
     * the select list of the load.
     */
    private static String selectFields(IDataEntityType type) {
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (fields.length() > 0) {
                fields.append(',');
            }
            fields.append(prop.getName());
        }
        return fields.toString();
    }

    /**
     * The id is taken from the log itself, not generated here, so callers must set it before
     * addSyncLogs.
     */
    private static DynamicObject toRow(MainEntityType type, SyncLog log) {
        DynamicObject row = new DynamicObject(type);
        row.set(KEY_ID, log.getId());
        row.set("uniquekey", log.getUniqueKey());
        // ruleid and sourceoperate are stored as text while null stays null; a rule id of 1001
        // becomes "1001".
        row.set("ruleid", log.getRuleId() == null ? null : String.valueOf(log.getRuleId()));
        row.set("rulename", log.getRulename());
        row.set("synctype", log.getSyncType());
        row.set("sourceoperate", log.getSourceOperate() == null ? null : String.valueOf(log.getSourceOperate()));
        row.set("stenantcode", log.getStenantCode());
        row.set("saccountid", log.getsAccountId());
        row.set("sentitykey", log.getsEntityKey());
        row.set("sbillid", log.getSbillId());
        row.set("sbillno", log.getSbillNo());
        row.set("ttenantcode", log.getTtenantCode());
        row.set("tAccountId", log.gettAccountId());
        row.set("tentitykey", log.gettEntityKey());
        row.set("tbillid", log.getTbillId());
        row.set("tbillno", log.getTbillNo());
        row.set("status", log.getStatus());
        row.set("lksyncstatus", log.getLkSyncStatus());
        row.set("desc_tag", log.getDesc());
        row.set("rootjobid", log.getRootJobId());
        row.set("createtime", log.getCreateTime());
        row.set("updatestatuscount", log.getUpdateStatusCount());
        return row;
    }
}
