/*
 * Copies incoming non-blank text directly onto the target property of the row, with no batch
 * request involved. initialize also stores the property it receives as tagProp, which callers can
 * read or replace through the accessors. Writing always goes through targetFieldProp.
 */
package kd.bos.service.ctbotp.save.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

/**
 * @Description 映射大文本字段信息
 *
 */

public class CtSaveMappingLargeTextField extends CtSaveMappingField {
	private DynamicProperty tagProp;
	
	public DynamicProperty getTagProp() {
		return tagProp;
	}


	public void setTagProp(DynamicProperty tagProp) {
		this.tagProp = tagProp;
	}


	@Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {

        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
        // tagProp starts as the property passed to initialize; setTagProp may replace it
        // afterwards.
        this.tagProp = fieldProp;
    }


    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // Missing or blank text is skipped rather than written, so an existing value on the row
        // survives empty input.
        if (value == null || StringUtils.isBlank(value.getValue())) {
            return;
        }
      
        targetFieldProp.setValueFast(activeRow, value.getValue());
    
    }

}
