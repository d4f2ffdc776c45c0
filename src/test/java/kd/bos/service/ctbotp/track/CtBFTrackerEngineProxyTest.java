/*
 * Checks write-back from tw_tgtbill to tw_srcbill rows, driven by the target's save, audit,
 * unaudit, cancel and delete operations. setUp runs once for the class and stores the link set
 * with its TC and write-back tables, a Save-type rule, an Audit-type rule and the push rule. The
 * Save-type rule adds target qty to source joinqty with a strict excess check and row and bill
 * closing; the Audit-type rule adds qty to auditqty. pushAndSave saves a two-row source bill,
 * pushes it and saves the target as returned. The tests then read source rows over HTTP and count
 * TC and write-back rows by source id, each test using its own source id.
 */
package kd.bos.service.ctbotp.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.service.ctbotp.HostFixture.field;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Write-back from a pushed target bill to its source bill rows, through the target's operations. */
class CtBFTrackerEngineProxyTest {

    private static final String RULE_ID = "tw_rule_push";

    private static void save(String entity, Map<String, Object> values) {
        // Each map entry is set on a fresh row of the entity's type, then the row is saved.
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static JSONObject bill(String entity, long id) {
        return JSON.parseObject(HostFixture.get("/bill/" + entity + "/" + id));
    }

    private static BigDecimal qty(long srcId, int line, String field) {
        // A missing value reads as zero. stripTrailingZeros makes a stored 5.0000 equal to
        // BigDecimal("5"), since BigDecimal.equals also compares scale.
        BigDecimal v = bill("tw_srcbill", srcId).getJSONArray("entryentity").getJSONObject(line).getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v.stripTrailingZeros();
    }

    private static long count(String sql, long srcId) {
        // The single "?" in the SQL is bound by this one parameter; the query returns -1 when it
        // yields no row.
        SqlParameter[] params = {new SqlParameter(":fsbillid", Types.BIGINT, srcId)};
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    private static String operate(String op, Object body, boolean success) {
        String done = HostFixture.post("/operate/tw_tgtbill/" + op, body);
        // Asserts that the operation's success flag matches the expected outcome and returns the
        // raw answer so callers can read its message.
        assertEquals(success, JSON.parseObject(done).getBooleanValue("success"), op + ": " + done);
        return done;
    }

    /** Link set, write-back rules (Save: joinqty with excess check and close; Audit: auditqty) and the push rule. */
    @BeforeAll
    static void setUp() {
        HostFixture.baseUrl();
        HostFixture.linkSet(7_700_000_301L, "tw_tgtbill", "t_tw_tgtbill_tc", "t_tw_tgtbill_wb");
        // Save rule: a row whose joinqty would exceed qty refuses the save. A row with joinqty >=
        // qty gets rowclosed B, otherwise A, and the bill's closed field becomes B only when all
        // rows are closed.
        save("ct_botp_wbrule", Map.of("id", "tw_wbrule", "name", "TW write-back", "sourceentity", "tw_srcbill",
                "targetentity", "tw_tgtbill", "data", """
                {"opType": "Save", "formulas": [{"sourceCommitFieldKey": "joinqty", "writeBackType": "Add", "formula": {"expression": "qty"}}],
                 "excessCheckType": "StrictControl", "excessCheckConditon": {"expression": "joinqty > qty"}, "excessCheckMessage": "over source qty",
                 "closeCheckCondition": {"expression": "joinqty >= qty"}, "billCloseType": "AllRowsClosed",
                 "entryCloseFieldKey": "rowclosed", "entryCloseFieldSuccesStatus": "B", "entryCloseFieldFailStatus": "A",
                 "billCloseFieldKey": "closed", "billCloseFieldSuccesStatus": "B", "billCloseFieldFailStatus": "A"}"""));
        // The Audit rule lets any excess through and only adds qty to auditqty.
        save("ct_botp_wbrule", Map.of("id", "tw_wbrule_audit", "name", "TW audit write-back", "sourceentity", "tw_srcbill",
                "targetentity", "tw_tgtbill", "data", """
                {"opType": "Audit", "excessCheckType": "CanExcellAlways",
                 "formulas": [{"sourceCommitFieldKey": "auditqty", "writeBackType": "Add", "formula": {"expression": "qty"}}]}"""));

        JSONObject rule = HostFixture.rule(RULE_ID, "tw_srcbill", "tw_tgtbill");
        rule.put("name", "TW push rule");
        rule.put("ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(field("billno", "TextProp", "billno", "billhead"),
                field("qty", "QtyProp", "qty", "billhead|entryentity"))));
        HostFixture.syncRule(rule);
    }

