/*
 * Joins the text values of distinct source entry rows with commas, in the order the rows are met.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.BaseDataPropInfo;

public class CtGetJoinValue extends AbstractCtUnionMode{

	@Override
	public String getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows){
		//必须存在分录主键 去重 逗号分隔
		DynamicProperty entryPKProp = fldProperties.get(super.entryPKPropName);
		HashSet<Object> idSet = new HashSet<>();
		List<String> values = new ArrayList<>();
		if(entryPKProp == null) {
			return "";
		}
		for(DynamicObject sourceRow : sourceRows) {
			Object id = entryPKProp.getValueFast(sourceRow);
			// The id is marked as seen before its value is read, so a blank value still uses up
			// that id and later rows with it are skipped.
			if(! idSet.contains(id)) {
				idSet.add(id);
				Object rowValue = super.getValueMode().getValue(baseDataPropInfoMap, fldProperties, sourceRow);
				// Values that StringUtils.isNotBlank rejects are left out of the result.
				if(StringUtils.isNotBlank(rowValue)){
					values.add(rowValue.toString());
				}
			}
		}
		if(values.isEmpty()) {
			return "";
		}else{
			// For example, ids A, A, B with values x, x, y give 'x,y'. No kept value, or no id
			// property, gives an empty string.
			return StringUtils.join(values.toArray(),",");
		}
	}
}
