/*
 * Synchronous variant of CtSaveTrackerAnsy that overrides its two save hooks to do the work
 * directly in new transactions. Link records are diff-saved in one transaction. Source bills and
 * write-back logs share a second one, and a third transaction records finish status afterwards;
 * any throwable marks rollback and is rethrown.
 */
package kd.bos.service.ctbotp.track.helper;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;

/**
 * 同步保存
 *
 */
class CtSaveTrackerSync extends CtSaveTrackerAnsy {

	@Override
	protected void saveBillTrackerDiffDB(CtBFTrackerContext trackerContext,
			CtBFTrackerResult trackerResult, CtBFTrackerDbService dbService) {
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// 使用上下文中的关联关系保存器，做差异保存操作
				ICtSaveTracker.saveBillTrackers(trackerContext, trackerResult, dbService);
			} catch (Throwable e) {
				txHandle.markRollback();
				throw e;
			}
		}
	}

	@Override
	protected void saveSourceBillDiffDB(CtBFTrackerContext trackerContext,
			CtBFTrackerResult trackerResult, CtSourceBillInfo sourceBillInfo,
			CtBFTrackerDbService dbService) {
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				ICtSaveTracker.saveSourceBill(trackerContext, sourceBillInfo);
				ICtSaveTracker.saveWriteBackLogs(trackerContext, sourceBillInfo);
			} catch (Throwable e) {
				txHandle.markRollback();
				throw e;
			}
		}
		// 回写结束，更新反写日志
		try (TXHandle txHandle = TX.requiresNew()) {
			ICtSaveTracker.updateWBLogFinishStatus(trackerContext, sourceBillInfo);
		}
	}
}
