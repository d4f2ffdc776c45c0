/*
 * Returns the smallest numeric value among distinct source entry rows, reading each entry id's
 * value once.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public class CtGetMinValue extends AbstractCtUnionMode{
	
	@Override
	public BigDecimal getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows){
		//必须存在分录主键
		DynamicProperty entryPKProp = fldProperties.get(super.entryPKPropName);
		BigDecimal zero = BigDecimal.ZERO;
		Map<Object, BigDecimal> dctValues = new HashMap<>();
		if(entryPKProp == null) {
			// A missing id property gives zero, while a set of rows with no non-null value gives
			// null.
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
			BigDecimal min =  dctValues.values().iterator().next();
			for(BigDecimal rowValue : dctValues.values()) {
				// compareTo ignores scale, so 5.0 and 5.00 tie and the one met first in map order
				// is kept.
				if(min.compareTo(rowValue) > 0 ) {
					min = rowValue;
				}
			}
			return min;
		}
	}

}
