/*
 * Contract for a variable inside a conversion expression. It exposes the expression text, its
 * dot-split items and the field key, and reads a value either from a DynamicObject row with
 * property maps or from an algo Row through column aliases.
 */
package kd.bos.service.ctbotp.convert.var;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public interface ICtVariableMode {

    /**
     * 获取表达式
     */
    String getVar();

    /**
     * 设置表达式
     */
    void setVar(String var);

    /**
     * 获取表达式分解值
     */
    String[] getKeyItems();

    /**
     * Replaces the items without changing the stored expression.
     */
    void setKeyItems(String[] keyItems);

    String getFldKey();

    /**
     * 获取表达式值
     */
    Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    /**
     * Reads by the column alias mapped from the expression, for use with query result rows.
     */
    Object getValue(Map<String, String> fldAlias, Row row);
}
