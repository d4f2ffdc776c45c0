/*
 * Checks the rule designer's metadata endpoints end to end through the shared host. The @BeforeAll
 * step starts the host, writes an entity-design row for ta_srcbill straight into the meta database
 * and saves two bill types; getMainEntityInfo later expects to see these values. Each test sends a
 * /ctbotp request through HostFixture and reads the answer envelope. data asserts that status is
 * true and unwraps data, while assertFailure expects status false with a given errorCode. ids,
 * keys, child and field walk the returned arrays and trees in answer order, so the list assertions
 * also check order.
 */
package kd.bos.service.ctbotp.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rule designer's metadata API over HTTP, on the bills ta_srcbill and ta_tgtbill. */
class CtBotpControllerTest {

    /**
     * Full class names, compared with the type names the answers report and also sent as
     * targetProperty.
     */
    private static final String QTY = "kd.bos.entity.property.QtyProp";
    private static final String BASEDATA = "kd.bos.entity.property.BasedataProp";

    @BeforeAll
    static void data() {
        // Starts the host before the direct DB insert and the save below run.
        HostFixture.baseUrl();
        // The subsystem 17 and app id ta_app written here come back as subSysId and bizappId in
        // getMainEntityInfo.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fsubsysid, fbizappid) VALUES (?, ?, ?, ?)",
                new SqlParameter[] {new SqlParameter(":fid", Types.VARCHAR, "ta_srcbill_design"),
                    new SqlParameter(":fnumber", Types.VARCHAR, "ta_srcbill"), new SqlParameter(":fsubsysid", Types.INTEGER, 17),
                    new SqlParameter(":fbizappid", Types.VARCHAR, "ta_app")});
        // One bill type is enabled and one has enable "0"; the disabled one is expected back with
        // a suffix added to its name.
        SaveServiceHelper.save(new DynamicObject[] {billType("TA-BT01", "Standard order", "1"), billType("TA-BT02", "Old order", "0")});
    }

    /**
     * Builds an unsaved bos_billtype row bound to ta_srcbill; enable is passed as the text "1" or
     * "0".
     */
    private static DynamicObject billType(String number, String name, String enable) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_billtype"));
        obj.set("number", number);
        obj.set("name", name);
        obj.set("billformid", "ta_srcbill");
        obj.set("enable", enable);
        return obj;
    }

    @Test
    void getMainEntityInfo() {
        JSONObject req = new JSONObject();
        req.put("entityNumber", "ta_srcbill");
        req.put("localId", "zh_CN");
        req.put("targetBill", false);
        req.put("mirrorSync", false);
        // Asks for captions of three field paths. sourceFieldNames maps each path to the captions
        // of its parts joined by dots, e.g. entryentity.material.number becomes
        // Lines.Material.Number.
        req.put("sourceFieldKeys", List.of("entryentity.material.number", "subqty", "org.name"));
        JSONObject src = data(HostFixture.postApi("/ctbotp/getMainEntityInfo", req));
        assertEquals("ta_srcbill", src.getString("name"));
        assertEquals("TA source bill", src.getString("displayName"));
        assertEquals("ta_app", src.getString("bizappId"));
        assertEquals(17, src.getIntValue("subSysId"));
        // One entity-key path per level: the head, the entry under it, and the sub-entry under the
        // entry, joined by |.
        assertEquals(List.of("billhead", "billhead|entryentity", "billhead|entryentity|subentryentity"),
                ids(src.getJSONArray("comboItems")));
        JSONArray subs = src.getJSONObject("subComboItems").getJSONArray("entryentity");
        // The choices under an entry start with an empty value, followed by the sub-entry key.
        assertEquals("", subs.getJSONObject(0).getString("value"));
        assertEquals("subentryentity", subs.getJSONObject(1).getString("value"));
        assertEquals(3, src.getJSONObject("entityTypes").size());
        assertTrue(src.getBooleanValue("existBillTypeField"));
        // Sorted before comparing, so the key order of the billTypes object does not matter.
        List<String> billTypes = new ArrayList<>(src.getJSONObject("billTypes").values().stream().map(String::valueOf).toList());
        billTypes.sort(null);
        assertEquals(List.of("Old order(已禁用)", "Standard order"), billTypes);
        // Panel order is the answer's own order, not a sorted one.
        assertEquals(List.of("attpanel_top", "attpanel_c", "attpanel_a", "attpanel_b"), keys(src.getJSONArray("attachmentPanelApDtos")));
        assertEquals(Map.of("entryentity.material.number", "Lines.Material.Number", "subqty", "Deliveries.Delivery qty",
                "org.name", "单据头.Org.Name"), src.getJSONObject("sourceFieldNames").toJavaObject(Map.class));

        // a target bill: its convertible fields, head org and bill type first; mirror sync also offers fields not meant for conversion
        req.put("entityNumber", "ta_tgtbill");
        req.put("targetBill", true);
        // targetConvertFields lists the target's fields with entity path, caption and type; field
        // finds an entry by its targetFieldKey.
        JSONArray fields = data(HostFixture.postApi("/ctbotp/getMainEntityInfo", req)).getJSONArray("targetConvertFields");
        assertEquals("org", fields.getJSONObject(0).getString("targetFieldKey"));
        assertEquals("billtype", fields.getJSONObject(1).getString("targetFieldKey"));
        JSONObject subqty = field(fields, "subqty");
        assertEquals("billhead|tgtentry|tgtsubentry", subqty.getString("targetEntityKeys"));
        assertEquals("Target deliveries.Delivery qty", subqty.getString("targetFieldName"));
        assertEquals(QTY, subqty.getString("targetFieldType"));
        assertEquals("ta_material", field(fields, "material").getString("targetBaseDataNumber"));
        // Without mirror sync, billstatus and seq are left out, so field returns null for both.
        assertNull(field(fields, "billstatus"));
        assertNull(field(fields, "seq"));
        req.put("mirrorSync", true);
        fields = data(HostFixture.postApi("/ctbotp/getMainEntityInfo", req)).getJSONArray("targetConvertFields");
        // With mirror sync, the same request also returns billstatus, placed on the head.
        assertEquals("billhead", field(fields, "billstatus").getString("targetEntityKeys"));

        // a basedata entity without a forms file
        req.put("entityNumber", "ta_material");
        JSONObject material = data(HostFixture.postApi("/ctbotp/getMainEntityInfo", req));
        // No forms file gives an empty panel array rather than a missing one, since keys reads its
        // size.
        assertEquals(List.of(), keys(material.getJSONArray("attachmentPanelApDtos")));
        assertEquals("billhead", field(material.getJSONArray("targetConvertFields"), "number").getString("targetEntityKeys"));

        req.put("entityNumber", "ta_nosuchbill");
        // An unknown entity and a blank entity number both fail with error code 1000.
        assertFailure("1000", HostFixture.postApi("/ctbotp/getMainEntityInfo", req));
        req.put("entityNumber", " ");
        assertFailure("1000", HostFixture.postApi("/ctbotp/getMainEntityInfo", req));
    }

    @Test
    void buildEntityKeys() {
        assertEquals("billhead|entryentity|subentryentity",
                HostFixture.getApi("/ctbotp/buildEntityKeys?entityNumber=ta_srcbill&entryEntity=subentryentity").getString("data"));
        // An entry key the bill does not have falls back to the head alone instead of failing.
        assertEquals("billhead", HostFixture.getApi("/ctbotp/buildEntityKeys?entityNumber=ta_srcbill&entryEntity=nosuch").getString("data"));
        // Only an unknown entity is an error, with code 1001.
        assertFailure("1001", HostFixture.getApi("/ctbotp/buildEntityKeys?entityNumber=ta_nosuchbill&entryEntity=entryentity"));
    }

    @Test
    void getAutoMatchFields() {
        JSONObject req = new JSONObject();
        req.put("entityNumber", "ta_srcbill");
        req.put("fieldKeys", List.of("billno", "bizdate", "qty", "material", "nosuch"));
        JSONObject fields = data(HostFixture.postApi("/ctbotp/getAutoMatchFields", req));
        // Four of the five keys come back; nosuch is dropped instead of failing the call.
        assertEquals(4, fields.size());
        // billno and bizdate are not offered for automatic batching, while material and qty are.
        assertFalse(fields.getJSONObject("billno").getBooleanValue("supportAutoBatch"));
        assertFalse(fields.getJSONObject("bizdate").getBooleanValue("supportAutoBatch"));
        assertTrue(fields.getJSONObject("material").getBooleanValue("supportAutoBatch"));
        JSONObject qty = fields.getJSONObject("qty");
        assertTrue(qty.getBooleanValue("supportAutoBatch"));
        assertEquals(QTY, qty.getString("className"));
        // parentName is the entity that holds the field, and alias is its column name.
        assertEquals("entryentity", qty.getString("parentName"));
        assertEquals("fqty", qty.getString("alias"));
        assertEquals("Lines.Qty", qty.getString("fieldName"));

        req.put("entityNumber", "ta_nosuchbill");
        assertFailure("1002", HostFixture.postApi("/ctbotp/getAutoMatchFields", req));
    }

    @Test
    void getSourceTreeNode() {
        JSONObject req = new JSONObject();
        req.put("sourceEntityNumber", "ta_srcbill");
        // With a quantity target, each entry node keeps its id and seq plus only its quantity
        // fields.
        req.put("targetProperty", QTY);
        JSONObject tree = data(HostFixture.postApi("/ctbotp/getSourceTreeNode", req));
        assertEquals("ta_srcbill", tree.getString("id"));
        assertEquals(List.of("billhead", "entryentity", "subentryentity"), ids(tree.getJSONArray("children")));
        assertEquals(List.of("entryentity.id", "entryentity.seq", "qty"), ids(child(tree, "entryentity").getJSONArray("children")));
        assertEquals(List.of("subentryentity.id", "subentryentity.seq", "subqty"),
                ids(child(tree, "subentryentity").getJSONArray("children")));

        // a basedata target takes only basedata fields of the chosen entities, also through references
        req.put("targetProperty", BASEDATA);
        req.put("entityNumbers", List.of("ta_material"));
        tree = data(HostFixture.postApi("/ctbotp/getSourceTreeNode", req));
        // With a basedata target and ta_material chosen, the head keeps only id, since no head
        // field refers to ta_material, while the entry keeps material.
        assertEquals(List.of("id"), ids(child(tree, "billhead").getJSONArray("children")));
        assertEquals(List.of("entryentity.id", "entryentity.seq", "material"), ids(child(tree, "entryentity").getJSONArray("children")));
        req.put("entityNumbers", List.of("bos_org"));
        tree = data(HostFixture.postApi("/ctbotp/getSourceTreeNode", req));
        // Choosing bos_org adds the head org field and, one level down, createorg inside material,
        // reached through the material reference.
        assertEquals(List.of("id", "org"), ids(child(tree, "billhead").getJSONArray("children")));
        JSONObject material = child(child(tree, "entryentity"), "material");
        assertEquals(List.of("material.createorg"), ids(material.getJSONArray("children")));

        req.put("targetProperty", "");
        // An empty targetProperty fails with error code 1003.
        assertFailure("1003", HostFixture.postApi("/ctbotp/getSourceTreeNode", req));
    }

    @Test
    void getBillTreeNode() {
        JSONObject tree = data(HostFixture.getApi("/ctbotp/getBillTreeNode?entityNumber=ta_srcbill"));
        assertEquals(List.of("billhead", "entryentity", "subentryentity"), ids(tree.getJSONArray("children")));
        JSONObject head = child(tree, "billhead");
        // The attachment field has no children array, while the org reference opens into its
        // number and name.
        assertNull(child(head, "attachmentfield").getJSONArray("children"));
        assertEquals(List.of("org.number", "org.name"), ids(child(head, "org").getJSONArray("children")));
        JSONObject entry = child(tree, "entryentity");
        // Multi-basedata fields open through fbasedataid, and references nest: material opens into
        // createorg, which opens into its number and name.
        assertEquals(List.of("altmaterials.fbasedataid.number"), ids(child(entry, "altmaterials").getJSONArray("children")));
        assertEquals(List.of("material.createorg.number", "material.createorg.name"),
                ids(child(child(entry, "material"), "material.createorg").getJSONArray("children")));

        // chosen entities: only those, and multi-basedata fields are not opened
        tree = data(HostFixture.getApi("/ctbotp/getBillTreeNode?entityNumber=ta_srcbill&selectEntitys=%5B%22entryentity%22%5D"));
        // The request above sends selectEntitys as the URL-encoded JSON array ["entryentity"], so
        // only that entity node comes back.
        assertEquals(List.of("entryentity"), ids(tree.getJSONArray("children")));
        assertNull(child(child(tree, "entryentity"), "altmaterials").getJSONArray("children"));
    }

    @Test
    void getFieldCaption() {
        JSONObject req = new JSONObject();
        req.put("sourceEntityNumber", "ta_srcbill");
        req.put("fieldPropName", "entryentity.material.createorg.name");
        req.put("localId", "zh_CN");
        // The caption joins, with dots, the captions of the entry, each reference and the last
        // field.
        assertEquals("Lines.Material.Create org.Name", HostFixture.postApi("/ctbotp/getFieldCaption", req).getString("data"));
        req.put("fieldPropName", "billtype");
        // A head field's caption starts with the head's own caption in the requested zh_CN
        // language.
        assertEquals("单据头.Bill type", HostFixture.postApi("/ctbotp/getFieldCaption", req).getString("data"));
        req.put("fieldPropName", "");
        // An empty field path fails with error code 1005.
        assertFailure("1005", HostFixture.postApi("/ctbotp/getFieldCaption", req));
    }

    @Test
    void findProperty() {
        JSONObject material = data(HostFixture.getApi("/ctbotp/findProperty?targetNumber=ta_tgtbill&targetField=material"));
        assertEquals(BASEDATA, material.getString("targetProperty"));
        assertEquals(List.of("ta_material"), material.getJSONArray("entityNumbers").toJavaList(String.class));
        JSONObject subqty = data(HostFixture.getApi("/ctbotp/findProperty?targetNumber=ta_tgtbill&targetField=subqty"));
        assertEquals(QTY, subqty.getString("targetProperty"));
        // A field that is no basedata field has no entityNumbers key at all.
        assertNull(subqty.get("entityNumbers"));
        // An unknown field and an unknown entity give the same error code, 1007.
        assertFailure("1007", HostFixture.getApi("/ctbotp/findProperty?targetNumber=ta_tgtbill&targetField=nosuch"));
        assertFailure("1007", HostFixture.getApi("/ctbotp/findProperty?targetNumber=ta_nosuchbill&targetField=material"));
    }

    @Test
    void getAttPanelApList() {
        JSONArray panels = HostFixture.getApi("/ctbotp/getAttPanelApList?entityNumber=ta_srcbill&localId=en_US").getJSONArray("data");
        assertEquals(List.of("attpanel_top", "attpanel_c", "attpanel_a", "attpanel_b"), keys(panels));
        // Panel names follow localId, here en_US.
        assertEquals("Bill files", panels.getJSONObject(0).getString("name"));
        assertEquals("Contract files", panels.getJSONObject(3).getString("name"));
        assertFailure("1013", HostFixture.getApi("/ctbotp/getAttPanelApList?entityNumber=ta_nosuchbill&localId=en_US"));
        // An empty entityNumber fails with the same code as an unknown one, 1013.
        assertFailure("1013", HostFixture.getApi("/ctbotp/getAttPanelApList?entityNumber=&localId=en_US"));
    }

    private static JSONObject data(JSONObject answer) {
        // The whole answer is the failure message, so a failed check shows the server's error.
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    private static void assertFailure(String code, JSONObject answer) {
        assertFalse(answer.getBooleanValue("status"), answer.toJSONString());
        assertEquals(code, answer.getString("errorCode"), answer.toJSONString());
    }

    /**
     * Keeps node order, so comparing with a List also checks order.
     */
    private static List<String> ids(JSONArray nodes) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            ids.add(nodes.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static List<String> keys(JSONArray panels) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < panels.size(); i++) {
            keys.add(panels.getJSONObject(i).getString("key"));
        }
        return keys;
    }

    /**
     * Looks at direct children only and returns null when the node has no children array or no
     * child has the id; deeper nodes need nested calls.
     */
    private static JSONObject child(JSONObject node, String id) {
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            if (id.equals(children.getJSONObject(i).getString("id"))) {
                return children.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Returns the first field with that targetFieldKey, or null when none matches, which the tests
     * use to show that a field was left out.
     */
    private static JSONObject field(JSONArray fields, String key) {
        for (int i = 0; i < fields.size(); i++) {
            if (key.equals(fields.getJSONObject(i).getString("targetFieldKey"))) {
                return fields.getJSONObject(i);
            }
        }
        return null;
    }
}
