/*
 * Carries everything needed to copy one attachment or picture field value into a target row. This
 * includes the field map item, the mapping field that knows the source attachment property, the
 * source row ids for the value and the converted attachment value. It also holds base-data values
 * and subtype numbers. The inherited active row, target property and new value are filled
 * elsewhere, and setValue then writes the new value through the mapping field.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataAttachmentFieldValue;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.service.ctbotp.save.mapping.CtSaveMappingAttachmentField;

public class CtSaveAttachmentFieldSetValueRequest extends CtSaveSetValueRequest{
    private CtFieldMapItem fieldMapItem;
    private CtSaveMappingAttachmentField mappingField;
    // 目标基础资料字段对应的源字段批量记录的ID
    private List<Object> srcRowIds;
    
    private CtDataAttachmentFieldValue ctDataAttachmentFieldValue;
    // 目标基础资料对应的基础资料子类型
    private Object  basedataNumbers; 
    
    private List<CtDataBaseDataValue> ctDataBaseDataInfos;
    
    
    public List<CtDataBaseDataValue> getCtDataBaseDataInfos() {
        return ctDataBaseDataInfos;
    }
    public void setCtDataBaseDataInfos(List<CtDataBaseDataValue> ctDataBaseDataInfos) {
        this.ctDataBaseDataInfos = ctDataBaseDataInfos;
    }
    public CtDataAttachmentFieldValue getCtDataAttachmentFieldValue() {
        return ctDataAttachmentFieldValue;
    }

    public void setCtDataAttachmentFieldValue(CtDataAttachmentFieldValue ctDataAttachmentFieldValue) {
        this.ctDataAttachmentFieldValue = ctDataAttachmentFieldValue;
    }
    public Object getBasedataNumbers() {
        return basedataNumbers;
    }

    public void setBasedataNumbers(Object basedataNumbers) {
        this.basedataNumbers = basedataNumbers;
    }


    public CtFieldMapItem getFieldMapItem() {
        return fieldMapItem;
    }
    
    public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
        this.fieldMapItem = fieldMapItem;
    }

    public CtSaveMappingAttachmentField getMappingField() {
        return mappingField;
    }

    public void setMappingField(
        CtSaveMappingAttachmentField  mappingField) {
        this.mappingField = mappingField;
    }

    /**
     * Reads through the mapping field, so setMappingField must be called before this getter.
     */
    public AttachmentProp getSrcAttachmentProp() {
        return getMappingField().getSrcAttachmentProp();
    }

    /**
     * Casts the inherited target property, so the target field is expected to be an
     * AttachmentProp, otherwise a ClassCastException is thrown.
     */
    public AttachmentProp getTargetAttachmentProp() {
        return (AttachmentProp)super.getTargetFieldProp();
    }
    public List<Object> getSrcRowIds() {
        return srcRowIds;
    }

    public void setSrcRowIds(List<Object> srcRowIds) {
        this.srcRowIds = srcRowIds;
    }

    @Override
    public void setValue() {
        getMappingField().setAttachmentPropValue(activeRow, newValue);
    }

}
