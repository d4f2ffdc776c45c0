/*
 * Pushes tc2_srcbill bills to target entities through the ctPush service and checks what the
 * target side does once the bill is saved. It covers the rule's targetBillOp follow-up operation,
 * copies of panel and field attachments made through an asynchronous sync log, save plug-in
 * events, failure and lock reports, and the ctSave endpoint. pushAnswer saves the source bill,
 * syncs a rule built for it and calls ctPush; push asserts that exactly one target bill results
 * and returns its id, and pushWithOp reads back that bill's billstatus. setUp must run at the
 * start of each test to store the material and the three link sets.
 */
package kd.bos.service.ctbotp.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.service.ctbotp.HostFixture.field;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A push whose rule asks for a follow-up operation leaves the target bill submitted or audited. */
class CtSaveTargetOpTest {

    /**
     * Every source line references this material, which setUp saves with this id.
     */
    private static final long MATERIAL_ID = 7_320_000_001L;
    /**
     * Base id of the link sets; the three sets take this id and the next two.
     */
    private static final long LINKSET_ID = 7_320_000_301L;

    /**
     * Returns the status field of the pushed bill as the host reports it.
     */
    private static String pushWithOp(String ruleId, long srcId, String billNo, String targetBillOp, String targetEntity) {
        long targetId = push(ruleId, srcId, billNo, targetBillOp, targetEntity);
        return JSON.parseObject(HostFixture.get("/bill/" + targetEntity + "/" + targetId)).getString("billstatus");
    }

    private static long push(String ruleId, long srcId, String billNo, String targetBillOp, String targetEntity) {
        // Push with an empty attachment list, so no attachment field mapping and no mirror flags
        // are added.
        return push(ruleId, srcId, billNo, targetBillOp, targetEntity, List.of());
    }

    /** With attachment ids, the source bill's field "attfield" holds them and a mirror (cover) rule maps it. */
    private static long push(String ruleId, long srcId, String billNo, String targetBillOp, String targetEntity, List<Long> attIds) {
        // Fails the test unless the push succeeds with exactly one target id.
        JSONObject result = pushAnswer(ruleId, srcId, billNo, targetBillOp, targetEntity, attIds);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONArray targetIds = result.getJSONArray("targetBillIds");
        assertEquals(1, targetIds.size(), result.toJSONString());
        return targetIds.getLongValue(0);
    }

    private static JSONObject pushAnswer(String ruleId, long srcId, String billNo, String targetBillOp, String targetEntity, List<Long> attIds) {
        JSONObject rule = HostFixture.rule(ruleId, "tc2_srcbill", targetEntity);
        Map<String, Object> src = new HashMap<>(Map.of("id", srcId, "billno", billNo,
                "entryentity", List.of(Map.of("id", srcId + 100, "material_id", MATERIAL_ID, "qty", 3, "note", "line"))));
        List<JSONObject> fields = new ArrayList<>(List.of(field("billno", "TextProp", "billno", "billhead"),
                field("qty", "QtyProp", "qty", "billhead|entryentity"),
                field("material", "BasedataProp", "material", "billhead|entryentity")));
        // Only when attachments are given does the source get attfield rows and the rule get the
        // field mapping and both mirror flags. The flags let a second push cover the same target
        // bill, which the field test relies on.
        if (!attIds.isEmpty()) {
            src.put("attfield", attIds.stream().map(a -> Map.of("fbasedataid_id", a)).toList());
            fields.add(field("attfield", "AttachmentProp", "attfield", "billhead"));
            rule.put("mirrorSync", true);
            rule.put("mirrorUpdate", true);
        }
        // The source bill is saved before the rule is synced and the push runs; reusing a srcId
        // saves over the same bill.
        HostFixture.post("/operate/tc2_srcbill/save", src);
        rule.put("name", "TC2 rule " + targetBillOp);
        // An empty targetBillOp asks for no follow-up operation after the save.
        rule.put("ctOptionPolicy", Map.of("targetBillOp", targetBillOp));
        // The panel-to-panel map is part of every rule, so the panel test needs no extra rule
        // setup.
        rule.put("ctAttachmentPanelMapPolicy", Map.of("items", List.of(
                Map.of("sourceAttachmentPanel", "attachmentpanel", "targetAttachmentPanel", "attachmentpanel"))));
        rule.put("ctFieldMapPolicy", Map.of("ctFieldMapItems", fields));
        // Every tc2 rule carries Tc2SavePlugIn, which fails the save of TC2-S-X and records the
        // ids from the after-operation event.
        rule.put("ctPlugInPolicy", Map.of("plugins", List.of(Map.of("className", Tc2SavePlugIn.class.getName()))));
        HostFixture.syncRule(rule);

        JSONObject args = new JSONObject();
        args.put("sourceEntityNumber", "tc2_srcbill");
        args.put("targetEntityNumber", targetEntity);
        args.put("ruleId", ruleId);
        args.put("syncType", "0");
        args.put("selectedRows", List.of(Map.of("primaryKeyValue", srcId)));
        return JSON.parseObject(HostFixture.post("/service/ICtConvertService/ctPush", args));
    }

