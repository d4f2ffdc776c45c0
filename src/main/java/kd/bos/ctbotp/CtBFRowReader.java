/*
 * Turns this tenant's link records into CtBFRow pairs, with SId as the source row and Id as the
 * target row, each id built by rowId. Bill-level reads go through billRows on the bill link
 * entity. billRowsDown also folds tracker rows into head-to-head rows, deduplicated by billKey.
 * tcRows needs a link set naming a tracker table, and isCurrent is the test callers use to keep
 * only ends of the request's tenant and account.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads business-flow rows (source row to target row) from this tenant's link tables: bill-level rows
 * from the bill links, entry-level rows from the tracker (TC) table named by a target bill's link set.
 */
final class CtBFRowReader {

    /**
     * Five fields per end, source then target, each read back by name in billRows.
     */
    private static final String BILL_LINK_FIELDS = "stenantcode,saccountid,sentitykey,stableid,sbillid,"
            + "ttenantcode,taccountid,tentitykey,ttableid,tbillid";

    /**
     * Eight columns per end, in the order rowId takes its arguments; tcRows reads positions 1 to 8
     * as the source and 9 to 16 as the target, so reordering here changes which value lands in
     * which id field.
     */
    private static final String TC_COLUMNS = "FSTenantCode, FSAccountId, FSEntityKey, FSTableId, FSBillId, FSLKEntityKey,"
            + " FSLKTableId, FSId, FTTenantCode, FTAccountId, FTEntityKey, FTTableId, FTBillId, FTLKEntityKey,"
            + " FTLKTableId, FTId";

    private CtBFRowReader() {
    }

    /**
     * Both tenant and account must match the request, so a row of this tenant in another account
     * is not current.
     */
    static boolean isCurrent(String tenantId, String accountId) {
        return StringUtils.equals(tenantId, RequestContext.get().getTenantId())
                && StringUtils.equals(accountId, RequestContext.get().getAccountId());
    }

