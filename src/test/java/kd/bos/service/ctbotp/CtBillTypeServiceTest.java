/*
 * Checks the bill type service against bill types saved for the test bill: listing them by id with
 * a disabled type's name marked, returning nothing for an unknown bill, and finding a bill type
 * field only on a bill that has one, not on basedata, a blank name or an unknown bill.
 */
package kd.bos.service.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CtBillTypeServiceTest {

    @BeforeAll
    static void startHost() {
        HostFixture.baseUrl();
    }

    /**
     * Saves a bill type tied to the test bill through billformid; enable "1" is enabled and "0"
     * disabled, and the saved key is returned as text to match the map keys.
     */
    private static String saveBillType(String number, String name, String enable) {
        DynamicObject billType = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_billtype"));
        billType.set("number", number);
        billType.set("name", name);
        billType.set("billformid", "t3_bill");
        billType.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {billType});
        return String.valueOf(billType.getPkValue());
    }

    @Test
    void loadsTheBillTypesOfABillMarkingDisabledOnes() {
        String standard = saveBillType("t3_bt_std", "Standard", "1");
        String old = saveBillType("t3_bt_old", "Old", "0");
        Map<String, String> items = new CtBillTypeService().loadBillTypeObjs("t3_bill");
        // The disabled type keeps its entry but with a suffix on its name, while the enabled one
        // keeps its name as given.
        assertEquals(Map.of(standard, "Standard", old, "Old(已禁用)"), items);
        assertTrue(new CtBillTypeService().loadBillTypeObjs("t3_nosuchbill").isEmpty());
    }

    @Test
    void findsABillTypeFieldOnlyOnBillsThatHaveOne() {
        CtBillTypeService service = new CtBillTypeService();
        assertTrue(service.existBillTypeField("t3_bill"));
        assertFalse(service.existBillTypeField("t3_material"));
        // A blank entity name answers false rather than failing.
        assertFalse(service.existBillTypeField(" "));
        assertFalse(service.existBillTypeField("t3_nosuchbill"));
    }
}
