/*
 * Counts the distinct source entry ids among the merged rows without reading any field value.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public class CtGetCountValue extends AbstractCtUnionMode{
	
	@Override
	public Integer getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows){
		//必须存在分录主键 去重
		DynamicProperty entryPKProp = fldProperties.get(super.entryPKPropName);
		HashSet<Object> ids = new HashSet<>();
		// Without the id property the count is zero.
		if(entryPKProp == null) return 0;
		for(DynamicObject sourceRow : sourceRows) {
			Object id = entryPKProp.getValueFast(sourceRow);
			if(! ids.contains(id)) {
				ids.add(id);
			}
		}
		// Repeated ids count once, so ids A, A, B give 2. A null id counts as one more entry.
		return ids.size();
	}

}
