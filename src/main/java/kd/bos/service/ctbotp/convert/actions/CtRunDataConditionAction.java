/*
 * Applies a conversion rule's data filter conditions to the linked source rows and decides which
 * selected bills go on to the push. doAction fails and skips when no source rows were loaded.
 * Otherwise it runs each compiled condition through runCondition over the rows held in the
 * CtLinkEntityMap; that method prunes this shared collection, gathers passing rows and fills a set
 * of rejected bill keys. The data range mode, "0" when blank, controls pruning: "0" drops failing
 * rows, "1" rejects the whole bill when any row fails, and "2" keeps a bill while another row with
 * its key remains. Afterwards, selected bills with no passing rows, or rejected ones, are reported
 * as failures.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ctbotp.runtime.CtSourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertReportManager;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtCRConditionCompiler;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;

/**
 * 执行规则级数据筛选条件检查
 */
public class CtRunDataConditionAction extends AbstractCtConvertAction {
    /**
     * 多语言资源所属项目
     */
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";
    /**
     * Cache for isOutFormula; null means the custom parameter has not been read yet.
     */
    private Boolean outFormula = null;

    private boolean isOutFormula() {
        if (this.outFormula == null) {
            // A missing parameter means false. Boolean.valueOf yields true only for "true" in any
            // letter case, so any other text also means false. The value is read once per instance
            // and passed to buildFailMessage.
            String paramValue = getContext().getInputArgs().getCustomParams().get("botp_outformula");
            if (paramValue == null) {
                this.outFormula = Boolean.FALSE;
            } else {
                this.outFormula = Boolean.valueOf(paramValue);
            }
        }
        return this.outFormula.booleanValue();
    }

