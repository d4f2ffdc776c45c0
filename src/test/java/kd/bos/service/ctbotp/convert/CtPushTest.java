/*
 * Tests forward ctPush from tp_srcbill to tp_tgtbill on a single host. setUp saves a material,
 * registers the target link set with its TC table and a second table, and publishes RULE_ID. That
 * rule maps a formula, a value chosen by condition, a head sum and sub-entry lots, and it has a
 * run condition and a line filter. Each test saves source bills through the host, pushes them with
 * arguments from pushArgs, and checks the JSON result and the bills read back. Links, routes and
 * TC rows are counted by direct SQL through count, and the sync log and the downstream-link API
 * are checked too. The static push helper reruns one push of a single-line bill.
 */
package kd.bos.service.ctbotp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.service.ctbotp.HostFixture.field;

import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/** Forward push on one host that plays source, group and target tenant. */
public class CtPushTest {

    private static final long MATERIAL_ID = 7_300_000_001L;
    private static final long SRC_ID = 7_300_000_101L;
    /**
     * Line ids of the main source bill. The first line's sub-rows are derived as SRC_ENTRY_1 + 10
     * and + 20.
     */
    private static final long SRC_ENTRY_1 = 7_300_000_201L;
    private static final long SRC_ENTRY_2 = 7_300_000_202L;
    private static final long LINKSET_ID = 7_300_000_301L;
    private static final String RULE_ID = "tp_rule_push";

    /**
     * Each argument becomes one selectedRows entry. Calling it with no ids gives an empty
     * selection, which the first test uses to get the empty-selection refusal. ruleId defaults to
     * RULE_ID and callers overwrite it.
     */
    private static JSONObject pushArgs(Object... billIds) {
        JSONArray rows = new JSONArray();
        for (Object id : billIds) {
            rows.add(Map.of("primaryKeyValue", id));
        }
        JSONObject args = new JSONObject();
        args.put("sourceEntityNumber", "tp_srcbill");
        args.put("targetEntityNumber", "tp_tgtbill");
        args.put("ruleId", RULE_ID);
        args.put("syncType", "0");
        args.put("selectedRows", rows);
        return args;
    }

    /**
     * Appends the given table and condition to select count(*) and binds id as a BIGINT on the
     * meta route. Returns -1 if the query yields no row.
     */
    public static long count(String where, long id) {
        return DB.query(DBRoute.meta, "select count(*) from " + where,
                new SqlParameter[]{new SqlParameter(":id", Types.BIGINT, id)}, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    /** Publishes a rule from tp_srcbill to tp_tgtbill; extra keys (mirror flags) are merged in. */
    private static void syncRule(String ruleId, Map<String, Object> extra) {
        JSONObject rule = HostFixture.rule(ruleId, "tp_srcbill", "tp_tgtbill");
        // amount has no source field; it is computed from qty * 3 + 1, so qty 5 gives 16 and qty 7
        // gives 22.
        JSONObject amount = field("amount", "DecimalProp", null, "billhead|entryentity");
        amount.putAll(Map.of("ctFieldConvertType", "Formula", "formula", Map.of("expression", "qty * 3 + 1")));
        JSONObject size = field("size", "TextProp", null, "billhead|entryentity");
        // The first matching item wins. qty 7 with note "second" meets qty > 6 and note <> 'x' and
        // gets 'big'; qty 5 falls to the Others item and gets 'small'.
        size.putAll(Map.of("ctFieldConvertType", "ByCondition", "valByConditions", Map.of("items", List.of(
                Map.of("ctCRCondition", Map.of("expression", "qty > 6 and note <> 'x'"), "formula", Map.of("expression", "'big'")),
                Map.of("selectType", "Others", "formula", Map.of("expression", "'small'"))))));
        // A head field summing the lines' qty, so lines of 5 and 7 give 12.
        JSONObject total = field("total", "DecimalProp", "qty", "billhead");
        total.put("ctFieldSumType", "Sum");
        rule.put("ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(field("billno", "TextProp", "billno", "billhead"), total,
                field("lot", "TextProp", "lot", "billhead|entryentity|subentryentity"), amount, size,
                field("note", "TextProp", "note", "billhead|entryentity"), field("qty", "QtyProp", "qty", "billhead|entryentity"),
                field("material", "BasedataProp", "material", "billhead|entryentity"))));
        // the line's sub-entry is linked too, so a line without lots must stay without sub-rows
        rule.put("ctLinkEntityPolicy", Map.of("sourceEntryKey", "entryentity", "targetEntryKey", "entryentity",
                "sourceSubEntryKey", "subentryentity", "targetSubEntryKey", "subentryentity", "targetEntityKeys", "billhead|entryentity"));
        // With this policy, each source bill pushed in this class produced its own target bill:
        // three bills give three target ids in the multi-bill test.
        rule.put("ctGroupByPolicy", Map.of("ctGroupByMode2", "OneToOne", "ctGroupByMode3", "OneToOne"));
        // The run condition: a bill whose remark is "blocked" is refused as a whole.
        rule.put("ctCRCondition", Map.of("expression", "remark <> 'blocked'"));
        // The data filter requires entryentity.qty > 0. One line with qty 0 refuses the whole
        // bill.
        rule.put("ctFilterPolicy", Map.of("dataRangeMode", "1", "conditionList", List.of(Map.of("filterCondition",
                Map.of("filterRow", List.of(Map.of("fieldName", "entryentity.qty", "compareType", ">", "value", List.of(0))))))));
        // Merged last, so extra can replace any policy set above, including the filter and the
        // field map.
        rule.putAll(extra);
        HostFixture.syncRule(rule);
    }

