/*
 * Checks that bill numbers are read from stored bills by id, that ids with no stored bill are left
 * out, and that a blank entity name or no ids give an empty map.
 */
package kd.bos.service.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BillInfoManageTest {

    @BeforeAll
    static void startHost() {
        // Runs once before any test, since both tests read or write stored bills.
        HostFixture.baseUrl();
    }

    @Test
    void loadsBillNumbersOfStoredBillsById() {
        DynamicObject material = T3Bills.saveMaterial("T3-BIM-M1", 7201L);
        long id1 = (Long) T3Bills.saveBill("T3-BIM-001", material).getPkValue();
        long id2 = (Long) T3Bills.saveBill("T3-BIM-002", material).getPkValue();
        // The negative id matches no saved bill, so the map holds only the two saved ones.
        Map<Long, String> billNos = BillInfoManage.loadBillNoFromDB("t3_bill", new Object[] {id1, id2, -7201L});
        assertEquals(Map.of(id1, "T3-BIM-001", id2, "T3-BIM-002"), billNos);
    }

    @Test
    void blankEntityOrNoIdsGiveAnEmptyMap() {
        // A blank entity name gives an empty map even when ids are passed.
        assertTrue(BillInfoManage.loadBillNoFromDB(" ", new Object[] {1L}).isEmpty());
        assertTrue(BillInfoManage.loadBillNoFromDB("t3_bill", new Object[0]).isEmpty());
    }
}
