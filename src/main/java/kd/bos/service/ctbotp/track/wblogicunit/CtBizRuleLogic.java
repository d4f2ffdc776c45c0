/*
 * Runs the business rules attached to each compiled write-back rule against the source rows being
 * written back. Rows are first grouped by rule version and then by source row id, and each
 * business rule is applied once per distinct source row, with that row set as the formula context.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.helper.CtWBizRuleCompiler;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

class CtBizRuleLogic extends AbstractCtCtWriteBackLogicUnit {

    public CtBizRuleLogic(CtWriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<CtWRule> wRules) {
        // Grouping lets several target rows that hit the same source row under one rule version
        // trigger the business rules only once for that source row.
        Map<Long, Map<CtRowId, List<CtWSRow>>> dctRules = this.splitByRule(wRules);

        for (Map.Entry<Long, Map<CtRowId, List<CtWSRow>>> entryRule : dctRules.entrySet()) {
            Long ruleVerId = entryRule.getKey();
            CtWRuleCompiler ruleCompiler = writeBackContext.getRules().get(ruleVerId);
            Map<CtRowId, List<CtWSRow>> dctRule = entryRule.getValue();

            this.execBizRuleLogic(rowDataModel, ruleCompiler, dctRule);
        }
    }

    private Map<Long, Map<CtRowId, List<CtWSRow>>> splitByRule(List<CtWRule> wRules) {
        Map<Long, Map<CtRowId, List<CtWSRow>>> dctRules = new HashMap<>();

        for (CtWRule wRule : wRules) {
            Long ruleVerId = wRule.getRuleVerId();
            Map<CtRowId, List<CtWSRow>> dctRule = dctRules.computeIfAbsent(ruleVerId, v -> new HashMap<>());

            for (CtWSRow wsRow : wRule.getExecuteSourceRows().values()) {
                List<CtWSRow> listRow = dctRule.computeIfAbsent(wsRow.getSId(), v -> new ArrayList<>());
                listRow.add(wsRow);
            }
        }

        return dctRules;
    }

    private void execBizRuleLogic(RowDataModel rowDataModel, CtWRuleCompiler ruleCompiler, Map<CtRowId, List<CtWSRow>> dctRule) {
        // A rule version with no business rules is skipped without touching the row context.
        if (ruleCompiler.getBizRules().size() == 0)
            return;

        for (CtWBizRuleCompiler bizRuleCompiler : ruleCompiler.getBizRules()) {
            for (Map.Entry<CtRowId, List<CtWSRow>> entryRow : dctRule.entrySet()) {
                // All entries in a group share one source row id, so the first one supplies the
                // source row.
                CtWSRow wsRow = entryRow.getValue().get(0);

                //源单行上下文
                DynamicObject activeRow = wsRow.getSrcActiveRow();

                // The row context must be set before doAction so that formulas in the business
                // rule read values from this source row.
                rowDataModel.setRowContext(activeRow);

                bizRuleCompiler.doAction(rowDataModel, activeRow);
            }
        }
    }
}
