/*
 * Placeholder variable for expressions that were not resolved to a field. It keeps only the
 * expression text and its split items, and both getValue overloads return null whatever they are
 * given.
 */
package kd.bos.service.ctbotp.convert.var;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public class CtUnknowVariable implements ICtVariableMode{
    /**
     * 变量表达式，例如FDateZone.fe77639d-9acb-11ec-a5c9-54bf644eb6e9.Date01
     */
    protected String var;
    /**
     * 【变量表达式】拆分后的结果，例如：FDateZone fe77639d-9acb-11ec-a5c9-54bf644eb6e9 Date01
     */
    protected String[] keyItems;

    /**
     * Splits on "." so that getFldKey returns the text before the first dot.
     */
    public CtUnknowVariable(String var){
        this.var = var;
        keyItems = StringUtils.split(var, ".");
    }

    /**
     * The given items are stored as passed, with no check that they match var.
     */
    public CtUnknowVariable(String var, String[] keyItems){
        this.var = var;
        this.keyItems = keyItems;
    }

    @Override
    public String getVar() {
        return this.var;
    }

    @Override
    public void setVar(String var) {
        this.var = var;
        this.keyItems = StringUtils.split(this.var, ".");
    }

    @Override
    public String[] getKeyItems() {
        return this.keyItems;
    }
    @Override
    public void setKeyItems(String[] keyItems) {
        this.keyItems = keyItems;
    }

    @Override
    public String getFldKey() {
        return keyItems[0];
    }

    @Override
    public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                           Map<String, DynamicProperty> fldProperties,
                           DynamicObject sourceRow) {
        return null;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return null;
    }
}