    private static void setUp() {
        HostFixture.baseUrl();
        HostFixture.post("/operate/tc2_material/save", Map.of("id", MATERIAL_ID, "number", "TC2M-1", "name", "Nut"));
        HostFixture.linkSet(LINKSET_ID, "tc2_tgtbill", "t_tc2_tgtbill_tc", null);
        HostFixture.linkSet(LINKSET_ID + 1, "tc2_plainbill", "t_tc2_plainbill_tc", null);
        HostFixture.linkSet(LINKSET_ID + 2, "tc2_nonobill", "t_tc2_nonobill_tc", null);
    }

    @Test
    void attachmentPanelFileIsFetchedFromTheSourceTenant() throws Exception {
        setUp();
        long srcId = 7_320_000_104L;
        // The file is uploaded under a path holding the source id. The bos_attachment row ties it
        // to the source bill through fbilltype, finterid (the id as a string) and the panel key.
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("tc2.txt", "/tc2/" + srcId + "/tc2.txt",
                new ByteArrayInputStream("tc2 attachment".getBytes(StandardCharsets.UTF_8))));
        DynamicObject att = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
        att.set("id", 7_320_000_401L);
        att.set("fnumber", "tc2-uid");
        att.set("fbilltype", "tc2_srcbill");
        att.set("finterid", String.valueOf(srcId));
        att.set("fattachmentpanel", "attachmentpanel");
        att.set("fattachmentname", "tc2.txt");
        att.set("fextname", "txt");
        // 14 is the byte length of "tc2 attachment" in UTF-8.
        att.set("fattachmentsize", 14L);
        att.set("ffileid", path);
        SaveServiceHelper.save(new DynamicObject[]{att});

