/*
 * Keeps only the target property; the context argument is not stored, so all mapping behavior
 * comes from CtSaveMappingField.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.ctbotp.save.CtSingleSaveContext;

/**
 * @Description 映射来源单据ID字段
 *
 */
public class CtSaveMappingSBillId extends CtSaveMappingField implements ICtSaveMappingLinkField {

    public CtSaveMappingSBillId(CtSingleSaveContext ruleContext, DynamicProperty targetFieldProp) {
        this.targetFieldProp = targetFieldProp;
    }

}
