/*
 * Turns the batch's AED rows into pairs of current and snapshot write rules, merges each pair into
 * one rule, then calculates real amounts on the merged list. The merged list then becomes the
 * batch result's write rules, and the later write logic and snapshot log steps can read it.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;
import kd.bos.service.ctbotp.track.helper.CtSheetSync;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

/**
 * 根据全部规则版本，对合并历史后的WRules发起计算，得到追溯数额
 *
 */
public class CtCalcRealAmountAction extends AbstractCtTrackAction {

	public CtCalcRealAmountAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext,
			CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult,
			CtBillTrackerBuilder billTrackerBuilder) {
		super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
	}

	@Override
	protected void doAction() {
		CtAED<CtRow> aedRows = this.batchResult.getAEDRows();

		// Uses every rule version rather than only the current ones, because merged rules can also
		// come from snapshot rows.
		Map<Long, CtWRuleCompiler> allRuleVers = this.trackerOpContext.getAllRuleVers();

		List<CtWRule> lstWRules = mergeWRuleWithHistory(aedRows);
		
		// Calculated only after the merge, so each amount reflects the combined current and
		// snapshot rule.
		CtSheetSync.calcRealAmount(allRuleVers, lstWRules);
		
		this.batchResult.setWRules(lstWRules);
	}

	
	//合并当前计算的WRules与历史的WRules
	private List<CtWRule> mergeWRuleWithHistory(CtAED<CtRow> aedRows) {
		
		// Delete entries are passed as the snapshot side, add entries as the current side, and
		// each edit pair as current then snapshot. For each delete or add entry, mergeHistoryRow
		// receives null for the side that has no rule.
		CtAED<CtWRule> aedWRule = CtSheetSync.syncWRules(aedRows);
		
		// Presized to hold every entry. The output order is deletes, then edits, then adds.
		int size = aedWRule.getDeleteList().size() + aedWRule.getEditList().size() + aedWRule.getAddList().size();
		List<CtWRule> wrules = new ArrayList<>(size);
		for (CtWRule snapWRule : aedWRule.getDeleteList()) {
			CtWRule wRule = CtWRule.mergeHistoryRow(null, snapWRule);
			wrules.add(wRule);
		}
		for (Tuple<CtWRule, CtWRule> tuple : aedWRule.getEditList()) {
			CtWRule currWRule = tuple.item1;
			CtWRule snapWRule = tuple.item2;
			CtWRule wRule = CtWRule.mergeHistoryRow(currWRule, snapWRule);
			wrules.add(wRule);
		}
		for (CtWRule currWRule : aedWRule.getAddList()) {
			CtWRule wRule = CtWRule.mergeHistoryRow(currWRule, null);
			wrules.add(wRule);
		}

		return wrules;
	}

}
