/*
 * Collects the non-null values of distinct source entry rows into a list in row order, or only the
 * first row's value when the object is built with CtFieldSumType.First.
 */
package kd.bos.service.ctbotp.convert.unionmode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtFieldSumType;

public class CtGetListValue extends AbstractCtUnionMode {
	/**
	 * Stays null when the no-argument constructor is used, and then the loop covers every row.
	 */
	private CtFieldSumType fieldSumType;
	public CtGetListValue() {};
	public CtGetListValue(CtFieldSumType fieldSumType) {
		this();
		this.fieldSumType = fieldSumType;
	}
	
	@Override
	public List<Object> getValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows){
		//必须存在分录主键 去重
		DynamicProperty entryPKProp = fldProperties.get(super.entryPKPropName);
		HashSet<Object> idSet = new HashSet<>();
		List<Object> values =new ArrayList<>(sourceRows.size());
		// Without the id property an empty list is returned.
		if(entryPKProp == null) return values ;
		for(DynamicObject sourceRow : sourceRows) {
			Object id = entryPKProp.getValueFast(sourceRow);
			//条目id相同值只取一次
			if(idSet.add(id)) {
				Object rowValue = super.getValueMode().getValue(baseDataPropInfoMap, fldProperties, sourceRow);
				if(rowValue != null){
					values.add(rowValue);
				}
			}
			if(fieldSumType ==CtFieldSumType.First){//取第一个值时只处理首行
				// The break comes after the first row whatever its value, so First yields at most
				// one element.
				break;
			}
		}
		return values;
	}

}
