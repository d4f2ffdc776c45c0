/*
 * Drives the designer's filter endpoints through the shared host, using tb_srcbill as the bill and
 * tb_material as its basedata. saveMaterials stores two approved materials through the host's save
 * operation and returns their ids for the F7 and chosen-basedata tests. Each of those tests makes
 * its own rows under its own number prefix. The filter test needs no saved data: it reads filter
 * columns and turns a condition JSON plus an expression into display text.
 */
package kd.bos.service.ctbotp.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.ctbotp.HostFixture;

/** Filter columns, condition text, F7 settings and chosen basedata of the rule designer. */
class CtBotpFilterControllerTest {

    /** Saves two tb_material rows through the host and returns their ids. */
    private static List<Object> saveMaterials(String prefix) {
        // The name is a map keyed by language, and status C is the value the F7 status filter
        // later asks for.
        String answer = HostFixture.post("/operate/tb_material/save", List.of(
                Map.of("number", prefix + "-1", "name", Map.of("zh_CN", "Bolt"), "status", "C"),
                Map.of("number", prefix + "-2", "name", Map.of("zh_CN", "Nut"), "status", "C")));
        // Ids come from successPkIds of the save answer; any count other than two shows the whole
        // answer.
        JSONArray ids = JSON.parseObject(answer).getJSONArray("successPkIds");
        assertEquals(2, ids.size(), answer);
        return ids;
    }

    private static List<String> fieldNames(JSONObject answer) {
        List<String> names = new ArrayList<>();
        for (Object col : answer.getJSONArray("data")) {
            names.add(((JSONObject) col).getString("fieldName"));
        }
        return names;
    }

    @Test
    void filterColumnsAndConditionText() {
        // With onlyHeadField=true only head fields are listed, including reference paths such as
        // org.number.
        List<String> head = fieldNames(HostFixture.getApi("/ctbotp/buildFilterColumns?entityNumber=tb_srcbill&onlyHeadField=true"));
        assertTrue(head.contains("billno") && head.contains("org.number"), head.toString());
        assertFalse(head.contains("qty"), head.toString());
        // The value "no" lists entry and sub-entry fields as well.
        List<String> all = fieldNames(HostFixture.getApi("/ctbotp/buildFilterColumns?entityNumber=tb_srcbill&onlyHeadField=no"));
        assertTrue(all.contains("qty") && all.contains("material.number") && all.contains("subqty"), all.toString());
        // An unknown entity gives status false.
        assertFalse(HostFixture.getApi("/ctbotp/buildFilterColumns?entityNumber=tb_nosuch&onlyHeadField=true").getBooleanValue("status"));

        // Row one joins row two with logic "1", shown as or; the condition text and tranExpr are
        // joined by 且.
        String cond = JSON.toJSONString(Map.of("filterCondition", Map.of("filterRow", List.of(
                Map.of("fieldName", "billno", "compareType", "=", "value", List.of("TB-1"), "logic", "1"),
                Map.of("fieldName", "entryentity.qty", "compareType", ">", "value", List.of(3))))));
        JSONObject text = HostFixture.postApi("/ctbotp/tranFormula",
                Map.of("entityNumber", "tb_srcbill", "conditionStr", cond, "tranExpr", "remark = 'x'"));
        // Field paths show as captions: billno as Bill no, entryentity.qty as Qty.
        assertEquals("Bill no = TB-1 or Qty > 3 且 remark = 'x'", text.getString("data"), text.toJSONString());
        // no condition, or a condition without rows: the expression comes back as it was
        assertEquals("remark = 'x'", HostFixture.postApi("/ctbotp/tranFormula",
                Map.of("entityNumber", "tb_srcbill", "tranExpr", "remark = 'x'")).getString("data"));
        assertEquals("remark = 'x'", HostFixture.postApi("/ctbotp/tranFormula", Map.of("entityNumber", "tb_srcbill",
                "conditionStr", "{\"filterCondition\":{\"filterRow\":[]}}", "tranExpr", "remark = 'x'")).getString("data"));
    }

