package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity-level routes actually taken by given bills, read from the bill-level routes
 * (bos_ctbotp_billroute); each route is given once.
 */
public class CtSyncBillRouteService {

    private static final String FORMID = "bos_ctbotp_billroute";

    private static final String FIELDS = "stenantcode,saccountid,sentitykey,ttenantcode,taccountid,tentitykey";

    private CtSyncBillRouteService() {
    }

    /**
     * Routes taken by the given source bills of a source entity.
     */
    public static List<SyncRoute> getSyncRouteDown(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds) {
        if (sBillIds == null || sBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("stenantcode", "=", sTenantCode));
        filters.add(new QFilter("saccountid", "=", sAccountId));
        filters.add(new QFilter("sentitykey", "=", sEntityKey));
        filters.add(new QFilter("sbillid", "in", sBillIds));
        return query(filters);
    }

    /**
     * Routes by which the given target bills of a target entity came.
     */
    public static List<SyncRoute> getSyncRouteUp(String tTenantCode, String tAccountId, String tEntityKey, List<Long> tBillIds) {
        if (tBillIds == null || tBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("ttenantcode", "=", tTenantCode));
        filters.add(new QFilter("taccountid", "=", tAccountId));
        filters.add(new QFilter("tentitykey", "=", tEntityKey));
        filters.add(new QFilter("tbillid", "in", tBillIds));
        return query(filters);
    }

    /**
     * Routes taken by the given source bills, whatever their entity.
     */
    public static List<SyncRoute> getSyncRouteDownByIds(List<Long> sBillIds) {
        if (sBillIds == null || sBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sbillid", "in", sBillIds));
        return query(filters);
    }

    /**
     * Routes by which the given target bills came, whatever their entity.
     */
    public static List<SyncRoute> getSyncRouteUpByIds(List<Long> tBillIds) {
        if (tBillIds == null || tBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tbillid", "in", tBillIds));
        return query(filters);
    }

    private static List<SyncRoute> query(List<QFilter> filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(FORMID, FIELDS, filters.toArray(new QFilter[0]));
        Set<String> seen = new LinkedHashSet<>();
        List<SyncRoute> routes = new ArrayList<>();
        for (DynamicObject row : rows) {
            String key = String.join("\u0001", row.getString("stenantcode"), row.getString("saccountid"),
                    row.getString("sentitykey"), row.getString("ttenantcode"), row.getString("taccountid"),
                    row.getString("tentitykey"));
            if (!seen.add(key)) {
                continue;
            }
            SyncRoute route = new SyncRoute();
            route.setStenantCode(row.getString("stenantcode"));
            route.setsAccountId(row.getString("saccountid"));
            route.setsEntityKey(row.getString("sentitykey"));
            route.setTtenantCode(row.getString("ttenantcode"));
            route.settAccountId(row.getString("taccountid"));
            route.settEntityKey(row.getString("tentitykey"));
            routes.add(route);
        }
        return routes;
    }
}
