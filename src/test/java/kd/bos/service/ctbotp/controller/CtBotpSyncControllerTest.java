/*
 * Exercises the cross-tenant sync controller end to end over a running host. The tests save source
 * and target bills, register sync routes and links through the /ctbotp API, and then check the
 * link tables and the answers of the upstream and downstream link queries, bill deletion and
 * sync-result lookup. Every expected success goes through ok, which fails the test unless the
 * answer's status is true. The tests share the tenant, account and entity keys in the constants,
 * and a link set row for the target entity that ensureLinkSet creates when it is missing. Each
 * test works on its own range of bill ids: 71/72, 73/74, 75/76 and 77/78.
 */
package kd.bos.service.ctbotp.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.apiparam.CtDeleteBillsArgs;
import kd.bos.entity.ctbotp.apiparam.CtEntityEntryInfo;
import kd.bos.entity.ctbotp.apiparam.CtEntryLkDownReq;
import kd.bos.entity.ctbotp.apiparam.CtEntryLkUpReq;
import kd.bos.entity.ctbotp.apiparam.CtLkDownQueryReq;
import kd.bos.entity.ctbotp.apiparam.CtQuerySyncResultReq;
import kd.bos.entity.ctbotp.apiparam.CtSyncRouteArgs;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtBillIdLink;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillTcLk;
import kd.bos.entity.ctbotp.link.CtLinkItem;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.service.ctbotp.synclog.CtBotpQueryRstService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Routes, links and their queries, bill deletion and sync results over the host's API. */
class CtBotpSyncControllerTest {

    /**
     * Tenant and account codes used on both sides of every route and link, so source and target
     * live on this host unless a test passes another target tenant to linkArgs.
     */
    private static final String T = "tenant1";
    private static final String A = "1";
    /**
     * Source and target entity keys; tableId reads their head and entry table ids from the cached
     * metadata under these keys.
     */
    private static final String SRC = "td_srcbill";
    private static final String TGT = "td_tgtbill";
    /**
     * Tracker table holding the entry (TC) links of the target; ensureLinkSet names it in the link
     * set and tcSourceRows reads it with plain SQL.
     */
    private static final String TC_TABLE = "t_td_tgtbill_tc";

    /**
     * baseUrl is called and its value discarded; every test posts to HostFixture's host, which
     * must be set up before the first request.
     */
    @BeforeAll
    static void startHost() {
        HostFixture.baseUrl();
    }

    /**
     * Head table id when key equals the entity, entry table id when key is an entry key; links
     * carry these ids and the tests compare them with query answers.
     */
    private static long tableId(String entity, String key) {
        return EntityMetadataCache.loadTableDefine(entity, key).getTableId();
    }

    /** A source bill with two entry rows (entryId, entryId + 1), saved through the host's /operate. */
    private static void saveSource(long id, long entryId) {
        // The second row's id is entryId + 1, so saveSource(710001, 710011) gives rows 710011 (qty
        // 5) and 710012 (qty 3), which the link tests call the first and second source rows.
        JSONObject row = new JSONObject(Map.of("id", id, "billno", "TD-S" + id,
                "olines", List.of(Map.of("id", entryId, "qty", 5), Map.of("id", entryId + 1, "qty", 3))));
        // The answer must list exactly this id in successPkIds; otherwise the assertion fails with
        // the whole answer as its message.
        JSONObject answer = JSON.parseObject(HostFixture.post("/operate/" + SRC + "/save", row));
        assertEquals(List.of(id), answer.getJSONArray("successPkIds").toJavaList(Long.class), answer.toJSONString());
    }

