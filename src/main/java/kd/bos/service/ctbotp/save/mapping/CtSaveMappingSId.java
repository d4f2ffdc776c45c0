/*
 * Keeps only the target property; the context and srcFieldKey arguments are not stored, leaving
 * all mapping behavior to CtSaveMappingField.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.ctbotp.save.CtSingleSaveContext;

/**
 * @Description 映射来源行ID字段
 *
 */
public class CtSaveMappingSId extends CtSaveMappingField implements ICtSaveMappingLinkField {

    public CtSaveMappingSId(CtSingleSaveContext ruleContext, DynamicProperty targetFieldProp, String srcFieldKey) {
 
        this.targetFieldProp = targetFieldProp;
    }

}
