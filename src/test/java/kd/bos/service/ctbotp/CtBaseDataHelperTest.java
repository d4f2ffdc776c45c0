/*
 * Checks basedata lookups on materials saved once for all tests: by id to number, by number to id,
 * number and master id, and by id to one entry per master id. Two of the three materials share
 * master id 7301, which is what the master-id case relies on. It also covers an unknown id, a
 * non-numeric id and a basedata type with no master id.
 */
package kd.bos.service.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.constants.CtBillPropEnum;

class CtBaseDataHelperTest {

    private static BasedataEntityType type;
    private static String id1;
    private static String id2;
    private static String id3;

    @BeforeAll
    static void saveMaterials() {
        HostFixture.baseUrl();
        type = (BasedataEntityType) EntityMetadataCache.getDataEntityType("t3_material");
        id1 = save("T3-BDH-M1", 7301L);
        id2 = save("T3-BDH-M2", 7301L);
        id3 = save("T3-BDH-M3", 7303L);
    }

    private static String save(String number, long masterId) {
        return String.valueOf(T3Bills.saveMaterial(number, masterId).getPkValue());
    }

    @Test
    void readsStoredBasedataByIdNumberAndMasterId() {
        // Ids with no stored record are dropped rather than mapped to null.
        assertEquals(Map.of(id1, "T3-BDH-M1", id3, "T3-BDH-M3"),
                CtBaseDataHelper.getBaseDataSet(CtBillPropEnum.ID, type, "id", Set.of(id1, id3, "-7399")));

        List<CtDataBaseDataValue> values = CtBaseDataHelper.getBaseDataInfosByNumber(type, "number",
                List.of("T3-BDH-M2", "T3-BDH-M3", "T3-BDH-NONE"));
        // Compared as sets because the order of results is not fixed; the size check below then
        // rules out duplicates.
        assertEquals(Set.of(CtDataBaseDataValue.create(id2, "T3-BDH-M2", "7301"),
                CtDataBaseDataValue.create(id3, "T3-BDH-M3", "7303")), Set.copyOf(values));
        assertEquals(2, values.size());

        // two records of one master id give one entry
        Map<String, String> byMaster = CtBaseDataHelper.getBaseDataMasterId(type, Set.of(id1, id2, id3));
        assertEquals(Set.of("7301", "7303"), byMaster.keySet());
        assertEquals("T3-BDH-M3", byMaster.get("7303"));
    }

    @Test
    void unknownOrMalformedIdsAndTypesWithoutMasterId() {
        // An id with no record gives an empty map rather than an error.
        assertTrue(CtBaseDataHelper.getBaseDataSet(CtBillPropEnum.ID, type, "id", Set.of("-7398")).isEmpty());
        // Ids must parse as numbers; text such as "12a" makes the lookup throw rather than skip
        // it.
        assertThrows(NumberFormatException.class,
                () -> CtBaseDataHelper.getBaseDataSet(CtBillPropEnum.ID, type, "id", Set.of("12a")));
        BasedataEntityType billType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_billtype");
        // A basedata type without a master id gives null, not an empty map.
        assertNull(CtBaseDataHelper.getBaseDataMasterId(billType, Set.of(id1)));
    }
}
