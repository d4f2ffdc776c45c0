/*
 * Finds the bills and entries linked upstream or downstream of given bill entries, both in the
 * current tenant and account and in other tenants or accounts reached through sync routes. The
 * cross-tenant methods first load local link rows with CtBusinessFlowEntryDataService. They then
 * group the query's own ids and both ends of every row into a map keyed by tenant, account and
 * main entity, then by entry key. CtBotpRouteManage resolves sync routes from that grouping, and
 * each route that leaves the current tenant or account gets a request posted through
 * CtBotpApiUtils, with the returned rows appended. The ForApi methods answer such posted requests
 * with response objects, and addCtTableInfo supplies entity display names only for the local
 * tenant and account.
 */
package kd.bos.service.ctbotp.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.CtBusinessFlowEntryDataService;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiparam.CtEntityEntryInfo;
import kd.bos.entity.ctbotp.apiparam.CtEntryLkDownReq;
import kd.bos.entity.ctbotp.apiparam.CtEntryLkUpReq;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkDownRes;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkUpRes;
import kd.bos.entity.ctbotp.apiresponse.CtEntryLkDownRes;
import kd.bos.entity.ctbotp.apiresponse.CtEntryLkUpRes;
import kd.bos.entity.ctbotp.apiresponse.CtTableInfoRes;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.runtime.CtBillEntryInfo;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds no state except the logger; every method is static and builds its own map and result list
 * on each call, so calls do not share data.
 */
public class CtEntryLkQueryService {

    /**
     * Used only to record, at debug level, a blank body returned by a remote link query.
     */
    private static Log log = LogFactory.getLog("CtEntryLkQueryService");

    /**
     * 全量模式-分录下游单据转换查询，含跨租户下游单据
     */
    public static List<CtBFRow> loadEntryLinkDownRowsFull(CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        // Local rows come first, and the list the service returns is used as the result list, so
        // remote rows are appended to it below.
        List<CtBFRow> allRows = service.loadCtEntryLinkDownRows(ctEntryLkDownQueryArgs);
        // Outer key is tenant, account and main entity key; inner key is the entry key. Each value
        // accumulates the bill ids and entry ids seen for that entry.
        Map<CtBFTable, Map<String, CtBillEntryInfo>> ctBfRowMap = new HashMap<>();
        // Seeding with the query's own source bill means a route can be looked up for it even when
        // no local rows were found.
        collectcurrTenantBill(ctBfRowMap, ctEntryLkDownQueryArgs);
        for (CtBFRow ctBFRow : allRows) {
            // Both ends of each row are collected. For example, a row from entry "e1" of bill 5 to
            // entry "e2" of bill 9 adds bill 5 under "e1" and bill 9 under "e2" for their tables.
            collectTenantBill(ctBfRowMap, ctBFRow.getSId());
            collectTenantBill(ctBfRowMap, ctBFRow.getId());
        }
        //query down bill from tenantBill
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            // One batch call resolves the downward sync routes for every collected table at once.
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getEntrySyncRouteDownBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                boolean sameTenant = syncRoute.getStenantCode().equals(syncRoute.getTtenantCode());
                // A route whose source and target share both tenant and account stays local, and
                // its rows already came from the local service query, so it is skipped.
                if (sameTenant && (syncRoute.getsAccountId().equals(syncRoute.gettAccountId()))) {
                    continue;
                }

                // The route's source side selects the collected group; a route whose source table
                // was not collected, or has no entries, sends nothing.
                CtBFTable tCtBFTable = new CtBFTable(syncRoute.getStenantCode(), syncRoute.getsAccountId(), syncRoute.getsEntityKey());
                Map<String, CtBillEntryInfo> ctBillEntryInfoMap = ctBfRowMap.get(tCtBFTable);
                if (MapUtils.isEmpty(ctBillEntryInfoMap)){
                    continue;
                }

                CtEntryLkDownReq ctLkDownQueryReq = new CtEntryLkDownReq();
                ctLkDownQueryReq.setsTenantCode(syncRoute.getStenantCode());
                ctLkDownQueryReq.setsAccountId(syncRoute.getsAccountId());
                // Every entry group of that table goes into one request, so one post is made per
                // route rather than per entry.
                List<CtBillEntryInfo> ctBillEntryInfos = new ArrayList<>(ctBillEntryInfoMap.values());
                ctLkDownQueryReq.setCtEntityEntryInfos(getCtEntityEntryInfos(ctBillEntryInfos));
                // Posted to the route's target tenant and account, which hold the downstream
                // bills.
                String result = CtBotpApiUtils.post(syncRoute.getTtenantCode(), syncRoute.gettAccountId(), CtApiUrlEnum.GETCTENTRYLKDOWN, SerializationUtils.toJsonString(ctLkDownQueryReq));
                // A blank body is logged and that route is skipped, so one unreachable tenant does
                // not stop the others.
                if(StringUtils.isBlank(result)){
                    log.debug("执行下查OpenApi时返回的结果为空，请检查下游租户系统是否异常。");
                    continue;
                }
                // The body is read as a map, and only its "data" value is converted to the
                // response type; if "data" is absent, parsing yields null and the route is
                // skipped.
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                CtEntryLkDownRes ctBillLkDownRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtEntryLkDownRes.class);
                if (ctBillLkDownRes == null) {
                    continue;
                }

