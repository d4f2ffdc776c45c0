package kd.bos.service.ctbotp.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Write-back from a pushed target bill to its source bill rows, through the target's operations. */
class CtBFTrackerEngineProxyTest {

    private static final long SRC_ID = 7_700_000_101L;
    private static final long SRC_ENTRY_1 = 7_700_000_201L;
    private static final long SRC_ENTRY_2 = 7_700_000_202L;
    private static final long LINKSET_ID = 7_700_000_301L;
    private static final String RULE_ID = "tw_rule_push";
    private static final String P = "kd.bos.entity.property.";

    private static JSONObject field(String key, String type, String source) {
        return new JSONObject(new HashMap<>(Map.of("targetFieldKey", key, "targetFieldType", type,
                "targetEntityKeys", "billhead|entryentity", "sourceFieldKey", source)));
    }

    private static void save(String entity, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static BigDecimal joinQty(int line) {
        JSONObject src = JSON.parseObject(HostFixture.get("/bill/tw_srcbill/" + SRC_ID));
        BigDecimal v = src.getJSONArray("entryentity").getJSONObject(line).getBigDecimal("joinqty");
        return v == null ? BigDecimal.ZERO : v.stripTrailingZeros();
    }

    private static long count(String sql) {
        SqlParameter[] params = {new SqlParameter(":fsbillid", Types.BIGINT, SRC_ID)};
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    void targetOperationsWriteBackToSourceRows() {
        HostFixture.baseUrl();
        String tenant = System.getProperty("ctbotp.tenant.code");
        String account = System.getProperty("ctbotp.account.id");
        HostFixture.post("/operate/tw_srcbill/save", Map.of("id", SRC_ID, "billno", "TW-S-001",
                "entryentity", List.of(
                        Map.of("id", SRC_ENTRY_1, "qty", 5),
                        Map.of("id", SRC_ENTRY_2, "qty", 7))));
        save("ct_botp_linkset", Map.of("id", LINKSET_ID, "entitynumber", "tw_tgtbill", "data", JSON.toJSONString(Map.of(
                "ctTrackerTable", "t_tw_tgtbill_tc", "ctWbSnapTable", "t_tw_tgtbill_wb",
                "items", List.of(Map.of("ctParentEntityKey", "entryentity", "ctLinkEntityKey", "entryentity_lk"))))));
        save("ct_botp_wbrule", Map.of("id", "tw_wbrule", "name", "TW write-back", "sourceentity", "tw_srcbill",
                "targetentity", "tw_tgtbill", "data", JSON.toJSONString(Map.of("opType", "Save",
                        "formulas", List.of(Map.of("sourceCommitFieldKey", "joinqty", "writeBackType", "Add",
                                "formula", Map.of("expression", "qty"))),
                        "excessCheckType", "StrictControl",
                        "excessCheckConditon", Map.of("expression", "joinqty > qty"),
                        "excessCheckMessage", "over source qty"))));

        JSONObject rule = new JSONObject();
        rule.put("id", RULE_ID);
        rule.put("name", "TW push rule");
        rule.put("sourceEntityNumber", "tw_srcbill");
        rule.put("targetEntityNumber", "tw_tgtbill");
        rule.put("sourceTenant", tenant);
        rule.put("sourceDataCenter", account);
        rule.put("targetTenant", tenant);
        rule.put("targetDataCenter", account);
        rule.put("syncType", "0");
        rule.put("ctLinkEntityPolicy", Map.of("sourceEntryKey", "entryentity", "targetEntryKey", "entryentity",
                "targetEntityKeys", "billhead|entryentity"));
        rule.put("ctGroupByPolicy", Map.of("ctGroupByMode2", "OneToOne"));
        JSONObject billNo = field("billno", P + "TextProp", "billno");
        billNo.put("targetEntityKeys", "billhead");
        rule.put("ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(billNo,
                field("qty", P + "QtyProp", "qty"))));
        JSONObject synced = HostFixture.postApi("/ctbotp/syncRule", Map.of("id", RULE_ID, "name", "TW push rule", "data", rule));
        assertTrue(synced.getBooleanValue("status"), synced.toJSONString());

        JSONObject args = new JSONObject();
        args.put("sourceEntityNumber", "tw_srcbill");
        args.put("targetEntityNumber", "tw_tgtbill");
        args.put("ruleId", RULE_ID);
        args.put("syncType", "0");
        args.put("selectedRows", List.of(Map.of("primaryKeyValue", SRC_ID)));
        String answer = HostFixture.post("/service/ICtConvertService/ctPush", args);
        JSONObject result = JSON.parseObject(answer);
        assertTrue(result.getBooleanValue("success"), answer);
        long targetId = result.getJSONArray("targetBillIds").getLongValue(0);

        // The pushed bill carries its source rows in its link entry, as the tracker reads them.
        long srcEntryTable = CtConvertMetaServiceHelper.loadTableDefine("tw_srcbill", "entryentity").getTableId();
        JSONObject target = JSON.parseObject(HostFixture.get("/bill/tw_tgtbill/" + targetId));
        JSONArray lines = target.getJSONArray("entryentity");
        long[] srcRows = {SRC_ENTRY_1, SRC_ENTRY_2};
        for (int i = 0; i < lines.size(); i++) {
            lines.getJSONObject(i).put("entryentity_lk", List.of(Map.of("sbillid", SRC_ID, "stableid", srcEntryTable, "sid", srcRows[i])));
        }
        String saved = HostFixture.post("/operate/tw_tgtbill/save", target);
        assertTrue(JSON.parseObject(saved).getBooleanValue("success"), saved);
        assertEquals(new BigDecimal("5"), joinQty(0));
        assertEquals(new BigDecimal("7"), joinQty(1));
        assertEquals(2, count("select count(*) from t_tw_tgtbill_wb where fsbillid = ?"));

        // Audit and unaudit run over the kept snapshot: nothing is written twice.
        for (String op : List.of("audit", "unaudit")) {
            String done = HostFixture.post("/operate/tw_tgtbill/" + op, Map.of("ids", List.of(targetId)));
            assertTrue(JSON.parseObject(done).getBooleanValue("success"), done);
            assertEquals(new BigDecimal("5"), joinQty(0), op);
        }

        // More than the source row holds is refused, and the source row keeps its quantity.
        target = JSON.parseObject(HostFixture.get("/bill/tw_tgtbill/" + targetId));
        target.getJSONArray("entryentity").getJSONObject(0).put("qty", 6);
        String excess = HostFixture.post("/operate/tw_tgtbill/save", target);
        assertFalse(JSON.parseObject(excess).getBooleanValue("success"), excess);
        assertEquals("[TW target bill (TW-S-001),Lines第1行] 反写 [TW source bill (TW-S-001),Lines第1行]: over source qty\r\n",
                JSON.parseObject(excess).getString("message"), excess);
        assertEquals(new BigDecimal("5"), joinQty(0));

        String deleted = HostFixture.post("/operate/tw_tgtbill/delete", Map.of("ids", List.of(targetId)));
        assertTrue(JSON.parseObject(deleted).getBooleanValue("success"), deleted);
        assertEquals(BigDecimal.ZERO, joinQty(0));
        assertEquals(BigDecimal.ZERO, joinQty(1));
        assertEquals(0, count("select count(*) from t_tw_tgtbill_wb where fsbillid = ?"));
    }
}
