/*
 * Drives the cross-tenant push service over HTTP on a single host, covering mirror cover pushes,
 * event pushes and reverse syncs between tq3_srcbill and tq3_tgtbill. Each test publishes a rule
 * through syncRule, saves source bills with saveSource, and calls ctPush through push or send. It
 * then checks the parsed JSON result, the bills read back over the host, and the
 * bos_ctbotp_ssynclog rows. setUp must run before any test: it saves the material every source
 * line points at and registers the target's link set. Fixed ids keep each test's bills apart, and
 * the same rule id may be republished by more than one test.
 */
package kd.bos.service.ctbotp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.service.ctbotp.HostFixture.field;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.service.ctbotp.save.Tc2SavePlugIn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Mirror cover push and event push on one host that plays source, group and target tenant. */
class CtCoverAndEventPushTest {

    /**
     * Saved once in setUp and put on every source line as material_id. The reverse-save test also
     * uses it as the supplier id it expects to resolve.
     */
    private static final long MATERIAL_ID = 7_330_000_001L;
    /**
     * Registers tq3_tgtbill with its TC table t_tq3_tgtbill_tc and null as the third table name,
     * where CtPushTest passes a second table.
     */
    private static final long LINKSET_ID = 7_330_000_301L;

    @BeforeAll
    static void setUp() {
        HostFixture.baseUrl();
        // Must exist before any source bill is saved, because the material field map carries its
        // id onto target lines.
        HostFixture.post("/operate/tq3_material/save", Map.of("id", MATERIAL_ID, "number", "TQ3M-1", "name", "Nut"));
        HostFixture.linkSet(LINKSET_ID, "tq3_tgtbill", "t_tq3_tgtbill_tc", null);
    }

    /** Publishes a rule from tq3_srcbill to tq3_tgtbill; extra keys (mirror flags...) are merged in. */
    private static void syncRule(String ruleId, Map<String, Object> extra) {
        // Forward-direction shortcut used by every rule here except the reverse ones, which name
        // their entities explicitly.
        syncRule(ruleId, "tq3_srcbill", "tq3_tgtbill", extra);
    }

