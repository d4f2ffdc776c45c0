package kd.bos.service.ctbotp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * 安固定值取值
 *
 */
public class CtGetConstValue extends AbstractCtGetValueMode {
    /**
     * 常量值
     */
    private Object constValue;

    /**
     * Gets the value of constValue
     *
     * @return the value of constValue
     */
    public Object getConstValue() {
        return constValue;
    }

    /**
     * Sets the constValue
     *
     * <p>You can use getConstValue() to get the value of constValue</p>
     *
     * @param constValue constValue
     */
    public void setConstValue(Object constValue) {
        this.constValue = constValue;
    }

    /**
     * Every row on both paths gets this same object, and there are no variables to resolve. A
     * mutable constant is therefore shared by all rows.
     */
    public CtGetConstValue(Object constValue) {
        this.constValue = constValue;
    }

    @Override
    public List<ICtVariableMode> getVars() {
        return new ArrayList<>();
    }

    @Override
    public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return constValue;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return constValue;
    }

}
