/*
 * Copies the text of a base data field straight onto the row, bypassing the base data lookup and
 * the batch requests of its parent.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

/**
 * 基础资料的文本字段
 */
public class CtSaveMappingBaseDataTextField extends CtSaveMappingBaseDataField {
    
    /**
     * 基础资料文本属性
     */
    private DynamicProperty textProp;
    
    public DynamicProperty getTextProp() {
        return textProp;
    }
    
    public void setTextProp(DynamicProperty textProp) {
        this.textProp = textProp;
    }
    

    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {
        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
        // The parent's initialize stores the same property as the target, so textProp and
        // getTargetFieldProp refer to one property.
        this.textProp = fieldProp;
    }
    
    
    /**
     * 主要步骤是"拷贝基础资料的文本字段值"
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // A blank text leaves the row unchanged rather than clearing it as CtSaveMappingField
        // does; any other text is set at once with setValueFast.
        if ( StringUtils.isBlank(value.getValue())) {
            return;
        }
        textProp.setValueFast(activeRow, value.getValue());
    }
    
}