                // Remote rows are appended unchanged after the local rows, with no check for
                // duplicates.
                List<CtBFRow> ctBFRows = ctBillLkDownRes.getCtBFRowList();
                if (CollectionUtils.isNotEmpty(ctBFRows)) {
                    allRows.addAll(ctBFRows);
                }
            }
        }
        return allRows;
    }

    /**
     * Copies main entity key, entry key, bill ids and entry ids from each collected group into the
     * request type, in the same order; an empty or null input gives an empty list.
     */
    private static List<CtEntityEntryInfo> getCtEntityEntryInfos(List<CtBillEntryInfo> ctBillEntryInfos) {
        List<CtEntityEntryInfo> ctEntityEntryInfos = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(ctBillEntryInfos)){
            return ctEntityEntryInfos;
        }
        for (CtBillEntryInfo ctBillEntryInfo : ctBillEntryInfos) {
            CtEntityEntryInfo ctEntityEntryInfo = new CtEntityEntryInfo();
            ctEntityEntryInfo.setMainEntityKey(ctBillEntryInfo.getMainEntityKey());
            ctEntityEntryInfo.setEntryKey(ctBillEntryInfo.getEntryKey());
            ctEntityEntryInfo.setBillIds(ctBillEntryInfo.getBillIds());
            ctEntityEntryInfo.setEntryIds(ctBillEntryInfo.getEntryIds());
            ctEntityEntryInfos.add(ctEntityEntryInfo);
        }
        return ctEntityEntryInfos;
    }

    /**
     * 全量模式-分录下游单据转换查询
     * 供OpenApi调用
     */
    public static CtEntryLkDownRes loadEntryLinkDownRowsFullForApi(CtEntryLkDownReq ctEntryLkDownReq) {
        // Each requested entity entry is turned into a local query that uses the request's source
        // tenant and account, so the same source tenant is applied to every entry.
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();

        List<CtBFRow> allRows = new ArrayList<>();
        Map<CtBFTable, Map<String, CtBillEntryInfo>> ctBfRowMap = new HashMap<>();
        for(CtEntityEntryInfo ctEntityEntryInfo : ctEntryLkDownReq.getCtEntityEntryInfos()){
            CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs = new CtEntryLkDownQueryArgs();
            ctEntryLkDownQueryArgs.setsTenantCode(ctEntryLkDownReq.getsTenantCode());
            ctEntryLkDownQueryArgs.setsAccountId(ctEntryLkDownReq.getsAccountId());
            ctEntryLkDownQueryArgs.setsMainEntityKey(ctEntityEntryInfo.getMainEntityKey());
            ctEntryLkDownQueryArgs.setsEntryKey(ctEntityEntryInfo.getEntryKey());
            ctEntryLkDownQueryArgs.setsBillIds(ctEntityEntryInfo.getBillIds());
            ctEntryLkDownQueryArgs.setsEntryIds(ctEntityEntryInfo.getEntryIds());
            // Local rows for this entry are appended to the shared result before they are
            // collected.
            List<CtBFRow> ctBFRows = service.loadCtEntryLinkDownRows(ctEntryLkDownQueryArgs);
            allRows.addAll(ctBFRows);

            collectcurrTenantBill(ctBfRowMap, ctEntryLkDownQueryArgs);
            // Walks every row gathered so far, including rows from earlier entries, not only those
            // just loaded for this entry.
            for (CtBFRow ctBFRow : allRows) {
                collectTenantBill(ctBfRowMap, ctBFRow.getSId());
                collectTenantBill(ctBfRowMap, ctBFRow.getId());
            }
        }
        //query down bill from tenantBill
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            // From here the routing and forwarding follow loadEntryLinkDownRowsFull: local routes
            // are skipped and each remaining route gets one post to its target tenant.
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getEntrySyncRouteDownBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                boolean sameTenant = syncRoute.getStenantCode().equals(syncRoute.getTtenantCode());
                // Same-tenant, same-account routes are skipped because their rows came from the
                // local query loop above.
                if (sameTenant && (syncRoute.getsAccountId().equals(syncRoute.gettAccountId()))) {
                    continue;
                }

                // The route's source table selects which collected entries are sent on.
                CtBFTable tCtBFTable = new CtBFTable(syncRoute.getStenantCode(), syncRoute.getsAccountId(), syncRoute.getsEntityKey());
                Map<String, CtBillEntryInfo> ctBillEntryInfoMap = ctBfRowMap.get(tCtBFTable);
                if (MapUtils.isEmpty(ctBillEntryInfoMap)){
                    continue;
                }

                CtEntryLkDownReq ctLkDownQueryReq = new CtEntryLkDownReq();
                ctLkDownQueryReq.setsTenantCode(syncRoute.getStenantCode());
                ctLkDownQueryReq.setsAccountId(syncRoute.getsAccountId());
                List<CtBillEntryInfo> ctBillEntryInfos = new ArrayList<>(ctBillEntryInfoMap.values());
                ctLkDownQueryReq.setCtEntityEntryInfos(getCtEntityEntryInfos(ctBillEntryInfos));
                // Posted to the route's target side with the route's source tenant and account as
                // the request's source.
                String result = CtBotpApiUtils.post(syncRoute.getTtenantCode(), syncRoute.gettAccountId(), CtApiUrlEnum.GETCTENTRYLKDOWN, SerializationUtils.toJsonString(ctLkDownQueryReq));
                if(StringUtils.isBlank(result)){
                    log.debug("执行下查OpenApi时返回的结果为空，请检查下游租户系统是否异常。");
                    continue;
                }
                // Only the "data" value of the answer is read; a null result skips the route.
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                CtEntryLkDownRes ctBillLkDownRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtEntryLkDownRes.class);
                if (ctBillLkDownRes == null) {
                    continue;
                }

                List<CtBFRow> ctBFRows = ctBillLkDownRes.getCtBFRowList();
                if (CollectionUtils.isNotEmpty(ctBFRows)) {
                    allRows.addAll(ctBFRows);
                }
            }
        }
        // Local and remote rows are returned together in one response object.
        CtEntryLkDownRes ctBillLkDownRes = new CtEntryLkDownRes();
        ctBillLkDownRes.setCtBFRowList(allRows);
        return ctBillLkDownRes;
    }

    /**
     * 增量模式-分录下游单据转换查询
     * 供OpenApi调用
     */
    public static CtEntryLkDownRes loadEntryLinkDownRowsDirtForApi(CtEntryLkDownReq ctEntryLkDownReq) {
        // Reads only rows marked as changed in the local tenant and does not follow any sync
        // route.
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        List<CtBFRow> allRows = new ArrayList<>();
        for(CtEntityEntryInfo ctEntityEntryInfo : ctEntryLkDownReq.getCtEntityEntryInfos()){
            CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs = new CtEntryLkDownQueryArgs();
            ctEntryLkDownQueryArgs.setsTenantCode(ctEntryLkDownReq.getsTenantCode());
            ctEntryLkDownQueryArgs.setsAccountId(ctEntryLkDownReq.getsAccountId());
            ctEntryLkDownQueryArgs.setsMainEntityKey(ctEntityEntryInfo.getMainEntityKey());
            ctEntryLkDownQueryArgs.setsEntryKey(ctEntityEntryInfo.getEntryKey());
            ctEntryLkDownQueryArgs.setsBillIds(ctEntityEntryInfo.getBillIds());
            ctEntryLkDownQueryArgs.setsEntryIds(ctEntityEntryInfo.getEntryIds());
            // Each requested entry is queried on its own with the request's source tenant and
            // account.
            List<CtBFRow> ctBFRows = service.getTenantDirtEntryLkDown(ctEntryLkDownQueryArgs);
            if(CollectionUtils.isNotEmpty(ctBFRows)){
                for(CtBFRow ctBFRow : ctBFRows){
                    // Keeps a row only when its source side is the requested entry. For example,
                    // with entry key "e1" and entry ids [10, 11], a row whose source is "e1" entry
                    // 10 is kept, while "e1" entry 12 or "e2" entry 10 is dropped.
                    if(ctBFRow.getSId().getEntityKey().equals(ctEntityEntryInfo.getEntryKey()) && ctEntityEntryInfo.getEntryIds().contains(ctBFRow.getSId().getEntryId())){
                        allRows.add(ctBFRow);
                    }
                }
            }
        }
        // Rows from every requested entry are returned in one list, in request order.
        CtEntryLkDownRes ctBillLkDownRes = new CtEntryLkDownRes();
        ctBillLkDownRes.setCtBFRowList(allRows);
        return ctBillLkDownRes;
    }

    /**
     * 按租户、账套和主实体收集行所在的单据及分录
     */
    private static void collectTenantBill(Map<CtBFTable, Map<String, CtBillEntryInfo>> currTenantBillIdMap, CtBFRowId ctBFRowId) {
        // Groups by tenant, account and main entity key of the row id, the same key used for route
        // lookups.
        CtBFTable ctBFTable = new CtBFTable(ctBFRowId.getTenantId(),ctBFRowId.getAccountId(),ctBFRowId.getMainEntityKey());
        if(currTenantBillIdMap.containsKey(ctBFTable)){
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = currTenantBillIdMap.get(ctBFTable);
            // An entry key already seen for this table gets the bill id and entry id appended to
            // its existing group.
            if(ctBillEntryInfoMap.containsKey((ctBFRowId.getEntityKey()))){
                CtBillEntryInfo ctBillEntryInfo = ctBillEntryInfoMap.get(ctBFRowId.getEntityKey());
                ctBillEntryInfo.getBillIds().add(ctBFRowId.getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRowId.getEntryId());
            }else {
                // First row for this entry key in a known table starts a new group holding just
                // this bill id and entry id.
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo();
                ctBillEntryInfo.setMainEntityKey(ctBFRowId.getMainEntityKey());
                ctBillEntryInfo.setEntryKey(ctBFRowId.getEntityKey());
                ctBillEntryInfo.getBillIds().add(ctBFRowId.getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRowId.getEntryId());
                ctBillEntryInfoMap.put(ctBFRowId.getEntityKey(),ctBillEntryInfo);
            }
        }else {
            // First row for a new table starts both the table map and its first entry group.
            CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo();
            ctBillEntryInfo.setMainEntityKey(ctBFRowId.getMainEntityKey());
            ctBillEntryInfo.setEntryKey(ctBFRowId.getEntityKey());
            ctBillEntryInfo.getBillIds().add(ctBFRowId.getBillId());
            ctBillEntryInfo.getEntryIds().add(ctBFRowId.getEntryId());
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = new HashMap<>();
            ctBillEntryInfoMap.put(ctBFRowId.getEntityKey(),ctBillEntryInfo);
            // The key was just checked as absent, so this behaves like put here.
            currTenantBillIdMap.putIfAbsent(ctBFTable,ctBillEntryInfoMap);
        }

    }

    /**
     * Seeds the grouping from a downward query, using its source tenant, account, main entity,
     * entry key and id lists.
     */
    private static void collectcurrTenantBill(Map<CtBFTable, Map<String, CtBillEntryInfo>> currTenantBillIdMap, CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {
        CtBFTable ctBFTable = new CtBFTable(ctEntryLkDownQueryArgs.getsTenantCode(),ctEntryLkDownQueryArgs.getsAccountId(),ctEntryLkDownQueryArgs.getsMainEntityKey());
        if(currTenantBillIdMap.containsKey(ctBFTable)) {

            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = currTenantBillIdMap.get(ctBFTable);
            if (ctBillEntryInfoMap.containsKey(ctEntryLkDownQueryArgs.getsEntryKey())) {
                CtBillEntryInfo ctBillEntryInfo = ctBillEntryInfoMap.get(ctEntryLkDownQueryArgs.getsEntryKey());
                // Appends the query's whole id lists to an existing group rather than replacing
                // them.
                ctBillEntryInfo.getBillIds().addAll(ctEntryLkDownQueryArgs.getsBillIds());
                ctBillEntryInfo.getEntryIds().addAll(ctEntryLkDownQueryArgs.getsEntryIds());
            } else {
                // The query's own id lists are handed to the new group, and later row collection
                // adds ids to that group.
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey(), ctEntryLkDownQueryArgs.getsBillIds(), ctEntryLkDownQueryArgs.getsEntryIds());
                ctBillEntryInfoMap.put(ctEntryLkDownQueryArgs.getsEntryKey(), ctBillEntryInfo);
            }
        }else {
            CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey(), ctEntryLkDownQueryArgs.getsBillIds(), ctEntryLkDownQueryArgs.getsEntryIds());
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = new HashMap<>();
            ctBillEntryInfoMap.put(ctEntryLkDownQueryArgs.getsEntryKey(),ctBillEntryInfo);
            currTenantBillIdMap.putIfAbsent(ctBFTable,ctBillEntryInfoMap);
        }
    }

    /**
     * Seeds the grouping from an upward query; it uses the target fields because the upward search
     * starts from target bills.
     */
    private static void collectcurrTenantBill(Map<CtBFTable, Map<String, CtBillEntryInfo>> currTenantBillIdMap, CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs) {
        CtBFTable ctBFTable = new CtBFTable(ctEntryLkUpQueryArgs.gettTenantCode(),ctEntryLkUpQueryArgs.gettAccountId(),ctEntryLkUpQueryArgs.gettMainEntityKey());
        if(currTenantBillIdMap.containsKey(ctBFTable)) {
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = currTenantBillIdMap.get(ctBFTable);
            if (ctBillEntryInfoMap.containsKey(ctEntryLkUpQueryArgs.gettEntryKey())) {
                CtBillEntryInfo ctBillEntryInfo = ctBillEntryInfoMap.get(ctEntryLkUpQueryArgs.gettEntryKey());
                // Appends all of the query's target bill and entry ids to the existing group.
                ctBillEntryInfo.getBillIds().addAll(ctEntryLkUpQueryArgs.gettBillIds());
                ctBillEntryInfo.getEntryIds().addAll(ctEntryLkUpQueryArgs.gettEntryIds());
            } else {
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkUpQueryArgs.gettMainEntityKey(), ctEntryLkUpQueryArgs.gettEntryKey(), ctEntryLkUpQueryArgs.gettBillIds(), ctEntryLkUpQueryArgs.gettEntryIds());
                ctBillEntryInfoMap.put(ctEntryLkUpQueryArgs.gettEntryKey(), ctBillEntryInfo);
            }
        }else {
            // New table: the group is built from the query's target fields and becomes the table's
            // only entry so far.
            CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkUpQueryArgs.gettMainEntityKey(), ctEntryLkUpQueryArgs.gettEntryKey(), ctEntryLkUpQueryArgs.gettBillIds(), ctEntryLkUpQueryArgs.gettEntryIds());
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = new HashMap<>();
            ctBillEntryInfoMap.put(ctEntryLkUpQueryArgs.gettEntryKey(),ctBillEntryInfo);
            currTenantBillIdMap.putIfAbsent(ctBFTable,ctBillEntryInfoMap);
        }
    }

    /**
     * 增量模式-分录下游单据转换查询，含跨租户下游单据
     */
    public static List<CtBFRow> loadEntryLinkDownDirt(CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {
        // Combines two local sources of changed link rows with rows fetched from other tenants
        // over bill-level routes.
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        List<CtBFRow> allRows = new ArrayList<>();
        OperateOption operateOption = OperateOption.create();
        // Sets the flag as the string "true" on the operate option so the local upward-node load
        // tracks only changed links.
        operateOption.setVariableValue("botp_track_only_dirt_link", String.valueOf(true));
        // Bill and entry id lists are converted to arrays for this call; a null list would throw
        // here.
        List<CtBFRow> rows = service.loadLinkRowUpNodes(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey(), ctEntryLkDownQueryArgs.getsBillIds().toArray(new Long[0]), ctEntryLkDownQueryArgs.getsEntryIds().toArray(new Long[0]), operateOption);
        if (CollectionUtils.isNotEmpty(rows)) {
            allRows.addAll(rows);
        }
        // Changed downstream rows recorded for the current tenant are added after the node rows.
        List<CtBFRow> ctRows = service.getTenantDirtEntryLkDown(ctEntryLkDownQueryArgs);
        if (CollectionUtils.isNotEmpty(ctRows)) {
            allRows.addAll(ctRows);
        }
        //query down bill from tenantId
        List<SyncRoute> syncRoutes = CtBotpRouteManage.getBillSyncRouteDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsBillIds());
        for (SyncRoute syncRoute : syncRoutes) {
            boolean sameTenant = syncRoute.getStenantCode().equals(syncRoute.getTtenantCode());
            // Local routes are skipped because the two local loads above already cover them.
            if (sameTenant && (syncRoute.getsAccountId().equals(syncRoute.gettAccountId()))) {
                continue;
            }

            CtEntryLkDownReq ctLkDownQueryReq = new CtEntryLkDownReq();
            ctLkDownQueryReq.setsTenantCode(syncRoute.getStenantCode());
            ctLkDownQueryReq.setsAccountId(syncRoute.getsAccountId());
            List<CtEntityEntryInfo> ctEntityEntryInfos = new ArrayList<>();
            // The same single entry info from the query is sent on every route; only the source
            // tenant and account and the destination change.
            CtEntityEntryInfo ctEntityEntryInfo = new CtEntityEntryInfo(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey(), ctEntryLkDownQueryArgs.getsBillIds(), ctEntryLkDownQueryArgs.getsEntryIds());
            ctEntityEntryInfos.add(ctEntityEntryInfo);
            ctLkDownQueryReq.setCtEntityEntryInfos(ctEntityEntryInfos);
            // Asks the remote side to return only changed downstream links.
            ctLkDownQueryReq.setOnlyDirtTarget(Boolean.TRUE);
            // Posted to the route's target tenant and account.
            String result = CtBotpApiUtils.post(syncRoute.getTtenantCode(), syncRoute.gettAccountId(), CtApiUrlEnum.GETCTENTRYLKDOWN, SerializationUtils.toJsonString(ctLkDownQueryReq));
            if(StringUtils.isBlank(result)){
                log.debug("执行下查OpenApi时返回的结果为空，请检查下游租户系统是否异常。");
                continue;
            }
            // Only "data" is read; a blank body or a null parse skips this route.
            Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
            CtEntryLkDownRes ctBillLkDownRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtEntryLkDownRes.class);
            if (ctBillLkDownRes == null) {
                continue;
            }

            List<CtBFRow> ctBFRows = ctBillLkDownRes.getCtBFRowList();
            if (CollectionUtils.isNotEmpty(ctBFRows)) {
                allRows.addAll(ctBFRows);
            }
        }

        return allRows;
    }

    /**
     * Builds bill-level rows from changed downstream bill links of the given bills; an empty
     * lookup gives an empty list.
     */
    private static List<CtBFRow> getCtBillLkDownDirtForApi(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds) {
        List<CtBFRow> ctBFRows = new ArrayList<>(8);
        CtLkDownQueryArgs args = new CtLkDownQueryArgs();
        args.setsTenantCode(sTenantCode);
        args.setsAccountId(sAccountId);
        args.setsEntityKey(entityNumber);
        // The id array is wrapped as a list; a null array throws here.
        args.setsBillIds(Arrays.asList(billIds));
        List<CtBillLk> ctBillLkList = CtBillLinkService.getCtDirtBillLkDown(args);

        if(CollectionUtils.isEmpty(ctBillLkList)){
            return ctBFRows;
        }

        for(CtBillLk ctBillLk : ctBillLkList){
            // The table id and bill id are each passed twice, so the row id carries no value below
            // bill level.
            CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(),ctBillLk.getsAccountId(),ctBillLk.getSTableId(),ctBillLk.getSBillId(),ctBillLk.getSTableId(),ctBillLk.getSBillId());
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            // The display name is filled only when the source is in the current tenant and
            // account, because it comes from local entity metadata.
            if(sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())){
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            // The target side is built the same way from the link's target fields.
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(),ctBillLk.gettAccountId(),ctBillLk.getTTableId(),ctBillLk.getTBillId(),ctBillLk.getTTableId(),ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            // The target name is likewise filled only for the current tenant and account.
            if(rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())){
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBFRows.add(bfRow);
        }

        return ctBFRows;

    }

    /**
     * 单据下游查询，供OpenApi调用
     *
     * @param onlyDirtTarget 为true时才查询下游单据
     */
    public static CtBillLkDownRes loadBillLinkDownForApi(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        CtBillLkDownRes ctBillLkDownRes = new CtBillLkDownRes();
        List<CtBFRow> ctBFRows = new ArrayList<>();
        // When onlyDirtTarget is false, no rows are looked up and the response carries an empty
        // row list.
        if(onlyDirtTarget){
            ctBFRows = getCtBillLkDownDirtForApi(sTenantCode, sAccountId, entityNumber, billIds);
        }
        ctBillLkDownRes.setCtBFRowList(ctBFRows);
        List<CtTableInfoRes> ctTableInfoResList = new ArrayList<>(16);
        // The requested entity's own table info is added first, and only when the given tenant and
        // account are the current ones.
        addCtTableInfo(sTenantCode, sAccountId, entityNumber, ctTableInfoResList);
        Map<String, String> nameMap = new HashMap<>(16);
        for (CtBFRow ctBFRow : ctBFRows) {
            // Once a name has been recorded, the loop stops, so at most one row adds its target
            // table info.
            if (MapUtils.isNotEmpty(nameMap)) {
                break;
            }
            // Only a target in the current tenant and account can be named from local metadata;
            // other rows are passed over.
            if(ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())){
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                // The map is keyed by the requested entity number but holds the row's target
                // entity name, and serves only to end the loop.
                nameMap.put(entityNumber, name);
                CtTableInfoRes ctTableInfoRes = new CtTableInfoRes();
                ctTableInfoRes.setTenantId(ctBFRow.getId().getTenantId());
                ctTableInfoRes.setAccountId(ctBFRow.getId().getAccountId());
                ctTableInfoRes.setMainEntityKey(ctBFRow.getId().getMainEntityKey());
                ctTableInfoRes.setName(name);
                ctTableInfoResList.add(ctTableInfoRes);
            }
        }
        ctBillLkDownRes.setCtTableInfos(ctTableInfoResList);
        return ctBillLkDownRes;
    }

    /**
     * 查询实体名称，供OpenApi调用
     */
    public static CtBillLkUpRes getEntityNameForApi(String tTenantCode, String tAccountId, String entityNumber) {
        // Returns an up-query response whose table info list is empty unless the given tenant and
        // account are the current ones.
        CtBillLkUpRes ctBillLkUpRes = new CtBillLkUpRes();
        List<CtTableInfoRes> ctTableInfoResList = new ArrayList<>(16);
        addCtTableInfo(tTenantCode, tAccountId, entityNumber, ctTableInfoResList);
        ctBillLkUpRes.setCtTableInfos(ctTableInfoResList);
        return ctBillLkUpRes;
    }

    /**
     * 全量模式-分录上游单据转换查询，含跨租户上游单据
     */
    public static List<CtBFRow> loadEntryLinkUpRowsFull(CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs) {
        // The list returned by the local query becomes the result list, and remote rows are
        // appended to it later.
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        List<CtBFRow> allRows = service.loadCtEntryLinkUpRows(ctEntryLkUpQueryArgs);
        Map<CtBFTable, Map<String, CtBillEntryInfo>> ctBfRowMap = new HashMap<>();
        // Seeds the grouping with the query's target bill so upward routes can be found even
        // without local rows.
        collectcurrTenantBill(ctBfRowMap, ctEntryLkUpQueryArgs);
        for (CtBFRow ctBFRow : allRows) {
            // Both ends of every local row are grouped so routes are looked up for each table
            // involved.
            collectTenantBill(ctBfRowMap, ctBFRow.getSId());
            collectTenantBill(ctBfRowMap, ctBFRow.getId());
        }
        //query up bill from tenantBill
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            // One batch call resolves the upward sync routes for all collected tables.
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getEntrySyncRouteUpBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                boolean sameTenant = syncRoute.getStenantCode().equals(syncRoute.getTtenantCode());
                // Local routes are skipped since the local query already returned their rows.
                if (sameTenant && (syncRoute.getsAccountId().equals(syncRoute.gettAccountId()))) {
                    continue;
                }

                // The route's source side selects the collected group; an absent or empty group
                // sends nothing.
                CtBFTable tCtBFTable = new CtBFTable(syncRoute.getStenantCode(), syncRoute.getsAccountId(), syncRoute.getsEntityKey());
                Map<String, CtBillEntryInfo> ctBillEntryInfoMap = ctBfRowMap.get(tCtBFTable);
                if (MapUtils.isEmpty(ctBillEntryInfoMap)){
                    continue;
                }

                //执行上查
                CtEntryLkUpReq ctLkUpQueryArgs = new CtEntryLkUpReq();
                // The route's source tenant, account and entity go into the request's target
                // fields.
                ctLkUpQueryArgs.settTenantCode(syncRoute.getStenantCode());
                ctLkUpQueryArgs.settAccountId(syncRoute.getsAccountId());
                ctLkUpQueryArgs.settEntityKey(syncRoute.getsEntityKey());
                List<CtBillEntryInfo> ctBillEntryInfos = new ArrayList<>(ctBillEntryInfoMap.values());
                ctLkUpQueryArgs.setCtEntityEntryInfos(getCtEntityEntryInfos(ctBillEntryInfos));
                // Posted to the route's source tenant and account, the reverse of the downward
                // path, which posts to the route's target.
                String result = CtBotpApiUtils.post(syncRoute.getStenantCode(), syncRoute.getsAccountId(), CtApiUrlEnum.GETCTENTRYLKUP, SerializationUtils.toJsonString(ctLkUpQueryArgs));
                // A blank body is logged at debug and the route skipped.
                if(StringUtils.isBlank(result)){
                    log.debug("执行上查OpenApi时返回的结果为空，请检查上游租户系统是否异常。");
                    continue;
                }
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                // Only the "data" value is converted; null skips the route.
                CtEntryLkUpRes ctBillLkUpRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtEntryLkUpRes.class);
                if (ctBillLkUpRes == null) {
                    continue;
                }

                List<CtBFRow> ctBFRows = ctBillLkUpRes.getCtBFRowList();
                if (CollectionUtils.isNotEmpty(ctBFRows)) {
                    allRows.addAll(ctBFRows);
                }


            }
        }

        return allRows;
    }

    /**
     * 全量模式-分录上游单据转换查询
     * 供OpenApi调用
     */
    public static CtEntryLkUpRes loadEntryLinkUpRowsFullForApi(CtEntryLkUpReq ctEntryLkUpReq) {
        // Each requested entity entry becomes a local upward query with the request's target
        // tenant and account.
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        List<CtBFRow> allRows = new ArrayList<>();
        Map<CtBFTable, Map<String, CtBillEntryInfo>> ctBfRowMap = new HashMap<>();
        for(CtEntityEntryInfo ctEntityEntryInfo : ctEntryLkUpReq.getCtEntityEntryInfos()){
            CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs = new CtEntryLkUpQueryArgs();
            ctEntryLkUpQueryArgs.settTenantCode(ctEntryLkUpReq.gettTenantCode());
            ctEntryLkUpQueryArgs.settAccountId(ctEntryLkUpReq.gettAccountId());
            ctEntryLkUpQueryArgs.settMainEntityKey(ctEntityEntryInfo.getMainEntityKey());
            ctEntryLkUpQueryArgs.settEntryKey(ctEntityEntryInfo.getEntryKey());
            ctEntryLkUpQueryArgs.settBillIds(ctEntityEntryInfo.getBillIds());
            ctEntryLkUpQueryArgs.settEntryIds(ctEntityEntryInfo.getEntryIds());
            List<CtBFRow> ctBFRows = service.loadCtEntryLinkUpRows(ctEntryLkUpQueryArgs);
            // Local rows are appended to the shared list before grouping.
            allRows.addAll(ctBFRows);

            collectcurrTenantBill(ctBfRowMap, ctEntryLkUpQueryArgs);
            // Walks all rows gathered so far, including rows from earlier entries.
            for (CtBFRow ctBFRow : allRows) {
                collectTenantBill(ctBfRowMap, ctBFRow.getSId());
                collectTenantBill(ctBfRowMap, ctBFRow.getId());
            }
        }
        //query up bill from tenantBill
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            // Upward routing mirrors loadEntryLinkUpRowsFull: local routes are skipped and each
            // other route gets one post to its source side.
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getEntrySyncRouteUpBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                boolean sameTenant = syncRoute.getStenantCode().equals(syncRoute.getTtenantCode());
                if (sameTenant && (syncRoute.getsAccountId().equals(syncRoute.gettAccountId()))) {
                    continue;
                }

                // The route's source table selects the collected entries to send.
                CtBFTable tCtBFTable = new CtBFTable(syncRoute.getStenantCode(), syncRoute.getsAccountId(), syncRoute.getsEntityKey());
                Map<String, CtBillEntryInfo> ctBillEntryInfoMap = ctBfRowMap.get(tCtBFTable);
                if (MapUtils.isEmpty(ctBillEntryInfoMap)){
                    continue;
                }

                //执行上查
                CtEntryLkUpReq ctLkUpQueryArgs = new CtEntryLkUpReq();
                // The route's source side fills the request's target fields.
                ctLkUpQueryArgs.settTenantCode(syncRoute.getStenantCode());
                ctLkUpQueryArgs.settAccountId(syncRoute.getsAccountId());
                ctLkUpQueryArgs.settEntityKey(syncRoute.getsEntityKey());
                List<CtBillEntryInfo> ctBillEntryInfos = new ArrayList<>(ctBillEntryInfoMap.values());
                ctLkUpQueryArgs.setCtEntityEntryInfos(getCtEntityEntryInfos(ctBillEntryInfos));
                // Posted to the route's source tenant and account.
                String result = CtBotpApiUtils.post(syncRoute.getStenantCode(), syncRoute.getsAccountId(), CtApiUrlEnum.GETCTENTRYLKUP, SerializationUtils.toJsonString(ctLkUpQueryArgs));
                if(StringUtils.isBlank(result)){
                    log.debug("执行上查OpenApi时返回的结果为空，请检查上游租户系统是否异常。");
                    continue;
                }
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                // Only "data" is read; a null result skips the route.
                CtEntryLkUpRes ctBillLkUpRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtEntryLkUpRes.class);
                if (ctBillLkUpRes == null) {
                    continue;
                }

                List<CtBFRow> ctBFRows = ctBillLkUpRes.getCtBFRowList();
                if (CollectionUtils.isNotEmpty(ctBFRows)) {
                    allRows.addAll(ctBFRows);
                }

            }
        }
        // Local and remote rows are returned together.
        CtEntryLkUpRes ctEntryLkUpRes = new CtEntryLkUpRes();
        ctEntryLkUpRes.setCtBFRowList(allRows);
        return ctEntryLkUpRes;
    }

    /**
     * 增量模式-分录上游单据转换查询
     */
    public static List<CtBFRow> loadEntryLinkUpRowsDirt(CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs) {
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        // Returns only local changed upward rows, with no route lookup or remote post.
        List<CtBFRow> allRows = service.loadCtEntryLinkUpDirt(ctEntryLkUpQueryArgs);
        return allRows;
    }

    /**
     * 仅当租户和账套为当前上下文时，才加入带实体名称的表信息
     */
    private static void addCtTableInfo(String tenantCode, String accountId, String entityNumber, List<CtTableInfoRes> ctTableInfoResList) {
        // The info object is built before the context check, but it is added only when the tenant
        // and account match.
        CtTableInfoRes ctTableInfoRes = new CtTableInfoRes();
        ctTableInfoRes.setTenantId(tenantCode);
        ctTableInfoRes.setAccountId(accountId);
        ctTableInfoRes.setMainEntityKey(entityNumber);
        // A null tenantCode throws here; a null accountId throws only when the tenant matches,
        // because the first test short-circuits.
        if (!tenantCode.equals(RequestContext.get().getTenantId()) || !accountId.equals(RequestContext.get().getAccountId())) {
            return;
        }
        // The name is read from local entity metadata in the current locale.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ctTableInfoRes.setName(mainEntityType.getDisplayName().getLocaleValue());
        ctTableInfoResList.add(ctTableInfoRes);
    }

}
