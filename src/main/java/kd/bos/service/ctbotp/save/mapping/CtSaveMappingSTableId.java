/*
 * Writes a constant table id, supplied to the constructor, into the target property of every
 * mapped row, whatever the incoming value holds.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

/**
 * @Description 映射来源表单ID字段
 *
 */
public class CtSaveMappingSTableId extends CtSaveMappingField implements ICtSaveMappingLinkField {

    private Long tableId;

    public CtSaveMappingSTableId(DynamicProperty targetFieldProp, Long tableId) {
        this.targetFieldProp = targetFieldProp;
        this.tableId = tableId;
    }

    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // The same Long goes to every row; a null tableId writes null.
        targetFieldProp.setValueFast(activeRow, tableId);
    }

}