    @BeforeAll
    public static void setUp() {
        HostFixture.baseUrl();
        HostFixture.post("/operate/tp_material/save", Map.of("id", MATERIAL_ID, "number", "TPM-1", "name", "Bolt"));
        // Unlike CtCoverAndEventPushTest, a second table t_tp_tgtbill_wb is named alongside the TC
        // table.
        HostFixture.linkSet(LINKSET_ID, "tp_tgtbill", "t_tp_tgtbill_tc", "t_tp_tgtbill_wb");
        // Published once for every test; other rule ids are published inside the tests that use
        // them.
        syncRule(RULE_ID, Map.of());
    }

    @Test
    void pushSavesTargetBillAndRefusesRepeatAndEmptySelection() {
        // Two lines: qty 5 with sub-rows L1 and L2, and qty 7 with no sub-rows. The remark passes
        // the run condition.
        HostFixture.post("/operate/tp_srcbill/save", Map.of("id", SRC_ID, "billno", "TP-S-001", "remark", "from source",
                "entryentity", List.of(
                        Map.of("id", SRC_ENTRY_1, "material_id", MATERIAL_ID, "qty", 5, "note", "first", "subentryentity",
                                List.of(Map.of("id", SRC_ENTRY_1 + 10, "lot", "L1"), Map.of("id", SRC_ENTRY_1 + 20, "lot", "L2"))),
                        Map.of("id", SRC_ENTRY_2, "material_id", MATERIAL_ID, "qty", 7, "note", "second"))));

        String answer = HostFixture.post("/service/ICtConvertService/ctPush", pushArgs(SRC_ID));
        JSONObject result = JSON.parseObject(answer);
        assertTrue(result.getBooleanValue("success"), answer);
        JSONArray targetIds = result.getJSONArray("targetBillIds");
        assertEquals(1, targetIds.size(), answer);
        long targetId = targetIds.getLongValue(0);
        // The result's first sync log pairs the source bill with the new target bill.
        JSONObject sLog = result.getJSONArray("sSyncLogs").getJSONObject(0);
        assertEquals(SRC_ID, sLog.getLongValue("sbillId"), answer);
        assertEquals(targetId, sLog.getLongValue("tbillId"), answer);
        // the target bills the result carries hold their bill numbers
        assertTrue(result.getJSONArray("targetCtDataObjects").toJSONString().contains("\"TP-S-001\""), answer);

        JSONObject target = JSON.parseObject(HostFixture.get("/bill/tp_tgtbill/" + targetId));
        JSONArray lines = target.getJSONArray("entryentity");
        assertEquals(2, lines.size(), target.toJSONString());
        assertEquals("first", lines.getJSONObject(0).getString("note"), target.toJSONString());
        assertEquals(0, lines.getJSONObject(1).getBigDecimal("qty").compareTo(java.math.BigDecimal.valueOf(7)), target.toJSONString());
        assertEquals(MATERIAL_ID, lines.getJSONObject(0).getLongValue("material_id"), target.toJSONString());
        assertEquals("TP-S-001", target.getString("billno"), target.toJSONString());
        // the head total sums the lines' quantities
        assertEquals(0, target.getBigDecimal("total").compareTo(java.math.BigDecimal.valueOf(12)), target.toJSONString());
        // formula qty * 3 + 1, the conditional value (qty > 6), the source line's lots in the target line's sub-entry
        assertEquals(List.of(16, 22), lines.stream().map(l -> ((JSONObject) l).getIntValue("amount")).toList(), target.toJSONString());
        assertEquals(List.of("small", "big"), lines.stream().map(l -> ((JSONObject) l).getString("size")).toList(), target.toJSONString());
        assertEquals(List.of("L1", "L2"), lines.getJSONObject(0).getJSONArray("subentryentity").stream()
                .map(r -> ((JSONObject) r).getString("lot")).toList(), target.toJSONString());
        // The second source line had no lots, so the sub-entry link adds no sub-rows to its target
        // line.
        assertTrue(lines.getJSONObject(1).getJSONArray("subentryentity").isEmpty(), target.toJSONString());
        // Each line carries its source row in its own link entry, and the TC table holds one row per link.
        long srcEntryTable = CtConvertMetaServiceHelper.loadTableDefine("tp_srcbill", "entryentity").getTableId();
        long[] srcRows = {SRC_ENTRY_1, SRC_ENTRY_2};
        for (int i = 0; i < 2; i++) {
            JSONArray lk = lines.getJSONObject(i).getJSONArray("entryentity_lk");
            assertEquals(1, lk.size(), target.toJSONString());
            assertEquals(List.of(SRC_ID, srcEntryTable, srcRows[i]), List.of(lk.getJSONObject(0).getLongValue("sbillid"),
                    lk.getJSONObject(0).getLongValue("stableid"), lk.getJSONObject(0).getLongValue("sid")));
        }
        // One TC row per line link, so two lines give two rows.
        assertEquals(2, count("t_tp_tgtbill_tc where ftbillid = ?", targetId));
        // one head link and one route, though two rows of the source bill made the target
        assertEquals(1, count("t_ctbotp_billlks where ftbillid = ?", targetId));
        assertEquals(1, count("t_ctbotp_billroute where ftbillid = ?", targetId));
        // Saved again through the host, the pushed bill keeps its TC rows.
        String resaved = HostFixture.post("/operate/tp_tgtbill/save", target);
        assertTrue(JSON.parseObject(resaved).getBooleanValue("success"), resaved);
        assertEquals(2, count("t_tp_tgtbill_tc where ftbillid = ?", targetId));

        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_ctbotp_ssynclog", "id,sbillid,tbillid,tbillno,status",
                new QFilter[]{new QFilter("sbillid", "=", SRC_ID)});
        assertEquals(1, logs.length);
        assertEquals("S", logs[0].getString("status"));
        assertEquals(targetId, logs[0].getLong("tbillid"));
        assertEquals("TP-S-001", logs[0].getString("tbillno"));

