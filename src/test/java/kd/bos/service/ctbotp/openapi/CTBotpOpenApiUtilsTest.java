/*
 * Checks the ctbotp open API from outside. getEntityObject and getTreeNode read business cloud,
 * application and entity object rows that the test writes straight into the store, and getBillData
 * returns a saved bill's head and entry values as strings. store builds each row from a map
 * through the entity's serializer, find picks one answer row by a key, and values flattens a
 * fieldList into key-to-value pairs for the assertions.
 */
package kd.bos.service.ctbotp.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Business objects open to conversion, the application tree and a bill's values as text. */
class CTBotpOpenApiUtilsTest {

    private static void store(String entity, Map<String, Object> row) {
        // The map is written as JSON and deserialized against the entity's own type, so nested
        // maps such as the locale map of a name land in the matching properties before the save.
        DynamicObject obj = (DynamicObject) DataEntitySerializer.deSerializerFromString(JSON.toJSONString(row),
                EntityMetadataCache.getDataEntityType(entity));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Linear scan that returns the first row whose key equals value; a row without the key is
     * skipped, and null comes back when nothing matches, which the tests use to assert that a row
     * is absent.
     */
    private static JSONObject find(JSONArray rows, String key, String value) {
        for (Object row : rows) {
            if (value.equals(((JSONObject) row).getString(key))) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    private static Map<String, String> values(JSONObject entity) {
        // A later field with the same key overwrites an earlier one, and a field without a value
        // maps to null.
        Map<String, String> values = new HashMap<>();
        for (Object field : entity.getJSONArray("fieldList")) {
            values.put(((JSONObject) field).getString("fieldKey"), ((JSONObject) field).getString("value"));
        }
        return values;
    }

    @Test
    void entityObjectsAndApplicationTree() {
        HostFixture.baseUrl();
        // The rows chain together: each entity object points to the application through
        // bizappid_id, and the application points to the cloud through bizcloud_id, which the
        // answer's bizApp and bizcloud fields are expected to resolve.
        store("bos_bizcloud", Map.of("id", "tb_cloud", "number", "TBC", "name", Map.of("zh_CN", "TB cloud")));
        store("bos_bizapp", Map.of("id", "tb_app", "number", "TBA", "name", Map.of("zh_CN", "TB app"), "bizcloud_id", "tb_cloud"));
        // Of the three entity objects, only tb_eo1 is expected in the answer: tb_eo2 has botp "0"
        // and tb_eo3 has no dentityid.
        store("bos_entityobject", Map.of("id", "tb_eo1", "number", "tb_srcbill", "name", Map.of("zh_CN", "TB source bill"),
                "bizappid_id", "tb_app", "modeltype", "BillFormModel", "dentityid", "tb_srcbill", "botp", "1"));
        store("bos_entityobject", Map.of("id", "tb_eo2", "number", "tb_material", "name", Map.of("zh_CN", "TB material"),
                "bizappid_id", "tb_app", "modeltype", "BaseFormModel", "dentityid", "tb_material", "botp", "0"));
        store("bos_entityobject", Map.of("id", "tb_eo3", "number", "tb_nodentity", "bizappid_id", "tb_app",
                "modeltype", "BillFormModel", "botp", "1"));

        JSONObject answer = HostFixture.getApi("/openapi/ctbotp/getEntityObject");
        JSONObject bill = find(answer.getJSONArray("data"), "id", "tb_eo1");
        assertEquals("tb_srcbill", bill.getString("number"), answer.toJSONString());
        assertEquals("TB source bill", bill.getString("name"));
        assertEquals("tb_app", bill.getString("bizAppId"));
        assertEquals("TB app", bill.getString("bizAppIdName"));
        assertEquals("TBC", bill.getString("bizcloudNumber"));
        assertEquals("TB cloud", bill.getString("bizcloudName"));
        // not open to conversion
        assertNull(find(answer.getJSONArray("data"), "id", "tb_eo2"));
        // no data entity id
        assertNull(find(answer.getJSONArray("data"), "id", "tb_eo3"));

        // Tenant and account are passed as query parameters; the root text carries the tenant code
        // in parentheses, and its children nest the cloud and then the application.
        JSONObject tree = HostFixture.getApi("/openapi/ctbotp/getTreeNode?tenant=tenant1&accountId=1");
        JSONObject root = tree.getJSONObject("data").getJSONObject("rootNode");
        assertEquals("业务云(tenant1)", root.getString("text"), tree.toJSONString());
        JSONObject cloud = find(root.getJSONArray("children"), "id", "tb_cloud");
        assertEquals("TB cloud", cloud.getString("text"));
        assertEquals("TB app", find(cloud.getJSONArray("children"), "id", "tb_app").getString("text"));
    }

    @Test
    void billDataAsText() {
        // A material is saved first so that the bill's basedata field and its multi-basedata tags
        // can both point at it.
        String saved = HostFixture.post("/operate/tb_material/save",
                List.of(Map.of("number", "TBOA-1", "name", Map.of("zh_CN", "Washer"))));
        Object material = JSON.parseObject(saved).getJSONArray("successPkIds").get(0);
        // The sub-entry row is given so the answer can be checked to leave sub-entries out of
        // entityEntrys.
        saved = HostFixture.post("/operate/tb_srcbill/save", Map.of("billno", "TB-OA-1", "remark", "hello",
                "tags", List.of(Map.of("fbasedataid_id", material)),
                "entryentity", List.of(Map.of("material_id", material, "qty", 5, "note", "n1",
                        "subentryentity", List.of(Map.of("subqty", 2, "subnote", "s1"))))));
        Object billId = JSON.parseObject(saved).getJSONArray("successPkIds").get(0);

        JSONObject answer = HostFixture.postApi("/openapi/ctbotp/getBillData", Map.of("entityNumber", "tb_srcbill", "id", billId));
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        // The answer's data is itself a JSON string, so it is parsed a second time.
        JSONObject data = JSON.parseObject(answer.getString("data"));
        assertEquals("TB source bill", data.getString("entityName"));
        Map<String, String> head = values(data);
        assertEquals("TB-OA-1", head.get("billno"));
        assertEquals("hello", head.get("remark"));
        // A multi-basedata field is rendered as names each followed by ";", so one material gives
        // "Washer;". Empty fields come back as "" rather than being absent.
        assertEquals("Washer;", head.get("tags"));
        assertEquals("", head.get("photo"));
        assertEquals("", head.get("org"));
        // entries only (no sub-entry rows); basedata by name
        assertEquals(List.of("entryentity"), List.copyOf(data.getJSONObject("entityEntrys").keySet()));
        Map<String, String> line = values(data.getJSONObject("entityEntrys").getJSONArray("entryentity").getJSONObject(0));
        assertEquals("Washer", line.get("material"));
        // Numbers come back as text, so qty 5 is read as "5".
        assertEquals("5", line.get("qty"));
        assertEquals("n1", line.get("note"));

        // An unknown id on a known entity gives errorCode 10001, while an unknown entity or a
        // missing entityNumber only gives status false.
        JSONObject none = HostFixture.postApi("/openapi/ctbotp/getBillData", Map.of("entityNumber", "tb_srcbill", "id", 42));
        assertEquals("10001", none.getString("errorCode"), none.toJSONString());
        assertFalse(HostFixture.postApi("/openapi/ctbotp/getBillData", Map.of("entityNumber", "tb_nosuch", "id", 42))
                .getBooleanValue("status"));
        assertFalse(HostFixture.postApi("/openapi/ctbotp/getBillData", Map.of("id", 42)).getBooleanValue("status"));
    }
}
