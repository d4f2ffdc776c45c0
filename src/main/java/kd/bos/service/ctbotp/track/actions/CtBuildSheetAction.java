/*
 * Builds the current sheets and the snapshot sheets for the batch and puts both on the batch
 * result. When the batch context has no entry ids, the sheets come from all data entities. In that
 * case the snapshot comes from the current page's entry ids together with its entry oids.
 * Otherwise both are limited to the batch's entry ids. If both come back empty, the remaining
 * steps of the batch are skipped. A non-empty snapshot marks the operation as having one and adds
 * its source main table ids and bill ids to operation-wide sets.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.HashSet;
import java.util.Set;

import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;

public class CtBuildSheetAction extends AbstractCtTrackAction {

	public CtBuildSheetAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext,
			CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult,
			CtBillTrackerBuilder billTrackerBuilder) {
		super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
	}

	@Override
	protected void doAction() {
		CtSheets sheets = null;
		CtSheets snapshot = null;
		if (this.batchContext.getEntryIds() == null) {
			sheets = this.opController.createSheets(this.linkItemContext, this.trackerOpContext.getDataEntities());

			// Build HistorySnapshot log from the current page entries
			Set<Long> entryIds = new HashSet<>(this.linkItemContext.getCurrPageEntryIds());
			// The set union stores an id that appears in both lists only once.
			entryIds.addAll(this.linkItemContext.getCurrPageEntryOids());
			snapshot = this.opController.createSubSnapshotSheets(this.linkItemContext, entryIds);
		} else {
			sheets = this.opController.createSubSheets(this.linkItemContext, this.trackerOpContext.getDataEntities(),
					this.trackerOpContext.getBillIds(), this.batchContext.getEntryIds());
			snapshot = this.trackerOpContext.getOpController()
					.createSubSnapshotSheets(this.linkItemContext, this.batchContext.getEntryIds());
		}
		this.batchResult.setSheets(sheets);
		this.batchResult.setSnapshot(snapshot);

		// The rest of the batch is skipped only when both are empty. Empty current sheets with a
		// non-empty snapshot still go on to the later steps.
		if (sheets.isEmpty() && snapshot.isEmpty()) {
			this.batchResult.setSkipNextAction(true);
		}
		// Build HistorySnapshot log
		if (!snapshot.isEmpty()) {
			this.trackerOpContext.setHasSnapshot(true);
			// 预提取历史使用到的所有SMainTable与SBill
			Set<Long> srcMainTableIds = new HashSet<>(1);
			Set<Long> srcBillIds = new HashSet<>(1);
			for (CtSheet histSheet : snapshot.values()) {
				for (CtRow row : histSheet.getCtRows().values()) {
					srcMainTableIds.add(row.getSId().getMainTableId());
					srcBillIds.add(row.getSId().getBillId());
				}
			}
			this.trackerOpContext.getHistSrcMainTableIds().addAll(srcMainTableIds);
			this.trackerOpContext.getHistSrcBillIds().addAll(srcBillIds);

		}

	}

}
