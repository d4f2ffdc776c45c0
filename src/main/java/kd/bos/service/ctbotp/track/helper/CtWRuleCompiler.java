/*
 * Compiles one write-back rule for a version id into evaluators used while tracking rows. The main
 * constructor resolves the source bill type, then compile() runs in a fixed order: close settings,
 * excess-check evaluators, one CtWRuleItemCompiler per write-back formula keyed by formula id, and
 * the enabled business rules sorted by seq. Each step adds the source fields it reads to
 * sourceFields. checkCloseRow and checkExcess then evaluate the compiled conditions against a row
 * model. The five-argument constructor builds only the formula items.
 */
package kd.bos.service.ctbotp.track.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctbotp.CtConvertDataService;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.plugin.tracker.CtExcessCheckType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackBizRule;
import kd.bos.entity.ctbotp.runtime.CtWriteBackFormula;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldVariable;
import kd.bos.service.ctbotp.track.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.track.getvaluemode.CtGetFormulaValue;
import kd.bos.service.ctbotp.track.getvaluemode.CtReplaceVerValue;
import kd.bos.service.ctbotp.track.getvaluemode.ICtGetValueMode;

public class CtWRuleCompiler {
    private Long verId;
    private CtWriteBackRuleElement rule;
    private CtBFTrackerContext trackerContext;
    private BillEntityType sourceMainType; // 源单主实体类型
    private BillEntityType targetMainType; // 目标单主实体类型
    private Long srcMainTableId; // 源单主表Id