    /**
     * Starts from HostFixture.rule, then sets a default field map: billno on the head, and note,
     * qty and material on the head and the entry lines.
     */
    private static void syncRule(String ruleId, String from, String to, Map<String, Object> extra) {
        JSONObject rule = HostFixture.rule(ruleId, from, to);
        rule.put("ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(field("billno", "TextProp", "billno", "billhead"),
                field("note", "TextProp", "note", "billhead|entryentity"), field("qty", "QtyProp", "qty", "billhead|entryentity"),
                field("material", "BasedataProp", "material", "billhead|entryentity"))));
        // Runs after the default map is put, so a caller's ctFieldMapPolicy in extra replaces it,
        // as the reverse rules do.
        rule.putAll(extra);
        HostFixture.syncRule(rule);
    }

    /**
     * Always one line per bill. Re-saving with the same id and entryId rewrites that bill and line
     * in place, which the cover pushes depend on.
     */
    private static void saveSource(long id, long entryId, String billNo, int qty, String note) {
        HostFixture.post("/operate/tq3_srcbill/save", Map.of("id", id, "billno", billNo,
                "entryentity", List.of(Map.of("id", entryId, "material_id", MATERIAL_ID, "qty", qty, "note", note))));
    }

    private static JSONObject push(String ruleId, long billId, Map<String, Object> extra) {
        JSONObject args = new JSONObject();
        args.put("sourceEntityNumber", "tq3_srcbill");
        args.put("targetEntityNumber", "tq3_tgtbill");
        return send(args, ruleId, billId, extra);
    }

    /**
     * Writes into the caller's args object, so one args object can be reused across calls with
     * ruleId and selectedRows overwritten each time. syncType "0" is set before extra is merged,
     * so an extra "syncType" of "1" turns the call into a reverse sync.
     */
    private static JSONObject send(JSONObject args, String ruleId, long billId, Map<String, Object> extra) {
        args.put("ruleId", ruleId);
        args.put("syncType", "0");
        args.put("selectedRows", List.of(Map.of("primaryKeyValue", billId)));
        args.putAll(extra);
        return JSON.parseObject(HostFixture.post("/service/ICtConvertService/ctPush", args));
    }

    /**
     * Fails unless exactly one target id came back, putting the whole result in the message, then
     * reads that bill back through the host.
     */
    private static JSONObject target(JSONObject result) {
        JSONArray ids = result.getJSONArray("targetBillIds");
        assertEquals(1, ids.size(), result.toJSONString());
        return JSON.parseObject(HostFixture.get("/bill/tq3_tgtbill/" + ids.getLongValue(0)));
    }

    @Test
    void mirrorCoverPushUpdatesTheSameTargetBillWhileItIsSaved() {
        long srcId = 7_330_000_101L;
        long entryId = 7_330_000_201L;
        syncRule("tq3_rule_cover", Map.of("mirrorSync", true, "mirrorUpdate", true));
        saveSource(srcId, entryId, "TQ3-C-001", 5, "before");

        JSONObject first = push("tq3_rule_cover", srcId, Map.of());
        assertTrue(first.getBooleanValue("success"), first.toJSONString());
        // Kept so the second push can be shown to reuse this bill rather than create another.
        long targetId = target(first).getLongValue("id");

        // Same bill and line ids, with qty 5 changed to 9 and the note changed from "before" to
        // "after".
        saveSource(srcId, entryId, "TQ3-C-001", 9, "after");
        JSONObject second = push("tq3_rule_cover", srcId, Map.of());
        assertTrue(second.getBooleanValue("success"), second.toJSONString());
        JSONObject covered = target(second);
        // The same id proves the push covered the earlier target instead of saving a new one.
        assertEquals(targetId, covered.getLongValue("id"), covered.toJSONString());
        JSONArray lines = covered.getJSONArray("entryentity");
        // One line, not two, so covering replaced the old line rather than appending.
        assertEquals(1, lines.size(), covered.toJSONString());
        assertEquals("after", lines.getJSONObject(0).getString("note"), covered.toJSONString());
        // Compared with compareTo because BigDecimal.equals also compares scale, so 9 and 9.00
        // would differ.
        assertEquals(0, lines.getJSONObject(0).getBigDecimal("qty").compareTo(BigDecimal.valueOf(9)), covered.toJSONString());
        // Only one target bill carries this bill number in storage.
        assertEquals(1, BusinessDataServiceHelper.load("tq3_tgtbill", "id",
                new QFilter[]{new QFilter("billno", "=", "TQ3-C-001")}).length);

        // a target bill past the saved status is not covered
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(targetId, "tq3_tgtbill");
        // Moved straight to status C through SaveServiceHelper, outside the push path.
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        saveSource(srcId, entryId, "TQ3-C-001", 11, "late");
        JSONObject refused = push("tq3_rule_cover", srcId, Map.of());
        assertFalse(refused.getBooleanValue("success"), refused.toJSONString());
        assertEquals("非暂存状态的单据不能镜像更新。", refused.getJSONArray("billReports").getJSONObject(0)
                .getJSONArray("failMessages").getString(0), refused.toJSONString());
        // The refused push left the target unchanged: the line still holds "after", not "late".
        assertEquals("after", JSON.parseObject(HostFixture.get("/bill/tq3_tgtbill/" + targetId))
                .getJSONArray("entryentity").getJSONObject(0).getString("note"));

        // a source bill whose latest sync is still running is not pushed
        long busyId = 7_330_000_106L;
        // A separate source bill, so the running log below affects only this bill.
        saveSource(busyId, 7_330_000_206L, "TQ3-C-002", 1, "busy");
        // A hand-built sync log row with the same tenant, account, entity keys, bill id and sync
        // type that a push of busyId would match. Status "A" is what this test uses for a sync
        // still running; a finished push is logged with "S".
        DynamicObject running = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_ctbotp_ssynclog"));
        running.set("id", 7_330_000_401L);
        running.set("stenantcode", System.getProperty("ctbotp.tenant.code"));
        running.set("saccountid", System.getProperty("ctbotp.account.id"));
        running.set("sentitykey", "tq3_srcbill");
        running.set("sbillid", busyId);
        running.set("ttenantcode", System.getProperty("ctbotp.tenant.code"));
        running.set("tAccountId", System.getProperty("ctbotp.account.id"));
        running.set("tentitykey", "tq3_tgtbill");
        running.set("synctype", "0");
        running.set("status", "A");
        running.set("createtime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{running});
        JSONObject busy = push("tq3_rule_cover", busyId, Map.of());
        assertFalse(busy.getBooleanValue("success"), busy.toJSONString());
        assertEquals("正在同步中，请稍后。", busy.getJSONArray("billReports").getJSONObject(0)
                .getJSONArray("failMessages").getString(0), busy.toJSONString());
        // No target bill was created for the busy source.
        assertEquals(0, BusinessDataServiceHelper.load("tq3_tgtbill", "id",
                new QFilter[]{new QFilter("billno", "=", "TQ3-C-002")}).length);
    }

    @Test
    void eventPushKeepsItsRootJobIdAndLeavesAForeignLockHeld() {
        long rootJobId = 7_330_000_999L;
        syncRule("tq3_rule_event", Map.of());
        saveSource(7_330_000_102L, 7_330_000_202L, "TQ3-E-001", 3, "event");
        // Passed as extra to push, so both keys go into the ctPush arguments.
        Map<String, Object> event = Map.of("sourceOperate", "1", "rootJobId", rootJobId);

        JSONObject result = push("tq3_rule_event", 7_330_000_102L, event);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("event", target(result).getJSONArray("entryentity").getJSONObject(0).getString("note"));
        // Exactly one log row for the source bill, carrying the caller's rootJobId and
        // sourceOperate, with status "S".
        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_ctbotp_ssynclog", "id,rootjobid,sourceoperate,status",
                new QFilter[]{new QFilter("sbillid", "=", 7_330_000_102L)});
        assertEquals(1, logs.length);
        assertEquals(rootJobId, logs[0].getLong("rootjobid"));
        assertEquals("1", logs[0].getString("sourceoperate"));
        assertEquals("S", logs[0].getString("status"));

        // the push released its lock; with the lock on its root job id held elsewhere it says so
        // and leaves that lock held
        String key = System.getProperty("ctbotp.tenant.code") + System.getProperty("ctbotp.account.id") + rootJobId;
        DLock held = DLock.create(key);
        // Acquiring the lock here shows the first push did not keep it.
        assertTrue(held.tryLock());
        // A thread-safe list, so the appender can add messages while the assertion reads them.
        List<String> said = new java.util.concurrent.CopyOnWriteArrayList<>();
        Logger engineLog = Logger.getLogger(CtConvertEngine.class.getName());
        // Saved so the finally block can put the logger back the way it was.
        Level level = engineLog.getLevel();
        // Records each rendered message. requiresLayout returns false because only the raw text is
        // needed.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                said.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // Ensures info-level messages from the engine reach the appender.
        engineLog.setLevel(Level.INFO);
        engineLog.addAppender(appender);
        try {
            saveSource(7_330_000_103L, 7_330_000_203L, "TQ3-E-002", 4, "second");
            // Same rootJobId as the first push, so this push needs the lock the test is holding.
            JSONObject busy = push("tq3_rule_event", 7_330_000_103L, event);
            assertTrue(said.contains("当前事件正在执行中。"), said.toString());
            assertFalse(busy.getBooleanValue("success"), busy.toJSONString());
            assertEquals(0, BusinessDataServiceHelper.load("tq3_tgtbill", "id",
                    new QFilter[]{new QFilter("billno", "=", "TQ3-E-002")}).length);
            // A fresh DLock on the same key still cannot acquire it, so the failing push did not
            // release a lock it did not own.
            assertFalse(DLock.create(key).tryLock());
        } finally {
            // Undoes the logger change and frees the lock even if an assertion failed, so later
            // tests are unaffected.
            engineLog.removeAppender(appender);
            engineLog.setLevel(level);
            held.unlock();
        }
    }

    @Test
    void reverseSyncSendsALinkedBillBackAndRefusesAnUnlinkedOne() {
        long srcId = 7_330_000_104L;
        syncRule("tq3_rule_fwd", Map.of());
        // The reverse rule goes from tq3_tgtbill to tq3_srcbill with syncType "1". Its own field
        // map (head remark and entry note) replaces the default one, and it runs Tc2SavePlugIn.
        syncRule("tq3_rule_back", "tq3_tgtbill", "tq3_srcbill", Map.of("syncType", "1", "ctFieldMapPolicy", Map.of("ctFieldMapItems",
                List.of(field("remark", "TextProp", "remark", "billhead"), field("note", "TextProp", "note", "billhead|entryentity"))),
                "ctPlugInPolicy", Map.of("plugins", List.of(Map.of("className", Tc2SavePlugIn.class.getName())))));
        saveSource(srcId, 7_330_000_204L, "TQ3-R-001", 2, "out");
        JSONObject forward = push("tq3_rule_fwd", srcId, Map.of());
        assertTrue(forward.getBooleanValue("success"), forward.toJSONString());
        DynamicObject downstream = BusinessDataServiceHelper.loadSingle(forward.getJSONArray("targetBillIds").getLongValue(0), "tq3_tgtbill");
        downstream.set("remark", "sent back");
        downstream.getDynamicObjectCollection("entryentity").get(0).set("note", "line back");
        // Both a head field and a line field are changed, so the check below can tell which kinds
        // the reverse sync writes.
        SaveServiceHelper.save(new DynamicObject[]{downstream});

        JSONObject args = new JSONObject();
        args.put("sourceEntityNumber", "tq3_tgtbill");
        args.put("targetEntityNumber", "tq3_srcbill");
        // Entity numbers are swapped relative to push, and the downstream bill's primary key is
        // the selected row.
        JSONObject back = send(args, "tq3_rule_back", (Long) downstream.getPkValue(), Map.of("syncType", "1"));
        assertTrue(back.getBooleanValue("success"), back.toJSONString());
        // The single returned id is the original source bill, so the reverse sync updated it
        // rather than creating a bill.
        assertEquals(List.of(srcId), back.getJSONArray("targetBillIds").toJavaList(Long.class), back.toJSONString());
        // the save plug-in's after-operation event already names the updated bill
        assertTrue(Tc2SavePlugIn.AFTER_OP_IDS.contains(srcId), String.valueOf(Tc2SavePlugIn.AFTER_OP_IDS));
        JSONObject upstream = JSON.parseObject(HostFixture.get("/bill/tq3_srcbill/" + srcId));
        assertEquals("sent back", upstream.getString("remark"), upstream.toJSONString());
        // billno is not in the reverse field map, so the update leaves it as it was.
        assertEquals("TQ3-R-001", upstream.getString("billno"), upstream.toJSONString());
        // the update keeps what it does not carry; a reverse sync writes head fields only
        JSONArray lines = upstream.getJSONArray("entryentity");
        assertEquals(1, lines.size(), upstream.toJSONString());
        assertEquals("out", lines.getJSONObject(0).getString("note"), upstream.toJSONString());

        long unlinked = 7_330_000_105L;
        // A tq3_tgtbill saved directly, never produced by a push, so no source link exists for it.
        HostFixture.post("/operate/tq3_tgtbill/save", Map.of("id", unlinked, "billno", "TQ3-R-002", "remark", "alone"));
        // Reuses args; send overwrites ruleId and selectedRows, while the entity numbers stay
        // reversed.
        JSONObject refused = send(args, "tq3_rule_back", unlinked, Map.of("syncType", "1"));
        assertFalse(refused.getBooleanValue("success"), refused.toJSONString());
        JSONObject report = refused.getJSONArray("billReports").getJSONObject(0);
        // The report names the refused bill by its own id.
        assertEquals(unlinked, report.getLongValue("billId"), refused.toJSONString());
        assertEquals("当前数据不存在关联的源单，无法反向同步。", report.getJSONArray("failMessages").getString(0), refused.toJSONString());
    }

    @Test
    void reverseSaveReportsItsSuccessAndABasedataFailureOnTheBillSentBack() {
        long srcId = 7_330_000_106L;
        syncRule("tq3_rule_fwd", Map.of());
        // The only mapped field is the head supplier, so the outcome turns on that basedata value
        // alone.
        syncRule("tq3_rule_back2", "tq3_tgtbill", "tq3_srcbill", Map.of("syncType", "1",
                "ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(field("supplier", "BasedataProp", "supplier", "billhead")))));
        saveSource(srcId, 7_330_000_206L, "TQ3-R-003", 2, "out");
        DynamicObject downstream = BusinessDataServiceHelper.loadSingle(target(push("tq3_rule_fwd", srcId, Map.of())).getLong("id"), "tq3_tgtbill");
        // send puts keys into this object, so it wraps a mutable HashMap rather than the immutable
        // map from Map.of.
        JSONObject args = new JSONObject(new HashMap<>(Map.of("sourceEntityNumber", "tq3_tgtbill", "targetEntityNumber", "tq3_srcbill")));
        for (long supplierId : new long[]{MATERIAL_ID, 7_330_000_009L}) {
            downstream.set("supplier_id", supplierId);
            // Saved before each send so the reverse sync reads the supplier just set.
            SaveServiceHelper.save(new DynamicObject[]{downstream});
            JSONObject back = send(args, "tq3_rule_back2", (Long) downstream.getPkValue(), Map.of("syncType", "1"));
            if (supplierId == MATERIAL_ID) {
                // the target tenant's own answer to the reverse save
                JSONObject saved = HostFixture.postApi("/ctbotp/ctSave", Map.of("syncType", "1", "ruleId", "tq3_rule_back2",
                        "sEntityKey", "tq3_tgtbill", "tEntityKey", "tq3_srcbill", "data", back.getJSONArray("targetCtDataObjects")));
                assertTrue(saved.getJSONObject("data").getBooleanValue("success"), saved.toJSONString());
            } else {
                JSONObject report = back.getJSONArray("billReports").getJSONObject(0);
                // The failure names 7330000009, the digits of the unsaved supplier id.
                assertTrue(report.getJSONArray("failMessages").getString(0).contains("7330000009"), back.toJSONString());
            }
        }
    }
}