        long targetId = push("tc2_rule_att", srcId, "TC2-S-4", "", "tc2_tgtbill");
        QFilter[] byTarget = {new QFilter("tbillid", "=", targetId)};
        DynamicObject[] logs = new DynamicObject[0];
        // The push returns before the copy exists, so the log is polled every 100 ms up to 100
        // times (about 10 seconds). Polling stops once a row exists whose status is no longer 0.
        for (int i = 0; i < 100 && (logs.length == 0 || logs[0].getInt("status") == 0); i++) {
            Thread.sleep(100);
            logs = BusinessDataServiceHelper.load("bos_ctbotp_attsynclog", "id,status,faildesc,attpkid", byTarget);
        }
        assertEquals(1, logs.length);
        // Status 1 marks a finished copy; faildesc is shown as the failure message otherwise.
        assertEquals(1, logs[0].getInt("status"), logs[0].getString("faildesc"));
        // The copy is found by target entity and target id string. Its id must equal the log's
        // attpkid, and reading its file must give the original bytes.
        DynamicObject[] copies = BusinessDataServiceHelper.load("bos_attachment", "id,fattachmentname,ffileid,fattachmentpanel",
                new QFilter[]{new QFilter("fbilltype", "=", "tc2_tgtbill"), new QFilter("finterid", "=", String.valueOf(targetId))});
        assertEquals(1, copies.length);
        assertEquals(logs[0].getLong("attpkid"), copies[0].getLong("id"));
        assertEquals("tc2.txt", copies[0].getString("fattachmentname"));
        assertEquals("attachmentpanel", copies[0].getString("fattachmentpanel"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(copies[0].getString("ffileid"))) {
            assertEquals("tc2 attachment", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void attachmentFieldFileIsFetchedFromTheSourceTenant() throws Exception {
        setUp();
        long srcId = 7_320_000_106L;
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("tc2f.txt", "/tc2/" + srcId + "/tc2f.txt",
                new ByteArrayInputStream("tc2 field file".getBytes(StandardCharsets.UTF_8))));
        // The field kind of attachment is a bd_attachment row with a name, the uploaded url and a
        // zh_CN multilanguagetext row.
        DynamicObject att = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_attachment"));
        att.set("id", 7_320_000_501L);
        att.set("name", new LocaleString("tc2f.txt"));
        att.set("url", path);
        DynamicObject text = att.getDynamicObjectCollection("multilanguagetext").addNew();
        text.set("localeid", "zh_CN");
        text.set("name", "tc2f.txt");
        SaveServiceHelper.save(new DynamicObject[]{att});

        // Passing the attachment id makes the source's attfield hold it and adds the field mapping
        // with mirror flags.
        long targetId = push("tc2_rule_attf", srcId, "TC2-S-6", "", "tc2_tgtbill", List.of(7_320_000_501L));
        QFilter[] byTarget = {new QFilter("tbillid", "=", targetId)};
        DynamicObject[] logs = new DynamicObject[0];
        for (int i = 0; i < 100 && (logs.length == 0 || logs[0].getInt("status") == 0); i++) {
            Thread.sleep(100);
            logs = BusinessDataServiceHelper.load("bos_ctbotp_attsynclog", "id,status,faildesc,attpkid,atttype", byTarget);
        }
        assertEquals(1, logs.length);
        assertEquals(1, logs[0].getInt("status"), logs[0].getString("faildesc"));
        // atttype 2 marks a field attachment in the log.
        assertEquals(2, logs[0].getInt("atttype"));
        JSONArray rows = JSON.parseObject(HostFixture.get("/bill/tc2_tgtbill/" + targetId)).getJSONArray("attfield");
        assertEquals(1, rows.size(), String.valueOf(rows));
        long copyId = rows.getJSONObject(0).getLongValue("fbasedataid_id");
        assertEquals(logs[0].getLong("attpkid"), copyId);
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(copyId, "bd_attachment");
        assertEquals("tc2f.txt", copy.getLocaleString("name").getLocaleValue());
        // The copy's url differs from the source path, so the target got a new file rather than a
        // shared one.
        assertNotEquals(path, copy.getString("url"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(copy.getString("url"))) {
            assertEquals("tc2 field file", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // pushed again, the covered bill's field holds a new copy in place of the old one, which is deleted
        assertEquals(targetId, push("tc2_rule_attf", srcId, "TC2-S-6", "", "tc2_tgtbill", List.of(7_320_000_501L)));
        rows = JSON.parseObject(HostFixture.get("/bill/tc2_tgtbill/" + targetId)).getJSONArray("attfield");
        assertEquals(1, rows.size(), String.valueOf(rows));
        assertNotEquals(copyId, rows.getJSONObject(0).getLongValue("fbasedataid_id"));
        assertEquals(0, BusinessDataServiceHelper.load("bd_attachment", "id", new QFilter[]{new QFilter("id", "=", copyId)}).length);
    }

    @Test
    void ruleTargetBillOpSubmitsOrAuditsTheSavedTargetBill() {
        setUp();

        // An empty op leaves status A, submit gives B and audit gives C.
        assertEquals("A", pushWithOp("tc2_rule_save", 7_320_000_101L, "TC2-S-1", "", "tc2_tgtbill"));
        assertEquals("B", pushWithOp("tc2_rule_submit", 7_320_000_102L, "TC2-S-2", "submit", "tc2_tgtbill"));
        assertEquals("C", pushWithOp("tc2_rule_audit", 7_320_000_103L, "TC2-S-3", "audit", "tc2_tgtbill"));
        // T's sync log of the saved bill
        DynamicObject[] tLogs = BusinessDataServiceHelper.load("bos_ctbotp_tsynclog", "id,status,tbillno,tentitykey",
                new QFilter[]{new QFilter("sbillid", "=", 7_320_000_103L)});
        assertEquals(1, tLogs.length);
        assertEquals(List.of("S", "TC2-S-3", "tc2_tgtbill"), List.of(tLogs[0].getString("status"), tLogs[0].getString("tbillno"), tLogs[0].getString("tentitykey")));
        // a target bill with no submit or audit operation is still saved and stays in status A
        assertEquals("A", pushWithOp("tc2_rule_plain", 7_320_000_105L, "TC2-S-5", "audit", "tc2_plainbill"));
    }

    @Test
    void savePlugInEventsFailuresAndLocksReachTheSourceBill() {
        setUp();
        // the after-operation event also comes when the rule asks for no follow-up operation
        long targetId = push("tc2_rule_ev", 7_320_000_107L, "TC2-S-7", "", "tc2_tgtbill");
        // AFTER_OP_IDS is a static concurrent set that other pushes also fill, so membership is
        // checked rather than equality.
        assertTrue(Tc2SavePlugIn.AFTER_OP_IDS.contains(targetId), String.valueOf(Tc2SavePlugIn.AFTER_OP_IDS));
        // a plug-in failure (not a business exception) is reported on the source bill
        JSONObject failed = pushAnswer("tc2_rule_ev", 7_320_000_108L, "TC2-S-X", "", "tc2_tgtbill", List.of());
        assertEquals(7_320_000_108L, failed.getJSONArray("billReports").getJSONObject(0).getLongValue("billId"), failed.toJSONString());
        // a source bill held by another save names the user holding it
        RequestContext.copyAndSet(null);
        // A bos_user row with the current user's id and the name "TC2 holder" is saved so that the
        // lock report can show a holder name.
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("id", RequestContext.get().getCurrUserId());
        user.set("name", new LocaleString("TC2 holder"));
        SaveServiceHelper.save(new DynamicObject[]{user});
        // The lock's dataObjId joins the tenant code and account id system properties with the
        // source entity key and the source id 7320000109 under group ctbotp_save_targetbill. It is
        // taken before the push and released after it, so the push meets a held lock.
        Map<String, Object> lock = Map.of("dataObjId", System.getProperty("ctbotp.tenant.code") + System.getProperty("ctbotp.account.id")
                + "tc2_srcbill7320000109", "groupId", "ctbotp_save_targetbill", "entityKey", "tc2_tgtbill", "operationKey", "tc2");
        DataMutex.create().batchrequire(List.of(lock));
        JSONObject locked = pushAnswer("tc2_rule_ev", 7_320_000_109L, "TC2-S-9", "", "tc2_tgtbill", List.of());
        DataMutex.create().batchRelease(List.of(lock));
        assertTrue(locked.toJSONString().contains("TC2 holder"), locked.toJSONString());
        // the target tenant's answer for a target bill type with no bill number field, saved once more
        JSONObject nono = pushAnswer("tc2_rule_nono", 7_320_000_110L, "TC2-S-10", "", "tc2_nonobill", List.of());
        // tc2_nonobill has no bill number field. The push answer's targetCtDataObjects are posted
        // again to ctSave, which must succeed and return one link row.
        JSONObject saved = HostFixture.postApi("/ctbotp/ctSave", Map.of("syncType", "0", "ruleId", "tc2_rule_nono",
                "sEntityKey", "tc2_srcbill", "tEntityKey", "tc2_nonobill", "data", nono.getJSONArray("targetCtDataObjects"))).getJSONObject("data");
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        assertEquals(1, saved.getJSONArray("ctBillLks").size(), saved.toJSONString());
    }
}
