/*
 * Applies the amount write-back for each rule item: every execute source row of each rule gets its
 * source row set as the formula context, is written back by the rule item found from the rule
 * version and item id, and then fires an after-commit-amount plugin event. Unlike the other
 * sub-modules it does no grouping, so each execute source row is handled on its own.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterCommitAmountEventArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;

class CtCommitAmountLogic extends AbstractCtCtWriteBackLogicUnit {

    public CtCommitAmountLogic(CtWriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<CtWRule> wRules) {
        Map<Long, CtWRuleCompiler> rules = writeBackContext.getRules();
        for (CtWRule wRule : wRules) {
            for (CtWSRow wsRow : wRule.getExecuteSourceRows().values()) {
                //源单行上下文
                DynamicObject activeRow = wsRow.getSrcActiveRow();
                // Rows without a source row are skipped, and no event is fired for them.
                if (activeRow == null)
                    continue;

                rowDataModel.setRowContext(activeRow);

                CtWRuleCompiler rule = rules.get(wRule.getRuleVerId());
                CtWRuleItemCompiler ruleItem = rule.getItems().get(wRule.getRuleItemId());
                ruleItem.doWriteBack(writeBackContext, rowDataModel, wsRow);

                firePlugEvent(rule, ruleItem, wsRow);
            }
        }
    }

    private void firePlugEvent(CtWRuleCompiler rule, CtWRuleItemCompiler itemCompiler, CtWSRow wsRow) {
        //实际回写值
        CtWSRow realWSRow = wsRow.getParent().getResultSourceRows().get(wsRow.getSId());
        // The actual value comes from the parent's result source row with the same source id; if
        // none exists it is zero, so a planned value of 10 with no result row is reported as 10
        // and 0.
        BigDecimal realVal = realWSRow != null ? realWSRow.getVal() : new BigDecimal(0);

        CtAfterCommitAmountEventArgs eventArgs = new CtAfterCommitAmountEventArgs(rule.getRule(), itemCompiler.getItem(),
                writeBackContext.getSrcSubMainType(), getSrcEntityType(wsRow),
                wsRow.getSrcActiveRow(), itemCompiler.getSourceField().getName(), wsRow.getVal(), realVal, wsRow.getCVal(),
                writeBackContext.getCtLinkItemContext().getEntityType(), wsRow.getParent().getParent().getEntityRow());

        eventArgs.setTargetRowId(wsRow.getParent().getParent().getId());

        writeBackContext.getTrackerContext().getPlugInProxy().fireAfterCommitAmount(eventArgs);
    }


}
