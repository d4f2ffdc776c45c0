/*
 * Consumes write-back queue messages and persists them. It either saves the carried source bills
 * or saves and deletes bill-tracker records, then acknowledges the message. On any exception it
 * logs the error and acknowledges only when the resend flag is set; a failed first delivery is
 * left unacknowledged.
 */
package kd.bos.service.ctbotp.track.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CtWriteBackMQConsumer implements MessageConsumer {

	private static final Log logger = LogFactory.getLog(CtWriteBackMQConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		
		try {
			// A message that is neither kind of operation is acknowledged without doing any work.
			CtWriteBackMessage messageArgs = (CtWriteBackMessage) message;
			if (messageArgs.isSaveSrcBill()) {
				this.saveSrcBill(messageArgs);
			} else if (messageArgs.isSaveBillTracker()) {
				this.saveBillTracker(messageArgs);
			}
			
			acker.ack(messageId);
		} catch (Exception e) {
			logger.error(e);
			if (resend) {
				// FIXME 暂不处理，消息直接确认掉
				acker.ack(messageId);
			}
		}
		
	}
	
	private void saveSrcBill(CtWriteBackMessage message) {
		
		DynamicObject[] srcBillObjs = message.getSrcDataEntities();
		if (srcBillObjs != null) {
			SaveServiceHelper.save(srcBillObjs);
		}		
	}
	
	private void saveBillTracker(CtWriteBackMessage message) {
		
		IDataEntityType billTrackerType = OrmUtils.getDataEntityType(CtBillLk.class);
		// Saves and deletes run inside one required transaction handle, closed by
		// try-with-resources; null or empty lists are skipped.
		try (TXHandle h = TX.beginRequired()) {
			if (message.getSaveBillTrackers() != null && !message.getSaveBillTrackers().isEmpty()) {
				SaveServiceHelper.save(billTrackerType, message.getSaveBillTrackers().toArray());
			}
			
			if (message.getDelBillTrackerIds() != null && !message.getDelBillTrackerIds().isEmpty()) {
				DeleteServiceHelper.delete(billTrackerType, message.getDelBillTrackerIds().toArray());
			}
		}
	}
}
