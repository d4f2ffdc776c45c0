/*
 * Writes incoming non-blank text into the property set with setTextProp, not into the target
 * property given to initialize. initialize leaves textProp unset. setTextProp must therefore be
 * called before calcAndMappingValue, which writes through that property.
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
 * @Description 映射文本字段信息，写入通过setTextProp指定的属性
 *
 */

public class CtSaveMappingLotField extends CtSaveMappingField {
	private DynamicProperty textProp;
	
	public DynamicProperty getTextProp() {
		return textProp;
	}


	public void setTextProp(DynamicProperty textProp) {
		this.textProp = textProp;
	}


	@Override
    public void initialize(CtSaveContext ctSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {

        super.initialize(ctSaveContext, ctDataEntityField, fieldProp);
        
    }


    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // A missing or blank value leaves the row unchanged.
        if (value == null || StringUtils.isBlank(value.getValue())) {
            return;
        }
      
        // textProp decides which column of the row changes, so one mapper can fill a property
        // other than its target.
        textProp.setValueFast(activeRow, value.getValue());
    
    }

}
