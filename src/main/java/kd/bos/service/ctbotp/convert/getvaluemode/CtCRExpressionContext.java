/*
 * Expression context that resolves a variable name by finding a property of that name in the
 * field-property map and reading it from the current row. Callers must set the field properties
 * before calling tryGetValue, and should set the active row so the value comes from the intended
 * row. The class is marked deprecated.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;

/**
 * 转换规则表达式运行上下文
 *
 */
@Deprecated
public class CtCRExpressionContext implements ExpressionContext {
    /**
     * 当前行
     */
    private DynamicObject activeRow;
    /**
     * 字段属性集合
     */
    private Map<String, DynamicProperty> fldProperties;

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    @Override
    public Boolean tryGetValue(String var, OutValue<Object> value) {
        // The map must already be set, since it is read here without a null check.
        DynamicProperty prop = getFldProperties().get(var);
        if (prop == null) {
            // An unknown name returns false and leaves the output holder unchanged.
            return Boolean.FALSE;
        }
        // The property is read straight from the active row through getValueFast.
        Object varValue = prop.getValueFast(activeRow);
        value.set(varValue);
        return true;
    }
}
