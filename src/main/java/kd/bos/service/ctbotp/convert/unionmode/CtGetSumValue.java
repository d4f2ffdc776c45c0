/*
 * Adds up the numeric values of distinct source entry rows, counting each entry id once.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public class CtGetSumValue extends AbstractCtUnionMode{

	@Override
	public BigDecimal getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows){
		//必须存在分录主键 去重 求和
		DynamicProperty entryPKProp = fldProperties.get(super.entryPKPropName);
		BigDecimal zero = BigDecimal.ZERO;
		Map<Object, BigDecimal> dctValues = new HashMap<>();
		if(entryPKProp == null) {
			// A missing id property gives zero, while a set of rows with no non-null value gives
			// null, unlike the average mode, which returns zero.
			return zero;
		}
		for(DynamicObject sourceRow : sourceRows) {
			Object id = entryPKProp.getValueFast(sourceRow);
			if(! dctValues.containsKey(id)) {
				Object rowValue = super.getValueMode().getValue(baseDataPropInfoMap, fldProperties, sourceRow);
				if(rowValue == null) {
					// A null value leaves its id unrecorded, so a later row with the same id is
					// read again.
					continue;
				}
				// Each value is converted through its text, so a non-numeric value makes new
				// BigDecimal throw NumberFormatException.
				dctValues.put(id, new BigDecimal(rowValue.toString()));
			}
		}
		if(dctValues.size() == 0) {
			return null;
		}else {
			BigDecimal sum = zero;
			for(BigDecimal rowValue : dctValues.values()) {
				sum = sum.add(rowValue);
			}
			// For example, ids A, A, B with values 10, 10, 5 sum to 15, because the repeated A row
			// is ignored.
			return sum;
		}
	}

}
