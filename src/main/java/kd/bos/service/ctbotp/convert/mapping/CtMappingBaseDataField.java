/*
 * Maps base data fields. For rules that copy a source base data field, initialize copies its base
 * entity id and master id type to the target field and sets up org reading through
 * initializeOrgReference. At mapping time a computed value is written as a base data value by id
 * or by number, or queued as a batch request to be looked up by primary key. A blank or "0" id
 * clears the field.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBaseDataFieldSetValueRequest;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;

/**
 * 基础资料字段映射
 */
public class CtMappingBaseDataField extends AbstractCtMappingOrgSplitField {

    @Override
    public CtDataEntityField getTargetFieldProp() {
        return super.getTargetFieldProp();
    }

    @Override
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
        super.initialize(ruleContext, fieldMapItem);
        // 初始化字段的基础资料标识
        if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField) {
            // Only SourceField rules are handled here; if the source property is not a base data
            // property, the target settings are left as the parent set them.
            IDataEntityProperty srcFieldProp = ruleContext.getContext().getSourceMainType().findProperty(fieldMapItem.getSourceFieldKey());
            if (srcFieldProp instanceof BasedataProp) {
                String baseDataNumber = ((BasedataProp) srcFieldProp).getBaseEntityId();
                // 源头就是基础资料，基础资料编号
                if (StringUtils.isNotBlank(baseDataNumber))
                    getTargetFieldProp().setBaseDataNumber(baseDataNumber);
            }

            if (srcFieldProp instanceof BasedataProp) {
                // 基础资料,mastergid => 主键类型
                BasedataEntityType basedataEntityType = (BasedataEntityType) ((BasedataProp) srcFieldProp).getComplexType();
                int masterIdType = basedataEntityType.getMasteridType();
                getTargetFieldProp().setMasterIdType(String.valueOf(masterIdType));
                // The org property name comes from the base data field; initializeOrgReference
                // falls back to the header main org when it is blank or not an org property.
                String srcOrgFld = ((BasedataProp) srcFieldProp).getOrgProp();
                // 源头就是基础资料字段，调用父类的初始化源单物料的业务单元取值方式
                initializeOrgReference(ruleContext, srcOrgFld);
            }
        }

    }

    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        Object mapValue = super.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);

        return mapValue;
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {

        Object basedataValue = calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);

        // A null value leaves the target untouched, unlike a "0" value, which clears it.
        if (basedataValue == null) {
            return;
        }

        if (basedataValue instanceof CtDataBaseDataValue) {
            CtDataBaseDataValue ctDataBaseDataValue = (CtDataBaseDataValue) basedataValue;
            // Either a blank id or the string "0" writes a null base data value, clearing the
            // target.
            if (StringUtils.isBlank(ctDataBaseDataValue.getId()) || "0".equals(String.valueOf(ctDataBaseDataValue.getId())))
                targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateBaseDataValue(null));
            else
                targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateBaseDataValue((CtDataBaseDataValue) basedataValue));
        } else {
            // A plain value whose string form is "0", such as an int 0 or a long 0, also clears
            // the field.
            if ("0".equals(String.valueOf(basedataValue))) {
                targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateBaseDataValue(null));
                return;
            }

            //格式化为CtDataBaseDataValue,直接交由下游根据编码/名称/id，获取目标单的基础资料数据
            if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.Formula) {
                // The target's base data number must resolve to base data entity metadata for the
                // cast to hold.
                BasedataEntityType bdType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(targetFieldProp.getBaseDataNumber());
                // If the formula is exactly the target field name plus the base data number
                // property, such as "material.number", the result is treated as a number and set
                // directly.
                if ((targetFieldProp.getName() + "." + bdType.getNumberProperty()).equals(fieldMapItem.getFormula().getExpression())) {
                    targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateBaseDataValue(CtDataBaseDataValue.create(null, String.valueOf(basedataValue), null)));
                    return;
                } else {
                    //增加至集合中
                    CtBaseDataFieldSetValueRequest setValueRequest = new CtBaseDataFieldSetValueRequest();
                    setValueRequest.setFieldMapItem(getFieldMap());
                    setValueRequest.setTargetFieldProp(getTargetFieldProp());
                    setValueRequest.setActiveRow(activeRow);
                    CtDataBaseDataValue ctBaseDataValue = new CtDataBaseDataValue(
                            targetFieldProp.getBaseDataNumber(), bdType.getPrimaryKey().getName(),
                            String.valueOf(basedataValue));
                    setValueRequest.setBaseDataValue(ctBaseDataValue);
                    batchRequestManager.getBatchBaseDataField().getRequests().add(setValueRequest);
                    return;
                }
            }
            // For non-formula rules, a plain value is taken as the base data id.
            targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateBaseDataValue(CtDataBaseDataValue.create(String.valueOf(basedataValue), null, null)));

        }
    }
}
