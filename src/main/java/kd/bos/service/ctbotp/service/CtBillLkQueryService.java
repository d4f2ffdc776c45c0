/*
 * Answers cross-tenant bill link queries. For bills of one entity in a given tenant and account,
 * it gathers downstream or upstream link rows (CtBFRow, each holding a source id SId and a target
 * id Id) from the local business-flow service. It then looks up sync routes to other tenants or
 * accounts and calls their OpenAPI through CtBotpApiUtils.post, either for more rows or only for
 * entity names. Routes whose two ends share tenant and account are skipped, and results are merged
 * into one list whose blank entity names are filled from remote replies or, for sides in the
 * current RequestContext tenant and account, from local metadata. The ForApi methods wrap rows and
 * table-name entries into response objects, and loadBillLinkDownForApi reuses
 * loadBillLinkDownRowsFull for its non-dirty case.
 */
package kd.bos.service.ctbotp.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.CtBusinessFlowDataService;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiparam.CtGetEntityInfoReq;
import kd.bos.entity.ctbotp.apiparam.CtLkDownQueryReq;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkDownRes;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkUpRes;
import kd.bos.entity.ctbotp.apiresponse.CtEntityInfo;
import kd.bos.entity.ctbotp.apiresponse.CtGetEntityInfoRes;
import kd.bos.entity.ctbotp.apiresponse.CtTableInfoRes;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 单据关联查询服务类
 *
 */
public class CtBillLkQueryService {
    /**
     * Shared logger; every JSON dump below sits in its own try/catch, so a serialisation error is
     * logged instead of aborting the query.
     */
    private static Log log = LogFactory.getLog(CtBillLkQueryService.class);

