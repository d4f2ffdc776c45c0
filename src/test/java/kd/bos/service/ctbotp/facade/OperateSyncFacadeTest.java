/*
 * Drives the host's operate endpoint over HTTP to check two behaviours of the operation sync
 * facade. First, with the option "ischeckctbotplk" set, a save refuses any bill that a
 * cross-tenant link row names as its target, while bills without such a row still pass. Second,
 * deleting a pushed bill removes the TC and link rows its save wrote. The first test writes the
 * link row directly through CtBotpUniqueService; the second reuses CtPushTest's setup and push
 * helper.
 */
package kd.bos.service.ctbotp.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.CtBotpUniqueService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.link.CtBotpUnique;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.service.ctbotp.convert.CtPushTest;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** OperateSyncFacade keeps a pushed bill's link rows, and refuses bills with cross-tenant source bills when asked to. */
class OperateSyncFacadeTest {

    @Test
    void operationOnBillWithCrossTenantSourceIsRefusedWhenCheckIsOn() {
        // Both bills are saved in one call, and the test takes index 0 of successPkIds as the
        // linked bill, relying on the ids following the posted order.
        JSONObject saved = JSON.parseObject(HostFixture.post("/operate/te_bill/save",
                List.of(Map.of("billno", "TE-E1-LINKED"), Map.of("billno", "TE-E1-FREE"))));
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        List<Long> ids = saved.getJSONArray("successPkIds").toJavaList(Long.class);
        long linked = ids.get(0);
        long free = ids.get(1);

        // The source side is the current tenant and account, and the target side is the linked
        // bill, so after this call the linked bill has a cross-tenant source on record while the
        // free bill has none.
        CtBotpUnique unique = new CtBotpUnique();
        unique.setsTenantCode(RequestContext.get().getTenantCode());
        unique.setsAccountId(RequestContext.get().getAccountId());
        unique.setsEntityKey("te_src");
        unique.setsBillId(2L);
        unique.settEntityKey("te_bill");
        unique.settBillId(linked);
        CtBotpUniqueService.addCtBotpUniques("sys", new CtBotpUnique[] {unique}, null);

        // The saved bills saved again with the check on: the one without links passes.
        JSONObject checked = JSON.parseObject(HostFixture.post("/operate/te_bill/save",
                Map.of("ids", List.of(linked, free), "option", Map.of("ischeckctbotplk", "true"))));
        // Only the free bill succeeds; the single error entry identifies the linked bill by its id
        // in pkValue and by its bill number at the start of the message.
        assertEquals(List.of(free), checked.getJSONArray("successPkIds").toJavaList(Long.class), checked.toJSONString());
        JSONObject error = checked.getJSONArray("allErrorOrValidateInfo").getJSONObject(0);
        assertEquals(linked, error.getLongValue("pkValue"));
        assertEquals("TE-E1-LINKED：存在跨租户源单，不允许Save。", error.getString("message"));

        // Without the option the facade does not check.
        JSONObject unchecked = JSON.parseObject(HostFixture.post("/operate/te_bill/submit", Map.of("ids", List.of(linked))));
        // The same linked bill is submitted without the option and succeeds, so the check runs
        // only when the option asks for it.
        assertTrue(unchecked.getBooleanValue("success"), unchecked.toJSONString());
    }

    @Test
    void deleteOfAPushedBillRemovesTheLinkRowsItsSaveWrote() {
        // tp_tgtbill's save and delete name OperateSyncFacade beside CtOperateBfFacade
        CtPushTest.setUp();
        long targetId = CtPushTest.push(7_300_000_121L, 2, "tp_rule_push");
        // After the push the target has exactly one TC row and one link row, both of which the
        // delete below must remove.
        assertEquals(1, CtPushTest.count("t_tp_tgtbill_tc where ftbillid = ?", targetId));
        assertEquals(1, CtPushTest.count("t_ctbotp_billlks where ftbillid = ?", targetId));

        JSONObject deleted = JSON.parseObject(HostFixture.post("/operate/tp_tgtbill/delete", Map.of("ids", List.of(targetId))));
        assertTrue(deleted.getBooleanValue("success"), deleted.toJSONString());
        assertEquals(0, CtPushTest.count("t_tp_tgtbill_tc where ftbillid = ?", targetId));
        assertEquals(0, CtPushTest.count("t_ctbotp_billlks where ftbillid = ?", targetId));

        // The delete-only service removes a bill's TC rows before the operation itself runs.
        long other = CtPushTest.push(7_300_000_124L, 2, "tp_rule_push");
        // The service is built by hand and initialised with the Delete op type and tp_tgtbill's
        // main entity type, then given the loaded bill under the key "objs"; the TC row is already
        // gone although no delete operation has run.
        CtDeleteOperateSeviceImpl service = new CtDeleteOperateSeviceImpl();
        service.init(OperateOption.create(), BFTrackerOpType.Delete.getValue(),
                (MainEntityType) EntityMetadataCache.getDataEntityType("tp_tgtbill"));
        service.beforeExecuteOperate(Map.of("objs", new DynamicObject[] {BusinessDataServiceHelper.loadSingle(other, "tp_tgtbill")}));
        assertEquals(0, CtPushTest.count("t_tp_tgtbill_tc where ftbillid = ?", other));
    }
}
