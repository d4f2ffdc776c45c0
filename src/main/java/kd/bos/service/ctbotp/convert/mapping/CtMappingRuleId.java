/*
 * Fills a link field with a fixed rule id given at construction. Both calcMapValue and
 * calcAndMappingValue ignore the source rows and the maps.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;

public class CtMappingRuleId extends CtMappingField implements ICtMappingLinkField {

    /**
     * Set only in the constructor; there is no setter.
     */
    private String ruleId;

    public CtMappingRuleId(CtDataEntityField targetFieldProp,String ruleId)
    {
        // Only the target field and the rule id are set here; no rule context is taken.
        this.targetFieldProp = targetFieldProp;
        this.ruleId = ruleId;
    }

    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String,DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
       // The same value is returned for every call, whatever the source rows.
       return ruleId;
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                       Map<String,DynamicProperty> fldProperties,
                                       List<DynamicObject> sourceRows,
                                       CtDataEntity activeRow,
                                            CtBatchRequestManager batchRequestManager) {
        // String.valueOf writes a null ruleId as the text "null".
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(ruleId)));
    }
}
