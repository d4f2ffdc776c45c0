/*
 * Maps an incoming attachment value onto an attachment field of the target bill during save.
 * calcAndMappingValue writes nothing itself. It packages the target row, its bill id, this mapping
 * object and the incoming attachment and base data values into a
 * CtSaveAttachmentFieldSetValueRequest, then appends it to the batch manager's attachment batch.
 * setAttachmentPropValue is the step that writes, filling the attachment property's sub-entry
 * rows. initialize must run first, because the request and the property getters depend on the
 * target property and ctDataEntityField it stores.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.DynamicObjectUtil;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveAttachmentFieldSetValueRequest;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 附件字段
 */
public class CtSaveMappingAttachmentField extends CtSaveMappingField {
    
    /**
     * 源附件属性
     *
     * @return
     */
    public AttachmentProp getSrcAttachmentProp() {
        return null;
    }
    
    /**
     * 目标附件属性
     *
     * @return
     */
    public AttachmentProp getTargetAttachmentProp() {
        // Casts the inherited target property, so a ClassCastException results if initialize was
        // given a property that is not an AttachmentProp.
        return (AttachmentProp) super.getTargetFieldProp();
    }
    
    /**
     * 目标附件属性的子表类型
     *
     * @return
     */
    public DynamicObjectType getTargetSubEntryType() {
        // The attachment property holds a collection, and each attachment becomes one row of this
        // item type.
        return getTargetAttachmentProp().getDynamicCollectionItemPropertyType();
    }
    
    public BasedataProp getTargetSubBasedataProp() {
        // Reads the sub-entry property named fbasedataid and casts it to BasedataProp;
        // setAttachmentPropValue writes the matching fbasedataid_id column.
        return  (BasedataProp) getTargetSubEntryType().getProperties().get("fbasedataid");
    }
    
    @Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {
        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
        // The super call only stores the target property, so the field description is kept here
        // for calcAndMappingValue to pass on in each request.
        this.ctDataEntityField = ctDataEntityField;
    }
    
    /**
     * 有附件值时生成附件赋值请求，交给批量处理
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // No request is queued when the value, its attachment part or the attachment map list is
        // missing or empty, so the target keeps whatever attachments it already has.
        if (value == null || value.getAttachmentFieldValue() == null ||
                CollectionUtils.isEmpty(value.getAttachmentFieldValue().getAttachmentFiledMapList())) {
            return;
        }
        CtSaveAttachmentFieldSetValueRequest setValueRequest = new CtSaveAttachmentFieldSetValueRequest();
        setValueRequest.setMappingField(this);
        setValueRequest.setTargetFieldProp(this.getTargetFieldProp());
        setValueRequest.setActiveRow( activeRow);
        setValueRequest.setCtDataBaseDataInfos(value.getBaseDataValueList());
        setValueRequest.setCtDataEntityField(ctDataEntityField);
        setValueRequest.setTargetBillId(DynamicObjectUtil.getBillIdByDynamic(activeRow));
        setValueRequest.setCtDataAttachmentFieldValue(value.getAttachmentFieldValue());
        // The request only joins the shared list; nothing is written to activeRow in this method.
        batchRequestManager.getBatchAttachmentField().getRequests().add(setValueRequest);
    }
    
    /**
     * 设置附件属性的值：为空时清空子表，否则按附件逐行追加
     * @param activeRow  当前行
     * @param newValue   附件数组
     */
    public void setAttachmentPropValue(DynamicObject activeRow, Object newValue) {
        DynamicObjectType subEntryType = getTargetSubEntryType();
        
        DynamicObjectCollection targetRows = (DynamicObjectCollection)getTargetAttachmentProp().getValue(activeRow);
        // Null means clear: every existing sub-entry row is removed.
        if (newValue == null) {
            targetRows.clear();
        } else if (newValue instanceof DynamicObject[]) {
            DynamicObject[] attachmentFields = (DynamicObject[])newValue;
            // Existing rows are kept and each array element adds one new row, so passing two
            // attachments to a row that already holds one leaves three.
            for (DynamicObject attachmentField : attachmentFields) {
                DynamicObject targetRow = new DynamicObject(subEntryType);
                // Only the attachment's primary key is stored on the new row.
                targetRow.set("fbasedataid_id", attachmentField.getPkValue());
                targetRows.add(targetRow);
            }
        }
    }
}
