/*
 * Evaluates a {}-variable formula through CtGetFormulaValue and casts the result to Boolean, on
 * both the row-object and streaming Row paths.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;

/**
 * 安公式（{}内为一个变量），获取布尔类型数据
 *
 */
public class CtGetConditionValue extends CtGetFormulaValue {
    public CtGetConditionValue(CtSingleRuleContext ruleContext, String condition) {
        super(ruleContext, condition);
    }

    @Override
    public Boolean getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // A non-null result that is not a Boolean fails here with ClassCastException; a null
        // result passes through as null.
        return (Boolean) super.getValue(baseDataPropInfoMap, fldProperties, sourceRow);
    }

    @Override
    public Boolean getValue(Map<String, String> fldAlias, Row row) {
        // The streaming path evaluates without user-defined functions, as in the parent, before
        // the same cast.
        return (Boolean) super.getValue(fldAlias, row);
    }
}
