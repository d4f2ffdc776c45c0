/*
 * Supplies field default values from a layout scheme record, falling back to the platform defaults
 * of DefaultDefValueProvider. Both getDefValue and getDefValue2 call getLayoutDefaultValue. That
 * method reads a per-instance map which getDefValueMap builds on first use and then reuses for
 * every field. The map comes from getLayoutDefValue, which loads the scheme through the business
 * data cache and maps each field control row's fieldkey to its defaultvalue.
 */
package kd.bos.service.ctbotp.business.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DefaultDefValueProvider;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @ClassName CtBillDefValueProvider
 * @Description 默认值回填
 **/
public class CtBillDefValueProvider extends DefaultDefValueProvider {
	
	private static final Log log = LogFactory.getLog(CtBillDefValueProvider.class);

	private static final String FORMID_BOS_LAYOUTSCHEME = "bos_newpageconfig";
    private static final String KEY_FIELD_CONTROL_ENTRY = "fieldcontrolentry_d";
	//布局方案id
	Long schemeId;
	//缓存默认值
	Map<String, Object> defValueMap = null;

	public CtBillDefValueProvider(Long schemeId) {
		this.schemeId = schemeId;
	}

	@Override
	public Object getDefValue(IFieldHandle fieldProp) {
		Object loayoutDefaultValue = getLayoutDefaultValue(fieldProp);
		return loayoutDefaultValue != null ? loayoutDefaultValue : super.getDefValue(fieldProp);
	}

	@Override
	public FieldDefValue getDefValue2(IFieldHandle fieldProp) {
		// Returns null when the layout supplies a value, so the caller gets no base default
		// descriptor; otherwise the base FieldDefValue is returned.
		return getLayoutDefaultValue(fieldProp) != null ? null : super.getDefValue2(fieldProp);
	}

    /**
     * @description 获取布局方案缺省值
     * @param fieldProp 实体属性
     * @return Object
     **/
    private Object getLayoutDefaultValue(IFieldHandle fieldProp) {
    	String key = "";
    	Object defaultValue = null;
		if(fieldProp instanceof IDataEntityProperty) key = ((IDataEntityProperty) fieldProp).getName();
		Map<String, Object> defValueMap = getDefValueMap();
		// Boolean fields accept only the text true or false in any letter case: "TRUE" gives
		// Boolean.TRUE, while "yes" leaves the result null so the base default applies.
		if(fieldProp instanceof BooleanProp) {
			Object defValue = defValueMap.get(key);
			if(StringUtils.isNotBlank(defValue) && ("true".equalsIgnoreCase(defValue.toString()) || "false".equalsIgnoreCase(defValue.toString()))) {
				defaultValue = Boolean.parseBoolean(defValue.toString());
			}
		}
		else if(fieldProp instanceof DynamicProperty) {
			// Other dynamic properties take the stored value as it is, but a blank value counts as
			// absent.
			if(StringUtils.isNotBlank(defValueMap.get(key))) {
				defaultValue = defValueMap.get(key);
			}
		}
        return defaultValue;
    }
    
    /**
     * @description 获取默认值Map
     **/
    private Map<String, Object> getDefValueMap() {
    	if(this.defValueMap == null) {
    		if (schemeId == null || 0 == Long.compare(0L, schemeId)) {
                this.defValueMap = new HashMap<>();
    		}
    		else {
    			this.defValueMap = getLayoutDefValue(schemeId);
    		}
    	}
    	return this.defValueMap;
    }
    
    /**
     * @description 根据布局方案id查询默认值
     * @return Map<String, Object>
     **/
    private static Map<String, Object> getLayoutDefValue(Long schemeId) {
        Map<String, Object> defValueMap = new HashMap<>();
		Long[] pkIds = {schemeId};
		MainEntityType dt = EntityMetadataCache.getDataEntityType(FORMID_BOS_LAYOUTSCHEME);
        // Loaded by primary key through the cache; the result map is keyed by the same id, which
        // is why the lookup below uses schemeId.
        Map<Object, DynamicObject> dataFromCache = BusinessDataReader.loadFromCache(pkIds, dt);
        DynamicObject billLayoutObj = dataFromCache.get(schemeId);
        // A nonzero id with no matching scheme is an error here, unlike the bill type provider,
        // which returns an empty map.
        if (billLayoutObj == null) {
        	String errMsg = String.format(ResManager.loadKDString("单据布局方案无法查出数据 id:%s", "BillDefValueProvider_0", "bos-mservice-botp", new Object[0]), schemeId.toString());
			throw new KDException(new ErrorCode("BillDefValueProvider_01", errMsg));
        }
        DynamicObjectCollection fldctlentry = billLayoutObj.getDynamicObjectCollection(KEY_FIELD_CONTROL_ENTRY);
		// If two rows share a fieldkey, the later row's default overwrites the earlier one.
		fldctlentry.forEach(fldctlRow -> {
			defValueMap.put(fldctlRow.getString("fieldkey"), fldctlRow.get("defaultvalue"));
		});

		// Diagnostic output only: logs the map as JSON and then the current call stack, one
		// class,method pair per line, without changing the returned map.
		if (LayoutControlInfo.isOutLog()) {
			log.error(String.format("BillDefValueProvider.getLayoutDefValue.ctlMap:%s", SerializationUtils.toJsonString(defValueMap)));
			StringBuilder sb = new StringBuilder();
    		sb.append("layoutlog - ");
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for (StackTraceElement stackTraceElement : stackTrace) {
				String className = stackTraceElement.getClassName();
				String methodName = stackTraceElement.getMethodName();
				sb.append(className).append(",").append(methodName).append(System.lineSeparator());
			}
			log.error(sb.toString());
		}

        return defValueMap;
    }
}
