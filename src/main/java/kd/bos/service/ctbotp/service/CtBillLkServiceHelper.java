/*
 * Finds cross-tenant bill links in both directions, builds link-tree nodes for whole bills and for
 * entry rows, and reports whether given bills have any links. Downstream "dirt" links come from
 * remote calls, one per distinct target tenant and account that the sync routes name. Upstream
 * "dirt" links are read through CtBillLinkService and copied into response objects. The node
 * loaders all follow one order: log the arguments, load rows with either the dirt query or the
 * full query depending on a flag, then pass the rows to the link tree builder of a new
 * CtBusinessFlowDataService. The only state shared between the static methods is the logger.
 */
package kd.bos.service.ctbotp.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctbotp.CtBusinessFlowDataService;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.link.CtQueryMirrorBillArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;
import kd.bos.service.ctbotp.utils.BeanCopyUtils;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;

public class CtBillLkServiceHelper {

    /**
     * Shared by every static method; named with a plain string rather than the class.
     */
    private static Log log = LogFactory.getLog("CtBillLkServiceHelper");

    /**
     * Resource project name passed to ResManager.loadKDString when it resolves the localized log
     * prefixes.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";

    /**
     * Uses the same tenant, account, entity key and bill ids twice: once as the source side of a
     * downstream query and once as the target side of an upstream query. The result holds
     * downstream links first, then upstream links, reduced to those where the source or the target
     * sync model equals "1". Only the downstream half makes remote calls.
     */
    public static List<CtBillLkRes> getDirtMirrorBill(CtQueryMirrorBillArgs args) {
        List<CtBillLkRes> mirrorBill = new ArrayList<>(16);

        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(args.getTenantCode());
        ctLkDownQueryArgs.setsAccountId(args.getAccountId());
        ctLkDownQueryArgs.setsEntityKey(args.getEntityKey());
        ctLkDownQueryArgs.setsBillIds(args.getBillIds());
        // This can post once per distinct target tenant and account found in the sync routes, so
        // its cost grows with the number of routes.
        List<CtBillLkRes> billLkDowns = getDirtBillLkDown(ctLkDownQueryArgs);
        if (billLkDowns.size() > 0) {
            mirrorBill.addAll(billLkDowns);
        }

        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(args.getTenantCode());
        ctLkUpQueryArgs.settAccountId(args.getAccountId());
        ctLkUpQueryArgs.settEntityKey(args.getEntityKey());
        ctLkUpQueryArgs.settBillIds(args.getBillIds());
        List<CtBillLkRes> billLkUps = getDirtBillLkUp(ctLkUpQueryArgs);
        if (billLkUps.size() > 0) {
            mirrorBill.addAll(billLkUps);
        }

        // 仅保留任一端同步模式为 "1" 的链接
        mirrorBill = mirrorBill
            .stream()
            .filter(bill -> bill.getsSyncModel().equals("1")
                || bill.gettSyncModel().equals("1"))
            .collect(Collectors.toList());

        return mirrorBill;
    }

    /**
     * Fetches the sync routes for the source bills and posts the whole query to the
     * GETCTDIRTBILLLKDOWN API of each distinct target tenant and account. It then gathers every
     * returned link into one list. If there are no routes, no call is made and the list is empty.
     */
    public static List<CtBillLkRes> getDirtBillLkDown(CtLkDownQueryArgs ctLkDownQueryArgs) {
        List<CtBillLkRes> ctBillLks = new ArrayList<>(16);
        List<SyncRoute> syncRoutes = CtBotpRouteManage.getBillSyncRouteDown(
            ctLkDownQueryArgs.getsTenantCode(),
            ctLkDownQueryArgs.getsAccountId(),
            ctLkDownQueryArgs.getsEntityKey(),
            ctLkDownQueryArgs.getsBillIds());
        // 每个目标租户+账套只请求一次
        Set<String> hasRequestSyncRouteSet = new HashSet<>(16);
        for (SyncRoute syncRoute : syncRoutes) {
            // Dedup key is the target tenant code and account id joined with no separator. For
            // example, three routes that all point at one tenant and account produce a single
            // request.
            String uniKey = syncRoute.getTtenantCode() + syncRoute.gettAccountId();
            if (hasRequestSyncRouteSet.contains(uniKey)) {
                continue;
            }
            hasRequestSyncRouteSet.add(uniKey);
            // The same serialized arguments, holding all requested source bill ids, go to every
            // target. They are not narrowed to the bills of this route.
            String result = CtBotpApiUtils.post(syncRoute.getTtenantCode(),
                syncRoute.gettAccountId(),
                CtApiUrlEnum.GETCTDIRTBILLLKDOWN,
                SerializationUtils.toJsonString(ctLkDownQueryArgs));
            // The response is parsed as an untyped map. Its "data" value is then written back to
            // JSON and parsed again as a CtBillLkRes list, because the map only gives a raw
            // object.
            Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result,
                Map.class);
            List<CtBillLkRes> itCtBillLks = SerializationUtils.fromJsonStringToList(
                SerializationUtils.toJsonString(openApiResult.get("data")), CtBillLkRes.class);
            ctBillLks.addAll(itCtBillLks);
        }

