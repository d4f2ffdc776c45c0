/*
 * Drives the cross-tenant push service over the host with source and target test entities and a
 * rule that maps head, entry and sub-entry fields. It checks the target bills, group sync logs and
 * bill routes each push leaves. The first test pushes two bills and then the same two again,
 * pushes a 2001-line bill, pushes two 2001-line bills that each carry one line the target refuses,
 * and finally uses a rule whose formula fails. The second test posts a sync request straight to
 * /kapi/ctbotp/sync for a tenant that cannot be reached and checks that the group log ends as
 * failed.
 */
package kd.bos.service.ctbotp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.service.ctbotp.HostFixture.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Batch push: each batch relayed through the group tenant (CTSYNC), which sends it on to the target (CTSAVE); a repeat is refused on the target; bills failed in a batch are deleted there. */
class CtBatchPushTest {

    /**
     * Source material; the target's material has the same number under id MATERIAL_ID + 1, and
     * mapped lines must point to that id.
     */
    private static final long MATERIAL_ID = 7_400_000_001L;
    private static final long SRC_1 = 7_400_000_101L;
    private static final long SRC_2 = 7_400_000_102L;
    private static final long SRC_3 = 7_400_000_103L;
    private static final long SRC_4 = 7_400_000_104L;
    private static final long SRC_5 = 7_400_000_105L;
    private static final long LINKSET_ID = 7_400_000_301L;
    private static final String RULE_ID = "tq4_rule_batch";

    /**
     * One entry line with the material, qty 3 and note billno + "-line", plus one sub-entry row
     * (id entryId + 50) whose lot equals the bill number. That lets each target bill's lot be
     * checked against its own billno.
     */
    private static Map<String, Object> srcBill(long id, String no, long entryId) {
        return Map.of("id", id, "billno", no, "entryentity",
                List.of(Map.of("id", entryId, "material_id", MATERIAL_ID, "qty", 3, "note", no + "-line",
                        "subentryentity", List.of(Map.of("id", entryId + 50, "lot", no)))));
    }