    /**
     * Saves a source bill of two rows (ids srcId+1, srcId+2; qty 5 and 7), pushes it, and saves the
     * pushed bill on T as the push left it (its link entry names the source rows).
     */
    private static long pushAndSave(long srcId) {
        // The second source row gets id srcId+2.
        return pushAndSave(srcId, srcId + 2);
    }

    private static long pushAndSave(long srcId, long secondRowId) {
        HostFixture.post("/operate/tw_srcbill/save", Map.of("id", srcId, "billno", "TW-" + srcId,
                "entryentity", List.of(Map.of("id", srcId + 1, "qty", 5), Map.of("id", secondRowId, "qty", 7))));
        JSONObject args = new JSONObject();
        args.put("sourceEntityNumber", "tw_srcbill");
        args.put("targetEntityNumber", "tw_tgtbill");
        args.put("ruleId", RULE_ID);
        args.put("syncType", "0");
        args.put("selectedRows", List.of(Map.of("primaryKeyValue", srcId)));
        String answer = HostFixture.post("/service/ICtConvertService/ctPush", args);
        JSONObject result = JSON.parseObject(answer);
        assertTrue(result.getBooleanValue("success"), answer);
        long targetId = result.getJSONArray("targetBillIds").getLongValue(0);
        // Saving the target bill on T, exactly as the push left it, is what runs the Save-type
        // write-back.
        operate("save", bill("tw_tgtbill", targetId), true);
        return targetId;
    }

    @Test
    void targetOperationsWriteBackToSourceRows() {
        long src = 7_700_000_100L;
        long targetId = pushAndSave(src);
        assertEquals(new BigDecimal("5"), qty(src, 0, "joinqty"));
        assertEquals(new BigDecimal("7"), qty(src, 1, "joinqty"));
        // One write-back row per source row, so two for this bill.
        assertEquals(2, count("select count(*) from t_tw_tgtbill_wb where fsbillid = ?", src));
        // The tc rows the push wrote are the tracker's snapshot: no second set is written beside them.
        assertEquals(2, count("select count(*) from t_tw_tgtbill_tc where fsbillid = ?", src));

        // Audit and unaudit run over the kept snapshot: the Save-type rule writes nothing twice.
        for (String op : List.of("audit", "unaudit")) {
            operate(op, Map.of("ids", List.of(targetId)), true);
            assertEquals(new BigDecimal("5"), qty(src, 0, "joinqty"), op);
        }

        // More than the source row holds is refused, and the source row keeps its quantity.
        JSONObject target = bill("tw_tgtbill", targetId);
        target.getJSONArray("entryentity").getJSONObject(0).put("qty", 6);
        String excess = operate("save", target, false);
        assertEquals("[TW target bill (TW-7700000100),Lines第1行] 反写 [TW source bill (TW-7700000100),Lines第1行]: over source qty\r\n",
                JSON.parseObject(excess).getString("message"), excess);
        assertEquals(new BigDecimal("5"), qty(src, 0, "joinqty"));

        // Delete takes both quantities back to zero and removes the write-back rows.
        operate("delete", Map.of("ids", List.of(targetId)), true);
        assertEquals(BigDecimal.ZERO, qty(src, 0, "joinqty"));
        assertEquals(BigDecimal.ZERO, qty(src, 1, "joinqty"));
        assertEquals(0, count("select count(*) from t_tw_tgtbill_wb where fsbillid = ?", src));
    }

