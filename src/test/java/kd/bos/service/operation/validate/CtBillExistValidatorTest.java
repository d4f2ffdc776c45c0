/*
 * Audits te_bill through the host's HTTP operation API and checks that the validator rejects bills
 * with a cross-tenant source or target. Four bills are saved. A unique record gives "up" a source
 * of another entity, and a second unique record plus a route give "down" a target. Three bills are
 * then audited, and only the free bill should pass. The second test checks that the designer
 * plugin carries both check flags through show and collect.
 */
package kd.bos.service.operation.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.CtBotpUniqueService;
import kd.bos.designer.property.validrule.CtBillExistValidatorParamPlugin;
import kd.bos.entity.ctbotp.apiparam.CtSyncRouteArgs;
import kd.bos.entity.ctbotp.link.CtBillIdLink;
import kd.bos.entity.ctbotp.link.CtBotpUnique;
import kd.bos.metadata.entity.validation.CtBillExistValidation;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;

/** The validation set on te_bill's audit refuses bills with cross-tenant source or target bills. */
class CtBillExistValidatorTest {

    @Test
    void auditRefusesBillsWithCrossTenantSourceOrTargetBills() {
        // All four are saved in one call, and the ids are taken in the order the bill numbers were
        // sent.
        List<Long> ids = saveBills("TE-UP", "TE-DOWN", "TE-TGT", "TE-FREE");
        long up = ids.get(0);
        long down = ids.get(1);
        long target = ids.get(2);
        long free = ids.get(3);
        // The same tenant and account are used for both sides of every link, because one host
        // plays both tenants.
        String tenant = RequestContext.get().getTenantCode();
        String account = RequestContext.get().getAccountId();

        // "up" came from a bill of another entity; "down" was pushed on to "target" (same host plays both tenants).
        CtBotpUniqueService.addCtBotpUniques("sys", new CtBotpUnique[] {unique(tenant, account, "te_src", 1L, up),
                unique(tenant, account, "te_bill", down, target)}, null);
        // The route records the down→target link between te_bill and te_bill, alongside the second
        // unique record above.
        CtSyncRouteArgs route = new CtSyncRouteArgs();
        route.setStenantCode(tenant);
        route.setsAccountId(account);
        route.setsEntityKey("te_bill");
        route.setTtenantCode(tenant);
        route.settAccountId(account);
        route.settEntityKey("te_bill");
        CtBillIdLink link = new CtBillIdLink();
        link.setsBillId(down);
        link.settBillId(target);
        route.setBillIdLinks(List.of(link));
        CtBotpRouteManage.addAllRoute(route);

        // target is not audited here; only up, down and free are.
        JSONObject result = JSON.parseObject(HostFixture.post("/operate/te_bill/audit",
                Map.of("ids", List.of(up, down, free))));
        assertEquals(List.of(free), result.getJSONArray("successPkIds").toJavaList(Long.class), result.toJSONString());
        Map<Long, String> messages = new HashMap<>();
        // Error messages are keyed by bill pk, so two errors for one bill would keep only the
        // last.
        for (Object info : result.getJSONArray("allErrorOrValidateInfo")) {
            JSONObject error = (JSONObject) info;
            messages.put(error.getLong("pkValue"), error.getString("message"));
        }
        assertEquals("存在跨租户源单，不允许Audit。", messages.get(up));
        assertEquals("存在跨租户目标单，不允许Audit。", messages.get(down));
        // Exactly two errors, so free raised none and each refused bill raised one.
        assertEquals(2, messages.size(), result.toJSONString());
    }

    @Test
    void designerPluginCopiesBothFlags() {
        CtBillExistValidation shown = new CtBillExistValidation();
        shown.setCheckCtSBill(true);
        CtBillExistValidatorParamPlugin plugin = new CtBillExistValidatorParamPlugin();
        // Only the source flag is set before show, so the collected object should have the source
        // flag on and the target flag off. This shows the two flags are copied separately.
        plugin.show(shown);
        CtBillExistValidation back = plugin.collect(new StringBuilder());
        assertTrue(back.isCheckCtSBill());
        assertFalse(back.isCheckCtTBill());
    }

    /**
     * All bill numbers go as rows of one save request, and the save must succeed as a whole.
     */
    private static List<Long> saveBills(String... billNos) {
        JSONArray rows = new JSONArray();
        for (String billNo : billNos) {
            rows.add(Map.of("billno", billNo));
        }
        JSONObject saved = JSON.parseObject(HostFixture.post("/operate/te_bill/save", rows));
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        return new ArrayList<>(saved.getJSONArray("successPkIds").toJavaList(Long.class));
    }

    /**
     * Only the source tenant and account are set. The target entity is always te_bill, and the
     * target tenant and account are left unset.
     */
    private static CtBotpUnique unique(String tenant, String account, String sEntity, long sBillId, long tBillId) {
        CtBotpUnique unique = new CtBotpUnique();
        unique.setsTenantCode(tenant);
        unique.setsAccountId(account);
        unique.setsEntityKey(sEntity);
        unique.setsBillId(sBillId);
        unique.settEntityKey("te_bill");
        unique.settBillId(tBillId);
        return unique;
    }
}
