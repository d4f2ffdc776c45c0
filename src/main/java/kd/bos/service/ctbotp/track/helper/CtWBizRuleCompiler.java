/*
 * Compiles one write-back business rule into a runnable form. The constructor builds a
 * precondition evaluator and two actions, one for each branch. Each action gets a context over the
 * owning rule compiler's source entity type and the tracker's function library. doAction evaluates
 * the precondition against a row model and passes the row to one of the two actions. Every source
 * field read by the precondition or either action is collected in sourceFields, which the owning
 * CtWRuleCompiler merges into its own field map.
 */
package kd.bos.service.ctbotp.track.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.runtime.CtCRBizRuleAction;
import kd.bos.entity.ctbotp.runtime.CtCRBizRuleContext;
import kd.bos.entity.ctbotp.runtime.CtCRBizRuleElement;
import kd.bos.entity.ctbotp.runtime.CtWriteBackBizRule;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldVariable;
import kd.bos.service.ctbotp.track.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.track.getvaluemode.CtGetFormulaValue;
import kd.bos.service.ctbotp.track.getvaluemode.ICtGetValueMode;

public class CtWBizRuleCompiler {
    private CtBFTrackerContext trackerContext;
    private CtWRuleCompiler ruleCompiler;
    private CtWriteBackBizRule bizRule;
    private ICtGetValueMode preConditionExecuter;
    private CtCRBizRuleAction actionTrue;
    private CtCRBizRuleAction actionFalse;
    /**
     * Keyed by property name; put and putAll overwrite, so a field named by an action replaces a
     * precondition entry of the same name.
     */
    private Map<String, IDataEntityProperty> sourceFields = new HashMap<>();

    public CtWBizRuleCompiler(CtBFTrackerContext trackerContext, CtWRuleCompiler ruleCompiler, CtWriteBackBizRule bizRule) {
        this.trackerContext = trackerContext;
        this.ruleCompiler = ruleCompiler;
        this.bizRule = bizRule;
        // compile needs ruleCompiler and trackerContext, so it runs only after they are assigned;
        // doAction is usable as soon as construction returns.
        compile();
    }

    public CtBFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public CtWRuleCompiler getRuleCompiler() {
        return ruleCompiler;
    }

    public CtWriteBackBizRule getBizRule() {
        return bizRule;
    }

    public Map<String, IDataEntityProperty> getSourceFields() {
        return sourceFields;
    }

    public void doAction(RowDataModel rowDataModel, DynamicObject activeRow) {
        // The evaluator's result is cast to boolean, so it must yield a non-null Boolean for this
        // row.
        boolean pass = (boolean) this.preConditionExecuter.getValue(rowDataModel);
        if (pass) {
            this.actionTrue.doAction(rowDataModel, activeRow);
        } else {
            this.actionFalse.doAction(rowDataModel, activeRow);
        }
    }

    private void compile() {
        compileCondition();
        compileBizRuleAction();
    }

    private void compileCondition() {
        // A missing precondition, or one whose built formula is blank, becomes a CtGetConstValue
        // of true.
        if (this.bizRule.getPreCondition() == null) {
            this.preConditionExecuter = new CtGetConstValue(true);
        } else {
            String preCondition = this.bizRule.getPreCondition().buildFullFormula(this.ruleCompiler.getSourceMainType());
            if (StringUtils.isBlank(preCondition)) {
                this.preConditionExecuter = new CtGetConstValue(true);
            } else {
                this.preConditionExecuter = new CtGetFormulaValue(this.ruleCompiler.getSourceMainType(), preCondition, this.trackerContext.getFuncLib());
            }
        }
        // Records each field the precondition reads so the owning compiler knows which source
        // fields this rule depends on.
        for (CtFieldVariable var : this.preConditionExecuter.getVars()) {
            this.sourceFields.put(var.getFieldProp().getName(), var.getFieldProp());
        }
    }

    private void compileBizRuleAction() {
        this.actionTrue = createBizRuleAction(this.bizRule.getBizRuleTrue());
        this.actionFalse = createBizRuleAction(this.bizRule.getBizRuleFalse());
        // Fields from both branches are merged because which branch runs is decided only per row.
        this.sourceFields.putAll(this.actionTrue.getFieldProps());
        this.sourceFields.putAll(this.actionFalse.getFieldProps());
    }

    private CtCRBizRuleAction createBizRuleAction(CtCRBizRuleElement bizRuleElement) {
        // Starts from CtCRBizRuleDoNothing; a non-blank run-action class name replaces it with an
        // instance created by that name and cast to CtCRBizRuleAction.
        CtCRBizRuleAction bizRuleAction = new CtCRBizRuleDoNothing();
        if (bizRuleElement != null) {
            if (StringUtils.isNotBlank(bizRuleElement.getRunActionClass())) {
                bizRuleAction = (CtCRBizRuleAction) TypesContainer.createInstance(bizRuleElement.getRunActionClass());
            }
        }
        // Every action, default or created, gets a context; when the element is null, the context
        // is built with a null element.
        CtCRBizRuleContext bizRuleContext = new CtCRBizRuleContext(this.ruleCompiler.getSourceMainType(), this.getRuleCompiler().getRule(), bizRuleElement);
        bizRuleContext.setFuncLib(this.trackerContext.getFuncLib());
        bizRuleAction.setContext(bizRuleContext);
        return bizRuleAction;
    }
}
