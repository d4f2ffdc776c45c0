/*
 * Supplies field default values from a bill type record, falling back to the
 * DefaultDefValueProvider defaults. getDefValue and getDefValue2 both call
 * getBillTypeDefaultValue. It reads a fieldkey-to-defaultvalue map that getDefValueMap builds on
 * first use from the bill type's field control rows and then keeps for this instance.
 */
package kd.bos.service.ctbotp.business.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DefaultDefValueProvider;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.IFieldHandle;

/**
 * @ClassName CtBillTypeDefValueProvider
 * @Description 默认值回填
 **/
public class CtBillTypeDefValueProvider  extends DefaultDefValueProvider {

	//单据类型Id
	private Long billtypePk;
	//缓存默认值
	Map<String, Object> defValueMap = null;

	public CtBillTypeDefValueProvider(Long billtypePk) {
		this.billtypePk = billtypePk;
	}

	private Map<String, Object> getDefValueMap() {
		if (this.defValueMap == null) {
			if (billtypePk == null || 0 == Long.compare(0L, billtypePk)) {
				this.defValueMap = new HashMap<>();
			}else {
			this.defValueMap = getBillTypeDefValue(billtypePk);
			}
		}
		return this.defValueMap;
	}

	@Override
	public Object getDefValue(IFieldHandle fieldProp) {
		Object billTypeDefaultValue = getBillTypeDefaultValue(fieldProp);
		return billTypeDefaultValue != null ? billTypeDefaultValue : super.getDefValue(fieldProp);
	}

	@Override
	public FieldDefValue getDefValue2(IFieldHandle fieldProp) {
		// Returns null when the bill type supplies a value, so no base default descriptor competes
		// with it.
		return getBillTypeDefaultValue(fieldProp) != null ? null : super.getDefValue2(fieldProp);
	}

	/**
	* @description 获取单据类型缺省值
	* @param fieldProp 实体属性
	* @return Object
	**/
	private Object getBillTypeDefaultValue(IFieldHandle fieldProp) {
		String key = "";
		Object defaultValue = null;
		if(fieldProp instanceof IDataEntityProperty) key = ((IDataEntityProperty) fieldProp).getName();
		Map<String, Object> defValueMap = getDefValueMap();
		// Boolean fields use the stored value only if it reads true or false in any letter case,
		// e.g. "False" gives Boolean.FALSE; any other text falls back to the base default.
		if(fieldProp instanceof BooleanProp) {
				Object defValue = defValueMap.get(key);
				if(StringUtils.isNotBlank(defValue) && ("true".equalsIgnoreCase(defValue.toString()) || "false".equalsIgnoreCase(defValue.toString()))) {
					defaultValue = Boolean.parseBoolean(defValue.toString());
				}
		}
		else if(fieldProp instanceof DynamicProperty) {
			if(StringUtils.isNotBlank(defValueMap.get(key))) {
				defaultValue = defValueMap.get(key);
			}
		}
		return defaultValue;
	}


	/**
	 * @description 根据单据类型id查询默认值
	 * @return Map<String, Object>
	 **/
	private Map<String, Object> getBillTypeDefValue(Long billTypeId) {
		Map<String, Object> defValueMap = new HashMap<>();
        Long[] pkIds = {billTypeId};
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_billtype");
        // The cache result is keyed by primary key, so the record is fetched back with billTypeId.
        Map<Object, DynamicObject> dataFromCache = BusinessDataReader.loadFromCache(pkIds, dt);
        DynamicObject billTypeObj = dataFromCache.get(billTypeId);
        // An unknown id yields an empty map rather than an error, so every field then takes its
        // base default.
        if (billTypeObj == null){
			return defValueMap;
		}
		DynamicObjectCollection fldctlentry = billTypeObj.getDynamicObjectCollection("fieldcontrolentry");
		// A repeated fieldkey keeps the last row's defaultvalue.
		fldctlentry.forEach(fldctlRow -> defValueMap.put(fldctlRow.getString("fieldkey"), fldctlRow.get("defaultvalue")));

		return defValueMap;
	}
}