    /**
     * Bill-level rows of the links whose source is one of the given bills: the bill links, and the
     * entry links (TC rows) of the target entities here that the entity routes of the source entity
     * reach, which is all that addLinks stores.
     */
    static List<CtBFRow> billRowsDown(String sTenantCode, String sAccountId, String sEntityKey, Collection<Long> sBillIds) {
        // Nothing to look up, so an empty list is returned without any query.
        if (sBillIds == null || sBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<CtBFRow> rows = billRows(new QFilter("stenantcode", "=", sTenantCode), new QFilter("saccountid", "=", sAccountId),
                new QFilter("sentitykey", "=", sEntityKey), new QFilter("sbillid", "in", sBillIds));
        // Keys of the bill pairs already read, so a tracker row repeating a stored bill link adds
        // nothing.
        Set<String> bills = new HashSet<>();
        for (CtBFRow row : rows) {
            bills.add(billKey(row));
        }
        // Only routes ending in this tenant and account count; the set reads each tracker table
        // once even when several routes name the same entity, and keeps route order.
        Set<String> tEntityKeys = new LinkedHashSet<>();
        for (SyncRoute route : CtSyncRouteService.getSyncRouteDown(sTenantCode, sAccountId, sEntityKey)) {
            if (isCurrent(route.getTtenantCode(), route.gettAccountId())) {
                tEntityKeys.add(route.gettEntityKey());
            }
        }
        for (String tEntityKey : tEntityKeys) {
            for (CtBFRow tc : tcRows(tEntityKey, "FSTenantCode", sTenantCode, "FSAccountId", sAccountId,
                    "FSEntityKey", sEntityKey, "FSBillId", sBillIds, "FTTenantCode", RequestContext.get().getTenantId(),
                    "FTAccountId", RequestContext.get().getAccountId())) {
                CtBFRowId s = tc.getSId();
                CtBFRowId t = tc.getId();
                // Each entry row collapses to the head rows of its two bills. Example: entries 11
                // and 12 of target bill 5 of entity X, both made from source bill 1, give key
                // 1|X|5; the first adds a row unless a bill link already did, and the second is
                // dropped.
                CtBFRow bill = row(billRowId(s.getTenantId(), s.getAccountId(), s.getMainEntityKey(), s.getMainTableId(), s.getBillId()),
                        billRowId(t.getTenantId(), t.getAccountId(), t.getMainEntityKey(), t.getMainTableId(), t.getBillId()));
                if (bills.add(billKey(bill))) {
                    rows.add(bill);
                }
            }
        }
        return rows;
    }

    /**
     * Bill-level rows of the links whose target is one of the given bills.
     */
    static List<CtBFRow> billRowsUp(String tTenantCode, String tAccountId, String tEntityKey, Collection<Long> tBillIds) {
        // Unlike billRowsDown, only bill links are read here, with no tracker tables.
        if (tBillIds == null || tBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        return billRows(new QFilter("ttenantcode", "=", tTenantCode), new QFilter("taccountid", "=", tAccountId),
                new QFilter("tentitykey", "=", tEntityKey), new QFilter("tbillid", "in", tBillIds));
    }

    private static List<CtBFRow> billRows(QFilter... filters) {
        DynamicObjectCollection links = QueryServiceHelper.query(CtBillLinkService.FORMID, BILL_LINK_FIELDS, filters);
        List<CtBFRow> rows = new ArrayList<>(links.size());
        for (DynamicObject link : links) {
            CtBFRowId sId = billRowId(link.getString("stenantcode"), link.getString("saccountid"), link.getString("sentitykey"),
                    link.getLong("stableid"), link.getLong("sbillid"));
            CtBFRowId tId = billRowId(link.getString("ttenantcode"), link.getString("taccountid"), link.getString("tentitykey"),
                    link.getLong("ttableid"), link.getLong("tbillid"));
            rows.add(row(sId, tId));
        }
        return rows;
    }

    /**
     * Entry-level rows kept in the tracker table of the given target bill entity, filtered by the
     * given column conditions (column name, then one value or a collection of values).
     */
    static List<CtBFRow> tcRows(String tEntityNumber, Object... conditions) {
        CtLinkSetElement linkSet = CtConvertMetaServiceHelper.loadCtLinkSet(tEntityNumber);
        // Without a link set or a tracker table name there is nothing to read.
        if (linkSet == null || StringUtils.isBlank(linkSet.getCtTrackerTable())) {
            return new ArrayList<>();
        }
        SqlBuilder sql = new SqlBuilder();
        // WHERE 1 = 1 lets every condition below begin with AND.
        sql.append("SELECT " + TC_COLUMNS + " FROM " + linkSet.getCtTrackerTable() + " WHERE 1 = 1");
        // Conditions come in column, value pairs; the i + 1 bound skips a trailing column with no
        // value, so five arguments still give two conditions.
        for (int i = 0; i + 1 < conditions.length; i += 2) {
            String column = (String) conditions[i];
            Object value = conditions[i + 1];
            if (value instanceof Collection) {
                Collection<?> values = (Collection<?>) value;
                // An empty collection matches no row, so the query is skipped.
                if (values.isEmpty()) {
                    return new ArrayList<>();
                }
                sql.append("AND");
                sql.appendIn(column, values.toArray());
            } else {
                sql.append("AND " + column + " = ?", value);
            }
        }
        // The query runs on the database route of the target entity.
        return DB.query(new DBRoute(EntityMetadataCache.getDataEntityType(tEntityNumber).getDBRouteKey()), sql, rs -> {
            List<CtBFRow> rows = new ArrayList<>();
            while (rs.next()) {
                CtBFRowId sId = rowId(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getLong(5),
                        rs.getString(6), rs.getLong(7), rs.getLong(8));
                CtBFRowId tId = rowId(rs.getString(9), rs.getString(10), rs.getString(11), rs.getLong(12), rs.getLong(13),
                        rs.getString(14), rs.getLong(15), rs.getLong(16));
                rows.add(row(sId, tId));
            }
            return rows;
        });
    }

    static CtBFRowId rowId(String tenantId, String accountId, String mainEntityKey, Long mainTableId, Long billId,
                           String entityKey, Long tableId, Long entryId) {
        // The constructor takes no entity keys, so both are set afterwards.
        CtBFRowId id = new CtBFRowId(tenantId, accountId, mainTableId, billId, tableId, entryId);
        id.setMainEntityKey(mainEntityKey);
        id.setEntityKey(entityKey);
        return id;
    }

    /** The id of a bill's head row: its table and row are the bill's own. */
    private static CtBFRowId billRowId(String tenantId, String accountId, String mainEntityKey, Long mainTableId, Long billId) {
        // CtBFLinkTreeBuilder.findBillNode recognises a bill node by billId equal to entryId,
        // which this id gives.
        return rowId(tenantId, accountId, mainEntityKey, mainTableId, billId, mainEntityKey, mainTableId, billId);
    }

    /** Source bill, target entity and target bill of a bill-level row. */
    private static String billKey(CtBFRow row) {
        // Source tenant, account and entity key and target tenant and account are left out, so
        // pairs differing only there count as one; source 1, target entity X, target bill 5 gives
        // 1|X|5.
        return row.getSId().getBillId() + "|" + row.getId().getMainEntityKey() + "|" + row.getId().getBillId();
    }

    private static CtBFRow row(CtBFRowId sId, CtBFRowId tId) {
        CtBFRow row = new CtBFRow();
        row.setSId(sId);
        row.setId(tId);
        return row;
    }
}
