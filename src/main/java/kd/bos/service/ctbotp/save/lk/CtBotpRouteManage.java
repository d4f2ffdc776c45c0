/*
 * Records and queries routes between source and target entities across tenant and account.
 * addAllRoute stores one entity-level route and then hands per-bill routes to addBotpBillRoute.
 * addBotpBillRoute inserts only the routes not already in bos_ctbotp_billroute, and does so in its
 * own transaction. The query methods fetch entity-level routes and keep only those that also
 * appear among the bill-level routes for the given bill ids. The entry batch variants first reduce
 * entry maps to distinct bill ids per table.
 */
package kd.bos.service.ctbotp.save.lk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.CtSyncBillRouteService;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ctbotp.apiparam.CtSyncRouteArgs;
import kd.bos.entity.ctbotp.link.CtBillIdLink;
import kd.bos.entity.ctbotp.link.CtBillSyncRoute;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.runtime.CtBillEntryInfo;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * CT生成关系服务
 *
 */
public class CtBotpRouteManage {

    /**
     * These columns are used to rebuild stored routes for the duplicate check; id is loaded but
     * not copied into the rebuilt objects.
     */
    private static final String selectFields = "id,stenantcode,saccountid,sentitykey,sbillid," +
            "ttenantcode,taccountid,tentitykey,tbillid";

    private static final String KEY_STENANTCODE = "stenantcode";
    private static final String KEY_SACCOUNTID = "saccountid";
    private static final String KEY_SENTITYKEY = "sentitykey";
    private static final String KEY_SBILLID = "sbillid";
    private static final String KEY_TTENANTCODE =  "ttenantcode";
    private static final String KEY_TACCOUNTID =  "taccountid";
    private static final String KEY_TENTITYKEY = "tentitykey";
    private static final String KEY_TBILLID = "tbillid";

    private static final Log log = LogFactory.getLog(CtBotpRouteManage.class);


    /**
     * 添加路由数据【非日志】
     */
    public static void addAllRoute(CtSyncRouteArgs ctSyncRouteArgs) {
        // The entity-level route is saved through CtSyncRouteService before any bill routes,
        // outside the transaction that addBotpBillRoute opens, so it stays stored even if the
        // bill-route save fails.
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(ctSyncRouteArgs.getStenantCode());
        syncRoute.setsAccountId(ctSyncRouteArgs.getsAccountId());
        syncRoute.setsEntityKey(ctSyncRouteArgs.getsEntityKey());

        syncRoute.setTtenantCode(ctSyncRouteArgs.getTtenantCode());
        syncRoute.settAccountId(ctSyncRouteArgs.gettAccountId());
        syncRoute.settEntityKey(ctSyncRouteArgs.gettEntityKey());
        syncRoute.setCreateTime(new Date());
        CtSyncRouteService.addSyncRoute(syncRoute);

        // A null or empty link list leaves this empty, so addBotpBillRoute returns at once while
        // the entity-level route is already added.
        List<CtBillSyncRoute> ctBillSyncRoutes = new ArrayList<>(16);

        if (CollectionUtils.isNotEmpty(ctSyncRouteArgs.getBillIdLinks())) {
            for (CtBillIdLink ctBillIdLink : ctSyncRouteArgs.getBillIdLinks()) {
                CtBillSyncRoute ctBillSyncRoute = new CtBillSyncRoute();
                // Each bill route gets a fresh long id here, while source and target tenant,
                // account and entity come from the args and only the two bill ids vary per link.
                ctBillSyncRoute.setId(ID.genLongId());
                ctBillSyncRoute.setsTenantCode(ctSyncRouteArgs.getStenantCode());
                ctBillSyncRoute.setsAccountId(ctSyncRouteArgs.getsAccountId());
                ctBillSyncRoute.setsEntityKey(ctSyncRouteArgs.getsEntityKey());
                ctBillSyncRoute.setSBillId(ctBillIdLink.getsBillId());

                ctBillSyncRoute.settTenantCode(ctSyncRouteArgs.getTtenantCode());
                ctBillSyncRoute.settAccountId(ctSyncRouteArgs.gettAccountId());
                ctBillSyncRoute.settEntityKey(ctSyncRouteArgs.gettEntityKey());
                ctBillSyncRoute.setTBillId(ctBillIdLink.gettBillId());
                ctBillSyncRoute.setCreateTime(new Date());
                ctBillSyncRoutes.add(ctBillSyncRoute);
            }
        }
        addBotpBillRoute(ctBillSyncRoutes);
    }


