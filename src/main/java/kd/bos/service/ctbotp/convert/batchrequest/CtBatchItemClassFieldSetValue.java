/*
 * Fills in the base data number of item-class values for a batch of requests, then sets each value
 * on its request. batchDo first preloads base data once per base entity number, reading every
 * referenced pk and number in one cached query. It then looks up each request's record by pk.
 * Requests with no item-class value, or with no matching record, get no new value.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataItemClassValue;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.log4j.Logger;

public class CtBatchItemClassFieldSetValue {
	private static Logger log = Logger.getLogger(CtBatchItemClassFieldSetValue.class);
	/**
	 * Callers fill this through getRequests before batchDo runs.
	 */
	private List<CtItemClassFieldSetValueRequest> requests = new ArrayList<>();

	public List<CtItemClassFieldSetValueRequest> getRequests() {
		return requests;
	}

	public CtBatchItemClassFieldSetValue(CtSingleRuleContext ruleContext) {
	}

	public void batchDo() {
		Map<String, Map<Object, DynamicObject>> itemClassBaseObjGroupMap = preLoadItemClassBaseObj();
		CtDataEntityFieldValue ctDataEntityFieldValue;
		for (CtItemClassFieldSetValueRequest request : this.requests) {
			if(request.getItemClassValue() != null) {
				// The value is wrapped and applied only when its number was filled from preloaded
				// data. Otherwise the request is skipped after a log line.
				if(fillItemClassBaseData(request,itemClassBaseObjGroupMap)) {
					ctDataEntityFieldValue = new CtDataEntityFieldValue();
					ctDataEntityFieldValue.setItemClassValue(request.getItemClassValue());
					request.setNewValue(ctDataEntityFieldValue);
					request.setValue();
				}
			}
		}
	}

	/**
	 * 预先加载基础资料数据
	 */
	private Map<String, Map<Object, DynamicObject>> preLoadItemClassBaseObj() {
		//key的一级为基础资料entityNumber，二级为基础资料pkId，Map<Object, DynamicObject><基础资料pkId,DynamicObject>
		Map<String, Map<Object, DynamicObject>> ItemClassBaseObjGroupMap = new HashMap<String, Map<Object, DynamicObject>>(this.requests.size());
		//key基础资料类别baseEntityNumber，Map<String,List<CtDataItemClassValue>> itemClassValueList
		Map<String,List<CtDataItemClassValue>> baseItemClassItemGroupMap = new HashMap<String,List<CtDataItemClassValue>>(this.requests.size());
		for (CtItemClassFieldSetValueRequest request : this.requests) {
			CtDataItemClassValue itClassValue =request.getItemClassValue();
			if (itClassValue == null) {
				continue;
			}
			String baseEntityNum = itClassValue.getBaseEntityNumber();
			// Values are grouped by base entity number so that each entity is queried once; the
			// put adds the list the first time a number is seen.
			List<CtDataItemClassValue> ItemClassValueList = baseItemClassItemGroupMap.getOrDefault(baseEntityNum, new ArrayList<CtDataItemClassValue>());
			ItemClassValueList.add(itClassValue);
			baseItemClassItemGroupMap.put(baseEntityNum,ItemClassValueList);
		}
		for (Map.Entry<String,List<CtDataItemClassValue>> baseItemClassItemGroupEntry  : baseItemClassItemGroupMap.entrySet()) {
			String baseEntityNum = baseItemClassItemGroupEntry.getKey();
			//查询条件的编码集合
			List<CtDataItemClassValue> ItemClassItemList = baseItemClassItemGroupEntry.getValue();
			Set<String> numberSet = new HashSet<String>(ItemClassItemList.size());
			Set<Object> pkSet = new HashSet<Object>(ItemClassItemList.size());
			String ItemClassItemPkProp = null;
			String ItemClassItemNumberProp = null;
			for (CtDataItemClassValue ItemClassValue : ItemClassItemList){
				numberSet.add(ItemClassValue.getBaseDataNumberVal());
				pkSet.add(ItemClassValue.getBaseDataPkVal());
				// The property names are overwritten on every pass, so the last value in a group
				// decides them. All values in a group must share the same pk and number property
				// names.
				ItemClassItemPkProp = ItemClassValue.getBaseDataPkProp();
				ItemClassItemNumberProp = ItemClassValue.getBaseDataNumberProp();
			}
			//基础资料编码或者基础资料ID
			QFilter numberInFilter = new QFilter(ItemClassItemNumberProp, "in", numberSet);
			QFilter pkInFilter = new QFilter(ItemClassItemPkProp,"in",pkSet);

			//按ID或编码查询基础资料
			Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(baseEntityNum, new QFilter[]{pkInFilter.or(numberInFilter)});
			ItemClassBaseObjGroupMap.put(baseEntityNum, objectDynamicObjectMap);
		}
		return ItemClassBaseObjGroupMap;
	}

	private boolean fillItemClassBaseData(CtItemClassFieldSetValueRequest request,
			Map<String, Map<Object, DynamicObject>> itemClassBaseObjGroupMap) {
		CtDataItemClassValue itemClassValue = request.getItemClassValue();
		//基础资料类别编码
		String baseEntityNum = itemClassValue.getBaseEntityNumber();
		Map<Object, DynamicObject> baseResultMap = itemClassBaseObjGroupMap.get(baseEntityNum);
		/**
		 * 根据基础资料ID获取基础资料数据对象
		 */
		DynamicObject baseData = baseResultMap.get(itemClassValue.getBaseDataPkVal());
		if (baseData == null) {
			log.info("baseData is null ");
			return false;
		}
		// Replaces the value's number with the one stored on the loaded record, read through the
		// value's own number property name.
		itemClassValue.setBaseDataNumberVal(baseData.getString(itemClassValue.getBaseDataNumberProp()));
		return true;
	}
}
