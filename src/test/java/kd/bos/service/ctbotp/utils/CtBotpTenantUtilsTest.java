/*
 * Checks the tenant helpers against the one seeded tenant row: group tenant, lookup by tenant and
 * account, and the list of enabled tenants. It then saves a t3_bill and reads it back through that
 * tenant as a CtTrackDataEntity, which holds field and entry values as strings. The second test
 * checks that unknown tenant and account pairs give null while an unknown bill id throws.
 */
package kd.bos.service.ctbotp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtTrackDataEntity;
import kd.bos.entity.ctbotp.CtTrackEntityField;
import kd.bos.entity.ctbotp.tenant.TenantInfo;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.service.ctbotp.T3Bills;

/** Reads the tenant table seeded by test-seed.json: one row, tenant1/1, pointing at the test host. */
class CtBotpTenantUtilsTest {

    @BeforeAll
    static void startHost() {
        // Run once before any test, so the host that serves the tenant's data is up for both
        // tests.
        HostFixture.baseUrl();
    }

    @Test
    void findsTheSeededTenantAndReadsABillThroughIt() {
        TenantInfo group = CtBotpTenantUtils.getGroupTenantInfo();
        assertEquals("tenant1", group.getTenantId());
        assertEquals("1", group.getAccountId());

        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById("tenant1", "1");
        // The seeded row must carry the port of this test run's host, which is read from the
        // ctbotp.port system property.
        assertEquals(System.getProperty("ctbotp.port"), tenant.getString("serverport"));
        assertTrue(Arrays.stream(CtBotpTenantUtils.getEnableTenant())
                .anyMatch(t -> "tenant1".equals(t.getString("tenantid")) && "Tenant 1".equals(t.getString("name"))));

        // The material is saved first and then referenced by the bill, both on its header and on
        // its entry row.
        DynamicObject bill = T3Bills.saveBill("T3-TU-001", T3Bills.saveMaterial("T3-TU-M1", 7401L));
        CtTrackDataEntity data = CtBotpTenantUtils.getCtTrackDataEntity("tenant1", "1", "t3_bill", (Long) bill.getPkValue());
        assertEquals("t3_bill", data.getEntityKey());
        assertEquals("T3-TU-001", value(data, "billno"));
        // Base data comes back as the material's name, not its id.
        assertEquals("T3-TU-M1 name", value(data, "material"));
        // The multi-value field is given as names each followed by ";", so one tag gives "T3-TU-M1
        // name;".
        assertEquals("T3-TU-M1 name;", value(data, "tags"));
        // Entries are grouped by entry key; this takes the first row of entryentity.
        CtTrackDataEntity entry = data.getEntityEntrys().get("entryentity").get(0);
        // Numbers come back as text, so qty 3 is "3".
        assertEquals("3", value(entry, "qty"));
        assertEquals("T3-TU-M1 name", value(entry, "entrymaterial"));
    }

    /**
     * Gives the first field with that key, or null when there is none, so a missing field fails
     * the assertion instead of throwing here.
     */
    private static String value(CtTrackDataEntity data, String fieldKey) {
        return data.getFieldList().stream().filter(f -> fieldKey.equals(f.getFieldKey()))
                .map(CtTrackEntityField::getValue).findFirst().orElse(null);
    }

    @Test
    void unknownTenantFindsNothingAndUnknownBillFails() {
        // A known tenant with an unknown account gives null rather than an exception.
        assertNull(CtBotpTenantUtils.getTenantInfoById("tenant1", "t3_noaccount"));
        assertNull(CtBotpTenantUtils.getTenantInfoById("", ""));
        // the host answers "获取表单数据失败。" without data; reading it fails
        assertThrows(RuntimeException.class, () -> CtBotpTenantUtils.getCtTrackDataEntity("tenant1", "1", "t3_bill", -7301L));
    }
}
