/*
 * Runs the write-back step for one batch, using the rule versions that the operation context
 * already holds. The batch's rule instances are first grouped by their source bill type. Instances
 * with no executed source rows are dropped, and so are non-Cover instances whose single executed
 * row totals zero. For each source bill, the write-back engine runs, and then snapshot changes are
 * recorded in both the batch result and the tracker result. When the isOpenIntentLocks option is
 * on, the intent lock on each rule's parent source entry is released after that bill's write-back.
 */
package kd.bos.service.ctbotp.track.actions;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.CtWriteBackEngine;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;
import kd.bos.service.ctbotp.track.helper.CtTrackerTypes;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;
import kd.bos.servicehelper.DBServiceHelper;

public class CtExecuteWriteLogicAction extends AbstractCtTrackAction {
    private static Log log = LogFactory.getLog(CtExecuteWriteLogicAction.class);
    /**
     * Both maps are replaced in doAction with the operation context's own maps, so lookups see
     * whatever earlier rule-loading steps stored there.
     */
    private Map<Long, CtWRuleCompiler> allRuleVers = new HashMap<>();

    private Map<String, Map<Long, CtWRuleCompiler>> dctRuleBySrcBill = new HashMap<>();

    public CtExecuteWriteLogicAction(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext, CtLinkItemContext linkItemContext, CtBFTrackerResult trackerResult, CtBillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // These maps must be set before splitBySourceBill, because it reads allRuleVers to find
        // each rule's compiler.
        allRuleVers = this.trackerOpContext.getAllRuleVers();
        dctRuleBySrcBill = this.trackerOpContext.getRuleBySrcBill();

        Map<String, List<CtWRule>> dctWRules = splitBySourceBill(this.batchResult.getWRules());

        execWriteLogicUnit(this.linkItemContext, dctWRules);
    }

    private Map<String, List<CtWRule>> splitBySourceBill(List<CtWRule> lstWRules) {
        // compareTo ignores scale, so a total of 0.00 counts as zero here, which equals() would
        // not do.
        BigDecimal zero = new BigDecimal(0);

        Map<String, List<CtWRule>> dctWRules = new HashMap<>();
        for (CtWRule wRule : lstWRules) {
            // Expects the rule's version and item to be present; a missing key returns null and
            // the following call would throw.
            CtWRuleCompiler ruleCompiler = allRuleVers.get(wRule.getRuleVerId());
            CtWRuleItemCompiler itemCompiler = ruleCompiler.getItems().get(wRule.getRuleItemId());

            if (wRule.getExecuteSourceRows().isEmpty())
                continue;
            // Cover rules are never skipped here. For other types, only a rule with exactly one
            // executed row and a non-null total equal to zero is skipped; two rows totalling zero,
            // or a null total, are kept.
            if (itemCompiler.getItem().getWriteBackType() != CtWriteBackType.Cover) {
                if (wRule.getExecuteSourceRows().size() == 1 && wRule.getExecuteSourceRows().getTotalVal() != null && wRule.getExecuteSourceRows().getTotalVal().compareTo(zero) == 0)
                    continue;
            }
            String srcEntityNumber = ruleCompiler.getSourceEntityNumber();

            // Rules keep their batch order within each source bill's list, but HashMap gives no
            // order across bills.
            if (!dctWRules.containsKey(srcEntityNumber)) {
                List<CtWRule> list = new ArrayList<>();
                dctWRules.put(srcEntityNumber, list);
            }
            dctWRules.get(srcEntityNumber).add(wRule);
        }
        return dctWRules;
    }