    @Test
    void f7SettingsOfAFilterRow() {
        List<Object> ids = saveMaterials("TBF7");
        // rowIndex 1 points at the second postData row, so its baseDataIds become filterValues
        // instead of its typed values, and compareTypeId in makes the F7 multi-select.
        JSONObject answer = HostFixture.postApi("/ctbotp/buildF7Pram", Map.of("entityNumber", "tb_srcbill",
                "fieldName", "entryentity.material.number", "entityId", "tb_material", "rowIndex", 1, "compareTypeId", "in",
                "postData", List.of(Map.of("fieldName", "billno", "value", List.of("x")),
                        Map.of("fieldName", "entryentity.material.number", "value", List.of("TBF7-1", ""), "baseDataIds", ids))));
        JSONObject dto = answer.getJSONObject("data");
        assertEquals(ids, dto.getJSONArray("filterValues"), answer.toJSONString());
        // selectedId is true because the values are ids.
        assertTrue(dto.getBooleanValue("selectedId"));
        assertTrue(dto.getBooleanValue("multiSelect"));
        // refPropKey is number, the part of the path after material.
        assertEquals("number", dto.getString("refPropKey"));
        assertEquals("tb_material", dto.getString("refEntityId"));
        // tb_material has a status field: only approved rows may be picked
        JSONObject approved = JSON.parseArray(dto.getString("qFilters")).getJSONObject(0);
        assertEquals("status", approved.getString("property"));
        assertEquals("C", approved.getString("value"));

        // typed values without ids; blanks dropped; org field names its org function
        JSONObject org = HostFixture.postApi("/ctbotp/buildF7Pram", Map.of("entityNumber", "tb_srcbill", "fieldName", "org",
                "entityId", "bos_org", "rowIndex", 0, "compareTypeId", "=",
                "postData", List.of(Map.of("fieldName", "org", "value", List.of("100000", ""))))).getJSONObject("data");
        // With =, the F7 is single-select and selectedId is false because the values are typed
        // numbers; bos_org gets no status filter, so qFilters is the text [].
        assertEquals(List.of("100000"), org.getJSONArray("filterValues"));
        assertFalse(org.getBooleanValue("selectedId"));
        assertFalse(org.getBooleanValue("multiSelect"));
        assertEquals("[]", org.getString("qFilters"));

        // a field that is no basedata field
        assertFalse(HostFixture.postApi("/ctbotp/buildF7Pram", Map.of("entityNumber", "tb_srcbill", "fieldName", "remark",
                "entityId", "tb_material", "rowIndex", 0, "compareTypeId", "=", "postData", List.of())).getBooleanValue("status"));
    }

    @Test
    void chosenBasedataIdsAndValues() {
        List<Object> ids = saveMaterials("TBSB");
        // selectedRows is JSON text of rows carrying primaryKeyValue, in the order of the two
        // saved ids.
        String rows = JSON.toJSONString(List.of(Map.of("primaryKeyValue", ids.get(0)), Map.of("primaryKeyValue", ids.get(1))));
        // The answer gives ids as text, so the expected list holds each id's toString.
        List<String> idTexts = List.of(ids.get(0).toString(), ids.get(1).toString());

        // The fourth actionIds item names the basedata key whose values come back, here number.
        JSONObject numbers = HostFixture.postApi("/ctbotp/buildSimpleBaseData", Map.of("selectedRows", rows,
                "actionIds", List.of("tb_material", "label", "key", "number", "entryentity.material.number", "tb_srcbill")));
        assertEquals(idTexts, numbers.getJSONObject("data").getJSONArray("ids"), numbers.toJSONString());
        assertEquals(List.of("TBSB-1", "TBSB-2"), numbers.getJSONObject("data").getJSONArray("values"));
        // the primary key shows as the name
        JSONObject names = HostFixture.postApi("/ctbotp/buildSimpleBaseData", Map.of("selectedRows", rows,
                "actionIds", List.of("tb_material", "label", "key", "id", "entryentity.material")));
        assertEquals(List.of("Bolt", "Nut"), names.getJSONObject("data").getJSONArray("values"));
        // a key the basedata does not have gives no values
        JSONObject unknown = HostFixture.postApi("/ctbotp/buildSimpleBaseData", Map.of("selectedRows", rows,
                "actionIds", List.of("tb_material", "label", "key", "nosuch", "entryentity.material")));
        // Ids still come back for an unknown key; only values is empty.
        assertEquals(idTexts, unknown.getJSONObject("data").getJSONArray("ids"));
        assertTrue(unknown.getJSONObject("data").getJSONArray("values").isEmpty());
        // no selected rows
        JSONObject none = HostFixture.postApi("/ctbotp/buildSimpleBaseData",
                Map.of("actionIds", List.of("tb_material", "label", "key", "id", "entryentity.material")));
        // Without selectedRows the call fails with error code 2004.
        assertFalse(none.getBooleanValue("status"));
        assertEquals("2004", none.getString("errorCode"));
    }
}
