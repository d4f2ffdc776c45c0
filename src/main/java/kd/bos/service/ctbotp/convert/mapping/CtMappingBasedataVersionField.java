/*
 * Maps base data version fields. initialize replaces the parent's source-field, formula or
 * by-condition value mode with a version-aware counterpart built from the same rule settings, then
 * rebuilds vars from it. Before each mapping, the rule's version manager is handed the field
 * properties and the current value mode, and then the parent mapping runs.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.baseversion.CtBasedataVersionManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetFormulaValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetValueByCondition;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetFormulaValueBasedataVer;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetSourceFieldValueBasedataVer;
import kd.bos.service.ctbotp.convert.getvaluemode.basedataver.CtGetValueByConditionBasedataVer;

public class CtMappingBasedataVersionField extends CtMappingField {

    @Override
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
        super.initialize(ruleContext, fieldMapItem);
        ICtGetValueMode valueMode = this.unionMode.getValueMode();
        // valueMode is reassigned inside each branch, so the later instanceof checks test the
        // replacement rather than the original mode.
        if (valueMode instanceof CtGetSourceFieldValue) {
            valueMode = new CtGetSourceFieldValueBasedataVer(ruleContext, fieldMapItem.getSourceFieldKey());
            this.unionMode.setValueMode(valueMode);
            // vars is rebuilt from the new mode only, dropping any variables the parent had
            // registered.
            this.vars = new ArrayList<>();
            this.vars.addAll(this.unionMode.getValueMode().getVars());
        }

        if (valueMode instanceof CtGetFormulaValue) {
            valueMode = new CtGetFormulaValueBasedataVer(ruleContext, fieldMapItem.getFormula().getExpression());
            this.unionMode.setValueMode(valueMode);
            this.vars = new ArrayList<>();
            this.vars.addAll(this.unionMode.getValueMode().getVars());
        }

        if (valueMode instanceof CtGetValueByCondition) {
            valueMode = new CtGetValueByConditionBasedataVer(ruleContext, fieldMapItem.getValByConditions(), null);
            this.unionMode.setValueMode(valueMode);
            this.vars = new ArrayList<>();
            this.vars.addAll(this.unionMode.getValueMode().getVars());
        }

    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
        CtBasedataVersionManager basedataVersion = batchRequestManager.getRuleContext().getBasedataVersionManager();
        ICtGetValueMode valueMode = this.getUnionMode().getValueMode();
        // This is done before the parent calculation so the value mode is configured with this
        // call's field properties when values are read.
        basedataVersion.setGetValueFuncToValueModel(fldProperties, valueMode);
        super.calcAndMappingValue(baseDataPropInfoMap, fldProperties, sourceRows, activeRow, batchRequestManager);
    }
}