    private void execWriteLogicUnit(CtLinkItemContext linkItemContext, Map<String, List<CtWRule>> dctWRules) {
        // One context and one engine serve every source bill in the loop below.
        CtWriteBackContext writeBackContext = new CtWriteBackContext(this.trackerContext, linkItemContext, this.trackerResult, this.trackerContext.getDbService());
        CtWriteBackEngine writeBackEngine = new CtWriteBackEngine(writeBackContext);

        for (Map.Entry<String, List<CtWRule>> entry : dctWRules.entrySet()) {
            String srcEntityNumber = entry.getKey();
            List<CtWRule> wRules = entry.getValue();

            // The engine receives only the rule versions registered for this source bill, together
            // with that bill's rule instances.
            Map<Long, CtWRuleCompiler> rules = this.dctRuleBySrcBill.get(srcEntityNumber);

            writeBackEngine.doWriteBack(rules, wRules);
            // Runs after doWriteBack on the same rule objects, so it reads the history and result
            // source rows they hold once the engine has run.
            applyWBSnap(wRules);

            //如果采用意向锁，则需要在回写后执行对应的释放
            if(Boolean.parseBoolean(this.trackerContext.getOption().getVariableValue("isOpenIntentLocks","false"))) {
                // The option is read again for each source bill and defaults to false. The lock
                // key is the source entity number plus the parent row's source entry id as text.
                for (CtWRule wRule : wRules) {
                    CtRow parent = wRule.getParent();
                    Long pkId = parent.getSId().getEntryId();
                    // try-with-resources closes the mutex; an IOException is only logged, so the
                    // loop goes on to release the remaining locks.
                    try(DataMutex dataMutex = DataMutex.create()) {
                        dataMutex.releaseIntent(srcEntityNumber, String.valueOf(pkId));
                    }catch (IOException e) {
                        log.info(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Only rules with executed source rows change the snapshot. For each such rule, every history
     * snapshot entry is scheduled for deletion and a new snapshot row is built for each result
     * row.
     */
    private void applyWBSnap(List<CtWRule> lstWRules) {
        for (CtWRule wRule : lstWRules) {
            if (wRule.getExecuteSourceRows().size() != 0) {
                List<Long> ids = new ArrayList<>(wRule.getHistorySourceRows().values().size());
                for (CtWSRow wsRow : wRule.getHistorySourceRows().values()) {
                    ids.add(wsRow.getWBEntryId());
                }
                // applay delete wbIds
                this.batchResult.getDelWBIds().addAll(ids);
                this.trackerResult.addDelWBSnapIds(ids);

                // apply add wbItem
                List<DynamicObject> wbSnapRows = new ArrayList<>(wRule.getResultSourceRows().values().size());
                // Each buildWBSnapRow call also stamps a new entry id onto its result row.
                for (CtWSRow wsRow : wRule.getResultSourceRows().values()) {
                    DynamicObject wbSnapRow = buildWBSnapRow(wsRow);
                    wbSnapRows.add(wbSnapRow);
                }
                this.batchResult.getNewWBItems().addAll(wbSnapRows);
                this.trackerResult.addNewWBSnaps(wbSnapRows);
            }
        }
    }

    /**
     * Gets a fresh global id and writes it back to wsRow, so the row carries its new snapshot
     * entry id. The fid comes from the grandparent: result row, then its rule, then that rule's
     * parent row's entry tracker id.
     */
    private DynamicObject buildWBSnapRow(CtWSRow wsRow) {
        CtTrackerTypes trackerTypes = this.trackerContext.getTrackerTypes();

        BillEntityType wbSnapType = trackerTypes.getWbItemType();
        DynamicObject wbSnapRow = new DynamicObject(wbSnapType);
        long wbEntryId = DBServiceHelper.genGlobalLongId();
        wsRow.setWBEntryId(wbEntryId);
        trackerTypes.getWB_idProp().setValueFast(wbSnapRow, wbEntryId);
        trackerTypes.getWB_fid().setValueFast(wbSnapRow, wsRow.getParent().getParent().getEntryTrackerId());
        trackerTypes.getWB_ruleVerIdProp().setValueFast(wbSnapRow, wsRow.getParent().getRuleVerId());
        trackerTypes.getWB_ruleItemIdProp().setValueFast(wbSnapRow, wsRow.getParent().getRuleItemId());
        trackerTypes.getWB_sBillIdProp().setValueFast(wbSnapRow, wsRow.getSId().getBillId());
        trackerTypes.getWB_sTableIdProp().setValueFast(wbSnapRow, wsRow.getSId().getTableId());
        trackerTypes.getWB_sIdProp().setValueFast(wbSnapRow, wsRow.getSId().getEntryId());
        trackerTypes.getWB_valueProp().setValueFast(wbSnapRow, wsRow.getVal());
        return wbSnapRow;
    }

}
