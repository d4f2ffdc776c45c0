/*
 * Closes source rows, and optionally source bills, for the write-back rules that ask for it.
 * Execute source rows are grouped by rule version, then source bill id, then source row id. For
 * each distinct source row a before-close plugin event may cancel it; otherwise the rule's close
 * condition picks the success or fail entry close status, and an after-close event follows. When
 * the rule also closes bills, one bill close item per source bill is added to the tracker's source
 * bill info.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.ctbotp.plugin.tracker.CtBillCloseType;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterCloseRowEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeCloseRowEventArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtBillCloseItem;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

class CtCloseRowLogic extends AbstractCtCtWriteBackLogicUnit {
    public CtCloseRowLogic(CtWriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<CtWRule> wRules) {
        Map<Long, Map<Long, Map<CtRowId, List<CtWSRow>>>> dctRules = this.splitByRule(wRules);

        for (Map.Entry<Long, Map<Long, Map<CtRowId, List<CtWSRow>>>> entryRule : dctRules.entrySet()) {
            Long ruleVerId = entryRule.getKey();
            CtWRuleCompiler ruleCompiler = writeBackContext.getRules().get(ruleVerId);
            Map<Long, Map<CtRowId, List<CtWSRow>>> dctRule = entryRule.getValue();

            this.execRuleCloseLogic(rowDataModel, ruleCompiler, dctRule);
        }
    }

    private Map<Long, Map<Long, Map<CtRowId, List<CtWSRow>>>> splitByRule(List<CtWRule> wRules) {
        Map<Long, Map<Long, Map<CtRowId, List<CtWSRow>>>> dctRules = new HashMap<>();

        for (CtWRule wRule : wRules) {
            Long ruleVerId = wRule.getRuleVerId();
            Map<Long, Map<CtRowId, List<CtWSRow>>> dctRule = dctRules.get(ruleVerId);
            if (dctRule == null) {
                dctRule = new HashMap<>();
                dctRules.put(ruleVerId, dctRule);
            }

            for (CtWSRow wsRow : wRule.getExecuteSourceRows().values()) {
                //按单分组
                Long sBillId = wsRow.getSId().getBillId();
                Map<CtRowId, List<CtWSRow>> dctBill = dctRule.get(sBillId);
                if (dctBill == null) {
                    dctBill = new HashMap<>();
                    dctRule.put(sBillId, dctBill);
                }

                // Rows with the same source row id share one list and only its first entry is used
                // later, so a source row is processed once even if several target rows reference
                // it.
                List<CtWSRow> listRow = dctBill.get(wsRow.getSId());
                if (listRow == null) {
                    listRow = new ArrayList<>();
                    dctBill.put(wsRow.getSId(), listRow);
                }
                listRow.add(wsRow);
            }
        }

        return dctRules;
    }

    private void execRuleCloseLogic(RowDataModel rowDataModel, CtWRuleCompiler ruleCompiler,
                                    Map<Long, Map<CtRowId, List<CtWSRow>>> dctRule) {
        // Rules that do not close source rows stop here, which also skips bill closing, since that
        // runs only inside the per-bill step.
        if (!ruleCompiler.isCloseSrcRow()) {
            return;
        }

        for (Map.Entry<Long, Map<CtRowId, List<CtWSRow>>> entryBill : dctRule.entrySet()) {
            Map<CtRowId, List<CtWSRow>> dctBill = entryBill.getValue();

            this.execBillCloseLogic(rowDataModel, ruleCompiler, dctBill);
        }
    }

    private void execBillCloseLogic(RowDataModel rowDataModel, CtWRuleCompiler ruleCompiler,
                                    Map<CtRowId, List<CtWSRow>> dctBill) {
        boolean closeRow;
        for (Map.Entry<CtRowId, List<CtWSRow>> entryRow : dctBill.entrySet()) {
            CtWSRow wsRow = entryRow.getValue().get(0);

            CtBeforeCloseRowEventArgs beforeEventArgs = firePlugBeforeEvent(ruleCompiler, wsRow);
            // A plugin can cancel a single row; that row gets no status write and no after-close
            // event, while the other rows still proceed.
            if (beforeEventArgs.isCancel()) {
                continue;
            }

            // The close check and the status write both act on the row context, so it must point
            // at this source row first.
            rowDataModel.setRowContext(wsRow.getSrcActiveRow());

            closeRow = ruleCompiler.checkCloseRow(rowDataModel);

            if (closeRow) {
                // The entry close field is written either way, so a row whose condition fails is
                // set to the fail status rather than left unchanged.
                rowDataModel.setValue(ruleCompiler.getRule().getEntryCloseFieldKey(), ruleCompiler.getRule().getEntryCloseFieldSuccesStatus());
            } else {
                rowDataModel.setValue(ruleCompiler.getRule().getEntryCloseFieldKey(), ruleCompiler.getRule().getEntryCloseFieldFailStatus());
            }

            firePlugAfterEvent(ruleCompiler, wsRow, closeRow);
        }

        // The bill close item is added whether or not any row here was closed or cancelled; it
        // carries the bill and entry close field keys, their success and fail statuses and the
        // close type.
        if (ruleCompiler.isCloseSrcBill()) {
            // Each group holds at least one row and all its rows share one source bill id, so the
            // first row's topmost parent object is taken as the bill.
            CtWSRow wsRow = dctBill.entrySet().iterator().next().getValue().get(0);
            DynamicObject firstRow = wsRow.getSrcActiveRow();
            DynamicObject billObj = getBillObj(firstRow);

            // The cast requires the bill's primary key to be a Long; any other key type throws
            // ClassCastException.
            CtBillCloseItem billCloseItem = new CtBillCloseItem(
                    (Long) billObj.getPkValue(),

                    ruleCompiler.getRule().getBillCloseFieldKey(),
                    ruleCompiler.getRule().getBillCloseFieldSuccesStatus(),
                    ruleCompiler.getRule().getBillCloseFieldFailStatus(),
                    ruleCompiler.getRule().getBillCloseType(),

                    ruleCompiler.getRule().getEntryCloseFieldKey(),
                    ruleCompiler.getRule().getEntryCloseFieldSuccesStatus(),
                    ruleCompiler.getRule().getEntryCloseFieldFailStatus()
            );

            // The source bill info is looked up with a key built from the context, not from this
            // bill's id.
            CtSourceBillInfo sourceBillInfo = writeBackContext.getTrackerResult().getSrcBillInfos().get(writeBackContext.buildSrcBillInfoKey());
            sourceBillInfo.addBillCloseItem(billCloseItem);

        }
    }

    /**
     * Follows parent links from the row until an object with no parent is reached and returns that
     * root; a row with no parent is returned as is.
     */
    private DynamicObject getBillObj(DynamicObject activeRow) {
        DynamicObject parentObj = activeRow;
        while (true) {
            if (parentObj.getParent() != null) {
                parentObj = (DynamicObject) parentObj.getParent();
            } else {
                return parentObj;
            }
        }
    }

    /**
     * Counts rows of the entry holding the close status property whose status equals the entry
     * success status, ignoring case. OneRowClosed returns true at the first closed row; other
     * types need every row closed, so 2 of 3 closed gives false. An entry with no rows gives
     * false.
     */
    private boolean checkCloseBill(CtWRuleCompiler ruleCompiler, DynamicObject billObj) {
        ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();
        extDataSet.Parse(new DynamicObject[]{billObj}, writeBackContext.getSrcSubMainType());

        String fieldKey = ruleCompiler.getEntryCloseStatusProp().getName();
        String entryKey = ruleCompiler.getEntryCloseStatusProp().getParent().getName();

        String closeStatus = ruleCompiler.getRule().getEntryCloseFieldSuccesStatus();
        ExtendedDataEntity[] rows = extDataSet.FindByEntityKey(entryKey);
        if (rows.length == 0)
            return false;

        int closeRowCount = 0;
        for (ExtendedDataEntity row : rows) {
            String currRowStatus = (String) row.getValue(fieldKey);
            if (closeStatus.equalsIgnoreCase(currRowStatus))
                closeRowCount++;

            if (closeRowCount > 0 && ruleCompiler.getRule().getBillCloseType() == CtBillCloseType.OneRowClosed)
                return true;
        }

        return (closeRowCount > 0 && ruleCompiler.getRule().getBillCloseType() == CtBillCloseType.OneRowClosed) || (closeRowCount == rows.length);
    }

    private CtBeforeCloseRowEventArgs firePlugBeforeEvent(CtWRuleCompiler rule, CtWSRow wsRow) {
        // The arguments carry the rule, the source sub-main and row entity types, the source row,
        // and the target entity type and row reached two parent levels up from the source row.
        CtBeforeCloseRowEventArgs eventArgs = new CtBeforeCloseRowEventArgs(rule.getRule(),
                writeBackContext.getSrcSubMainType(), getSrcEntityType(wsRow), wsRow.getSrcActiveRow(),
                writeBackContext.getCtLinkItemContext().getEntityType(), wsRow.getParent().getParent().getEntityRow());

        writeBackContext.getTrackerContext().getPlugInProxy().fireBeforeCloseRow(eventArgs);

        return eventArgs;
    }

    private CtAfterCloseRowEventArgs firePlugAfterEvent(CtWRuleCompiler rule, CtWSRow wsRow, boolean closeRow) {
        CtAfterCloseRowEventArgs eventArgs = new CtAfterCloseRowEventArgs(rule.getRule(),
                writeBackContext.getSrcSubMainType(), getSrcEntityType(wsRow), wsRow.getSrcActiveRow(),
                writeBackContext.getCtLinkItemContext().getEntityType(), wsRow.getParent().getParent().getEntityRow());

        writeBackContext.getTrackerContext().getPlugInProxy().fireAfterCloseRow(eventArgs);

        return eventArgs;
    }
}
