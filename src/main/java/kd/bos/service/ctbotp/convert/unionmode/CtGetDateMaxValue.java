/*
 * Returns the latest date among the values of distinct source entry rows, reading each entry id's
 * value once.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public class CtGetDateMaxValue extends AbstractCtUnionMode{
	
	@Override
	public Object getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows){
		//必须存在分录主键
		DynamicProperty entryPKProp = fldProperties.get(super.entryPKPropName);
		Map<Object, Object> dctValues = new HashMap<>();
		// The result is null both when the id property is missing and when every row value is
		// null.
		if(entryPKProp == null)
			return null;
		for(DynamicObject sourceRow : sourceRows) {
			Object id = entryPKProp.getValueFast(sourceRow);
			if(! dctValues.containsKey(id)) {
				Object rowValue = super.getValueMode().getValue(baseDataPropInfoMap, fldProperties, sourceRow);
				// A null value leaves its id unrecorded, so a later row with the same id is read
				// again.
				if(rowValue == null)
					continue;
				dctValues.put(id, rowValue);
			}
		}
		if(dctValues.size() == 0) {
			return null;
		}else {
			Object first =  dctValues.values().iterator().next();
			// The scan runs only if the first value the HashMap yields is a Timestamp, and then
			// every value must be one or the cast throws ClassCastException. For any other type,
			// that first value is returned unchanged.
			if(first instanceof Timestamp) {
				for(Entry<Object, Object> entry : dctValues.entrySet()){
					//max值
					Object newDate = entry.getValue();
					if(((Timestamp)first).getTime()-((Timestamp)newDate).getTime()<0) {
						first = newDate;
					}
				}
			}	
			return first;
		}
	}

}
