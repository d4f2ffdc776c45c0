/*
 * Loads the current write-back rule versions into the operation context, but only when the batch
 * has at least one added, edited or deleted row. Loading is skipped when it has already been done:
 * in ignore-unused-source mode this is judged by comparing set sizes, and otherwise by whether the
 * current-rule map is non-empty. Each current rule that the operation controller accepts is
 * registered under its version id. It goes into the current-rule map, the all-versions map and a
 * per-source-bill map, which later write-back steps read. The valid and invalid version ids can
 * also be written to the operate log.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.util.CollectionUtils;

public class CtLoadCurrRuleVersAction extends AbstractCtTrackAction {
    public CtLoadCurrRuleVersAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext, CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult, CtBillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // If all three lists are empty, no rules are loaded and the context maps stay as they
        // were.
        boolean isWriteBack = !this.batchResult.getAEDRows().getAddList().isEmpty()
                || !this.batchResult.getAEDRows().getEditList().isEmpty()
                || !this.batchResult.getAEDRows().getDeleteList().isEmpty();
        if (isWriteBack)
            loadCurrRuleVers();
    }

    private void loadCurrRuleVers() {
        Map<Long, CtWRuleCompiler> allCurrRules = new HashMap<Long, CtWRuleCompiler>(16);
        if (this.trackerContext.isIgnoreNoUseSb()) {
            // Only the sizes are compared. For example, 3 source entity numbers and 3 compiled
            // entries return at once.
            if (this.trackerContext.bfSourceEntityNumbers.size() == this.trackerContext.bfRuleCompilerd.size()) {
                return;
            }
        } else 
            if (!this.trackerOpContext.getCurrRuleVers().isEmpty()) {
                return;
        }
        allCurrRules = this.trackerContext.getAllCurrRules(false);
        List<Long> invalidRuleIds = new ArrayList<>(4);
        List<Long> validRuleIds = new ArrayList<>(4);

        for (Map.Entry<Long, CtWRuleCompiler> entry : allCurrRules.entrySet()) {
            CtWriteBackRuleElement rule = entry.getValue().getRule();
            // Rejected ids are kept only for the log line below.
            if (!this.trackerOpContext.getOpController().isOpValidRule(rule)) {
                invalidRuleIds.add(entry.getKey());
                continue;
            }
            // 根据来源单据是否使用，来过滤，取出来的所有有效的规则
            if (this.trackerContext.isIgnoreNoUseSb() && CollectionUtils.isNotEmpty(this.trackerContext.bfSourceEntityNumbers)) {
                if (!this.trackerContext.bfSourceEntityNumbers.contains(rule.getSourceEntityNumber())) {
                    continue;
                }
            }

            Long verId = entry.getKey();
            CtWRuleCompiler ruleCompiler = entry.getValue();

            // Valid ids are kept for logging.
            validRuleIds.add(verId);
            // current rules
            this.trackerOpContext.getCurrRuleVers().put(verId, ruleCompiler);

            // all rule versions
            this.trackerOpContext.getAllRuleVers().put(verId, ruleCompiler);

            // The first two maps overwrite any existing entry for a version id, but the
            // per-source-bill map keeps an entry that is already there.
            Map<Long, CtWRuleCompiler> dctRule = this.trackerOpContext.getRuleBySrcBill().get(ruleCompiler.getSourceEntityNumber());
            if (dctRule == null) {
                dctRule = new HashMap<>();
                this.trackerOpContext.getRuleBySrcBill().put(ruleCompiler.getSourceEntityNumber(), dctRule);
            }
            if (!dctRule.containsKey(verId))
                dctRule.put(verId, ruleCompiler);
        }
        // Marks these source entity numbers as compiled, so the size check at the top can return
        // early on a later call.
        this.trackerContext.bfRuleCompilerd.addAll(this.trackerContext.bfSourceEntityNumbers);
        if (this.trackerContext.getOperateLog().isWriteLog()) {
            String logMsg = String.format("LoadCurrRuleVersAction.doAction(), op valid rules(%s): %s; invalid rules(%s): %s", Integer.valueOf(validRuleIds.size()), StringUtils.join(validRuleIds.toArray(), ","), Integer.valueOf(invalidRuleIds.size()), StringUtils.join(invalidRuleIds.toArray(), ","));
            this.trackerContext.getOperateLog().info(logMsg);
        }
    }
}
