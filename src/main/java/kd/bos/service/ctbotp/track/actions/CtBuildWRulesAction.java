/*
 * Builds the write rules for the batch by giving the controller the link item context, the
 * operation's current rule versions, the link-up nodes and the batch's AED rows. The nodes come
 * from CtBuildLinkUpNodesAction, which runs earlier in the executor's sequence. This step stores
 * nothing on the batch result itself.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.Map;

import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

public class CtBuildWRulesAction extends AbstractCtTrackAction {

	public CtBuildWRulesAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext,
			CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult,
			CtBillTrackerBuilder billTrackerBuilder) {
		super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
	}

	@Override
	protected void doAction() {
		Map<Long, CtWRuleCompiler> currRuleVers = this.trackerOpContext.getCurrRuleVers();
		CtAED<CtRow> aedRows = this.batchResult.getAEDRows();
		Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes = this.batchResult.getRowLinkUpNodes();
		
		// Uses the same controller as this.opController, fetched again from the operation context.
		this.trackerOpContext.getOpController().createWRules(this.linkItemContext, currRuleVers, rowLinkUpNodes, aedRows);

	}

}
