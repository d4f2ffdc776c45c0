/*
 * Sends getEntityInfos requests through the shared host and reads the returned ctEntityInfos array
 * into a map from entity number to entity name, then checks a repeated number, an unknown entity,
 * an empty list and a body without entityNumbers.
 */
package kd.bos.service.ctbotp.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.ctbotp.HostFixture;

/** Display names of entities, each entity once; an unknown entity has no name. */
class CtBotpEntityInfosTest {

    @Test
    void displayNamesOfEntities() {
        JSONObject answer = HostFixture.postApi("/ctbotp/getEntityInfos",
                Map.of("entityNumbers", List.of("tb_srcbill", "tb_material", "tb_srcbill", "tb_nosuch")));
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        JSONArray infos = answer.getJSONObject("data").getJSONArray("ctEntityInfos");
        Map<String, String> names = new HashMap<>();
        for (Object info : infos) {
            names.put(((JSONObject) info).getString("entityNumber"), ((JSONObject) info).getString("entityName"));
        }
        // Four numbers with one repeat give three entries, so the repeat is answered once.
        assertEquals(3, infos.size());
        assertEquals("TB source bill", names.get("tb_srcbill"));
        assertEquals("TB material", names.get("tb_material"));
        // The unknown entity is still listed, only with a null name.
        assertTrue(names.containsKey("tb_nosuch"));
        assertNull(names.get("tb_nosuch"));

        JSONObject empty = HostFixture.postApi("/ctbotp/getEntityInfos", Map.of("entityNumbers", List.of()));
        // An empty list gives no ctEntityInfos at all, not an empty array.
        assertNull(empty.getJSONObject("data").get("ctEntityInfos"), empty.toJSONString());
        JSONObject missing = HostFixture.postApi("/ctbotp/getEntityInfos", Map.of("other", "x"));
        // A body without entityNumbers fails with error code 500.
        assertEquals("500", missing.getString("errorCode"), missing.toJSONString());
    }
}
