/*
 * Maps a reference-bill field as a simple string id and inherits org-split handling. For direct
 * source-field mappings whose source property is a RefBillProp, initialize passes that property's
 * org field to initializeOrgReference. calcAndMappingValue computes the id through calcMapValue
 * and writes its string form, or null when the id is null or "0".
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.RefBillProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;

public class CtMappingRefBillField extends AbstractCtMappingOrgSplitField {

    @Override
    public CtDataEntityField getTargetFieldProp() {
        // Plain pass-through to the inherited getter.
        return super.getTargetFieldProp();
    }
    @Override
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
        //初始化关联字段
        super.initialize(ruleContext,fieldMapItem);

        // 如果满足条件则尝试初始化源、目标组织字段
        if(fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField){
            // Looked up on the source main type by the configured source key; a missing property,
            // or one that is not a RefBillProp, skips the org setup.
            IDataEntityProperty srcProp = ruleContext.getContext().getSourceMainType().findProperty(fieldMapItem.getSourceFieldKey());
            if(srcProp instanceof RefBillProp) {
                String srcOrgFld = ((RefBillProp) srcProp).getOrgProp();
                initializeOrgReference(ruleContext,srcOrgFld);
            }
        }
    }

    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String,DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
      // Only adds this instance's lock around the inherited calculation.
      return super.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String,DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows,
                                            CtDataEntity activeRow,
                                            CtBatchRequestManager batchRequestManager) {
        Object id = calcMapValue(baseDataPropInfoMap,fldProperties,sourceRows);
        // The id is compared as text. Example: 0L becomes "0" and is written as null; 1001L is
        // written as "1001".
        if(id==null || "0".equals(String.valueOf(id)))
            this.targetFieldProp.setValue(activeRow,CtDataEntityFieldValue.CreateSimpleValue(null));
        else
            this.targetFieldProp.setValue(activeRow,CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(id)));

    }
}
