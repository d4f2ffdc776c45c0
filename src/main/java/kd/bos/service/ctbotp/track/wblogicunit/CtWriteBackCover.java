/*
 * Overwrites a source field with the converted write-back value, ignoring the old value. The
 * converter and target type must be set before use. The context overload converts twice, to the
 * configured type and then to the source field's property, stores the value and records the change
 * in the tracker log.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.math.BigDecimal;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldValueTypeConvert;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;

class CtWriteBackCover implements ICtWriteBack { 
	private Class<?> fldValType;
	private CtFieldValueTypeConvert valueTypeConvert; 

	@Override
	public void setFieldValueType(Class<?> fldValType) { 
		this.fldValType = fldValType;
	}
	
	@Override
	public void setFieldValueTypeConvert(CtFieldValueTypeConvert valueTypeConvert) { 
		this.valueTypeConvert = valueTypeConvert;
	}

	@Override
	public void doWriteBack(RowDataModel rowDataModel, String srcFldKey, BigDecimal val, Object cval, int scale){
		// Only cval is used; the numeric val and the scale are ignored when covering.
		Object newValue = this.valueTypeConvert.convert(cval, fldValType);
		rowDataModel.setValue(srcFldKey, newValue); 
	}

	@Override
	public void doWriteBack(CtWriteBackContext writebackContext,
			CtWRuleItemCompiler ruleItemCompiler, RowDataModel rowDataModel,
			CtWSRow wsRow, int scale) {
		String srcFldKey = ruleItemCompiler.getItem().getSourceCommitFieldKey();
		Object cval = wsRow.getCVal();
		
		// The old value is captured before the overwrite so the log can show both values.
		Object oldValue = rowDataModel.getValue(srcFldKey);
		Object newValue = this.valueTypeConvert.convert(cval, fldValType);
		// The second conversion fits the value to the source field's property found on the main
		// entity type.
		newValue = this.valueTypeConvert.convert(newValue, rowDataModel.getMainEntityType().findProperty(srcFldKey));
		
		rowDataModel.setValue(srcFldKey, newValue);
		// Logged with operator "c", passing the new value both as the written amount and as the
		// result.
		writebackContext.getTrackerResult().getTrackerLog().addWriteValue(writebackContext, wsRow, srcFldKey, oldValue, "c", newValue, newValue);
	}
	
}
