/*
 * Sets base data field values for a batch of requests. batchDo first groups the primary keys of
 * all requests by base entity number. It then runs one CtBaseDataHelper lookup per entity, which
 * yields a key-to-text map. Each request's value is rebuilt from its key and the looked-up text,
 * and setValue is called. Requests without a base data value are skipped in both steps.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataItemClassValue;
import kd.bos.entity.ctbotp.constants.CtBillPropEnum;
import kd.bos.service.ctbotp.CtBaseDataHelper;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;

//批量设置基础资料控件值
public class CtBatchBaseDataFieldSetValue {
	// 本批次要设置的值
	private List<CtBaseDataFieldSetValueRequest> requests = new ArrayList<>();

	/**
	 * Callers add requests to this live list before calling batchDo.
	 */
	public List<CtBaseDataFieldSetValueRequest> getRequests() {
		return requests;
	}

	/**
	 * The rule context is accepted but not read.
	 */
	public CtBatchBaseDataFieldSetValue(CtSingleRuleContext ruleContext) {
	}

	// 批量执行设值
	public void batchDo() {
		Map<String, HashMap<String, String>> baseDataObjGroupMap = this.preLoadItemClassBaseObj();
		for (CtBaseDataFieldSetValueRequest request : this.requests) {
			if (request.getBaseDataValue() == null) {
				continue;
			}
			// Every entity number of a request with a value was grouped, so the entity is a key
			// here; a key the helper did not return yields null text.
			HashMap<String, String> idSelectMap = baseDataObjGroupMap.get(request.getBaseDataValue().getBaseEntityNumber());
			request.setNewValue(CtDataEntityFieldValue.CreateBaseDataValue(CtDataBaseDataValue.create(request.getBaseDataValue().getBaseDataPkVal(),
					idSelectMap.get(request.getBaseDataValue().getBaseDataPkVal()), null)));
			request.setValue();
		}
	}

	/**
	 * 批量查询baseData快照
	 */
	private Map<String, HashMap<String, String>> preLoadItemClassBaseObj() {
		Map<String, HashMap<String, String>> baseDataObjGroupMap = new HashMap<>(16);
		// 分组查询
		Map<String, Set<String>> baseDataIdGroupMap = new HashMap<>(this.requests.size());
		for (CtBaseDataFieldSetValueRequest request : this.requests) {
			CtDataBaseDataValue itClassValue = request.getBaseDataValue();
			if (itClassValue == null) {
				continue;
			}
			String baseEntityNum = itClassValue.getBaseEntityNumber();
			// getOrDefault gives a fresh set on first sight of an entity, and the put stores it.
			// Two requests with the same entity and key thus add one id.
			Set<String> idSet = baseDataIdGroupMap.getOrDefault(baseEntityNum, new HashSet<>());
			idSet.add(itClassValue.getBaseDataPkVal());
			baseDataIdGroupMap.put(baseEntityNum, idSet);
		}
		for (Map.Entry<String, Set<String>> baseItemClassItemGroupEntry : baseDataIdGroupMap.entrySet()) {
			String baseEntityNum = baseItemClassItemGroupEntry.getKey();
			Set<String> idSet = baseItemClassItemGroupEntry.getValue();
			// 执行批量查询
			BasedataEntityType bdType =
					(BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityNum);
			// Queries by the type's primary key name over the grouped ids; the result is keyed by
			// key string.
			HashMap<String, String> idSelectMap = CtBaseDataHelper.getBaseDataSet(CtBillPropEnum.ID, bdType,
					bdType.getPrimaryKey().getName(), idSet);
			baseDataObjGroupMap.put(baseEntityNum, idSelectMap);
		}
		return baseDataObjGroupMap;
	}

	/**
	 * Looks up the item class base row by entity number and then by key. It copies the string at
	 * the value's number property into the value, and expects both lookups to find a match.
	 */
	private void fillItemClassBaseData(CtItemClassFieldSetValueRequest request,
			Map<String, Map<Object, DynamicObject>> itemClassBaseObjGroupMap) {
		CtDataItemClassValue itemClassValue = request.getItemClassValue();
		String baseEntityNum = itemClassValue.getBaseEntityNumber();
		Map<Object, DynamicObject> baseResultMap = itemClassBaseObjGroupMap.get(baseEntityNum);
		DynamicObject baseData = baseResultMap.get(itemClassValue.getBaseDataPkVal());
		itemClassValue.setBaseDataNumberVal(baseData.getString(itemClassValue.getBaseDataNumberProp()));
	}
}