    /** Each excess source row is reported, also two rows whose ids hash alike. */
    @Test
    void excessCheckReportsEveryExcessRow() {
        long src = 7_700_000_130L;
        // The second row id is the first one with bits 0 and 32 flipped. With 7_700_000_131 this
        // gives 3_405_032_834, and Long.hashCode (low word XOR high word) is 3_405_032_834 for
        // both ids.
        JSONObject target = bill("tw_tgtbill", pushAndSave(src, (src + 1) ^ 0x1_0000_0001L));
        target.getJSONArray("entryentity").getJSONObject(0).put("qty", 6);
        target.getJSONArray("entryentity").getJSONObject(1).put("qty", 8);
        String excess = JSON.parseObject(operate("save", target, false)).getString("message");
        // Both lines exceed their sources (6 > 5, 8 > 7), and each one must appear in the message.
        assertTrue(excess.contains("Lines第1行]: over") && excess.contains("Lines第2行]: over"), excess);
    }

    /** An edit writes the difference and reopens the row and bill the save closed; cancel takes all back, links kept. */
    @Test
    void editDifferenceCloseAndCancel() {
        long src = 7_700_000_110L;
        long targetId = pushAndSave(src);
        JSONObject source = bill("tw_srcbill", src);
        // After the first save both rows reach their qty, so both rows and the bill are closed
        // (B).
        assertEquals("B", source.getString("closed"));
        assertEquals("B", source.getJSONArray("entryentity").getJSONObject(0).getString("rowclosed"));

        JSONObject target = bill("tw_tgtbill", targetId);
        target.getJSONArray("entryentity").getJSONObject(0).put("qty", 3);
        operate("save", target, true);
        source = bill("tw_srcbill", src);
        assertEquals(new BigDecimal("3"), qty(src, 0, "joinqty"));
        assertEquals("A", source.getJSONArray("entryentity").getJSONObject(0).getString("rowclosed"));
        assertEquals("B", source.getJSONArray("entryentity").getJSONObject(1).getString("rowclosed"));
        assertEquals("A", source.getString("closed"));

        // Cancel takes both rows back to zero and removes the write-back rows, but keeps the two
        // TC rows.
        operate("cancel", Map.of("ids", List.of(targetId)), true);
        assertEquals(BigDecimal.ZERO, qty(src, 0, "joinqty"));
        assertEquals(BigDecimal.ZERO, qty(src, 1, "joinqty"));
        assertEquals(0, count("select count(*) from t_tw_tgtbill_wb where fsbillid = ?", src));
        assertEquals(2, count("select count(*) from t_tw_tgtbill_tc where fsbillid = ?", src));
    }

    /** A rule whose operation type is Audit writes on audit, not on save, and takes back on unaudit. */
    @Test
    void auditTypeRuleWritesOnAudit() {
        long src = 7_700_000_120L;
        long targetId = pushAndSave(src);
        // Saving writes nothing to auditqty. Audit adds 5 and 7, joinqty keeps the 5 from the Save
        // rule, and unaudit takes auditqty back to zero.
        assertEquals(BigDecimal.ZERO, qty(src, 0, "auditqty"));
        operate("audit", Map.of("ids", List.of(targetId)), true);
        assertEquals(new BigDecimal("5"), qty(src, 0, "auditqty"));
        assertEquals(new BigDecimal("7"), qty(src, 1, "auditqty"));
        assertEquals(new BigDecimal("5"), qty(src, 0, "joinqty"));
        operate("unaudit", Map.of("ids", List.of(targetId)), true);
        assertEquals(BigDecimal.ZERO, qty(src, 0, "auditqty"));
        assertEquals(new BigDecimal("5"), qty(src, 0, "joinqty"));
    }
}
