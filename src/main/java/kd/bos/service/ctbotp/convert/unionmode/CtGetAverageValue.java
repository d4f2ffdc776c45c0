/*
 * Averages a numeric per-row value over distinct source entry rows, counting each entry id once.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public class CtGetAverageValue extends AbstractCtUnionMode{
	
	@Override
	public BigDecimal getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows){
		//必须存在分录主键 去重 按行求和求平均
		DynamicProperty entryPKProp = fldProperties.get(super.entryPKPropName);
		BigDecimal zero = BigDecimal.ZERO;
		Map<Object, BigDecimal> dctValues = new HashMap<>();
		// If fldProperties has no id property, the result is zero.
		if(entryPKProp == null) {
			return zero;
		}
		for(DynamicObject sourceRow : sourceRows) {
			Object id = entryPKProp.getValueFast(sourceRow);
			// Only the first row for each id is read. A null value is stored as zero, so that row
			// still counts in the divisor.
			if(! dctValues.containsKey(id)) {
				Object rowValue = super.getValueMode().getValue(baseDataPropInfoMap, fldProperties, sourceRow);
				if(rowValue == null) {
					dctValues.put(id, zero);
				}else {
					// Each value is converted through its text, so a non-numeric value makes new
					// BigDecimal throw NumberFormatException.
					dctValues.put(id, new BigDecimal(rowValue.toString()));
				}
			}
		}
		BigDecimal sum = zero;
		for(BigDecimal rowValue : dctValues.values()) {
			sum = sum.add(rowValue);
		}
		BigDecimal average = zero;
		if(!dctValues.isEmpty()) {//非空 否则分母为0
			// Uses scale 10 with half-up rounding. For example, ids A, A, B with values 10, 10, 5
			// keep {A:10, B:5}, and 15/2 gives 7.5000000000.
			average = sum.divide(new BigDecimal(dctValues.size()),10,RoundingMode.HALF_UP);
		}
		return average;
	}

}