    /**
     * 加载下游关联行，包含跨租户OpenApi返回的关联行
     */
    public static List<CtBFRow> loadBillLinkDownRowsFull(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds) {
        // Starts from the local downstream rows for the given bills; remote rows are later
        // appended to this same list, which is what the method returns.
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        List<CtBFRow> allRows = service.loadCtBillLinkDownRows(
                sTenantCode, sAccountId, entityNumber, billIds, false);
        try {
            log.info("租户内下查返回结果：" + SerializationUtils.toJsonString(allRows));
        } catch (Exception e) {
            log.error(e);
        }
        // ctBfRowMap gathers, per table (tenant, account, entity key), the distinct bill ids seen
        // so far and is the input for the route lookup; ctTableNameMap keeps display names
        // reported by remote tenants. Both match tables by CtBFTable equality.
        Map<CtBFTable, List<Long>> ctBfRowMap = new HashMap<>();
        Map<CtBFTable, String> ctTableNameMap = new HashMap<>();
        CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, entityNumber);
        // Seeds the map with the queried bills; the ids are copied into an ArrayList because
        // Arrays.asList is fixed-size and later rows may append ids to this list.
        ctBfRowMap.put(ctBFTable, new ArrayList<>(Arrays.asList(billIds)));
        // Adds both ends of every local row. Example: seed (T1, A1, e1) -> [1001]; a row with
        // source (T1, A1, e1, 1001) and target (T1, A1, e2, 2001) leaves e1 as [1001], since 1001
        // is already present, and adds e2 -> [2001]. Routes are then looked up from e2 as well as
        // e1.
        for (CtBFRow ctBFRow : allRows) {
            CtBFTable tCtBFTable = new CtBFTable(ctBFRow.getId().getTenantId(),
                    ctBFRow.getId().getAccountId(),
                    ctBFRow.getId().getMainEntityKey());
            CtBFTable sCtBFTable = new CtBFTable(ctBFRow.getSId().getTenantId(),
                    ctBFRow.getSId().getAccountId(),
                    ctBFRow.getSId().getMainEntityKey());
            if (ctBfRowMap.containsKey(tCtBFTable)) {
                List<Long> idList = ctBfRowMap.get(tCtBFTable);
                // The contains check keeps each bill id once per table; it is a linear scan of the
                // list.
                if (!idList.contains(ctBFRow.getId().getBillId())) {
                    idList.add(ctBFRow.getId().getBillId());
                    ctBfRowMap.put(tCtBFTable, idList);
                }
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getId().getBillId());
                ctBfRowMap.put(tCtBFTable, idList);
            }
            if (ctBfRowMap.containsKey(sCtBFTable)) {
                List<Long> idList = ctBfRowMap.get(sCtBFTable);
                if (!idList.contains(ctBFRow.getSId().getBillId())) {
                    idList.add(ctBFRow.getSId().getBillId());
                    ctBfRowMap.put(sCtBFTable, idList);
                }
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getSId().getBillId());
                ctBfRowMap.put(sCtBFTable, idList);
            }
        }
        if (MapUtils.isEmpty(ctBfRowMap)) {
            log.info("ctBfRowMap为空");
        }
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            // One batch call returns the downstream routes for all collected tables; each route
            // carries source and target tenant, account and entity.
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getBillSyncRouteDownBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                //过滤租户内同账套的类型
                if (syncRoute.getStenantCode().equals(syncRoute.getTtenantCode()) && syncRoute.getsAccountId().equals(syncRoute.gettAccountId())) {
                    continue;
                }
                // The route's source side picks which collected ids are sent; a route whose source
                // table was never collected, or has no ids, is skipped. Example: a route from (T1,
                // A1, e2) to (T2, A9, e5) sends e2's ids [2001].
                CtBFTable tCtBFTable = new CtBFTable(
                        syncRoute.getStenantCode(),
                        syncRoute.getsAccountId(),
                        syncRoute.getsEntityKey());
                List<Long> ids = ctBfRowMap.get(tCtBFTable);
                if (CollectionUtils.isEmpty(ids)) {
                    continue;
                }
                CtLkDownQueryReq ctLkDownQueryReq = new CtLkDownQueryReq();
                ctLkDownQueryReq.setsTenantCode(syncRoute.getStenantCode());
                ctLkDownQueryReq.setsAccountId(syncRoute.getsAccountId());
                ctLkDownQueryReq.setsEntityKey(syncRoute.getsEntityKey());
                ctLkDownQueryReq.setsBillIds(ids);
                // FALSE leaves the dirty-target restriction off; loadBillLinkDownDirt is the
                // variant that sets it to TRUE.
                ctLkDownQueryReq.setOnlyDirtTarget(Boolean.FALSE);
                // The request is posted to the route's target tenant and account, the downstream
                // side, and carries the source tenant, account, entity and ids.
                String result = CtBotpApiUtils.post(syncRoute.getTtenantCode(), syncRoute.gettAccountId(),
                        CtApiUrlEnum.GETCTBILLLKDOWN, SerializationUtils.toJsonString(ctLkDownQueryReq));
                // A blank reply is logged and only this route is skipped, so one tenant that
                // answers nothing does not fail the whole query.
                if (StringUtils.isBlank(result)) {
                    try {
                        log.info("执行下查OpenApi时返回的结果为空，请检查下游租户系统是否异常。");
                        continue;
                    } catch (Exception e) {
                        log.error(e);
                        continue;
                    }
                }
                // The reply is an envelope whose data node holds the payload; fastjson serialises
                // that node back to text and parses it into CtBillLkDownRes, and a null result
                // skips the route.
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                CtBillLkDownRes ctBillLkDownRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtBillLkDownRes.class);
                if (ctBillLkDownRes == null) {
                    continue;
                }
                List<CtBFRow> ctBFRows = ctBillLkDownRes.getCtBFRowList();
                try {
                    log.info("api返回结果allRows:" + SerializationUtils.toJsonString(ctBFRows));
                } catch (Exception e) {
                    log.error(e);
                }
                // Remote table names are kept for the naming pass; a later reply for the same
                // table overwrites an earlier name.
                if (CollectionUtils.isNotEmpty(ctBillLkDownRes.getCtTableInfos())) {
                    for (CtTableInfoRes ctTableInfoRes : ctBillLkDownRes.getCtTableInfos()) {
                        CtBFTable ctTable = new CtBFTable(
                                ctTableInfoRes.getTenantId(),
                                ctTableInfoRes.getAccountId(),
                                ctTableInfoRes.getMainEntityKey());
                        ctTableNameMap.put(ctTable, ctTableInfoRes.getName());
                    }
                }
                // Remote rows are appended after the local ones but are not added to ctBfRowMap,
                // so routes are followed only from tables found in the local rows and the queried
                // bills.
                if (CollectionUtils.isNotEmpty(ctBFRows)) {
                    allRows.addAll(ctBFRows);
                }
            }
        }
        //实体名称
        for (CtBFRow ctBFRow : allRows) {
            // Naming pass: a remote name for the target table is applied first and applies to the
            // Id side only; then a still-blank side is named from EntityMetadataCache only when it
            // belongs to the current request's tenant and account. Sides from other tenants with
            // no remote name keep whatever name they arrived with.
            CtBFTable ctTable = new CtBFTable(
                    ctBFRow.getId().getTenantId(),
                    ctBFRow.getId().getAccountId(),
                    ctBFRow.getId().getMainEntityKey());
            if (MapUtils.isNotEmpty(ctTableNameMap) && ctTableNameMap.containsKey(ctTable)) {
                ctBFRow.getId().setMainEntityName(ctTableNameMap.get(ctTable));
            }
            if (StringUtils.isBlank(ctBFRow.getId().getMainEntityName())
                    && ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getId().setMainEntityName(name);
            }
            if (StringUtils.isBlank(ctBFRow.getSId().getMainEntityName())
                    && ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getSId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getSId().setMainEntityName(name);
            }
        }
        try {
            log.info("allRows:" + SerializationUtils.toJsonString(allRows));
        } catch (Exception e) {
            log.error(e);
        }
        // The returned list holds local rows first, then remote rows in route order.
        return allRows;
    }

    /**
     * 加载下游关联行，跨租户部分只查询脏数据目标
     */
    public static List<CtBFRow> loadBillLinkDownDirt(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds) {
        // Unlike the full variant, the local part merges two service queries into a fresh list,
        // and the route map below holds only the queried bills, so remote tenants are asked only
        // about routes leaving the requested entity itself.
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        List<CtBFRow> allRows = new ArrayList<>();
        List<CtBFRow> rows = service.loadBillLinkDown(sTenantCode, sAccountId, entityNumber, billIds, true);
        if (CollectionUtils.isNotEmpty(rows)) {
            allRows.addAll(rows);
        }
        List<CtBFRow> ctRows = service.getTenantDirtBillLkDown(sTenantCode, sAccountId, entityNumber, Arrays.asList(billIds));
        if (CollectionUtils.isNotEmpty(ctRows)) {
            allRows.addAll(ctRows);
        }
        Map<CtBFTable, List<Long>> ctBfRowMap = new HashMap<>();
        Map<CtBFTable, String> ctTableNameMap = new HashMap<>();
        CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, entityNumber);
        // Only the seed entry is added; tables reached by the local rows do not contribute routes
        // here.
        ctBfRowMap.put(ctBFTable, new ArrayList<>(Arrays.asList(billIds)));
        if (MapUtils.isEmpty(ctBfRowMap)) {
            log.info("ctBfRowMap为空");
        }
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getBillSyncRouteDownBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                //过滤租户内同账套的类型
                if (syncRoute.getStenantCode().equals(syncRoute.getTtenantCode()) && syncRoute.getsAccountId().equals(syncRoute.gettAccountId())) {
                    continue;
                }
                CtBFTable tCtBFTable = new CtBFTable(
                        syncRoute.getStenantCode(),
                        syncRoute.getsAccountId(),
                        syncRoute.getsEntityKey());
                List<Long> ids = ctBfRowMap.get(tCtBFTable);
                if (CollectionUtils.isEmpty(ids)) {
                    continue;
                }
                CtLkDownQueryReq ctLkDownQueryReq = new CtLkDownQueryReq();
                ctLkDownQueryReq.setsTenantCode(syncRoute.getStenantCode());
                ctLkDownQueryReq.setsAccountId(syncRoute.getsAccountId());
                ctLkDownQueryReq.setsEntityKey(syncRoute.getsEntityKey());
                ctLkDownQueryReq.setsBillIds(ids);
                // TRUE sets the dirty-target restriction in the request; apart from this flag the
                // route loop matches loadBillLinkDownRowsFull.
                ctLkDownQueryReq.setOnlyDirtTarget(Boolean.TRUE);
                String result = CtBotpApiUtils.post(syncRoute.getTtenantCode(), syncRoute.gettAccountId(),
                        CtApiUrlEnum.GETCTBILLLKDOWN, SerializationUtils.toJsonString(ctLkDownQueryReq));
                if (StringUtils.isBlank(result)) {
                    try {
                        log.info("执行下查OpenApi时返回的结果为空，请检查下游租户系统是否异常。");
                        continue;
                    } catch (Exception e) {
                        log.error(e);
                        continue;
                    }
                }
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                CtBillLkDownRes ctBillLkDownRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtBillLkDownRes.class);
                if (ctBillLkDownRes == null) {
                    continue;
                }
                List<CtBFRow> ctBFRows = ctBillLkDownRes.getCtBFRowList();
                try {
                    log.info("api返回结果allRows:" + SerializationUtils.toJsonString(ctBFRows));
                } catch (Exception e) {
                    log.error(e);
                }
                if (CollectionUtils.isNotEmpty(ctBillLkDownRes.getCtTableInfos())) {
                    for (CtTableInfoRes ctTableInfoRes : ctBillLkDownRes.getCtTableInfos()) {
                        CtBFTable ctTable = new CtBFTable(
                                ctTableInfoRes.getTenantId(),
                                ctTableInfoRes.getAccountId(),
                                ctTableInfoRes.getMainEntityKey());
                        ctTableNameMap.put(ctTable, ctTableInfoRes.getName());
                    }
                }
                if (CollectionUtils.isNotEmpty(ctBFRows)) {
                    allRows.addAll(ctBFRows);
                }
            }
        }
        //实体名称
        for (CtBFRow ctBFRow : allRows) {
            // Same naming pass as in loadBillLinkDownRowsFull: remote names for the target side
            // first, then local metadata for blank sides in the current tenant and account.
            CtBFTable ctTable = new CtBFTable(
                    ctBFRow.getId().getTenantId(),
                    ctBFRow.getId().getAccountId(),
                    ctBFRow.getId().getMainEntityKey());
            if (MapUtils.isNotEmpty(ctTableNameMap) && ctTableNameMap.containsKey(ctTable)) {
                ctBFRow.getId().setMainEntityName(ctTableNameMap.get(ctTable));
            }
            if (StringUtils.isBlank(ctBFRow.getId().getMainEntityName())
                    && ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getId().setMainEntityName(name);
            }
            if (StringUtils.isBlank(ctBFRow.getSId().getMainEntityName())
                    && ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getSId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getSId().setMainEntityName(name);
            }
        }
        try {
            log.info("allRows:" + SerializationUtils.toJsonString(allRows));
        } catch (Exception e) {
            log.error(e);
        }
        return allRows;
    }

    /**
     * Builds rows straight from the dirty downstream link records that CtBillLinkService returns
     * for the given bills, with no remote call; when there are no records an empty list is
     * returned. Each record becomes one row whose SId comes from its source fields and whose Id
     * from its target fields.
     */
    private static List<CtBFRow> getCtBillLkDownDirtForApi(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds) {
        List<CtBFRow> ctBFRows = new ArrayList<>(8);
        CtLkDownQueryArgs args = new CtLkDownQueryArgs();
        args.setsTenantCode(sTenantCode);
        args.setsAccountId(sAccountId);
        args.setsEntityKey(entityNumber);
        args.setsBillIds(Arrays.asList(billIds));
        List<CtBillLk> ctBillLkList = CtBillLinkService.getCtDirtBillLkDown(args);
        if (CollectionUtils.isEmpty(ctBillLkList)) {
            return ctBFRows;
        }

        for (CtBillLk ctBillLk : ctBillLkList) {
            // Table id and bill id are each passed twice, so both id pairs of the row id hold the
            // same values.
            CtBFRowId sRowId = new CtBFRowId(
                    ctBillLk.getsTenantCode(),
                    ctBillLk.getsAccountId(),
                    ctBillLk.getSTableId(),
                    ctBillLk.getSBillId(),
                    ctBillLk.getSTableId(),
                    ctBillLk.getSBillId());
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            // A display name is set only for a side in the current request's tenant and account;
            // sides in other tenants get none here.
            if (sRowId.getTenantId().equals(RequestContext.get().getTenantId())
                    && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                sRowId.setMainEntityName(
                        EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            CtBFRowId rowId = new CtBFRowId(
                    ctBillLk.gettTenantCode(),
                    ctBillLk.gettAccountId(),
                    ctBillLk.getTTableId(),
                    ctBillLk.getTBillId(),
                    ctBillLk.getTTableId(),
                    ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if (rowId.getTenantId().equals(RequestContext.get().getTenantId())
                    && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                rowId.setMainEntityName(
                        EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            // One row per link record, so duplicate records give duplicate rows.
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBFRows.add(bfRow);
        }
        return ctBFRows;
    }

    /**
     * Builds the payload for a downstream query: dirty-only rows from local link records, or the
     * full local-plus-remote rows, plus table-name entries. Example: with onlyDirtTarget false for
     * bill [1001] of e1 in T1/A1, loadBillLinkDownRowsFull runs, so this tenant may in turn call
     * further tenants before answering.
     */
    public static CtBillLkDownRes loadBillLinkDownForApi(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds,
                                                         boolean onlyDirtTarget) {
        CtBillLkDownRes ctBillLkDownRes = new CtBillLkDownRes();
        List<CtBFRow> ctBFRows = null;
        if (onlyDirtTarget) {
            ctBFRows = getCtBillLkDownDirtForApi(sTenantCode, sAccountId, entityNumber, billIds);
        } else {
            ctBFRows = loadBillLinkDownRowsFull(sTenantCode, sAccountId, entityNumber, billIds);
        }
        ctBillLkDownRes.setCtBFRowList(ctBFRows);
        List<CtTableInfoRes> ctTableInfoResList = new ArrayList<>(16);
        // The first entry names the queried table itself, added only when its tenant and account
        // match the current context.
        addCtTableInfo(sTenantCode, sAccountId, entityNumber, ctTableInfoResList);
        Map<String, String> nameMap = new HashMap<>(16);
        // Adds at most one more entry: the first row whose target side is in the current tenant
        // and account supplies its table and name, and the now non-empty nameMap stops the loop.
        // When that row's entity is the queried one, the same table appears twice in the list.
        for (CtBFRow ctBFRow : ctBFRows) {
            if (MapUtils.isNotEmpty(nameMap)) {
                break;
            }
            if (ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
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
     * 单据实体信息和关联信息
     */
    public static CtBillLkUpRes loadBillLinkUpFullForApi(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
        // Upstream counterpart of loadBillLinkDownForApi with no dirty-only branch; the extra
        // entry here also requires the row's target entity to equal entityNumber, so when found it
        // names the queried entity in the current tenant and account.
        CtBillLkUpRes ctBillLkUpRes = new CtBillLkUpRes();
        List<CtBFRow> ctBFRows = loadBillLinkUpRowsFull(tTenantCode, tAccountId, entityNumber, billIds);
        ctBillLkUpRes.setCtBFRowList(ctBFRows);
        List<CtTableInfoRes> ctTableInfoResList = new ArrayList<>(16);
        addCtTableInfo(tTenantCode, tAccountId, entityNumber, ctTableInfoResList);
        Map<String, String> nameMap = new HashMap<>(16);
        for (CtBFRow ctBFRow : ctBFRows) {
            if (MapUtils.isNotEmpty(nameMap)) {
                break;
            }
            if (ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())
                    && ctBFRow.getId().getMainEntityKey().equals(entityNumber)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                nameMap.put(entityNumber, name);
                CtTableInfoRes ctTableInfoRes = new CtTableInfoRes();
                ctTableInfoRes.setTenantId(ctBFRow.getId().getTenantId());
                ctTableInfoRes.setAccountId(ctBFRow.getId().getAccountId());
                ctTableInfoRes.setMainEntityKey(ctBFRow.getId().getMainEntityKey());
                ctTableInfoRes.setName(name);
                ctTableInfoResList.add(ctTableInfoRes);
            }
        }
        ctBillLkUpRes.setCtTableInfos(ctTableInfoResList);
        return ctBillLkUpRes;
    }

    /**
     * Returns only table-name entries and no rows; the list stays empty when the tenant and
     * account differ from the current request.
     */
    public static CtBillLkUpRes getEntityNameForApi(String tTenantCode, String tAccountId, String entityNumber) {
        CtBillLkUpRes ctBillLkUpRes = new CtBillLkUpRes();
        List<CtTableInfoRes> ctTableInfoResList = new ArrayList<>(16);
        addCtTableInfo(tTenantCode, tAccountId, entityNumber, ctTableInfoResList);
        ctBillLkUpRes.setCtTableInfos(ctTableInfoResList);
        return ctBillLkUpRes;
    }

    /**
     * Upstream version of loadBillLinkDownRowsFull: starts from local upstream rows, collects both
     * ends of each row into ctBfRowMap with the same seeding and dedupe, and asks remote tenants
     * along upstream routes.
     */
    public static List<CtBFRow> loadBillLinkUpRowsFull(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        List<CtBFRow> allRows = service.loadCtBillLinkUpRows(tTenantCode, tAccountId, entityNumber, billIds, false);
        Map<CtBFTable, List<Long>> ctBfRowMap = new HashMap<>();
        CtBFTable ctBFTable = new CtBFTable(tTenantCode, tAccountId, entityNumber);
        Map<CtBFTable, String> ctTableNameMap = new HashMap<>();
        ctBfRowMap.put(ctBFTable, new ArrayList<>(Arrays.asList(billIds)));
        for (CtBFRow ctBFRow : allRows) {
            CtBFTable tCtBFTable = new CtBFTable(ctBFRow.getId().getTenantId(),
                    ctBFRow.getId().getAccountId(),
                    ctBFRow.getId().getMainEntityKey());
            CtBFTable sCtBFTable = new CtBFTable(ctBFRow.getSId().getTenantId(),
                    ctBFRow.getSId().getAccountId(),
                    ctBFRow.getSId().getMainEntityKey());
            if (ctBfRowMap.containsKey(tCtBFTable)) {
                List<Long> idList = ctBfRowMap.get(tCtBFTable);
                if (!idList.contains(ctBFRow.getId().getBillId())) {
                    idList.add(ctBFRow.getId().getBillId());
                    ctBfRowMap.put(tCtBFTable, idList);
                }
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getId().getBillId());
                ctBfRowMap.put(tCtBFTable, idList);
            }
            if (ctBfRowMap.containsKey(sCtBFTable)) {
                List<Long> idList = ctBfRowMap.get(sCtBFTable);
                if (!idList.contains(ctBFRow.getSId().getBillId())) {
                    idList.add(ctBFRow.getSId().getBillId());
                    ctBfRowMap.put(sCtBFTable, idList);
                }
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getSId().getBillId());
                ctBfRowMap.put(sCtBFTable, idList);
            }
        }
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            // Upstream routes come from one batch call; same-tenant-and-account routes are skipped
            // as in the downstream methods.
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getBillSyncRouteUpBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                //过滤租户内同账套的类型
                if (syncRoute.getStenantCode().equals(syncRoute.getTtenantCode()) && syncRoute.getsAccountId().equals(syncRoute.gettAccountId())) {
                    continue;
                }
                CtBFTable tCtBFTable = new CtBFTable(
                        syncRoute.getStenantCode(),
                        syncRoute.getsAccountId(),
                        syncRoute.getsEntityKey());
                List<Long> ids = ctBfRowMap.get(tCtBFTable);
                if (CollectionUtils.isEmpty(ids)) {
                    continue;
                }
                // The route's source tenant, account and entity fill the target-side fields of the
                // up-query, and the call goes to that same source tenant and account, the upstream
                // side. Example: a route from (T2, A9, e0) to (T1, A1, e1) posts the ids collected
                // for (T2, A9, e0) to T2/A9.
                CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
                ctLkUpQueryArgs.settTenantCode(syncRoute.getStenantCode());
                ctLkUpQueryArgs.settAccountId(syncRoute.getsAccountId());
                ctLkUpQueryArgs.settEntityKey(syncRoute.getsEntityKey());
                ctLkUpQueryArgs.settBillIds(ids);
                String result = CtBotpApiUtils.post(syncRoute.getStenantCode(), syncRoute.getsAccountId(),
                        CtApiUrlEnum.GETCTBILLLKUP, SerializationUtils.toJsonString(ctLkUpQueryArgs));
                // A blank reply skips the route without logging, unlike the downstream methods.
                if (StringUtils.isBlank(result)) {
                    continue;
                }
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                // The data node of the reply is re-serialised and parsed into CtBillLkUpRes; a
                // null result skips the route.
                CtBillLkUpRes ctBillLkUpRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtBillLkUpRes.class);
                if (ctBillLkUpRes == null) {
                    continue;
                }
                List<CtBFRow> ctBFRows = ctBillLkUpRes.getCtBFRowList();
                // Remote names are keyed by the table each CtTableInfoRes reports; a later reply
                // for the same table overwrites an earlier one.
                if (CollectionUtils.isNotEmpty(ctBillLkUpRes.getCtTableInfos())) {
                    for (CtTableInfoRes ctTableInfoRes : ctBillLkUpRes.getCtTableInfos()) {
                        CtBFTable ctTable = new CtBFTable(
                                ctTableInfoRes.getTenantId(),
                                ctTableInfoRes.getAccountId(),
                                ctTableInfoRes.getMainEntityKey());
                        ctTableNameMap.put(ctTable, ctTableInfoRes.getName());
                    }
                }
                if (CollectionUtils.isNotEmpty(ctBFRows)) {
                    allRows.addAll(ctBFRows);
                }
            }
        }
        try {
            log.info("上查返回实体信息：" + SerializationUtils.toJsonString(ctTableNameMap));
        } catch (Exception e) {
            log.error(e);
        }
        // Here remote names are applied to the source side, the upstream end; the target side is
        // named only from local metadata when it is in the current tenant and account.
        for (CtBFRow ctBFRow : allRows) {
            CtBFTable ctTable = new CtBFTable(
                    ctBFRow.getSId().getTenantId(),
                    ctBFRow.getSId().getAccountId(),
                    ctBFRow.getSId().getMainEntityKey());
            try {
                log.info("上查返回ctTable信息：" + SerializationUtils.toJsonString(ctTable));
            } catch (Exception e) {
                log.error(e);
            }
            if (MapUtils.isNotEmpty(ctTableNameMap) && ctTableNameMap.containsKey(ctTable)) {
                ctBFRow.getSId().setMainEntityName(ctTableNameMap.get(ctTable));
            }
            if (StringUtils.isBlank(ctBFRow.getId().getMainEntityName())
                    && ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getId().setMainEntityName(name);
            }
            if (StringUtils.isBlank(ctBFRow.getSId().getMainEntityName())
                    && ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getSId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getSId().setMainEntityName(name);
            }
        }
        return allRows;
    }

    /**
     * Dirty variant of the upstream query: rows come only from the local dirty lookup, and remote
     * tenants are contacted solely for display names of route source entities, never for rows.
     */
    public static List<CtBFRow> loadBillLinkUpRowsDirt(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        List<CtBFRow> allRows = service.loadCtBillLinkUpDirt(tTenantCode, tAccountId, entityNumber, billIds);
        Map<CtBFTable, List<Long>> ctBfRowMap = new HashMap<>();
        CtBFTable ctBFTable = new CtBFTable(tTenantCode, tAccountId, entityNumber);
        Map<CtBFTable, String> ctTableNameMap = new HashMap<>();
        ctBfRowMap.put(ctBFTable, new ArrayList<>(Arrays.asList(billIds)));
        for (CtBFRow ctBFRow : allRows) {
            CtBFTable tCtBFTable = new CtBFTable(ctBFRow.getId().getTenantId(),
                    ctBFRow.getId().getAccountId(),
                    ctBFRow.getId().getMainEntityKey());
            CtBFTable sCtBFTable = new CtBFTable(ctBFRow.getSId().getTenantId(),
                    ctBFRow.getSId().getAccountId(),
                    ctBFRow.getSId().getMainEntityKey());
            if (ctBfRowMap.containsKey(tCtBFTable)) {
                List<Long> idList = ctBfRowMap.get(tCtBFTable);
                if (!idList.contains(ctBFRow.getId().getBillId())) {
                    idList.add(ctBFRow.getId().getBillId());
                    ctBfRowMap.put(tCtBFTable, idList);
                }
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getId().getBillId());
                ctBfRowMap.put(tCtBFTable, idList);
            }
            if (ctBfRowMap.containsKey(sCtBFTable)) {
                List<Long> idList = ctBfRowMap.get(sCtBFTable);
                if (!idList.contains(ctBFRow.getSId().getBillId())) {
                    idList.add(ctBFRow.getSId().getBillId());
                    ctBfRowMap.put(sCtBFTable, idList);
                }
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getSId().getBillId());
                ctBfRowMap.put(sCtBFTable, idList);
            }
        }
        if (MapUtils.isNotEmpty(ctBfRowMap)) {
            List<SyncRoute> syncRoutes = CtBotpRouteManage.getBillSyncRouteUpBatch(ctBfRowMap);
            for (SyncRoute syncRoute : syncRoutes) {
                //过滤租户内同账套的类型
                if (syncRoute.getStenantCode().equals(syncRoute.getTtenantCode()) && syncRoute.getsAccountId().equals(syncRoute.gettAccountId())) {
                    continue;
                }
                CtBFTable tCtBFTable = new CtBFTable(
                        syncRoute.getStenantCode(),
                        syncRoute.getsAccountId(),
                        syncRoute.getsEntityKey());
                List<Long> ids = ctBfRowMap.get(tCtBFTable);
                if (CollectionUtils.isEmpty(ids)) {
                    continue;
                }
                // Asks the route's source tenant and account for the display name of the one
                // source entity of this route.
                CtGetEntityInfoReq ctGetEntityInfoReq = new CtGetEntityInfoReq();
                List<String> entityNumbers = new ArrayList<>(1);
                entityNumbers.add(syncRoute.getsEntityKey());
                ctGetEntityInfoReq.setEntityNumbers(entityNumbers);
                String result = CtBotpApiUtils.post(syncRoute.getStenantCode(), syncRoute.getsAccountId(),
                        CtApiUrlEnum.GETENTITYINFOS, SerializationUtils.toJsonString(ctGetEntityInfoReq));
                // A blank reply leaves that entity unnamed and moves to the next route.
                if (StringUtils.isBlank(result)) {
                    continue;
                }
                Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                CtGetEntityInfoRes ctGetEntityInfoRes = JSON.parseObject(JSON.toJSONString(openApiResult.get("data")), CtGetEntityInfoRes.class);
                // Names are keyed by the route's source tenant and account plus each returned
                // entity number; a null payload or empty list adds nothing.
                if (ctGetEntityInfoRes != null && CollectionUtils.isNotEmpty(ctGetEntityInfoRes.getCtEntityInfos())) {
                    for (CtEntityInfo ctEntityInfo : ctGetEntityInfoRes.getCtEntityInfos()) {
                        CtBFTable ctTable = new CtBFTable(
                                syncRoute.getStenantCode(),
                                syncRoute.getsAccountId(),
                                ctEntityInfo.getEntityNumber());
                        ctTableNameMap.put(ctTable, ctEntityInfo.getEntityName());
                    }
                }
            }
        }
        try {
            log.info("上查返回实体信息：" + SerializationUtils.toJsonString(ctTableNameMap));
        } catch (Exception e) {
            log.error(e);
        }
        // Same naming pass as loadBillLinkUpRowsFull: fetched names go to the source side, and
        // local metadata fills blank sides in the current tenant and account.
        for (CtBFRow ctBFRow : allRows) {
            CtBFTable ctTable = new CtBFTable(
                    ctBFRow.getSId().getTenantId(),
                    ctBFRow.getSId().getAccountId(),
                    ctBFRow.getSId().getMainEntityKey());
            try {
                log.info("上查返回ctTable信息：" + SerializationUtils.toJsonString(ctTable));
            } catch (Exception e) {
                log.error(e);
            }
            if (MapUtils.isNotEmpty(ctTableNameMap) && ctTableNameMap.containsKey(ctTable)) {
                ctBFRow.getSId().setMainEntityName(ctTableNameMap.get(ctTable));
            }
            if (StringUtils.isBlank(ctBFRow.getId().getMainEntityName())
                    && ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getId().setMainEntityName(name);
            }
            if (StringUtils.isBlank(ctBFRow.getSId().getMainEntityName())
                    && ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId())
                    && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctBFRow.getSId().getMainEntityKey());
                String name = mainEntityType.getDisplayName().getLocaleValue();
                ctBFRow.getSId().setMainEntityName(name);
            }
        }
        return allRows;
    }

    /**
     * 封装实体信息
     */
    private static void addCtTableInfo(String tenantCode, String accountId, String entityNumber, List<CtTableInfoRes> ctTableInfoResList) {
        // Appends an entry only when tenantCode and accountId equal the current request's tenant
        // and account, otherwise the list is left unchanged; both arguments must be non-null
        // because equals is called on them.
        CtTableInfoRes ctTableInfoRes = new CtTableInfoRes();
        ctTableInfoRes.setTenantId(tenantCode);
        ctTableInfoRes.setAccountId(accountId);
        ctTableInfoRes.setMainEntityKey(entityNumber);
        //当租户id和账套ID与当前上下文相等的时候获取实体名称
        if (tenantCode.equals(RequestContext.get().getTenantId())
                && accountId.equals(RequestContext.get().getAccountId())) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ctTableInfoRes.setName(mainEntityType.getDisplayName().getLocaleValue());
            ctTableInfoResList.add(ctTableInfoRes);
        }
    }
}
