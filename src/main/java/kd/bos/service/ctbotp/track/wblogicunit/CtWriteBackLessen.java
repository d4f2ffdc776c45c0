/*
 * Subtracts a write-back amount from a numeric source field of a row data model. The converter and
 * target value type must be set through the setters before doWriteBack runs. Both overloads read
 * the current value, treat null as zero, subtract, round half up to the scale, convert to the
 * field value type and store the result. The context overload also records the old value, the
 * amount and the result in the tracker log.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.math.BigDecimal;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldValueTypeConvert;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;

class CtWriteBackLessen implements ICtWriteBack {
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
		Object srcVale = rowDataModel.getValue(srcFldKey);
		if (srcVale == null){
			//如果之前源值为空, 那么默认按0减
			srcVale = BigDecimal.ZERO;
		}
		// String.valueOf lets any numeric value type parse to BigDecimal; a non-numeric value
		// would throw NumberFormatException.
		BigDecimal oldValue = new BigDecimal(String.valueOf(srcVale));
		BigDecimal newValue = oldValue.subtract(val);
		// Old 10 minus 3.456 at scale 2 gives 6.544, which rounds to 6.54; a larger amount simply
		// makes the result negative.
		newValue = newValue.setScale(scale, BigDecimal.ROUND_HALF_UP); 
		
		//需要根据源字段类型转换
		Object fldValue = this.valueTypeConvert.convert(newValue, fldValType);
		rowDataModel.setValue(srcFldKey, fldValue); 
	}

	@Override
	public void doWriteBack(CtWriteBackContext writebackContext, CtWRuleItemCompiler ruleItemCompiler, RowDataModel rowDataModel,
			CtWSRow wsRow, int scale) {
		// The field key comes from the rule item and the amount from the source row.
		String srcFldKey = ruleItemCompiler.getItem().getSourceCommitFieldKey();
		BigDecimal val = wsRow.getVal();
		
		Object srcVale = rowDataModel.getValue(srcFldKey);
		if (srcVale == null){
			//如果之前源值为空, 那么默认按0减
			srcVale = BigDecimal.ZERO;
		}
		BigDecimal oldValue = new BigDecimal(String.valueOf(srcVale));
		BigDecimal newValue = oldValue.subtract(val);
		newValue = newValue.setScale(scale, BigDecimal.ROUND_HALF_UP); 
		
		Object fldValue = this.valueTypeConvert.convert(newValue, fldValType);
		rowDataModel.setValue(srcFldKey, fldValue);
		
        // Logged with operator "-": the old value (zero when it was null), the amount subtracted
        // and the converted value actually stored.
        writebackContext.getTrackerResult().getTrackerLog().addWriteValue(writebackContext
        		, wsRow, srcFldKey, oldValue, "-", val, fldValue); 
	}
	
}
