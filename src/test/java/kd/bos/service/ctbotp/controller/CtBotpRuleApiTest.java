/*
 * Runs a full convert-rule cycle through the shared host and checks it in both the answers and
 * storage. The first test posts a rule tree, a main rule with an extension rule as its child. It
 * reads both back through CtConvertRuleCache and the ct_botp_convertrule table, follows the sync
 * record of the main rule's version through getSyncRec and updateSyncStatus, and then deletes both
 * rules. The second test checks the answers for an empty tree, an unknown version and a delete
 * body without ids.
 */
package kd.bos.service.ctbotp.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtConvertRuleCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The designer saves, publishes and deletes convert rules; the sync record follows. */
class CtBotpRuleApiTest {

    /**
     * Builds rule data with one field map item that copies the source billno into the head remark
     * of the target.
     */
    private static JSONObject rule(String id, String target) {
        JSONObject item = new JSONObject();
        item.put("targetFieldKey", "remark");
        item.put("targetEntityKeys", "billhead");
        item.put("ctFieldConvertType", "SourceField");
        item.put("sourceFieldKey", "billno");
        JSONObject rule = new JSONObject();
        rule.put("id", id);
        rule.put("name", Map.of("zh_CN", "Rule " + id));
        rule.put("sourceEntityNumber", "tb_srcbill");
        rule.put("targetEntityNumber", target);
        rule.put("sourceTenant", "tenant1");
        rule.put("sourceDataCenter", "1");
        rule.put("targetTenant", "tenant1");
        rule.put("targetDataCenter", "1");
        rule.put("syncType", "FORWARD");
        rule.put("ctFieldMapPolicy", Map.of("ctFieldMapItems", List.of(item)));
        return rule;
    }

    /**
     * Reads the stored rule's status, or null when no row has that id, which shows that a delete
     * took effect.
     */
    private static String status(String ruleId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("ct_botp_convertrule", "id,status",
                new QFilter[]{new QFilter("id", "=", ruleId)});
        return rows.length == 0 ? null : rows[0].getString("status");
    }

    @Test
    void syncRuleSavesPublishesAndRecordsThenDeleteRemoves() {
        JSONObject child = new JSONObject();
        child.put("id", "tb_rule_ext");
        child.put("devType", "2");
        // The child's data is sent as JSON text while the root's is an object, so both forms go
        // through syncRule.
        child.put("data", rule("tb_rule_ext", "tb_srcbill").toJSONString());
        JSONObject root = new JSONObject();
        root.put("id", "tb_rule_main");
        root.put("devType", "0");
        root.put("data", rule("tb_rule_main", "tb_srcbill"));
        root.put("children", List.of(child));

        JSONObject answer = HostFixture.postApi("/ctbotp/syncRule", root);
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getBooleanValue("success"));
        JSONArray verIds = data.getJSONArray("verIds");
        // One version id per saved rule, two here.
        assertEquals(2, verIds.size());

        // the push reads the rule back by id and by version
        CtConvertRuleElement saved = CtConvertRuleCache.loadRule("tb_rule_main");
        assertEquals("tb_srcbill", saved.getSourceEntityNumber());
        assertEquals("billno", saved.getCtFieldMapPolicy().getCtFieldMapItems().get(0).getSourceFieldKey());
        // The main rule's current version must be nonzero and one of the returned ids; for the
        // extension rule the matching id is its extVerId.
        long verId = saved.getCurrentVerId();
        assertNotEquals(0L, verId);
        assertTrue(verIds.contains(verId));
        // Loading by that version gives the same rule, with its name stored per language.
        CtConvertRuleElement byVer = CtConvertRuleCache.loadRuleByVerId("tb_rule_main", String.valueOf(verId), "0");
        assertEquals("Rule tb_rule_main", byVer.getName().get("zh_CN"));
        long extVerId = CtConvertRuleCache.loadRule("tb_rule_ext").getExtVerId();
        assertTrue(verIds.contains(extVerId));
        // published, except the extension rule (dev type 2)
        assertEquals("C", status("tb_rule_main"));
        assertEquals("A", status("tb_rule_ext"));

        JSONObject rec = HostFixture.getApi("/ctbotp/getSyncRec?verId=" + verId).getJSONObject("data");
        assertEquals("tb_rule_main", rec.getString("ruleId"));
        assertEquals("A", rec.getString("sourceStatus"));
        // HostFixture.post sends the string unchanged, so this request has an empty body.
        JSONObject updated = HostFixture.postApi("/ctbotp/updateSyncStatus?verId=" + verId, "");
        assertTrue(updated.getBooleanValue("data"), updated.toJSONString());
        rec = HostFixture.getApi("/ctbotp/getSyncRec?verId=" + verId).getJSONObject("data");
        // After the update the record's sourceStatus has moved from A to S.
        assertEquals("S", rec.getString("sourceStatus"));

        JSONObject deleted = HostFixture.postApi("/ctbotp/deleteRules",
                Map.of("delRuleIds", List.of("tb_rule_main", "tb_rule_ext")));
        assertTrue(deleted.getBooleanValue("data"), deleted.toJSONString());
        // After the delete the cache returns null for the main rule, and no table row is left for
        // the extension rule.
        assertNull(CtConvertRuleCache.loadRule("tb_rule_main"));
        assertNull(status("tb_rule_ext"));
    }

    @Test
    void failureAnswers() {
        // a tree without any rule saves nothing
        JSONObject empty = HostFixture.postApi("/ctbotp/syncRule", Map.of("id", "tb_rule_none"));
        // The call still answers, but success is false and verIds is absent.
        assertFalse(empty.getJSONObject("data").getBooleanValue("success"), empty.toJSONString());
        assertNull(empty.getJSONObject("data").get("verIds"));

        // no record for a version that was never saved
        JSONObject rec = HostFixture.getApi("/ctbotp/getSyncRec?verId=987654321");
        // Reading an unknown version succeeds with no data, while updating it fails with error
        // code 1015.
        assertTrue(rec.getBooleanValue("status"), rec.toJSONString());
        assertNull(rec.get("data"));
        JSONObject update = HostFixture.postApi("/ctbotp/updateSyncStatus?verId=987654321", "");
        assertFalse(update.getBooleanValue("status"), update.toJSONString());
        assertEquals("1015", update.getString("errorCode"));

        // a body without the id list
        JSONObject delete = HostFixture.postApi("/ctbotp/deleteRules", Map.of("other", "x"));
        assertFalse(delete.getBooleanValue("status"), delete.toJSONString());
        // A delete without delRuleIds fails with error code 1012.
        assertEquals("1012", delete.getString("errorCode"));
    }
}
