/*
 * Gets a value by field key exactly as CtGetSourceFieldValue does. It only adds a protected
 * basedataFieldVar field, which this class never assigns.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;

/**
 * 安字段标识从来源业务对象取值
 *
 */
public class CtGetBaseDataFieldValue extends CtGetSourceFieldValue {
    /**
     * 基础资料字段名变量
     */
    protected ICtVariableMode basedataFieldVar;
    public CtGetBaseDataFieldValue(CtSingleRuleContext ruleContext, String fullPropName) {
        super(ruleContext, fullPropName);
    }
}
