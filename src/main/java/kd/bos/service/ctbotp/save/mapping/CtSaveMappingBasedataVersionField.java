/*
 * Maps a base data version field by the plain field rules of CtSaveMappingField, with no lookup or
 * batch request of its own.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

/**
 * 基础资料版本字段
 */
public class CtSaveMappingBasedataVersionField extends CtSaveMappingField {
    
    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {
        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
    }
    
    /**
     * 按普通字段赋值
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        batchRequestManager.getRuleContext().getBasedataVersionManager();
        // The inherited rules apply: a blank value clears the target field, integer and item class
        // type targets get their special handling, and other values are written directly.
        super.calcAndMappingValue(activeRow, value, batchRequestManager);
    }
}
