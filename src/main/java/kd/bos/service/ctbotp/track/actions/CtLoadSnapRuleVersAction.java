/*
 * Collects the distinct rule version ids used by the snapshot side of the batch's edited and
 * deleted rows. Each id is then registered once with the operation context through addSnapRuleVer.
 * Added rows are not scanned.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.HashSet;

import kd.bos.dataentity.Tuple;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;

public class CtLoadSnapRuleVersAction extends AbstractCtTrackAction {

    public CtLoadSnapRuleVersAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext, CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult, CtBillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        loadSnapRuleVers(this.batchResult.getAEDRows());
    }

    private void loadSnapRuleVers(CtAED<CtRow> aedRows) {
        HashSet<Long> ruleVerIds = new HashSet<>();
        for (Tuple<CtRow, CtRow> tuple : aedRows.getEditList()) {
            // item2 is the snapshot row of the edit pair; the rule ids are taken from it, not from
            // item1.
            CtRow snapRow = tuple.item2;
            for (CtWRule wRule : snapRow.getWrules().values()) {
                Long verId = wRule.getRuleVerId();
                if (!ruleVerIds.contains(verId)) {
                    ruleVerIds.add(verId);
                }
            }
        }
        // Deleted rows are already snapshot rows, so their rules are read directly.
        for (CtRow snapRow : aedRows.getDeleteList()) {
            for (CtWRule wRule : snapRow.getWrules().values()) {
                Long verId = wRule.getRuleVerId();
                if (!ruleVerIds.contains(verId))
                    ruleVerIds.add(verId);
            }
        }
        // Each distinct id is passed exactly once; HashSet gives no order.
        for (Long verId : ruleVerIds)
            this.trackerOpContext.addSnapRuleVer(verId);
    }
}