    public CtRunDataConditionAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }


    @Override
    protected void doAction() {
        super.doAction();
        CtConvertReportManager reportManager = this.resultManager.getCtReporter();
        CtLinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
        // The link entity is found by key among all entities of the source main type. It selects
        // the row report builder and the wording of the empty-data message.
        EntityType linkEntity = (EntityType) this.context.getSourceMainType().getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());
        ICtBuildDetailReport reportBuilder = this.ruleContext.getSrcRowReportBuilder(linkEntity);
        if (linkEntityMap.getSourceRows().isEmpty()) {
            setSkipNextAction(true);
            String failMessage = null;
            // A required entry type gets a message that names the entry, since an entry with no
            // records can explain the missing rows.
            if (linkEntity instanceof EntryType && ((EntryType) linkEntity).isMustIuput()) {
                failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据，可能是%s没有记录", "CtRunDataConditionAction_0", BOS_MSERVICE_OPERATION, new Object[0]), linkEntity.getDisplayName().toString());
            } else {
                failMessage = ResManager.loadKDString("根据传入的源单内码，没有取到源单数据", "CtRunDataConditionAction_1", BOS_MSERVICE_OPERATION, new Object[0]);
            }
            // Only the first selected row of the push args is reported here, not every selected
            // row.
            this.resultManager.getReporter().addFailId((Long) this.context.getCtPushArgs().getSelectedRows().get(0).getPrimaryKeyValue(), failMessage);
            return;
        }
        Set<DynamicObject> sourceRows = new HashSet<>();
        List<CtCRConditionCompiler> crConditionCompilers = this.ruleContext.getRuleCompiler().getDataFilterCompilers();
        Set<Long> removeBillId = new HashSet<>();
        String dataRangeMode = this.ruleContext.getRule().getCtFilterPolicy().getDataRangeMode();
        if (StringUtils.isBlank(dataRangeMode)) {
            dataRangeMode = "0";
        }
        // Conditions run in order on the shared row collection, so a row one condition removes is
        // never seen by the next.
        for (CtCRConditionCompiler rowCondCompiler : crConditionCompilers) {
            runCondition(sourceRows, fldProperties, rowCondCompiler, linkEntityMap, reportManager, reportBuilder, dataRangeMode, removeBillId);
        }
        // No row passed, so each selected bill fails with the message for the current mode, and
        // the rule itself gets a break message.
        if (sourceRows.isEmpty()) {
            setSkipNextAction(true);
            String failMessage = null;
            if (dataRangeMode.equals("1")) {
                failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件，任一分录不符合条件则整单不符合", "CtRunDataConditionAction_7", BOS_MSERVICE_OPERATION, new Object[0]);
            } else if (dataRangeMode.equals("2")) {
                failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件，任一分录符合条件则整单符合", "CtRunDataConditionAction_6", BOS_MSERVICE_OPERATION, new Object[0]);
            } else {
                failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件，仅允许符合条件的分录行执行下推", "CtRunDataConditionAction_5", BOS_MSERVICE_OPERATION, new Object[0]);
            }
            for (ListSelectedRow listSelectedRow : this.ruleContext.getSelectedRows()) {
                this.resultManager.getReporter().addFailId((Long) listSelectedRow.getPrimaryKeyValue(), failMessage);
            }
            this.resultManager.getCtReporter().addBreakMessage(this.ruleContext.getRule(), failMessage);
        } else {
            String failMessage = null;
            if (dataRangeMode.equals("1")) {
                failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件，任一分录不符合条件则整单不符合", "CtRunDataConditionAction_7", BOS_MSERVICE_OPERATION, new Object[0]);
            } else if (dataRangeMode.equals("2")) {
                failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件，任一分录符合条件则整单符合", "CtRunDataConditionAction_6", BOS_MSERVICE_OPERATION, new Object[0]);
            } else {
                failMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件，仅允许符合条件的分录行执行下推", "CtRunDataConditionAction_5", BOS_MSERVICE_OPERATION, new Object[0]);
            }
            // Source-row primary keys are compared with the selected rows' keys, so both are
            // treated as bill ids here.
            Set<Object> pkIds = sourceRows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            for (ListSelectedRow listSelectedRow : this.ruleContext.getSelectedRows()) {
                if (!pkIds.contains(listSelectedRow.getPrimaryKeyValue()) || removeBillId.contains(listSelectedRow.getPrimaryKeyValue())) {
                    this.resultManager.getReporter().addFailId((Long) listSelectedRow.getPrimaryKeyValue(), failMessage);
                    Iterator<DynamicObject> it = linkEntityMap.getSourceRows().iterator();
                    while (it.hasNext()) {
                        DynamicObject sourceRow = it.next();
                        // In mode "2", every row carrying the failed bill's key is removed now,
                        // including rows runCondition kept because another row shared the key. In
                        // mode "1", every row of any rejected bill is removed. Mode "0" rows were
                        // already removed while the conditions ran.
                        if (dataRangeMode.equals("2")) {
                            if (sourceRow.getPkValue().equals(listSelectedRow.getPrimaryKeyValue())) {
                                it.remove();
                            }
                        } else if (dataRangeMode.equals("1") && removeBillId.contains((Long) sourceRow.getPkValue())) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setProcess() {
    }

    private void runCondition(Set<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties, CtCRConditionCompiler rowCondCompiler, CtLinkEntityMap linkEntityMap, CtConvertReportManager reportManager, ICtBuildDetailReport reportBuilder, String dataRangeMode, Set<Long> removeBillId) {
        Iterator<DynamicObject> it = linkEntityMap.getSourceRows().iterator();
        while (it.hasNext()) {
            DynamicObject sourceRow = it.next();
            // Every visited row is added to the report, even one that is skipped below.
            reportBuilder.addLinkRow(reportManager, fldProperties, sourceRow);
            // In mode "1", a row whose bill is already rejected is not evaluated again.
            if (!dataRangeMode.equals("1") || !removeBillId.contains(sourceRow.getPkValue())) {
                if (rowCondCompiler.executeCondition(null, fldProperties, sourceRow)) {
                    sourceRows.add(sourceRow);
                } else {
                    String failMessage = rowCondCompiler.buildFailMessage(null, fldProperties, sourceRow, isOutFormula());
                    reportBuilder.addErrorReport(reportManager, fldProperties, sourceRow, failMessage);
                    // A row that passed an earlier condition is taken out of the passing set when
                    // this condition fails.
                    sourceRows.remove(sourceRow);
                    if (dataRangeMode.equals("0")) {
                        it.remove();
                    } else if (dataRangeMode.equals("1")) {
                        String billFailMessage = ResManager.loadKDString("不符合转换规则的数据筛选条件，任一分录不符合条件则整单不符合", "CtRunDataConditionAction_7", BOS_MSERVICE_OPERATION, new Object[0]);
                        // Example: bill 7 has rows A and B, and A fails. Bill 7 gets the
                        // bill-level message and lands in removeBillId, so B is skipped if met
                        // later. If B was collected earlier, doAction still fails bill 7 through
                        // removeBillId.
                        Long pkId = (Long) sourceRow.getPkValue();
                        CtSourceBillReport billReport = reportManager.getBillReports(pkId);
                        billReport.getFailMessages().add(billFailMessage);
                        removeBillId.add((Long) sourceRow.getPkValue());
                        it.remove();
                    } else if (dataRangeMode.equals("2")) {
                        // Only the condition's first variable is checked. When its field's parent
                        // is the source main type, the condition concerns the bill head, so the
                        // bill is rejected outright.
                        CtSourceFieldVariable ctSourceFieldVariable = (CtSourceFieldVariable) rowCondCompiler.getVars().get(0);
                        if (ctSourceFieldVariable.getSourceField().getParent().getName().equals(this.context.getSourceMainType().getName())) {
                            removeBillId.add((Long) sourceRow.getPkValue());
                        }
                        List<DynamicObject> list = linkEntityMap.getSourceRows().stream().filter(row -> {
                            return row.getPkValue().equals(sourceRow.getPkValue());
                        }).collect(Collectors.toList());
                        // Example: rows R1 and R2 share key 5. If R1 fails, both stay because the
                        // filtered list has two entries; a lone failing row is removed.
                        if (list.size() == 1) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }
}