        // on the links this push wrote: the source bill's direct downstream bill is the target
        CtLkDownQueryArgs down = new CtLkDownQueryArgs();
        down.setsTenantCode("tenant1");
        down.setsAccountId("1");
        down.setsEntityKey("tp_srcbill");
        down.setsBillIds(List.of(SRC_ID));
        JSONArray downLinks = HostFixture.postApi("/ctbotp/getCtDirtBillLkDown", down).getJSONArray("data");
        assertTrue(downLinks.stream().anyMatch(l -> ((JSONObject) l).getLongValue("tBillId") == targetId), downLinks.toJSONString());

        // RULE_ID has no mirror flags, so a second push of a bill that already has a downstream
        // bill is refused per bill and returns no target ids.
        String again = HostFixture.post("/service/ICtConvertService/ctPush", pushArgs(SRC_ID));
        JSONObject refused = JSON.parseObject(again);
        assertFalse(refused.getBooleanValue("success"), again);
        assertEquals("已有下游单据，请勿重复下推。", refused.getJSONArray("billReports").getJSONObject(0).getJSONArray("failMessages").getString(0), again);
        assertTrue(refused.getJSONArray("targetBillIds").isEmpty(), again);
        assertEquals(SRC_ID, refused.getJSONArray("billReports").getJSONObject(0).getLongValue("billId"), again);