    @Test
    void batchPushRelaysThroughGroupRefusesRepeatAndSplitsLargeBill() {
        HostFixture.baseUrl();
        HostFixture.post("/operate/tq4_material/save", Map.of("id", MATERIAL_ID, "number", "TQ4M-1", "name", "Nut"));
        // the target's material is another basedata with its own id, found by its number
        HostFixture.post("/operate/tq3_material/save", Map.of("id", MATERIAL_ID + 1, "number", "TQ4M-1", "name", "Nut"));
        HostFixture.post("/operate/tq4_srcbill/save", srcBill(SRC_1, "TQ4-S-001", 7_400_000_201L));
        HostFixture.post("/operate/tq4_srcbill/save", srcBill(SRC_2, "TQ4-S-002", 7_400_000_202L));

        // Link set for the target entity, with t_tq4_tgtbill_tc as its tracker table.
        HostFixture.linkSet(LINKSET_ID, "tq4_tgtbill", "t_tq4_tgtbill_tc", null);

        JSONObject rule = HostFixture.rule(RULE_ID, "tq4_srcbill", "tq4_tgtbill");
        rule.put("name", "TQ4 batch rule");
        rule.put("ctOptionPolicy", Map.of("batchPush", true, "pushOneTime", true));
        // Each item's last argument is the path of the level the field sits on: billhead,
        // billhead|entryentity, or billhead|entryentity|subentryentity for the lot.
        rule.put("ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(
                field("billno", "TextProp", "billno", "billhead"),
                field("note", "TextProp", "note", "billhead|entryentity"),
                field("qty", "QtyProp", "qty", "billhead|entryentity"),
                field("material", "BasedataProp", "material", "billhead|entryentity"),
                field("lot", "TextProp", "lot", "billhead|entryentity|subentryentity"))));
        HostFixture.syncRule(rule);

        JSONObject args = new JSONObject();
        args.put("sourceEntityNumber", "tq4_srcbill");
        args.put("targetEntityNumber", "tq4_tgtbill");
        args.put("ruleId", RULE_ID);
        args.put("syncType", "0");
        // Both source bills are selected by primary key in one push.
        args.put("selectedRows", List.of(Map.of("primaryKeyValue", SRC_1), Map.of("primaryKeyValue", SRC_2)));
        String answer = HostFixture.post("/service/ICtConvertService/ctPush", args);
        JSONObject result = JSON.parseObject(answer);
        assertTrue(result.getBooleanValue("success"), answer);
        JSONArray targetIds = result.getJSONArray("targetBillIds");
        // One target bill per selected source bill.
        assertEquals(2, targetIds.size(), answer);

        for (int i = 0; i < 2; i++) {
            JSONObject target = JSON.parseObject(HostFixture.get("/bill/tq4_tgtbill/" + targetIds.getLongValue(i)));
            assertTrue(target.getString("billno").startsWith("TQ4-S-00"), target.toJSONString());
            assertEquals(1, target.getJSONArray("entryentity").size(), target.toJSONString());
            // The material is mapped by number onto the target's material, id MATERIAL_ID + 1.
            assertEquals(MATERIAL_ID + 1, target.getJSONArray("entryentity").getJSONObject(0).getLongValue("material_id"));
            // each of the two bills of the batch keeps its own line's lot
            assertEquals(target.getString("billno"), target.getJSONArray("entryentity").getJSONObject(0)
                    .getJSONArray("subentryentity").getJSONObject(0).getString("lot"), target.toJSONString());
        }
        // One group log per source bill, each in status S and pointing to one of the returned
        // targets.
        DynamicObject[] gLogs = BusinessDataServiceHelper.load("bos_ctbotp_gsynclog", "id,sbillid,tbillid,tbillno,status",
                new QFilter[]{new QFilter("sbillid", "in", List.of(SRC_1, SRC_2))});
        assertEquals(2, gLogs.length);
        for (DynamicObject gLog : gLogs) {
            assertEquals("S", gLog.getString("status"), String.valueOf(gLog.getLong("sbillid")));
            assertTrue(targetIds.contains(gLog.getLong("tbillid")));
        }

        // S keeps a bill route per pushed bill, which its own repeat check follows: the repeat is refused on S
        assertEquals(2, BusinessDataServiceHelper.load("bos_ctbotp_billroute", "id",
                new QFilter[]{new QFilter("sbillid", "in", List.of(SRC_1, SRC_2))}).length);
        // The same args again: both bill reports carry the repeat message, and the count of target
        // bills numbered TQ4-S-% stays at 2.
        String again = HostFixture.post("/service/ICtConvertService/ctPush", args);
        JSONObject refused = JSON.parseObject(again);
        assertFalse(refused.getBooleanValue("success"), again);
        JSONArray reports = refused.getJSONArray("billReports");
        assertEquals(2, reports.size(), again);
        assertEquals("已有下游单据，请勿重复下推。", reports.getJSONObject(0).getJSONArray("failMessages").getString(0), again);
        assertEquals(2, BusinessDataServiceHelper.load("tq4_tgtbill", "id",
                new QFilter[]{new QFilter("billno", "like", "TQ4-S-%")}).length);

        List<Map<String, Object>> lines = new ArrayList<>();
        // 2001 lines, ids 7_400_010_000 to 7_400_012_000, all with the same material and qty 1.
        for (int i = 0; i < 2001; i++) {
            lines.add(Map.of("id", 7_400_010_000L + i, "material_id", MATERIAL_ID, "qty", 1, "note", "n" + i));
        }
        HostFixture.post("/operate/tq4_srcbill/save", Map.of("id", SRC_3, "billno", "TQ4-S-003", "entryentity", lines));
        // 2001 lines: more than one batch holds, so the bill is saved in two batches on T.
        args.put("selectedRows", List.of(Map.of("primaryKeyValue", SRC_3)));
        String big = HostFixture.post("/service/ICtConvertService/ctPush", args);
        JSONArray bigIds = JSON.parseObject(big).getJSONArray("targetBillIds");
        // Still one target bill, holding all 2001 lines, and a single group log in status S
        // pointing to it.
        assertEquals(1, bigIds.size(), big);
        JSONObject bigTarget = JSON.parseObject(HostFixture.get("/bill/tq4_tgtbill/" + bigIds.getLongValue(0)));
        assertEquals(2001, bigTarget.getJSONArray("entryentity").size());
        DynamicObject[] bigLogs = BusinessDataServiceHelper.load("bos_ctbotp_gsynclog", "id,tbillid,status",
                new QFilter[]{new QFilter("sbillid", "=", SRC_3)});
        assertEquals(1, bigLogs.length);
        assertEquals("S", bigLogs[0].getString("status"));
        assertEquals(bigIds.getLongValue(0), bigLogs[0].getLong("tbillid"));

        // Two such bills: T refuses the second batch of the first, the first batch of the other (Tq4RefuseLineValidator).
        // Both fail, the other with the skip of its later batch; the head saved by the first bill's first batch is
        // deleted on T (DELETEBILLS).
        for (long src : List.of(SRC_4, SRC_5)) {
            lines.clear();
            for (int i = 0; i < 2001; i++) {
                // Line ids are src * 10_000 + i, e.g. 74_000_001_040_000 for SRC_4's first line,
                // so the two bills' lines never share an id.
                lines.add(Map.of("id", src * 10_000 + i, "material_id", MATERIAL_ID, "qty", 1,
                        "note", i == (src == SRC_4 ? 2000 : 0) ? "refuse" : "n"));
            }
            HostFixture.post("/operate/tq4_srcbill/save", Map.of("id", src, "billno", "TQ4-S-" + src, "entryentity", lines));
        }
        args.put("selectedRows", List.of(Map.of("primaryKeyValue", SRC_4), Map.of("primaryKeyValue", SRC_5)));
        String failed = HostFixture.post("/service/ICtConvertService/ctPush", args);
        JSONObject failedResult = JSON.parseObject(failed);
        // No target survives: targetBillIds is empty, and reporter.failIds maps each source id to
        // its message.
        assertTrue(failedResult.getJSONArray("targetBillIds").isEmpty(), failed);
        Map<Long, String> failMessages = failedResult.getJSONObject("reporter").getObject("failIds", new TypeReference<Map<Long, String>>() {});
        assertTrue(failMessages.get(SRC_4).contains("TQ4 line refused"), failed);
        assertEquals("目标单其他分批转换失败，本批跳过", failMessages.get(SRC_5), failed);
        // SRC_4 has one group log in status F, and the tbillid it records no longer exists as a
        // target bill.
        DynamicObject[] failLogs = BusinessDataServiceHelper.load("bos_ctbotp_gsynclog", "id,tbillid,status",
                new QFilter[]{new QFilter("sbillid", "=", SRC_4)});
        assertEquals(1, failLogs.length);
        assertEquals("F", failLogs[0].getString("status"));
        assertEquals(0, BusinessDataServiceHelper.load("tq4_tgtbill", "id",
                new QFilter[]{new QFilter("id", "=", failLogs[0].getLong("tbillid"))}).length, failed);

        // A field map that fails inside a batch: the bill is reported with the error.
        JSONObject bad = field("qty", "QtyProp", "qty", "billhead|entryentity");
        // Formula conversion of qty with the expression note * 2, where note holds text such as
        // TQ4-S-006-line.
        bad.putAll(Map.of("ctFieldConvertType", "Formula", "formula", Map.of("expression", "note * 2")));
        // putAll keeps the other keys of rule, such as ctOptionPolicy; only the id and the field
        // map are replaced.
        rule.putAll(Map.of("id", "tq4_rule_badmap", "ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(bad))));
        HostFixture.syncRule(rule);
        HostFixture.post("/operate/tq4_srcbill/save", srcBill(7_400_000_106L, "TQ4-S-006", 7_400_000_206L));
        // sourceEntityNumber, targetEntityNumber and syncType stay as set above; only the rule and
        // the selected bill change.
        args.putAll(Map.of("ruleId", "tq4_rule_badmap", "selectedRows", List.of(Map.of("primaryKeyValue", 7_400_000_106L))));
        String badMap = HostFixture.post("/service/ICtConvertService/ctPush", args);
        // failIds keys are read as strings here, so the source id is given as 7400000106.
        assertTrue(JSON.parseObject(badMap).getJSONObject("reporter").getJSONObject("failIds").getString("7400000106")
                .startsWith("字段-【qty(qty)】取值出错"), badMap);
    }

    @Test
    void syncMarksGroupLogsFailedWhenTargetCannotBeReached() {
        HostFixture.baseUrl();
        // Group log in status A for one source and one target bill. tq4_nowhere is a target tenant
        // the test expects the host cannot reach.
        SyncLog log = new SyncLog();
        log.setId(7_400_000_501L);
        log.setSbillId(7_400_000_601L);
        log.setTbillId(7_400_000_701L);
        log.setStatus("A");
        CtSyncArgs args = new CtSyncArgs();
        args.setsEntityKey("tq4_srcbill");
        args.settEntityKey("tq4_tgtbill");
        args.settTenantCode("tq4_nowhere");
        args.settAccountId("9");
        args.setData(new ArrayList<>());
        args.setsSyncLogs(new ArrayList<>(List.of(log)));
        // The request carries no bill data, only the log in sSyncLogs; the answer's data must
        // report an exception with the fixed message.
        String answer = HostFixture.post("/kapi/ctbotp/sync", SerializationUtils.toJsonString(args));
        String message = "调用保存目标单接口异常，返回数据为空，请查看日志。";
        JSONObject data = JSON.parseObject(answer).getJSONObject("data");
        assertTrue(data.getBooleanValue("exception"), answer);
        assertEquals(message, data.getString("message"), answer);
        // The log from the request is stored as F, with that message as desc_tag and the target
        // tenant code filled in.
        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_ctbotp_gsynclog", "id,status,desc_tag,ttenantcode",
                new QFilter[]{new QFilter("id", "=", 7_400_000_501L)});
        assertEquals(1, logs.length);
        assertEquals("F", logs[0].getString("status"));
        assertEquals(message, logs[0].getString("desc_tag"));
        assertEquals("tq4_nowhere", logs[0].getString("ttenantcode"));
    }

}
