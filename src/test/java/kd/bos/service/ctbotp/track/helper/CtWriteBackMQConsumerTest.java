/*
 * Tests the consumer of the write-back queue in two ways. The first test publishes messages and
 * then reads the database straight away, so it relies on each message being consumed before
 * publish returns. It saves a bill, writes one field back through a partly loaded copy, and adds
 * and removes bill links over two messages. The second test calls the consumer directly with a
 * MessageAcker and checks when a message id counts as acknowledged.
 */
package kd.bos.service.ctbotp.track.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageQueues;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.service.ctbotp.HostFixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Write-back messages published on the queue the host registers the consumer for (test-host.properties). */
class CtWriteBackMQConsumerTest {

    /**
     * Only the first test uses this queue; the second test calls onMessage itself and never
     * publishes.
     */
    private static final String QUEUE = "ctbotp_writeback";

    @Test
    void queuedMessagesSaveSourceBillsAndBillLinks() {
        // Called only so that the host is running before the save; the URL it returns is not used.
        HostFixture.baseUrl();
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("tq_bill"));
        bill.set("billno", "TQ-WB-001");
        bill.set("note", "kept");
        // One entry row with qty 10 and no joinqty, so the later checks can tell the written field
        // from the ones left alone.
        bill.getDynamicObjectCollection("entryentity").addNew().set("qty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        Object billId = bill.getPkValue();

        // The source bill as the write-back engine holds it: only the written fields are loaded.
        List<String> selectFields = List.of("billno", "entryentity.joinqty");
        // The sub type holds only billno and the joinqty entry field, so srcBills carry no note
        // and no qty. The later checks that note is still "kept" and qty is still 10 show that
        // saving the message touched only the selected fields.
        MainEntityType subType = EntityMetadataCache.getSubDataEntityType("tq_bill", selectFields);
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(new Object[] {billId}, subType);
        srcBills[0].getDynamicObjectCollection("entryentity").get(0).set("joinqty", new BigDecimal("4"));
        CtWriteBackMessage srcMessage = new CtWriteBackMessage();
        // The message is given the sub type and the field list as well as the bills, so the
        // consumer can save them with that same narrow shape.
        srcMessage.saveSrcBill(subType, srcBills, selectFields);
        MessageQueues.publish(QUEUE, srcMessage);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(billId, "tq_bill");
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        // compareTo rather than equals, so a stored value with another scale (4.00 against 4)
        // still passes.
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("joinqty")));
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("qty")));
        assertEquals("kept", saved.getString("note"));

        // Links: a first message adds two, a second adds one more and deletes the first.
        long[] ids = DB.genGlobalLongIds(3);
        CtWriteBackMessage addMessage = new CtWriteBackMessage();
        // A null delete list means this message only adds the two links.
        addMessage.saveBillTracker(List.of(link(ids[0], billId), link(ids[1], billId)), null);
        MessageQueues.publish(QUEUE, addMessage);
        CtWriteBackMessage changeMessage = new CtWriteBackMessage();
        // Must be published after addMessage, because it deletes ids[0], which only exists once
        // that first message has been consumed.
        changeMessage.saveBillTracker(List.of(link(ids[2], billId)), List.of(ids[0]));
        MessageQueues.publish(QUEUE, changeMessage);

        IDataEntityType linkType = OrmUtils.getDataEntityType(CtBillLk.class);
        // All three ids are asked for. ids[0] was deleted, so only two rows should come back.
        List<Object> links = DataManagerUtils.getDataManager(linkType).select(List.of(ids[0], ids[1], ids[2]));
        // The ids are sorted, so the order select returns them in does not matter. The expected
        // list assumes genGlobalLongIds gave ids[1] < ids[2].
        assertEquals(List.of(ids[1], ids[2]), links.stream().map(l -> ((CtBillLk) l).getId()).sorted().toList());
        // Any returned link would do here, since link() gives all three the same source bill.
        assertEquals(billId, ((CtBillLk) links.get(0)).getSBillId());
    }

    @Test
    void failedMessageIsAckedOnlyOnResendAndEmptyMessageAtOnce() {
        CtWriteBackMQConsumer consumer = new CtWriteBackMQConsumer();
        MessageAcker acker = new MessageAcker();
        // A String payload is not a CtWriteBackMessage, so handling fails. With the third argument
        // false, the failed message is not acknowledged.
        consumer.onMessage("not a write-back message", "tq-m1", false, acker);
        assertFalse(acker.isAcked("tq-m1"));
        // The same failing payload with the third argument true is acknowledged.
        consumer.onMessage("not a write-back message", "tq-m1", true, acker);
        assertTrue(acker.isAcked("tq-m1"));

        // An empty message is acknowledged on its first delivery, even with the flag false.
        consumer.onMessage(new CtWriteBackMessage(), "tq-m2", false, acker);
        assertTrue(acker.isAcked("tq-m2"));
    }

    /**
     * Source and target are both tq_bill in tenant1. The target bill id -1 refers to no saved
     * bill. The (Long) cast needs the saved bill's primary key to be a Long.
     */
    private static CtBillLk link(long id, Object srcBillId) {
        CtBillLk link = new CtBillLk();
        link.setId(id);
        link.setsTenantCode("tenant1");
        link.setsEntityKey("tq_bill");
        link.setSBillId((Long) srcBillId);
        link.settTenantCode("tenant1");
        link.settEntityKey("tq_bill");
        link.setTBillId(-1L);
        return link;
    }
}
