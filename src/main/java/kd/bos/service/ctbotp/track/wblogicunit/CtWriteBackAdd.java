/*
 * Adds a write-back amount to a numeric source field of a row data model. The converter and target
 * value type must be set through the setters before doWriteBack runs. Both overloads read the
 * current value, treat null as zero, add the amount, round half up to the given scale, convert to
 * the field value type and store the result. The context overload takes the field key from the
 * rule item and the amount from the source row.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.math.BigDecimal;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldValueTypeConvert;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;

class CtWriteBackAdd implements ICtWriteBack {
	/**
	 * Target Java type that the computed sum is converted to before it is stored.
	 */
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
			//如果之前源值为空, 那么默认按0加
			srcVale = BigDecimal.ZERO;
		}
		// Going through String.valueOf lets Integer, Long, BigDecimal and other numeric values
		// parse alike; a non-numeric text value would throw NumberFormatException.
		BigDecimal oldValue = new BigDecimal(String.valueOf(srcVale));
		BigDecimal newValue = oldValue.add(val);
		// Old 10.25 plus 2.5 at scale 1 gives 12.75, which rounds half up to 12.8.
		newValue = newValue.setScale(scale, BigDecimal.ROUND_HALF_UP); 
		Object fldValue = this.valueTypeConvert.convert(newValue, fldValType);
		rowDataModel.setValue(srcFldKey, fldValue); 
	}

	@Override
	public void doWriteBack(CtWriteBackContext writebackContext, CtWRuleItemCompiler ruleItemCompiler, RowDataModel rowDataModel,
			CtWSRow wsRow, int scale) {
		// The field key is the rule item's source commit field, and the amount is the row's
		// numeric value; cval is not used here.
		String srcFldKey = ruleItemCompiler.getItem().getSourceCommitFieldKey();
		BigDecimal val = wsRow.getVal();
		
		Object srcVale = rowDataModel.getValue(srcFldKey);
		if (srcVale == null) {
			//如果之前源值为空, 那么默认按0加
			srcVale = BigDecimal.ZERO;
		}
		BigDecimal oldValue = new BigDecimal(String.valueOf(srcVale));
		BigDecimal newValue = oldValue.add(val);
		newValue = newValue.setScale(scale, BigDecimal.ROUND_HALF_UP); 
		Object fldValue = this.valueTypeConvert.convert(newValue, fldValType);
		rowDataModel.setValue(srcFldKey, fldValue);
	}
	
}