        // The empty-selection refusal comes as a top-level message, not in billReports.
        String none = HostFixture.post("/service/ICtConvertService/ctPush", pushArgs());
        JSONObject empty = JSON.parseObject(none);
        assertFalse(empty.getBooleanValue("success"), none);
        assertEquals("未选择需要下推的数据", empty.getString("message"), none);

        // An unknown rule id is reported in the top-level message, which names the id.
        JSONObject noRuleArgs = pushArgs(SRC_ID);
        noRuleArgs.put("ruleId", "tp_no_such_rule");
        String noRule = HostFixture.post("/service/ICtConvertService/ctPush", noRuleArgs);
        assertEquals("找不到转换规则：tp_no_such_rule", JSON.parseObject(noRule).getString("message"), noRule);

        // T cannot be reached: the result reports the exception
        syncRule("tp_rule_away", Map.of("targetTenant", "tp_nowhere"));
        HostFixture.post("/operate/tp_srcbill/save", Map.of("id", 7_300_000_161L, "billno", "TP-S-161",
                "entryentity", List.of(Map.of("id", 7_300_000_261L, "qty", 2))));
        // The variable is reused; only the selected bill and rule id change.
        noRuleArgs = pushArgs(7_300_000_161L);
        noRuleArgs.put("ruleId", "tp_rule_away");
        String away = HostFixture.post("/service/ICtConvertService/ctPush", noRuleArgs);
        assertTrue(JSON.parseObject(away).getBooleanValue("exception"), away);
    }

    @Test
    void pushRefusesBillsFailingRunOrDataCondition() {
        long blocked = 7_300_000_131L, zeroQty = 7_300_000_141L, ok = 7_300_000_151L;
        HostFixture.post("/operate/tp_srcbill/save", Map.of("id", blocked, "billno", "TP-S-B", "remark", "blocked",
                "entryentity", List.of(Map.of("id", blocked + 100, "qty", 1))));
        HostFixture.post("/operate/tp_srcbill/save", Map.of("id", zeroQty, "billno", "TP-S-Z",
                "entryentity", List.of(Map.of("id", zeroQty + 100, "qty", 1), Map.of("id", zeroQty + 200, "qty", 0))));
        HostFixture.post("/operate/tp_srcbill/save", Map.of("id", ok, "billno", "TP-S-OK", "remark", "fine",
                "entryentity", List.of(Map.of("id", ok + 100, "qty", 2))));
        String answer = HostFixture.post("/service/ICtConvertService/ctPush", pushArgs(blocked, zeroQty, ok));
        JSONObject result = JSON.parseObject(answer);
        assertEquals(1, result.getJSONArray("targetBillIds").size(), answer); // the third, though its line has no material
        Map<Long, Object> reasons = new java.util.HashMap<>();
        // Collects failMessages keyed by bill id, so the assertion also shows that the passing
        // bill has no report.
        result.getJSONArray("billReports").forEach(r -> reasons.put(((JSONObject) r).getLong("billId"), ((JSONObject) r).get("failMessages")));
        // only the refused bills are reported: the remark fails the run condition, the line of qty 0 the data condition
        assertEquals(Map.of(blocked, List.of("不满足数据协同规则启用条件。"),
                zeroQty, List.of("不符合转换规则的数据筛选条件，任一分录不符合条件则整单不符合")), reasons, answer);
    }

    @Test
    void pushOfSeveralBillsKeepsEachBillsRowsAndNoLineForAnEmptyBill() {
        JSONObject descr = field("descr", "MuliLangTextProp", "descr", "billhead");
        descr.put("ctFieldSumType", "Join");
        // Replaces the qty > 0 filter with an empty policy, since these lines carry no qty, and
        // maps descr as a head field joined across lines.
        syncRule("tp_rule_nofilter", Map.of("ctFilterPolicy", Map.of(), "ctFieldMapPolicy", Map.of("ctFieldMapItems",
                List.of(field("billno", "TextProp", "billno", "billhead"), field("lot", "TextProp", "lot", "billhead|entryentity|subentryentity"),
                        descr, field("note", "TextProp", "note", "billhead|entryentity")))));
        for (long id : List.of(7_300_000_171L, 7_300_000_181L)) {
            // Each bill's first line has one lot equal to its bill number and the second line has
            // none. For bill 7300000171 the descr values are TP-S-7300000171a and
            // TP-S-7300000171b.
            HostFixture.post("/operate/tp_srcbill/save", Map.of("id", id, "billno", "TP-S-" + id, "entryentity", List.of(
                    Map.of("id", id + 100, "descr", "TP-S-" + id + "a", "subentryentity", List.of(Map.of("id", id + 200, "lot", "TP-S-" + id))),
                    Map.of("id", id + 300, "descr", "TP-S-" + id + "b"))));
        }
        // A source bill with no entry lines at all.
        HostFixture.post("/operate/tp_srcbill/save", Map.of("id", 7_300_000_191L, "billno", "TP-S-191"));
        JSONObject args = pushArgs(7_300_000_171L, 7_300_000_181L, 7_300_000_191L);
        args.put("ruleId", "tp_rule_nofilter");
        String answer = HostFixture.post("/service/ICtConvertService/ctPush", args);
        JSONArray ids = JSON.parseObject(answer).getJSONArray("targetBillIds");
        assertEquals(3, ids.size(), answer);
        for (Object id : ids) {
            JSONObject target = JSON.parseObject(HostFixture.get("/bill/tp_tgtbill/" + id));
            String no = target.getString("billno");
            // each bill's first line holds its own lot, the head its own lines' texts joined; the bill without lines gets no line
            assertEquals(no.equals("TP-S-191") ? List.of() : List.of(List.of(no), List.of()), target.getJSONArray("entryentity").stream().map(l -> ((JSONObject) l)
                    .getJSONArray("subentryentity").stream().map(r -> ((JSONObject) r).getString("lot")).toList()).toList(), answer);
            // The join separates line texts with a comma under the zh_CN key, giving
            // "TP-S-7300000171a,TP-S-7300000171b". The bill without lines gets null.
            assertEquals(no.equals("TP-S-191") ? null : Map.of("zh_CN", no + "a," + no + "b"), target.getJSONObject("descr"), answer);
        }
    }

    /** Saves a source bill of one line and pushes it through the given rule; the target bill id. */
    public static long push(long srcId, int qty, String ruleId) {
        // The line id is srcId + 100 and the note is "n" plus qty. Calling again with the same
        // srcId rewrites this bill and line in place.
        HostFixture.post("/operate/tp_srcbill/save", Map.of("id", srcId, "billno", "TP-S-" + srcId,
                "entryentity", List.of(Map.of("id", srcId + 100, "material_id", MATERIAL_ID, "qty", qty, "note", "n" + qty))));
        JSONObject args = pushArgs(srcId);
        args.put("ruleId", ruleId);
        String answer = HostFixture.post("/service/ICtConvertService/ctPush", args);
        // Fails the calling test if the push is refused.
        assertTrue(JSON.parseObject(answer).getBooleanValue("success"), answer);
        return JSON.parseObject(answer).getJSONArray("targetBillIds").getLongValue(0);
    }

    @Test
    void coverPushRebuildsLineLinksAndKeepsOneHeadLink() {
        syncRule("tp_rule_cover", Map.of("mirrorSync", true, "mirrorUpdate", true));
        long targetId = push(7_300_000_111L, 3, "tp_rule_cover");
        // The second push returns the first push's target id.
        assertEquals(targetId, push(7_300_000_111L, 4, "tp_rule_cover"));
        JSONObject line = JSON.parseObject(HostFixture.get("/bill/tp_tgtbill/" + targetId)).getJSONArray("entryentity").getJSONObject(0);
        assertEquals("n4", line.getString("note"), line.toJSONString());
        // 7_300_000_211 is 7_300_000_111 + 100, the source line id set by push.
        assertEquals(7_300_000_211L, line.getJSONArray("entryentity_lk").getJSONObject(0).getLongValue("sid"), line.toJSONString());
        // The rebuilt line has one complete TC row (the tracker's row, filled in by the save side), the old line none.
        assertEquals(1, count("t_tp_tgtbill_tc where ftbillid = ?", targetId));
        // The one TC row belongs to the rebuilt line's id and to tenant1.
        assertEquals(1, count("t_tp_tgtbill_tc where fstenantcode = 'tenant1' and ftid = ?", line.getLongValue("id")));
        assertEquals(1, count("t_ctbotp_billlks where ftbillid = ?", targetId));
    }

}
