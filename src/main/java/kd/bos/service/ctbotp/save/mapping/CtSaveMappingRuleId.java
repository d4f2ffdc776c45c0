/*
 * Writes a fixed rule id, given at construction, into its target property for every row it maps.
 * The incoming value and batch manager are ignored. It is built through its constructor rather
 * than ICtSaveMappingField.create and carries the ICtSaveMappingLinkField marker.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

/**
 * @Description 映射单据规则ID字段
 *
 */
public class CtSaveMappingRuleId extends CtSaveMappingField implements ICtSaveMappingLinkField {

    private String ruleId;

    public CtSaveMappingRuleId(DynamicProperty targetFieldProp, String ruleId) {
        this.targetFieldProp = targetFieldProp;
        this.ruleId = ruleId;
    }

    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // Every row receives the same ruleId, including null if that was passed to the
        // constructor.
        targetFieldProp.setValueFast(activeRow, ruleId);
    }    
  
 

}
