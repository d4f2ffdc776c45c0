/*
 * Stores and reads entity-level route rows of bos_ctbotp_syncroute. addSyncRoute looks for a row
 * with the same six tenant, account and entity fields and inserts one only when none is found,
 * both steps inside one new transaction. The readers filter by tenant and account plus a list of
 * entity keys, on the target side for up routes and on the source side for down routes; single-key
 * overloads wrap the key in a one-element list. Every read goes through query, which maps each row
 * to a SyncRoute carrying the six fields and createtime.
 */
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Entity-level sync routes: which tenant, account and entity the bills of an entity are synced to.
 */
public class CtSyncRouteService {

    private static final String FORMID = "bos_ctbotp_syncroute";

    /**
     * id is selected but query does not copy it into SyncRoute.
     */
    private static final String FIELDS = "id,stenantcode,saccountid,sentitykey,ttenantcode,taccountid,tentitykey,createtime";

    /**
     * Only static members; no instances are made.
     */
    private CtSyncRouteService() {
    }

    /**
     * Stores the route once; a route already stored with the same six fields is left as it is.
     */
    public static void addSyncRoute(SyncRoute route) {
        // All six fields must match for a stored route to count as the same; createtime is not
        // compared.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("stenantcode", "=", route.getStenantCode()));
        filters.add(new QFilter("saccountid", "=", route.getsAccountId()));
        filters.add(new QFilter("sentitykey", "=", route.getsEntityKey()));
        filters.add(new QFilter("ttenantcode", "=", route.getTtenantCode()));
        filters.add(new QFilter("taccountid", "=", route.gettAccountId()));
        filters.add(new QFilter("tentitykey", "=", route.gettEntityKey()));
        // The existence check and the insert share a transaction independent of the caller, so a
        // caller's rollback does not remove a stored route.
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (!query(filters).isEmpty()) {
                    // Returning here leaves the handle unmarked, so it closes without rollback and
                    // nothing is written.
                    return;
                }
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(FORMID));
                // A new global long id is generated for each inserted route.
                row.set("id", DB.genGlobalLongId());
                row.set("stenantcode", route.getStenantCode());
                row.set("saccountid", route.getsAccountId());
                row.set("sentitykey", route.getsEntityKey());
                row.set("ttenantcode", route.getTtenantCode());
                row.set("taccountid", route.gettAccountId());
                row.set("tentitykey", route.gettEntityKey());
                // A route without a creation time is stamped with the current time.
                row.set("createtime", route.getCreateTime() == null ? new Date() : route.getCreateTime());
                SaveServiceHelper.save(new DynamicObject[]{row});
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing keeps a failed save from being committed when
                // the handle closes.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Routes arriving at the given target entity.
     */
    public static List<SyncRoute> getSyncRouteUp(String tTenantCode, String tAccountId, String tEntityKey) {
        // The key is wrapped in a one-element list, so the empty check below never blocks it; a
        // null key goes into the "in" filter as given.
        return getSyncRouteUp(tTenantCode, tAccountId, Collections.singletonList(tEntityKey));
    }

    /**
     * Routes arriving at any of the given target entities.
     */
    public static List<SyncRoute> getSyncRouteUp(String tTenantCode, String tAccountId, List<String> tEntityKeys) {
        // A null or empty key list returns a new empty list without querying.
        if (tEntityKeys == null || tEntityKeys.isEmpty()) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("ttenantcode", "=", tTenantCode));
        filters.add(new QFilter("taccountid", "=", tAccountId));
        filters.add(new QFilter("tentitykey", "in", tEntityKeys));
        return query(filters);
    }

    /**
     * Routes leaving the given source entity.
     */
    public static List<SyncRoute> getSyncRouteDown(String sTenantCode, String sAccountId, String sEntityKey) {
        return getSyncRouteDown(sTenantCode, sAccountId, Collections.singletonList(sEntityKey));
    }

    /**
     * Routes leaving any of the given source entities.
     */
    public static List<SyncRoute> getSyncRouteDown(String sTenantCode, String sAccountId, List<String> sEntityKeys) {
        if (sEntityKeys == null || sEntityKeys.isEmpty()) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("stenantcode", "=", sTenantCode));
        filters.add(new QFilter("saccountid", "=", sAccountId));
        filters.add(new QFilter("sentitykey", "in", sEntityKeys));
        return query(filters);
    }

    private static List<SyncRoute> query(List<QFilter> filters) {
        // Rows are returned in query order with no removal of duplicates.
        DynamicObjectCollection rows = QueryServiceHelper.query(FORMID, FIELDS, filters.toArray(new QFilter[0]));
        List<SyncRoute> routes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            SyncRoute route = new SyncRoute();
            route.setStenantCode(row.getString("stenantcode"));
            route.setsAccountId(row.getString("saccountid"));
            route.setsEntityKey(row.getString("sentitykey"));
            route.setTtenantCode(row.getString("ttenantcode"));
            route.settAccountId(row.getString("taccountid"));
            route.settEntityKey(row.getString("tentitykey"));
            route.setCreateTime(row.getDate("createtime"));
            routes.add(route);
        }
        return routes;
    }
}
