/*
 * Loads the selected base data rows from cache and pulls one field's values out as strings,
 * returning them together with the primary keys of the loaded objects. All public entry points
 * funnel into the package-private loadSimpleBaseData, which collects keys, loads objects, can
 * redirect to master objects and resolves the field. It then calls setNormalFieldValue, which
 * reads header fields per object and entry fields per selected entry row through setPropertyValue.
 */
package kd.bos.service.ctbotp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.PKFieldProp;

public class SimpleBaseData {
	private List<String> ids = new ArrayList<>(10);
	private List<Object> values = new ArrayList<>(10);

	public List<String> getIds() {
		return ids;
	}

	public List<Object> getValues() {
		return values;
	}

	/**
	 * Stores the given lists as they are.
	 */
	SimpleBaseData(List<String> ids, List<Object> values) {
		this.ids = ids;
		this.values = values;
	}

	public static SimpleBaseData loadSimpleBaseData(BasedataEntityType basedataEntityType,
			ListSelectedRowCollection rows, String fieldKey) {
		return loadSimpleBaseData(basedataEntityType, rows, fieldKey, false, null, null);
	}

	public static SimpleBaseData loadSimpleBaseDataWithPkToName(BasedataEntityType basedataEntityType,
			ListSelectedRowCollection rows, String fieldKey, MainEntityType mainEntityType, String fieldName) {
		return loadSimpleBaseData(basedataEntityType, rows, fieldKey, true, mainEntityType, fieldName);
	}

	/**
	 * Without a main entity type, the master-object redirection never runs.
	 */
	@Deprecated
	public static SimpleBaseData loadSimpleBaseDataWithPkToName(BasedataEntityType basedataEntityType,
			ListSelectedRowCollection rows, String fieldKey) {
		return loadSimpleBaseData(basedataEntityType, rows, fieldKey, true, null, null);
	}

	static SimpleBaseData loadSimpleBaseData(BasedataEntityType basedataEntityType, ListSelectedRowCollection rows,
			String fieldKey, boolean withPkToName, MainEntityType mainEntityType, String fieldName) {
		// Null rows give empty key lists, so the cache load runs with an empty array.
		int size = rows == null ? 0 : rows.size();
		List<Object> pkValues = new ArrayList<>(size);
		// 元素为 主键_分录主键
		List<String> pList = new ArrayList<>(size);
		if (rows != null) {
			if (!rows.isEmpty()) {
				//获取pkValues以及pList
				for (ListSelectedRow row : rows) {
					pkValues.add(row.getPrimaryKeyValue());
					// For example, primary key 1001 with entry key 5 gives "1001_5", and a null
					// entry key gives "1001_null".
					pList.add(row.getPrimaryKeyValue() + "_" + row.getEntryPrimaryKeyValue());
				}
			}
		}

		Map<Object, DynamicObject> mapObjects = BusinessDataReader.loadFromCache(pkValues.toArray(),
				basedataEntityType);

		// ids follow the order of the cache result, not the row order, and a key missing from the
		// cache yields no id.
		List<String> ids = new ArrayList<>(10);
		Iterator iterator = mapObjects.values().iterator();
		while (iterator.hasNext()) {
			DynamicObject entry = (DynamicObject) iterator.next();
			ids.add(entry.getPkValue().toString());
		}
		kd.bos.dataentity.metadata.IDataEntityProperty property = basedataEntityType.findProperty(fieldKey);
		LinkedHashMap<Object, DynamicObject> realMapObjects = new LinkedHashMap(16);
		// Redirection happens only when the main entity's field is a MaterielProp, the base data
		// master id type is 2 and the latest parent is a MasterBasedataProp. Values are then read
		// from the objects referenced by the master id property, and the field is looked up on
		// that master type.
		if (mainEntityType != null && fieldName != null) {
			FilterField filterField = FilterField.create(mainEntityType, fieldName);
			if (filterField != null) {
				if (filterField.getSrcFieldProp() instanceof MaterielProp) {
					if (basedataEntityType.getMasteridType() == 2) {
						if (filterField.getLatestParent() instanceof MasterBasedataProp) {
							BasedataProp masterIdProp = (BasedataProp) basedataEntityType.findProperty(basedataEntityType.getMasteridPropName());
							if (masterIdProp != null && masterIdProp.getComplexType() != null) {
								BasedataEntityType refType = (BasedataEntityType) masterIdProp.getComplexType();
								property = refType.findProperty(fieldKey);
								Iterator mapIterator = mapObjects.entrySet().iterator();
								while (mapIterator.hasNext()) {
									Entry<Object, DynamicObject> entry = (Entry) mapIterator.next();
									DynamicObject dynamicObject = (DynamicObject) entry.getValue().get(basedataEntityType.getMasteridPropName());
									if (dynamicObject != null) {
										// Keyed by master primary key, so rows that share a master
										// collapse to one object.
										realMapObjects.put(dynamicObject.getPkValue(), dynamicObject);
									}
								}
							}
						}
					}
				}
			}
		}
		// Falls back to the loaded objects when there is no redirection or no master object was
		// found.
		if (realMapObjects.isEmpty()) {
			realMapObjects.putAll(mapObjects);
		}
		// This applies only to a missing or primary key property. A name key, or a primary key
		// with withPkToName, maps to the name property. A number key maps to the number property.
		// Otherwise the property is left as it was, and a null property yields no values.
		if (property == null || property instanceof PKFieldProp) {
			if (!StringUtils.equalsIgnoreCase(basedataEntityType.getNameProperty(), fieldKey)
					&& (!withPkToName || !(property instanceof PKFieldProp))) {
				if (StringUtils.equalsIgnoreCase(basedataEntityType.getNumberProperty(), fieldKey)
						|| withPkToName && property instanceof PKFieldProp) {
					property = basedataEntityType.getProperty(basedataEntityType.getNumberProperty());
				}
			} else {
				property = basedataEntityType.getProperty(basedataEntityType.getNameProperty());
			}
		}

		List<Object> values = setNormalFieldValue(property, pList, realMapObjects);
		return new SimpleBaseData(ids, values);
	}

	private static List<Object> setNormalFieldValue(IDataEntityProperty property, List<String> pList, LinkedHashMap<Object, DynamicObject> mapObjects) {
		List<Object> values = new ArrayList<>();
		if (property != null) {
			Iterator iterator = mapObjects.values().iterator();

			while (true) {
				//遍历单据list
				while (iterator.hasNext()) {
					DynamicObject entry = (DynamicObject) iterator.next();
					//字段属于分录时，只取选中的分录行
					if (property.getParent() instanceof EntryType) {
						DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) entry
								.get(property.getParent().getName());
						Iterator i = dynamicObjectCollection.iterator();
						while (i.hasNext()) {
							DynamicObject dynamicObject = (DynamicObject) i.next();
							if (pList.contains(entry.getPkValue() + "_" + dynamicObject.getPkValue())) {
								setPropertyValue(property, values, dynamicObject);
							}
						}
					} else {
						setPropertyValue(property, values, entry);
					}
				}

				return values;
			}
		} else {
			return values;
		}
	}

	private static void setPropertyValue(IDataEntityProperty property, List<Object> values, DynamicObject entry) {
		Object value = property.getValue(entry);
		// Null values are skipped, so values can be shorter than ids and not line up with them.
		if (value != null && value.toString() != null) {
			values.add(value.toString());
		}
	}
}