     /**
     * 添加路由数据 非日志
     *
     * @param ctBillSyncRoutes 单据级别针对
     *
     */
    public static void addBotpBillRoute(List<CtBillSyncRoute> ctBillSyncRoutes) {
        // Null or empty input returns before any transaction or query is opened.
        if (CollectionUtils.isEmpty(ctBillSyncRoutes)) {
            return;
        }
        // Opens a requires-new transaction handle that try-with-resources closes on every exit,
        // including the early return when nothing needs saving.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Stored rows are filtered by source bill id only, so rows for other tenants,
                // accounts or targets can load too; the full comparison below separates them.
                List<Long> sBillIds = ctBillSyncRoutes.stream().map(route -> route.getSBillId()).collect(Collectors.toList());
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_ctbotp_billroute", selectFields, qFilters.toArray(new QFilter[0]));
                // Rebuilt routes leave id and create time unset, so whether an input route counts
                // as already stored depends on which fields CtBillSyncRoute's equals and hashCode
                // compare.
                Set<CtBillSyncRoute> history = new HashSet<>(16);
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        CtBillSyncRoute ctBillSyncRoute = new CtBillSyncRoute();

                        ctBillSyncRoute.setsTenantCode(dynamicObject.getString(KEY_STENANTCODE));
                        ctBillSyncRoute.setsAccountId(dynamicObject.getString(KEY_SACCOUNTID));
                        ctBillSyncRoute.setsEntityKey(dynamicObject.getString(KEY_SENTITYKEY));
                        ctBillSyncRoute.setSBillId(dynamicObject.getLong(KEY_SBILLID));

                        ctBillSyncRoute.settTenantCode(dynamicObject.getString(KEY_TTENANTCODE));
                        ctBillSyncRoute.settAccountId(dynamicObject.getString(KEY_TACCOUNTID));
                        ctBillSyncRoute.settEntityKey(dynamicObject.getString(KEY_TENTITYKEY));
                        ctBillSyncRoute.setTBillId(dynamicObject.getLong(KEY_TBILLID));

                        history.add(ctBillSyncRoute);
                    }
                }
                // Input order is kept, and routes repeated within the input are checked only
                // against stored rows, not against each other.
                List<CtBillSyncRoute> add = new ArrayList<>(16);
                for (CtBillSyncRoute ctBillSyncRoute : ctBillSyncRoutes) {
                    if(!history.contains(ctBillSyncRoute)){
                        add.add(ctBillSyncRoute);
                    }
                }
                // If every route is already stored, nothing is saved.
                if(CollectionUtils.isEmpty(add)){
                    return;
                }
                IDataEntityType billLinkType = OrmUtils.getDataEntityType(CtBillSyncRoute.class);
                SaveServiceHelper.save(billLinkType, add.toArray());
            } catch (Exception e) {
                // The transaction is marked for rollback before the handle closes. The error is
                // then logged and rethrown as a KDException under code
                // OperateSyncFacade.saveLinks, carrying the original message.
                h.markRollback();
                log.error(e);
                throw new KDException(new ErrorCode("OperateSyncFacade.saveLinks", e.getMessage()));
            }
        }
    }




    /**
     * 获取下游单据级别路由数据
     */
    public static List<SyncRoute> getBillSyncRouteDown(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds) {
        // Entity-level downstream routes are fetched first; if there are none, the bill-level
        // query is skipped. For example, entity routes A→B and A→C with bill routes only A→B for
        // these ids give [A→B].
        List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(sTenantCode, sAccountId, sEntityKey);
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        List<SyncRoute> billRouteDowns = CtSyncBillRouteService.getSyncRouteDown(sTenantCode, sAccountId, sEntityKey, sBillIds);
        if (CollectionUtils.isEmpty(billRouteDowns)) {
            return new ArrayList<>();
        }
        Iterator<SyncRoute> iterator = syncRoutes.iterator();
        while (iterator.hasNext()) {
            SyncRoute syncRoute = iterator.next();
            // Matching uses SyncRoute equals and removes entries in place from the list the
            // service returned.
            if (!billRouteDowns.contains(syncRoute)) {
                iterator.remove();
            }
        }
        // An emptied list is replaced by a new empty list, so callers always get a fresh list when
        // nothing matches.
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        return syncRoutes;
    }

    /**
     * 获取上游单据级别路由数据
     */
    public static List<SyncRoute> getBillSyncRouteUp(String tTenantCode, String tAccountId, String tEntityKey, List<Long> tBillIds) {
        // This mirrors getBillSyncRouteDown with the target side fixed: entity-level upstream
        // routes are kept only if a bill-level upstream route for tBillIds equals them.
        List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteUp(tTenantCode, tAccountId, tEntityKey);
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        List<SyncRoute> billRouteUps = CtSyncBillRouteService.getSyncRouteUp(tTenantCode, tAccountId, tEntityKey, tBillIds);
        if (CollectionUtils.isEmpty(billRouteUps)) {
            return new ArrayList<>();
        }
        Iterator<SyncRoute> iterator = syncRoutes.iterator();
        while (iterator.hasNext()) {
            SyncRoute syncRoute = iterator.next();
            if (!billRouteUps.contains(syncRoute)) {
                iterator.remove();
            }
        }
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        return syncRoutes;
    }

    /**
     * Each table's entry infos are merged into a set of distinct bill ids. For example, entries
     * with ids {1,2} and {2,3} give [1,2,3], in set order, before the batch lookup runs.
     */
    public static List<SyncRoute> getEntrySyncRouteUpBatch(Map<CtBFTable, Map<String, CtBillEntryInfo>> ctBfRowMap) {
        Map<CtBFTable, List<Long>> ctBFTableListMap = new HashMap<>(16);
        for (Map.Entry<CtBFTable, Map<String, CtBillEntryInfo>> entry : ctBfRowMap.entrySet()) {
            Set<Long> ids = new HashSet<>(16);
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = entry.getValue();
            for (Map.Entry<String, CtBillEntryInfo> entryInfoEntry : ctBillEntryInfoMap.entrySet()) {
                CtBillEntryInfo ctBillEntryInfo = entryInfoEntry.getValue();
                ids.addAll(ctBillEntryInfo.getBillIds());
            }
            ctBFTableListMap.put(entry.getKey(), new ArrayList<>(ids));
        }
        return getBillSyncRouteUpBatch(ctBFTableListMap);
    }


    /**
     * 批量获取上游单据级别路由数据
     *
     * @param ctBfRowMap 影响的所有单据
     */
    public static List<SyncRoute> getBillSyncRouteUpBatch(Map<CtBFTable, List<Long>> ctBfRowMap) {
        // Null or empty input returns an empty list without querying.
        if (MapUtils.isEmpty(ctBfRowMap)) {
            return new ArrayList<>();
        }
        // Only each table's main entity key is used; tenant and account come from the current
        // RequestContext, not from the tables.
        List<String> entityKeys = ctBfRowMap.keySet().stream().map(table -> table.getMainEntityKey()).collect(Collectors.toList());

        List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKeys);
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        // Ids from all tables are merged without removing duplicates across tables, and the
        // bill-level lookup below filters by id alone.
        List<Long> allIds = new ArrayList<>(16);
        for (Map.Entry<CtBFTable, List<Long>> entry : ctBfRowMap.entrySet()) {
            allIds.addAll(entry.getValue());
        }

        List<SyncRoute> syncRouteList = CtSyncBillRouteService.getSyncRouteUpByIds(allIds);
        if (CollectionUtils.isEmpty(syncRouteList)) {
            return new ArrayList<>();
        }

        // An entity-level route survives only if some bill-level route for any of the ids equals
        // it.
        Iterator<SyncRoute> iterator = syncRoutes.iterator();
        while (iterator.hasNext()) {
            SyncRoute syncRoute = iterator.next();
            if (!syncRouteList.contains(syncRoute)) {
                iterator.remove();
            }
        }
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        return syncRoutes;
    }

    /**
     * This is the downstream counterpart of getEntrySyncRouteUpBatch: distinct bill ids per table,
     * then getBillSyncRouteDownBatch.
     */
    public static List<SyncRoute> getEntrySyncRouteDownBatch(Map<CtBFTable, Map<String, CtBillEntryInfo>> ctBfRowMap) {
        Map<CtBFTable, List<Long>> ctBFTableListMap = new HashMap<>(16);
        for (Map.Entry<CtBFTable, Map<String, CtBillEntryInfo>> entry : ctBfRowMap.entrySet()) {
            Set<Long> ids = new HashSet<>(16);
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = entry.getValue();
            for (Map.Entry<String, CtBillEntryInfo> entryInfoEntry : ctBillEntryInfoMap.entrySet()) {
                CtBillEntryInfo ctBillEntryInfo = entryInfoEntry.getValue();
                ids.addAll(ctBillEntryInfo.getBillIds());
            }
            ctBFTableListMap.put(entry.getKey(), new ArrayList<>(ids));
        }
        return getBillSyncRouteDownBatch(ctBFTableListMap);
    }


    /**
     * 批量获取下游单据级别路由数据
     *
     * @param ctBfRowMap 影响的所有单据
     */
    public static List<SyncRoute> getBillSyncRouteDownBatch(Map<CtBFTable, List<Long>> ctBfRowMap) {
        if (MapUtils.isEmpty(ctBfRowMap)) {
            return new ArrayList<>();
        }
        // As in the upstream batch, the source side is taken as the current request's tenant and
        // account, paired with each table's main entity key.
        List<String> entityKeys = ctBfRowMap.keySet().stream().map(table -> table.getMainEntityKey()).collect(Collectors.toList());
        List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKeys);
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        List<Long> allIds = new ArrayList<>(16);
        for (Map.Entry<CtBFTable, List<Long>> entry : ctBfRowMap.entrySet()) {
            allIds.addAll(entry.getValue());
        }
        // Bill-level downstream routes are looked up by id only; an empty result empties the whole
        // answer, even if entity routes exist.
        List<SyncRoute> syncRouteList = CtSyncBillRouteService.getSyncRouteDownByIds(allIds);

        if (CollectionUtils.isEmpty(syncRouteList)) {
            return new ArrayList<>();
        }
        Iterator<SyncRoute> iterator = syncRoutes.iterator();
        while (iterator.hasNext()) {
            SyncRoute syncRoute = iterator.next();
            if (!syncRouteList.contains(syncRoute)) {
                iterator.remove();
            }
        }

        if (CollectionUtils.isEmpty(syncRoutes)) {
            return new ArrayList<>();
        }
        return syncRoutes;
    }

    /**
     * Builds a route whose source comes from the arguments and whose target comes from the table's
     * tenant, account and main entity key; no create time is set.
     */
    private static SyncRoute buildSSyncRoute(String sTenantCode, String sAccountId, String sEntityKey, CtBFTable ctBFTable) {
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(sTenantCode);
        syncRoute.setsAccountId(sAccountId);
        syncRoute.setsEntityKey(sEntityKey);

        syncRoute.setTtenantCode(ctBFTable.getTenantId());
        syncRoute.settAccountId(ctBFTable.getAccountId());
        syncRoute.settEntityKey(ctBFTable.getMainEntityKey());
        return syncRoute;
    }

    /**
     * This mirrors buildSSyncRoute: the table supplies the source side and the arguments supply
     * the target side, again with no create time.
     */
    private static SyncRoute buildTSyncRoute(String tTenantCode, String tAccountId, String tEntityKey, CtBFTable ctBFTable) {

        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(ctBFTable.getTenantId());
        syncRoute.setsAccountId(ctBFTable.getAccountId());
        syncRoute.setsEntityKey(ctBFTable.getMainEntityKey());

        syncRoute.setTtenantCode(tTenantCode);
        syncRoute.settAccountId(tAccountId);
        syncRoute.settEntityKey(tEntityKey);

        return syncRoute;
    }


}
