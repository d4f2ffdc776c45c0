/*
 * Defines the contract for mapping one incoming field value onto a target bill row, plus a factory
 * that picks an implementation by target property type. create finds the field by name on the
 * target main type, chooses a mapper and calls initialize, so callers receive a ready mapper.
 * calcAndMappingValue then runs per row and either writes the row directly or adds requests to the
 * batch manager. calcMapValue exposes a computed value where an implementation has one.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

/**
 * @Description 基于元数据抽象的映射字段接口定义，元数据字段的映射实现需实现该接口，并通过create方法按字段类型创建
 *
 */

public interface ICtSaveMappingField {

    DynamicProperty getTargetFieldProp();

    /**
     * 转换字段。将控制数据传入映射逻辑进行转换
     *
     * @param activeRow 映射后的dynamic对象
     * @param value CtDataEntityFieldValue
     */
    void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager);

    /**
     * Must run before calcAndMappingValue; create() calls it with the property it found.
     */
    void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp);

    /**
     * 创建数据模型实体的映射字段，目标实体中找不到字段时返回null
     */
    static ICtSaveMappingField create(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField) {
        ICtSaveMappingField mappingField = null;

        BillEntityType mainType = ctSaveContext.getTargetMainType();
        // The lookup uses the incoming field name against the target main type only.
        DynamicProperty fieldProp = (DynamicProperty) mainType.findProperty(ctDataEntityField.getName());

        // An unknown field name yields null, so callers must check the result before use.
        if (fieldProp == null) {
            return mappingField;
        }
        
        //创建处理字段映射实现类
        if ( fieldProp instanceof FlexProp) {
            mappingField = new CtSaveMappingFlexField();
        } else if  (fieldProp instanceof ItemClassProp) {
            mappingField = new CtSaveMappingItemClassField();
        }else if  (fieldProp instanceof AssistantProp) {
            mappingField = new CtSaveMappingAssistantField();
        }else if ( fieldProp instanceof BasedataProp) {
            mappingField = new CtSaveMappingBaseDataField();
        } else if (fieldProp instanceof RefBillProp) {
            mappingField = new CtSaveMappingRefBillField();
        }else if (fieldProp instanceof LargeTextProp) {
            mappingField = new CtSaveMappingField();
        } else if (fieldProp instanceof BooleanProp) {
            mappingField = new CtSaveMappingCheckBoxField();
        } else if (fieldProp instanceof DecimalProp) {
            // An IntegerProp also passes the DecimalProp test, so it is checked here and gets the
            // generic mapper; other decimal properties get CtSaveMappingDecimalField.
            if (fieldProp instanceof IntegerProp) {
                mappingField = new CtSaveMappingField();
            } else {
                mappingField = new CtSaveMappingDecimalField();
            }
        } else if (fieldProp instanceof MuliLangTextProp) {
            mappingField = new CtSaveMappingMultiLangTextField();
        } else if (fieldProp instanceof AttachmentProp) {
            mappingField = new CtSaveMappingAttachmentField();
        } else if (fieldProp instanceof MulBasedataProp) {
            mappingField = new CtSaveMappingMulBasedataField();
        } else if (fieldProp instanceof PictureProp) {
            mappingField = new CtSaveMappingPictureField();
        } else if (fieldProp instanceof DateProp) {
            mappingField = new CtSaveMappingDateField();
        } else if (fieldProp instanceof DateTimeProp) {
            mappingField = new CtSaveMappingDateTimeField();
        } else {
            // Any type not listed falls back to the generic CtSaveMappingField.
            mappingField = new CtSaveMappingField();
        }
        
        // Every mapper built by the branches above is initialized here with the property found by
        // name.
        mappingField.initialize(ctSaveContext, ctDataEntityField, fieldProp);

        return mappingField;
    }

    /**
     * 计算映射的真实数值
     */
    Object calcMapValue();
}