    /**
     * A target bill with two entry rows saved as the target tenant's save does it: the head link and
     * the entry link of the first row handed to the save operation as options.
     */
    private static void saveTarget(long id, long entryId, long sBillId, long sEntryId) {
        // Unlike saveSource, the target is built in memory and saved in-process with
        // SaveServiceHelper, which takes the OperateOption carrying the links.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(TGT));
        bill.set("id", id);
        bill.set("billno", "TD-T" + id);
        // Both rows get qty 5, but only the first row (entryId) is linked below, so the second row
        // has no entry link until a test adds one through addLinks.
        for (long rowId : new long[]{entryId, entryId + 1}) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("id", rowId);
            entry.set("qty", 5);
        }
        // Head link from bill sBillId of SRC to bill id of TGT, both in tenant T and account A,
        // with the head table ids of both entities.
        CtBillLk link = new CtBillLk();
        link.setsTenantCode(T);
        link.setsAccountId(A);
        link.setsEntityKey(SRC);
        link.setSTableId(tableId(SRC, SRC));
        link.setSBillId(sBillId);
        link.settTenantCode(T);
        link.settAccountId(A);
        link.settEntityKey(TGT);
        link.setTTableId(tableId(TGT, TGT));
        link.setTBillId(id);
        // Entry link from row sEntryId of the olines entry to row entryId of entryentity, carrying
        // the head and entry table ids of both sides.
        CtBillTcLk tc = new CtBillTcLk();
        tc.setsTenantCode(T);
        tc.setsAccountId(A);
        tc.setsEntityKey(SRC);
        tc.setsTableId(tableId(SRC, SRC));
        tc.setsLkEntityKey("olines");
        tc.setsLkTableId(tableId(SRC, "olines"));
        tc.setsBillId(sBillId);
        tc.setsId(sEntryId);
        tc.settTenantCode(T);
        tc.settAccountId(A);
        tc.settEntityKey(TGT);
        tc.settTableId(tableId(TGT, TGT));
        tc.settLkEntityKey("entryentity");
        tc.settLkTableId(tableId(TGT, "entryentity"));
        tc.settBillId(id);
        tc.settId(entryId);
        // The links travel as JSON strings of one-element lists; the tests afterwards find one row
        // in bos_ctbotp_billlk and one TC row for the target.
        OperateOption option = OperateOption.create();
        option.setVariableValue("opt_ctbotp_isctbotp", "true");
        option.setVariableValue("opt_ctbotp_billlks", JSON.toJSONString(List.of(link)));
        option.setVariableValue("opt_ctbotp_billlks_tc", JSON.toJSONString(List.of(tc)));
        OperationResult result = SaveServiceHelper.saveOperate(TGT, new DynamicObject[]{bill}, option);
        // A failed save fails the test with the serialized OperationResult as its message.
        assertTrue(result.isSuccess(), JSON.toJSONString(result));
    }

    /**
     * Route request for one source bill to one target bill between SRC and TGT in tenant T,
     * account A; the first test posts it twice and expects one entity route and one bill route.
     */
    private static CtSyncRouteArgs routeArgs(long sBillId, long tBillId) {
        CtSyncRouteArgs args = new CtSyncRouteArgs();
        args.setStenantCode(T);
        args.setsAccountId(A);
        args.setsEntityKey(SRC);
        args.setTtenantCode(T);
        args.settAccountId(A);
        args.settEntityKey(TGT);
        CtBillIdLink link = new CtBillIdLink();
        link.setsBillId(sBillId);
        link.settBillId(tBillId);
        args.setBillIdLinks(List.of(link));
        return args;
    }

    /**
     * Link request with one item, from row sId of bill sBillId in olines to row tId of bill
     * tBillId. With tTenant T the link is added on this host; td_t2 is a registered tenant and the
     * link is forwarded; an unregistered code gives a failed answer naming it. Only the target
     * entry table id is set, not a target entry key.
     */
    private static CtAddLinkArgs linkArgs(String tTenant, long sBillId, long sId, long tBillId, long tId) {
        CtAddLinkArgs args = new CtAddLinkArgs();
        args.setsTenantCode(T);
        args.setsAccountId(A);
        args.setsEntityKey(SRC);
        args.setsTableId(tableId(SRC, SRC));
        args.settTenantCode(tTenant);
        args.settAccountId(A);
        args.settEntityKey(TGT);
        args.settTableId(tableId(TGT, TGT));
        CtLinkItem item = new CtLinkItem();
        item.setsBillId(sBillId);
        item.setsId(sId);
        item.setsLkEntityKey("olines");
        item.setsLkTableId(tableId(SRC, "olines"));
        item.settBillId(tBillId);
        item.settId(tId);
        item.settLkTableId(tableId(TGT, "entryentity"));
        args.setCtLinkItems(List.of(item));
        return args;
    }

    /** The link set of the target bill: its entry links go to TC_TABLE. */
    private static synchronized void ensureLinkSet() {
        if (QueryServiceHelper.exists("ct_botp_linkset", new QFilter[]{new QFilter("entitynumber", "=", TGT)})) {
            return;
        }
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("ct_botp_linkset"));
        row.set("entitynumber", TGT);
        // The data JSON names TC_TABLE as the tracker table and maps the parent entry entryentity
        // to the link entity entryentity_lk.
        row.set("data", "{\"ctTrackerTable\":\"" + TC_TABLE + "\",\"items\":[{\"ctParentEntityKey\":\"entryentity\","
                + "\"ctLinkEntityKey\":\"entryentity_lk\"}]}");
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Posts body to the API path and asserts that status is true, with the path and the answer as
     * the failure message. It returns the whole answer so callers read data from it.
     */
    private static JSONObject ok(String path, Object body) {
        JSONObject answer = HostFixture.postApi(path, body);
        assertTrue(answer.getBooleanValue("status"), path + " " + answer.toJSONString());
        return answer;
    }

    /** Source row ids of the entry links (TC rows) of a target bill. */
    private static List<Long> tcSourceRows(long tBillId) {
        // Reads FSId on the sys route with a BIGINT parameter for the target bill id; the list is
        // empty when the bill has no entry links, as after deleteBills.
        return DB.query(new DBRoute("sys"), "SELECT FSId FROM " + TC_TABLE + " WHERE FTBillId = ?",
                new SqlParameter[]{new SqlParameter(Types.BIGINT, tBillId)}, rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
    }

    /**
     * Counts the rows of entity that match all filters by querying only the id field.
     */
    private static int count(String entity, QFilter... filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    @Test
    void routesAndLinksAreStoredAndAnswerTheLinkQueries() {
        ensureLinkSet();
        saveSource(710001L, 710011L);
        // entity and bill routes, each stored once
        ok("/ctbotp/addSyncRoute", routeArgs(710001L, 720001L));
        // The second identical call must not add a row: both counts below stay at 1.
        ok("/ctbotp/addSyncRoute", routeArgs(710001L, 720001L));
        assertEquals(1, count("bos_ctbotp_syncroute", new QFilter("sentitykey", "=", SRC), new QFilter("tentitykey", "=", TGT)));
        assertEquals(1, count("bos_ctbotp_billroute", new QFilter("sbillid", "=", 710001L), new QFilter("tbillid", "=", 720001L)));

        // The save stores the head link 710001 to 720001 and the entry link of the first row,
        // 710011 to 720011.
        saveTarget(720001L, 720011L, 710001L, 710011L);
        // the link of the second entry row, added here (the target tenant is this one)
        ok("/ctbotp/addLinks", linkArgs(T, 710001L, 710012L, 720001L, 720012L));
        // The TC rows of 720001 now hold source row 710011 from the save and 710012 from addLinks.
        assertEquals(List.of(710011L, 710012L), tcSourceRows(720001L));

        // direct downstream bill links, from the head link the save stored
        CtLkDownQueryArgs down = new CtLkDownQueryArgs();
        down.setsTenantCode(T);
        down.setsAccountId(A);
        down.setsEntityKey(SRC);
        down.setsBillIds(List.of(710001L));
        // data is an array of head links: one for bill 710001, whose sTableId is the source head
        // table id.
        JSONArray dirt = ok("/ctbotp/getCtDirtBillLkDown", down).getJSONArray("data");
        assertEquals(1, dirt.size(), dirt.toJSONString());
        assertEquals(720001L, dirt.getJSONObject(0).getLongValue("tBillId"));
        assertEquals(tableId(SRC, SRC), dirt.getJSONObject(0).getLongValue("sTableId"));

        // all downstream rows, with the names of the bills
        CtLkDownQueryReq downReq = JSON.parseObject(JSON.toJSONString(down), CtLkDownQueryReq.class);
        downReq.setOnlyDirtTarget(false);
        JSONObject billDown = ok("/ctbotp/getCtBillLkDown", downReq).getJSONObject("data");
        JSONArray rows = billDown.getJSONArray("ctBFRowList");
        assertEquals(1, rows.size(), billDown.toJSONString());
        assertEquals(720001L, rows.getJSONObject(0).getJSONObject("id").getLongValue("billId"));
        assertEquals(tableId(SRC, SRC), rows.getJSONObject(0).getJSONObject("sId").getLongValue("mainTableId"));
        // Index 1 of ctTableInfos is expected to describe the target entity, with the name TD
        // target bill.
        assertEquals("TD target bill", billDown.getJSONArray("ctTableInfos").getJSONObject(1).getString("name"));

        // downstream entry rows of the second source row: the row addLinks made
        CtEntryLkDownReq entryDown = new CtEntryLkDownReq();
        entryDown.setsTenantCode(T);
        entryDown.setsAccountId(A);
        // CtEntityEntryInfo takes entity key, entry key, bill ids and entry row ids. Only row
        // 710012 is asked, so only 720012, the row addLinks linked, answers.
        entryDown.setCtEntityEntryInfos(List.of(new CtEntityEntryInfo(SRC, "olines", List.of(710001L), List.of(710012L))));
        rows = ok("/ctbotp/getCtEntryLkDown", entryDown).getJSONObject("data").getJSONArray("ctBFRowList");
        assertEquals(1, rows.size(), rows.toJSONString());
        assertEquals(720012L, rows.getJSONObject(0).getJSONObject("id").getLongValue("entryId"));

        // upstream entry rows of both target rows
        CtEntryLkUpReq entryUp = new CtEntryLkUpReq();
        entryUp.settTenantCode(T);
        entryUp.settAccountId(A);
        entryUp.settEntityKey(TGT);
        // Both target rows are asked: 720011 answers with 710011 from the save's entry link, and
        // 720012 with 710012 from addLinks. The first answered row must be 710011.
        entryUp.setCtEntityEntryInfos(List.of(new CtEntityEntryInfo(TGT, "entryentity", List.of(720001L), List.of(720011L, 720012L))));
        rows = ok("/ctbotp/getCtEntryLkUp", entryUp).getJSONObject("data").getJSONArray("ctBFRowList");
        assertEquals(2, rows.size(), rows.toJSONString());
        assertEquals(710011L, rows.getJSONObject(0).getJSONObject("sId").getLongValue("entryId"));

        // upstream bill rows
        CtLkUpQueryArgs up = new CtLkUpQueryArgs();
        up.settTenantCode(T);
        up.settAccountId(A);
        up.settEntityKey(TGT);
        up.settBillIds(List.of(720001L));
        // The upstream head link of 720001 leads back to source bill 710001.
        rows = ok("/ctbotp/getCtBillLkUp", up).getJSONObject("data").getJSONArray("ctBFRowList");
        assertEquals(1, rows.size(), rows.toJSONString());
        assertEquals(710001L, rows.getJSONObject(0).getJSONObject("sId").getLongValue("billId"));
    }

    @Test
    void deleteBillsDeletesTheBillsAndTheirLinks() {
        ensureLinkSet();
        saveSource(730001L, 730011L);
        ok("/ctbotp/addSyncRoute", routeArgs(730001L, 740001L));
        saveTarget(740001L, 740011L, 730001L, 730011L);
        // After the save there is one head link and one TC row (source row 730011) for target
        // 740001.
        assertEquals(1, count("bos_ctbotp_billlk", new QFilter("tbillid", "=", 740001L)));
        assertEquals(List.of(730011L), tcSourceRows(740001L));

        CtDeleteBillsArgs args = new CtDeleteBillsArgs();
        args.setEntityKey(TGT);
        // 749999 was never saved, so the answer lists only 740001, the bill actually deleted.
        args.settBillIds(List.of(740001L, 749999L));
        JSONArray deleted = ok("/ctbotp/deleteBills", args).getJSONArray("data");
        assertEquals(List.of(740001L), deleted.toJavaList(Long.class));
        // The bill, its head link and its TC rows must all be gone.
        assertEquals(0, count(TGT, new QFilter("id", "=", 740001L)));
        assertEquals(0, count("bos_ctbotp_billlk", new QFilter("tbillid", "=", 740001L)));
        assertEquals(List.of(), tcSourceRows(740001L));
    }

    @Test
    void querySyncResultAnswersTargetLogsAndRefreshesSourceLogs() {
        // Target-side log with final status S, target bill 760001, its number and desc_tag saved;
        // the source-side log below shares uniquekey td_uk1 and is still in status A.
        DynamicObject tLog = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_ctbotp_tsynclog"));
        tLog.set("id", 750001L);
        tLog.set("uniquekey", "td_uk1");
        tLog.set("status", "S");
        tLog.set("tbillid", 760001L);
        tLog.set("tbillno", "TD-T760001");
        tLog.set("desc_tag", "saved");
        SaveServiceHelper.save(new DynamicObject[]{tLog});
        DynamicObject sLog = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_ctbotp_ssynclog"));
        sLog.set("id", 750002L);
        sLog.set("uniquekey", "td_uk1");
        sLog.set("status", "A");
        sLog.set("ttenantcode", T);
        sLog.set("tAccountId", A);
        SaveServiceHelper.save(new DynamicObject[]{sLog});

        CtQuerySyncResultReq req = new CtQuerySyncResultReq();
        // td_nokey has no log, so one result item comes back, for td_uk1, carrying the target
        // log's status and bill number.
        req.setUniqueKeys(List.of("td_uk1", "td_nokey"));
        JSONArray items = ok("/ctbotp/querySyncResult", req).getJSONObject("data").getJSONArray("ctSyncResultItems");
        assertEquals(1, items.size(), items.toJSONString());
        assertEquals("S", items.getJSONObject(0).getString("status"));
        assertEquals("TD-T760001", items.getJSONObject(0).getString("tbillNo"));

        // A SyncLog matching the saved source row. After updateCtSSyncLogResult the row must hold
        // the target log's status S, bill id, bill number and desc_tag, and an updatestatuscount
        // of 1.
        SyncLog log = new SyncLog();
        log.setId(750002L);
        log.setUniqueKey("td_uk1");
        log.setTtenantCode(T);
        log.settAccountId(A);
        log.setStatus("A");
        CtBotpQueryRstService.updateCtSSyncLogResult(List.of(log));
        DynamicObject row = QueryServiceHelper.queryOne("bos_ctbotp_ssynclog", "status,tbillid,tbillno,desc_tag,updatestatuscount",
                new QFilter[]{new QFilter("id", "=", 750002L)});
        assertEquals("S", row.getString("status"));
        assertEquals(760001L, row.getLong("tbillid"));
        assertEquals("TD-T760001", row.getString("tbillno"));
        assertEquals("saved", row.getString("desc_tag"));
        assertEquals(1, row.getInt("updatestatuscount"));
    }

    @Test
    void addLinksForwardsToAnotherTargetTenantAndBadRequestsFail() {
        // tenant td_t2 is a row of the tenant table that points back at this host
        ensureLinkSet();
        DynamicObject tenant = new DynamicObject(EntityMetadataCache.getDataEntityType("ctsy_tenant"));
        tenant.set("name", "TD tenant 2");
        tenant.set("tenantid", "td_t2");
        tenant.set("accountid", A);
        tenant.set("tenanttype", "2");
        tenant.set("enable", "0");
        tenant.set("serverip", "http://localhost");
        // System.getProperty returns null when ctbotp.port is not set.
        tenant.set("serverport", System.getProperty("ctbotp.port"));
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        // Forwarded to td_t2, the link still shows up as a TC row in this host's TC_TABLE, and an
        // entity route from SRC to td_t2 is recorded.
        ok("/ctbotp/addLinks", linkArgs("td_t2", 770001L, 770011L, 780001L, 780011L));
        assertEquals(List.of(770011L), tcSourceRows(780001L));
        assertEquals(1, count("bos_ctbotp_syncroute", new QFilter("sentitykey", "=", SRC),
                new QFilter("ttenantcode", "=", "td_t2")));
        // the link added there, without a bill link, answers the down queries of the source rows and the up query of the target entry
        CtEntryLkDownReq entryDown = new CtEntryLkDownReq();
        entryDown.setsTenantCode(T);
        entryDown.setsAccountId(A);
        entryDown.setCtEntityEntryInfos(List.of(new CtEntityEntryInfo(SRC, "olines", List.of(770001L), List.of(770011L))));
        JSONArray rows = ok("/ctbotp/getCtEntryLkDown", entryDown).getJSONObject("data").getJSONArray("ctBFRowList");
        // No bill link was saved for 770001, so the only downstream row is 780011 from the
        // forwarded entry link.
        assertEquals(List.of(780011L), rows.stream().map(r -> ((JSONObject) r).getJSONObject("id").getLong("entryId")).toList());
        CtLkDownQueryReq billDown = new CtLkDownQueryReq();
        billDown.setsTenantCode(T);
        billDown.setsAccountId(A);
        billDown.setsEntityKey(SRC);
        billDown.setsBillIds(List.of(770001L));
        billDown.setOnlyDirtTarget(false);
        rows = ok("/ctbotp/getCtBillLkDown", billDown).getJSONObject("data").getJSONArray("ctBFRowList");
        // The bill-level down query also finds target 780001 through that entry link alone.
        assertEquals(List.of(780001L), rows.stream().map(r -> ((JSONObject) r).getJSONObject("id").getLong("billId")).toList());
        CtEntryLkUpReq entryUp = new CtEntryLkUpReq();
        entryUp.settTenantCode("td_t2");
        entryUp.settAccountId(A);
        entryUp.settEntityKey(TGT);
        entryUp.setCtEntityEntryInfos(List.of(new CtEntityEntryInfo(TGT, "entryentity", List.of(780001L), List.of(780011L))));
        rows = ok("/ctbotp/getCtEntryLkUp", entryUp).getJSONObject("data").getJSONArray("ctBFRowList");
        // The up query names tenant td_t2 and returns source row 770011.
        assertEquals(List.of(770011L), rows.stream().map(r -> ((JSONObject) r).getJSONObject("sId").getLong("entryId")).toList());

        // An empty JSON body must be answered with status false.
        JSONObject empty = HostFixture.postApi("/ctbotp/addLinks", "{}");
        assertFalse(empty.getBooleanValue("status"), empty.toJSONString());
        // Unknown target tenant: the answer fails, and its message must contain the tenant code.
        JSONObject forward = HostFixture.postApi("/ctbotp/addLinks", linkArgs("td_nosuchtenant", 1L, 2L, 3L, 4L));
        assertFalse(forward.getBooleanValue("status"), forward.toJSONString());
        assertTrue(forward.getString("message").contains("td_nosuchtenant"), forward.toJSONString());

        CtLkDownQueryArgs down = new CtLkDownQueryArgs();
        down.setsTenantCode(T);
        down.setsAccountId(A);
        down.setsEntityKey(SRC);
        down.setsBillIds(List.of(799999L));
        // Bill 799999 has no links; the answer still has status true and an empty data array.
        assertEquals(0, ok("/ctbotp/getCtDirtBillLkDown", down).getJSONArray("data").size());
        // empty requests: an error answer, not a crash
        for (String path : List.of("/ctbotp/getCtBillLkDown", "/ctbotp/getCtBillLkUp", "/ctbotp/getCtEntryLkDown",
                "/ctbotp/getCtEntryLkUp", "/ctbotp/deleteBills")) {
            JSONObject answer = HostFixture.postApi(path, "{}");
            assertFalse(answer.getBooleanValue("status"), path + " " + answer.toJSONString());
        }
        // An empty uniqueKeys list gets status true and no items, unlike the empty bodies above,
        // which fail.
        assertEquals(0, ok("/ctbotp/querySyncResult", "{\"uniqueKeys\": []}").getJSONObject("data")
                .getJSONArray("ctSyncResultItems").size());
    }
}