        return ctBillLks;
    }


    /**
     * Upstream dirt links are read through CtBillLinkService with no remote post. BeanCopyUtils
     * converts each CtBillLk into a CtBillLkRes, and the result keeps the order of the lookup.
     */
    public static List<CtBillLkRes> getDirtBillLkUp(CtLkUpQueryArgs ctLkUpQueryArgs) {
        List<CtBillLkRes> ctBillLkResList = new ArrayList<>(16);
        List<CtBillLk> ctBillLkList = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
        for (CtBillLk ctBillLk : ctBillLkList) {
            CtBillLkRes ctBillLkRes = BeanCopyUtils.toCtBillLkRes(ctBillLk);
            ctBillLkResList.add(ctBillLkRes);
        }
        return ctBillLkResList;
    }

    /**
     * Builds upstream nodes for whole target bills, returned as a map keyed by Long. With
     * onlyDirtSource set, rows come from the dirt query; otherwise they come from the full query.
     */
    public static Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(
        String tTenantCode,
        String tAccountId,
        String entityNumber,
        Long[] billIds,
        boolean onlyDirtSource) {
        // Any failure while resolving the prefix or serializing the ids is only logged, so the
        // lookup itself still runs.
        try {
            String upLoodParam = ResManager.loadKDString("上查接口参数",
                "CtBillLkServiceHelper_0",
                BOS_MSERVICE_BOTP,
                new Object[0]);
            StringBuilder args = new StringBuilder();
            args.append(upLoodParam)
                .append("tTenantCode:")
                .append(tTenantCode)
                .append(",tAccountId:")
                .append(tAccountId)
                .append(",entityNumber:")
                .append(entityNumber)
                .append(",billIds:")
                .append(JSON.toJSONString(billIds));
            log.info(args.toString());
        }
        catch (Exception e) {
            log.error(e);
        }
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();

        // This empty list is replaced in both branches below.
        List<CtBFRow> allRows = new ArrayList<>();

        if (onlyDirtSource) {
            allRows = CtBillLkQueryService.loadBillLinkUpRowsDirt(tTenantCode,
                tAccountId, entityNumber, billIds);
        }
        else {
            allRows = CtBillLkQueryService.loadBillLinkUpRowsFull(tTenantCode,
                tAccountId, entityNumber, billIds);
        }
        log.info("before build:" + SerializationUtils.toJsonString(allRows));
        // The builder gets the original bill ids together with the loaded rows, so it can map rows
        // back to the requested bills.
        Map<Long, CtBFRowLinkUpNode> ctBFRowLinkUpNodeMap = service
            .getLinkTreeBuilder()
            .buildBillLinkUpNodes(tTenantCode, tAccountId, entityNumber, billIds,
                allRows);
        // The result is logged inside its own try, so a serialization failure here cannot stop the
        // built map from being returned.
        try {
            log.info("uplook result ctBFRowLinkUpNodeMap：" + SerializationUtils
                .toJsonString(ctBFRowLinkUpNodeMap));
        }
        catch (Exception e) {
            log.error(e);
        }
        return ctBFRowLinkUpNodeMap;
    }

    /**
     * Mirrors loadBillLinkUpNodes from the source side. The flag onlyDirtTarget picks the dirt or
     * the full downstream query, and the result is a map of downstream nodes keyed by Long.
     */
    public static Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(
        String sTenantCode,
        String sAccountId,
        String entityNumber,
        Long[] billIds,
        boolean onlyDirtTarget) {

        try {
            String downLoodParam = ResManager.loadKDString("下查接口参数",
                "CtBillLkServiceHelper_1",
                BOS_MSERVICE_BOTP,
                new Object[0]);
            StringBuilder args = new StringBuilder();
            args.append(downLoodParam)
                .append("sTenantCode:")
                .append(sTenantCode)
                .append(",sAccountId:")
                .append(sAccountId)
                .append(",entityNumber:")
                .append(entityNumber)
                .append(",billIds:")
                .append(JSON.toJSONString(billIds));
            log.info(args.toString());
        }
        catch (Exception e) {
            log.error(e);
        }

        List<CtBFRow> ctBFRows = new ArrayList<>();
        if (onlyDirtTarget) {
            ctBFRows = CtBillLkQueryService.loadBillLinkDownDirt(sTenantCode,
                sAccountId, entityNumber, billIds);
        }
        else {
            ctBFRows = CtBillLkQueryService
                .loadBillLinkDownRowsFull(sTenantCode, sAccountId, entityNumber,
                    billIds);
        }
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        log.info("before build:" + SerializationUtils.toJsonString(ctBFRows));
        Map<Long, CtBFRowLinkDownNode> ctBFRowLinkDownNodeMap = service
            .getLinkTreeBuilder()
            .buildBillLinkDownNodes(sTenantCode, sAccountId, entityNumber, billIds,
                ctBFRows);
        try {
            log.info("downlook result ctBFRowLinkDownNodeMap：" + SerializationUtils
                .toJsonString(ctBFRowLinkDownNodeMap));
        }
        catch (Exception e) {
            log.error(e);
        }
        return ctBFRowLinkDownNodeMap;
    }

    /**
     * Works like the bill-level upstream lookup, but for entry rows. Note that the dirt or full
     * choice reads isOnlyDirtTarget even in this upstream direction. The result is a list, not a
     * map.
     */
    public static List<CtBFRowLinkUpNode> loadEntryLinkUpNodes(
        CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs) {

        try {
            String upLoodParam = ResManager.loadKDString("上查接口参数",
                "CtBillLkServiceHelper_0",
                BOS_MSERVICE_BOTP,
                new Object[0]);
            StringBuilder args = new StringBuilder();
            args.append(upLoodParam)
                .append("arrg:")
                .append(JSON.toJSONString(ctEntryLkUpQueryArgs));
            log.info(args.toString());
        }
        catch (Exception e) {
            log.error(e);
        }
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();

        List<CtBFRow> allRows = new ArrayList<>();
        if (ctEntryLkUpQueryArgs.isOnlyDirtTarget()) {
            allRows = CtEntryLkQueryService
                .loadEntryLinkUpRowsDirt(ctEntryLkUpQueryArgs);
        }
        else {
            allRows = CtEntryLkQueryService
                .loadEntryLinkUpRowsFull(ctEntryLkUpQueryArgs);
        }

        log.info("before build:" + SerializationUtils.toJsonString(allRows));
        // Resolves the target main entity and entry key into a table definition. The builder needs
        // that table id to tell which entry table the entry ids belong to.
        TableDefine tableDefine = EntityMetadataCache
            .loadTableDefine(ctEntryLkUpQueryArgs.gettMainEntityKey(),
                ctEntryLkUpQueryArgs.gettEntryKey());
        List<CtBFRowLinkUpNode> ctBFRowLinkUpNodes = service
            .getLinkTreeBuilder()
            .buildLinkUpNodes(ctEntryLkUpQueryArgs.gettTenantCode(),
                ctEntryLkUpQueryArgs.gettAccountId(), allRows, tableDefine.getTableId(),
                ctEntryLkUpQueryArgs.gettEntryIds()
                    .toArray(new Long[0]));

        try {
            log.info("uplook result ctBFRowLinkUpNodeMap：" + SerializationUtils
                .toJsonString(ctBFRowLinkUpNodes));
        }
        catch (Exception e) {
            log.error(e);
        }
        return ctBFRowLinkUpNodes;
    }

    /**
     * Downstream counterpart of loadEntryLinkUpNodes. Unlike the upstream case, it passes the
     * source main entity key and entry key straight to the builder instead of a table id.
     */
    public static List<CtBFRowLinkDownNode> loadEntryLinkDownNodes(
        CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {

        try {
            String downLoodParam = ResManager.loadKDString("下查接口参数",
                "CtBillLkServiceHelper_1",
                BOS_MSERVICE_BOTP,
                new Object[0]);
            StringBuilder args = new StringBuilder();
            args.append(downLoodParam)
                .append("args:")
                .append(SerializationUtils.toJsonString(ctEntryLkDownQueryArgs));
            log.info(args.toString());
        }
        catch (Exception e) {
            log.error(e);
        }

        List<CtBFRow> ctBFRows = new ArrayList<>();
        if (ctEntryLkDownQueryArgs.isOnlyDirtTarget()) {
            ctBFRows = CtEntryLkQueryService.loadEntryLinkDownDirt(ctEntryLkDownQueryArgs);
        }
        else {
            ctBFRows =
                CtEntryLkQueryService.loadEntryLinkDownRowsFull(ctEntryLkDownQueryArgs);
        }
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        log.info("before build:" + SerializationUtils.toJsonString(ctBFRows));
        List<CtBFRowLinkDownNode> ctBFRowLinkDownNodeMap = service
            .getLinkTreeBuilder()
            .buildLinkDownNodes(ctEntryLkDownQueryArgs.getsTenantCode(),
                ctEntryLkDownQueryArgs.getsAccountId(),
                ctEntryLkDownQueryArgs.getsMainEntityKey(),
                ctEntryLkDownQueryArgs.getsEntryKey(),
                ctEntryLkDownQueryArgs.getsEntryIds().toArray(new Long[0]), ctBFRows);
        try {
            log.info("downlook result ctBFRowLinkDownNodeMap：" + SerializationUtils
                .toJsonString(ctBFRowLinkDownNodeMap));
        }
        catch (Exception e) {
            log.error(e);
        }
        return ctBFRowLinkDownNodeMap;
    }

    /**
     * Adding links is entirely delegated to CtBillLkBusinessService.
     */
    public static void addCtBillLinks(CtAddLinkArgs ctAddLinkArgs){
        CtBillLkBusinessService.addCtBillLinks(ctAddLinkArgs);
    }


    /**
     * 判断单据是否有上查链接
     *
     * @return key: tBillId val: 是否有上游链接
     */
    public static Map<Long, Boolean> hasCtBillLksUp(
        String tTenantCode,
        String tAccountId,
        String tEntitykey,
        List<Long> pkIds) {

        // pkIds.size() is called first, so pkIds must not be null. Every requested id is seeded
        // with FALSE, so bills without links still appear in the map, and duplicate ids collapse
        // into one key.
        Map<Long, Boolean> resultMap = new HashMap<>(pkIds.size());

        for (Long pkId : pkIds) {
            resultMap.put(pkId, Boolean.FALSE);
        }

        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(tTenantCode);
        ctLkUpQueryArgs.settAccountId(tAccountId);
        ctLkUpQueryArgs.settEntityKey(tEntitykey);
        ctLkUpQueryArgs.settBillIds(pkIds);
        List<CtBillLkRes> ctDirtBillLkUp = getDirtBillLkUp(ctLkUpQueryArgs);

        // Each link sets its target bill id to TRUE. For example, ids [1, 2] with one link whose
        // tBillId is 2 give {1=false, 2=true}.
        for (CtBillLkRes ctBillLk : ctDirtBillLkUp) {
            resultMap.put(ctBillLk.gettBillId(), Boolean.TRUE);
        }
        return resultMap;
    }

    /**
     * Downstream counterpart of hasCtBillLksUp. It seeds every id with FALSE and then marks each
     * link's source bill id TRUE. Because it goes through getDirtBillLkDown, it can make one
     * remote post per target tenant and account.
     */
    public static Map<Long, Boolean> hasCtBillLksDown(
        String sTenantCode,
        String sAccountId,
        String sEntitykey,
        List<Long> pkIds) {

        Map<Long, Boolean> resultMap = new HashMap<>(pkIds.size());

        for (Long pkId : pkIds) {
            resultMap.put(pkId, Boolean.FALSE);
        }

        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(sTenantCode);
        ctLkDownQueryArgs.setsAccountId(sAccountId);
        ctLkDownQueryArgs.setsEntityKey(sEntitykey);
        ctLkDownQueryArgs.setsBillIds(pkIds);
        List<CtBillLkRes> ctDirtBillLkDown = getDirtBillLkDown(ctLkDownQueryArgs);

        for (CtBillLkRes ctBillLk : ctDirtBillLkDown) {
            resultMap.put(ctBillLk.getsBillId(), Boolean.TRUE);
        }
        return resultMap;
    }

}
