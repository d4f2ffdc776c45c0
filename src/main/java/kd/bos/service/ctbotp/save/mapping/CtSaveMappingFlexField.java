/*
 * Maps a flex field value during save. calcAndMappingValue writes nothing to the row. It wraps the
 * incoming flex value, its flex id, the row, the bill id and this mapping object in a
 * CtSaveFlexFieldSetValueRequest, then appends it to the batch manager's flex batch. initialize
 * must first store the target property and the field description that the request carries.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.DynamicObjectUtil;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveFlexFieldSetValueRequest;

public class CtSaveMappingFlexField extends CtSaveMappingField {
    
    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {
        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
        // The super call stores only the target property, so the field description is kept here
        // for the requests.
        this.ctDataEntityField = ctDataEntityField;
    }
    
    /**
     * 灵活域的值设定, 生成赋值请求交给批量处理
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // No request is queued when the value, its flex part or the flex id is blank, so the field
        // keeps its existing value.
        if (StringUtils.isBlank(value) || StringUtils.isBlank(value.getFlexValue())
                || StringUtils.isBlank(value.getFlexValue().getFlexId())) {
            return;
        }
        if (null == value.getFlexValue()) {
            return;
        }
        CtSaveFlexFieldSetValueRequest setValueRequest = new CtSaveFlexFieldSetValueRequest();
        setValueRequest.setMappingField(this);
        setValueRequest.setTargetFieldProp(this.getTargetFieldProp());
        setValueRequest.setActiveRow(activeRow);
        setValueRequest.setCtDataEntityField(ctDataEntityField);
        setValueRequest.setTargetBillId(DynamicObjectUtil.getBillIdByDynamic(activeRow));
        setValueRequest.setCtDataFlexValue(value.getFlexValue());
        setValueRequest.setFlexId(value.getFlexValue().getFlexId());
        batchRequestManager.getBatchFlexField().getRequests().add(setValueRequest);
    }
    
    @Override
    public synchronized Object calcMapValue() {
        return null;
    }
}
