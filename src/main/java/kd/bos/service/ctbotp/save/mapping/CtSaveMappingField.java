/*
 * Base mapping for plain fields. initialize stores the target property, and calcAndMappingValue
 * writes the incoming text straight onto the row with setValueFast, with special handling for
 * integer and item class type targets. Subclasses override these steps for types that need
 * lookups, parsing or batch requests.
 */
package kd.bos.service.ctbotp.save.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

/**
 * 字段属性赋值
 */
public class CtSaveMappingField implements ICtSaveMappingField {
    
    protected DynamicProperty targetFieldProp;
    
    protected Object value;

    /**
     * Set only by subclasses whose initialize stores it; this class's initialize leaves it
     * untouched.
     */
    protected CtDataEntityField ctDataEntityField;

    @Override
    public DynamicProperty getTargetFieldProp() {
        return targetFieldProp;
    }
    
    /**
     * 初始化方法
     */
    @Override
    public void initialize(CtSaveContext ctSingleSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {
        this.targetFieldProp = fieldProp;
    }
    
    /**
     * 基础字段赋值
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        if (value == null || StringUtils.isBlank(value.getValue())) {
            // 没有值时清空目标字段
            targetFieldProp.setValueFast(activeRow, null);
            return;
        }

        Object fieldValue = value.getValue();
        // 整型字段收到带小数点的文本时按浮点数赋值
        if (targetFieldProp instanceof IntegerProp && fieldValue instanceof String) {
            String fieldStrValue = (String)fieldValue;
            if (fieldStrValue.contains(".")) {
                // Example: "3.5" becomes Double 3.5 before writing, while text without a dot, such
                // as "3", is written as the String itself.
                fieldValue = Double.valueOf(value.getValue());
            }
        } else if ((targetFieldProp instanceof ItemClassTypeProp)) {
            // A value matching no combo item is dropped, and the field keeps its previous value.
            if (!checkItemClassTypeValue(fieldValue)) {
                return;
            }
        }
        targetFieldProp.setValueFast(activeRow, fieldValue);
    }
    
    private boolean checkItemClassTypeValue(Object fieldValue) {
        // Checks every combo item without stopping early. A non-String value never matches, so
        // such values are always dropped.
        List<ValueMapItem> ItemClassTypeList = ((ItemClassTypeProp)targetFieldProp).getComboItems();
        boolean match = false;
        for (ValueMapItem valueMapItem : ItemClassTypeList) {
            // 字符串与组合项的值一致才算匹配
            if (fieldValue instanceof String
                    && StringUtils.equals(String.valueOf(fieldValue), valueMapItem.getValue())) {
                 match = true;
            }
        }
        return match;
    }
    

    /**
     * 普通字段不计算映射值
     *
     * @return
     */
    @Override
    public synchronized Object calcMapValue() {
        // Plain fields have nothing to resolve; CtSaveMappingBaseDataField overrides this with a
        // lookup.
        return null;
    }
    
}