    /**
     * Setting a new source type does not recompile; evaluators built earlier still use the old
     * type until compile() is called again.
     */
    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }

    /**
     * Keyed by formula id; formulas sharing an id overwrite each other, so the last one wins.
     */
    private Map<Long, CtWRuleItemCompiler> items = new HashMap<>();
    private List<CtWBizRuleCompiler> bizRules = new ArrayList<>();
    private boolean closeSrcRow; // 是否关闭源单行
    private boolean closeSrcBill; // 是否关闭源单
    private ICtGetValueMode closeConditionExecuter; // 关闭判断条件处理器
    private IDataEntityProperty entryCloseStatusProp; // 关闭状态属性
    private ICtGetValueMode excessSelectExecuter; // 超量选择处理器
    private ICtGetValueMode excessSelectTrueExecuter;
    private ICtGetValueMode excessSelectFalseExecuter;
    /**
     * Property name to property; addSourceField keeps the first entry for a name, while the
     * formula and biz-rule steps overwrite it.
     */
    private Map<String, IDataEntityProperty> sourceFields = new HashMap<>();
    private boolean isOnlyFormulas; // 是否只编译写回公式


    public CtWRuleCompiler(CtBFTrackerContext trackerContext, Long verId, CtWriteBackRuleElement rule) {
        this(trackerContext, verId, rule, null);
    }

    public CtWRuleCompiler(CtBFTrackerContext trackerContext, Long verId, CtWriteBackRuleElement rule, BillEntityType sourceMainType) {
        this.verId = verId;
        this.rule = rule;
        this.trackerContext = trackerContext;
        this.targetMainType = this.trackerContext.getTargetMainType();
        this.sourceMainType = sourceMainType;
        // Without an explicit type, the source type is looked up by the rule's source entity
        // number and cast to BillEntityType, so that entity must be a bill type.
        if (sourceMainType == null) {
            this.sourceMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber());
        }
        isOnlyFormulas = false;
        compile();
    }

    /**
     * 只编译写回公式
     */
    public CtWRuleCompiler(CtBFTrackerContext trackerContext, Long verId, CtWriteBackRuleElement rule, BillEntityType sourceMainType, boolean isAfterPrepareProperty) {
        // This overload sets formula-only mode and builds only items. srcMainTableId, the close
        // and excess evaluators, bizRules and sourceFields stay unset or empty, and sourceMainType
        // is used exactly as passed.
        this.verId = verId;
        this.rule = rule;
        this.trackerContext = trackerContext;
        this.targetMainType = this.trackerContext.getTargetMainType();
        this.sourceMainType = sourceMainType;
        this.isOnlyFormulas = true;
        afterPreparePropertysCompile();
    }

    public Long getVerId() {
        return verId;
    }

    public CtWriteBackRuleElement getRule() {
        return rule;
    }

    public Map<Long, CtWRuleItemCompiler> getItems() {
        return items;
    }

    public List<CtWBizRuleCompiler> getBizRules() {
        return bizRules;
    }

    public String getSourceEntityNumber() {
        return rule.getSourceEntityNumber();
    }

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public Long getSrcMainTableId() {
        return this.srcMainTableId;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public Map<String, IDataEntityProperty> getSourceFields() {
        return sourceFields;
    }

    public IDataEntityProperty getEntryCloseStatusProp() {
        return entryCloseStatusProp;
    }

    public boolean isCloseSrcRow() {
        return closeSrcRow;
    }

    public boolean isCloseSrcBill() {
        return closeSrcBill;
    }

    public boolean checkCloseRow(RowDataModel rowDataModel) {
        // The close condition defaults to true when the rule has no close formula (see
        // compileClose).
        boolean pass = (boolean)this.closeConditionExecuter.getValue(rowDataModel);
        return pass;
    }

    public boolean isOnlyFormulas() {
        return isOnlyFormulas;
    }

    public void setOnlyFormulas(boolean onlyFormulas) {
        isOnlyFormulas = onlyFormulas;
    }

    public boolean checkExcess(RowDataModel rowDataModel, Map<String, BigDecimal> writeValues) {
        // Maps each formula variable text to the amount just written for its field; it is filled
        // only from non-null writeValues entries, matched by field name.
        final Map<String, BigDecimal> varValues = new HashMap<>();
        if (writeValues != null && writeValues.size() > 0) {
            // 替换可超量变量
            for (CtFieldVariable var : this.excessSelectTrueExecuter.getVars()) {
                String fldKey = var.getFieldProp().getName();
                String varString = var.getVar();
                BigDecimal decimal = writeValues.get(fldKey);
                if (decimal != null) {
                    varValues.put(varString, decimal);
                }
            }
            for (CtFieldVariable var : this.excessSelectFalseExecuter.getVars()) {
                String fldKey = var.getFieldProp().getName();
                String varString = var.getVar();
                BigDecimal bigDecimal = writeValues.get(fldKey);
                if (bigDecimal != null) {
                    varValues.put(varString, bigDecimal);
                }
            }
        }
        // Subtracts the written amount from the variable's current value, treating null as zero,
        // so the check sees the value as it was before this write. Example: 5 written to a field
        // whose row value is 12 gives 7. Variables with no entry keep their old value.
        CtReplaceVerValue replaceVerValue = new CtReplaceVerValue() {
            @Override
            public Object replace(RowDataModel rowDataModel, String var, Object oldValue) {
                BigDecimal decimal = varValues.get(var);
                if (decimal != null) {
                    BigDecimal value = oldValue == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(oldValue));
                    value = value.subtract(decimal);
                    return value;
                }
                return oldValue;
            }
        };
        boolean pass = false;
        // With StrictControl or CanExcessOneTime, the selector is a CtGetConstValue of true built
        // in compileExcess. The pre-write replacer is passed only when the chosen branch's type is
        // CanExcessOneTime, either directly or through SelectByFormula.
        boolean select = (boolean)this.excessSelectExecuter.getValue(rowDataModel);
        if (select) {
            if (rule.getExcessCheckType() == CtExcessCheckType.CanExcessOneTime ||
                    (rule.getExcessCheckType() == CtExcessCheckType.SelectByFormula && rule.getExcessSelectTrue() == CtExcessCheckType.CanExcessOneTime)) {
                pass = (boolean)this.excessSelectTrueExecuter.getValue(rowDataModel, replaceVerValue);
            } else {
                pass = (boolean)this.excessSelectTrueExecuter.getValue(rowDataModel);
            }
        } else {
            // For the false branch, only getExcessSelectFalse decides whether the pre-write values
            // are used.
            if (rule.getExcessSelectFalse() == CtExcessCheckType.CanExcessOneTime) {
                pass = (boolean)this.excessSelectFalseExecuter.getValue(rowDataModel, replaceVerValue);
            } else {
                pass = (boolean)this.excessSelectFalseExecuter.getValue(rowDataModel);
            }
        }
        return pass;
    }

    public void compile(){
        CtConvertDataService reader = new CtConvertDataService();
        // Both arguments are the source entity name; the loaded definition's table id becomes
        // srcMainTableId.
        TableDefine tableDefine = reader.loadTableDefine(sourceMainType.getName(), sourceMainType.getName());
        this.srcMainTableId = tableDefine.getTableId();

        // Order matters for sourceFields: close and excess fields go in through addSourceField,
        // which keeps the first entry. The formula and biz-rule fields then use put or putAll,
        // which replace entries of the same name.
        compileClose();
        compileExcess();
        // Clearing items lets compile() run again without keeping earlier formulas; sourceFields
        // is not cleared, so names from earlier runs stay.
        items.clear();
        for (CtWriteBackFormula item : this.rule.getFormulas()) {
            CtWRuleItemCompiler itemCompiler = new CtWRuleItemCompiler(trackerContext, this, item);
            items.put(item.getId(), itemCompiler);
            // Adds each formula's source field, then the fields its scale handler reads.
            sourceFields.put(itemCompiler.getSourceField().getName(), itemCompiler.getSourceField());
            addSourceField(itemCompiler.getScaleGetHandler().getVars());
        }
        compileBizRules();
    }
    /**
     * 只编译写回公式
     */
    public void afterPreparePropertysCompile(){
        items.clear();
        for (CtWriteBackFormula item : this.rule.getFormulas()) {
            CtWRuleItemCompiler itemCompiler = new CtWRuleItemCompiler(trackerContext, this, item, true);
            items.put(item.getId(), itemCompiler);
        }
    }


    private void compileClose() {
        // Both flags start false and become true only when the configured field is found on the
        // source type.
        this.closeSrcRow = false;
        this.closeSrcBill = false;

        // A null or blank close condition defaults to true.
        this.closeConditionExecuter = createConditinExecuter(this.rule.getCloseCheckCondition(), true);
        addSourceField(this.closeConditionExecuter.getVars());
        String entryCloseFldKey = this.rule.getEntryCloseFieldKey();
        if (StringUtils.isNotBlank(entryCloseFldKey)) {
            this.entryCloseStatusProp = this.sourceMainType.findProperty(entryCloseFldKey);
            if (this.entryCloseStatusProp != null) {
                this.closeSrcRow = true;
                // An entry already added from the close condition's variables is kept.
                if (!this.sourceFields.containsKey(entryCloseFldKey)) {
                    this.sourceFields.put(entryCloseFldKey, this.entryCloseStatusProp);
                }
            }
        }
        String billCloseFldKey = this.rule.getBillCloseFieldKey();
        // Closing the bill requires row closing to be active, and the bill close field's parent
        // must be a MainEntityType rather than an entry.
        if (this.closeSrcRow && StringUtils.isNotBlank(billCloseFldKey)) {
            IDataEntityProperty billStatusProp = this.sourceMainType.findProperty(billCloseFldKey);
            if (billStatusProp != null && billStatusProp.getParent() instanceof MainEntityType) {
                this.closeSrcBill = true;
                if (!this.sourceFields.containsKey(billCloseFldKey)) {
                    this.sourceFields.put(billCloseFldKey, billStatusProp);
                }
            }
        }
    }

    private void compileExcess() {
        // A missing excess-check condition defaults to false and a missing selector formula
        // defaults to true. StrictControl and CanExcessOneTime build only the true branch from the
        // check condition. SelectByFormula builds an evaluator for each branch, with
        // CanExcellAlways branches set to a constant false. Any other type gets three constants.
        switch (rule.getExcessCheckType()) {
            case StrictControl:
            case CanExcessOneTime:
                this.excessSelectExecuter = new CtGetConstValue(true);
                this.excessSelectTrueExecuter = createConditinExecuter(this.getRule().getExcessCheckConditon(), false);
                this.excessSelectFalseExecuter = new CtGetConstValue(false);
                break;
            case SelectByFormula:
                this.excessSelectExecuter = createConditinExecuter(this.getRule().getExcessTypeSelectCondition(), true);
                if (this.getRule().getExcessSelectTrue() == CtExcessCheckType.CanExcellAlways) {
                    this.excessSelectTrueExecuter = new CtGetConstValue(false);
                } else {
                    this.excessSelectTrueExecuter = createConditinExecuter(this.rule.getExcessCheckConditon(), false);
                }
                if (this.getRule().getExcessSelectFalse() == CtExcessCheckType.CanExcellAlways) {
                    this.excessSelectFalseExecuter = new CtGetConstValue(false);
                } else {
                    this.excessSelectFalseExecuter = createConditinExecuter(this.rule.getExcessCheckConditon(), false);
                }
                break;
            default:
                this.excessSelectExecuter = new CtGetConstValue(true);
                this.excessSelectTrueExecuter = new CtGetConstValue(false);
                this.excessSelectFalseExecuter = new CtGetConstValue(false);
                break;
        }
        addSourceField(this.excessSelectExecuter.getVars());
        addSourceField(this.excessSelectTrueExecuter.getVars());
        addSourceField(this.excessSelectFalseExecuter.getVars());
    }

    private void compileBizRules() {
        List<CtWriteBackBizRule> bizRuleElements = new ArrayList<>(rule.getBizRules());
        // Sorts ascending by seq; List.sort is stable, so rules with equal seq keep their
        // configured order. Sorting a copy leaves the rule's own list unchanged.
        bizRuleElements.sort(new Comparator<CtWriteBackBizRule>() {
            @Override
            public int compare(CtWriteBackBizRule o1, CtWriteBackBizRule o2) {
                if (o1.getSeq() < o2.getSeq()) {
                    return -1;
                } else if (o1.getSeq() > o2.getSeq()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        this.bizRules.clear();
        for (CtWriteBackBizRule bizRuleElement : bizRuleElements) {
            // Disabled rules are not compiled and contribute no source fields.
            if (!bizRuleElement.isEnabled()) {
                continue;
            }
            CtWBizRuleCompiler bizRuleCompiler = new CtWBizRuleCompiler(this.trackerContext, this, bizRuleElement);
            this.bizRules.add(bizRuleCompiler);
            // putAll lets a later rule's property replace an earlier entry with the same name.
            this.sourceFields.putAll(bizRuleCompiler.getSourceFields());
        }
    }

    /**
     * Returns a CtGetConstValue of defValue when the condition is null or builds to a blank
     * formula. Otherwise returns a formula evaluator over the source type that uses the tracker's
     * function library.
     */
    private ICtGetValueMode createConditinExecuter(CtCRCondition condition, boolean defValue) {
        ICtGetValueMode valueMode = null;
        String formula = "";
        if (condition != null) {
            formula = condition.buildFullFormula(this.sourceMainType);
        }
        if (StringUtils.isBlank(formula)) {
            valueMode = new CtGetConstValue(defValue);
        } else {
            valueMode = new CtGetFormulaValue(this.sourceMainType, formula, this.trackerContext.getFuncLib());
        }
        return valueMode;
    }

    private void addSourceField(List<CtFieldVariable> vars) {
        for (CtFieldVariable var: vars) {
            // Only the first property recorded under a name is kept.
            if (!this.sourceFields.containsKey(var.getFieldProp().getName())) {
                this.sourceFields.put(var.getFieldProp().getName(), var.getFieldProp());
            }
        }
    }

}
