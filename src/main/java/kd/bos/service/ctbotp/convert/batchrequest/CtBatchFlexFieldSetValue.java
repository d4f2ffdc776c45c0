/*
 * Resolves flexible-field values for a batch of requests and applies each one as the request's new
 * value. A request is handled only when its flex id is set and nonzero and its flex type is 1, 2
 * or 21. For those requests, the stored JSON of item ids and values is read and turned into
 * CtFlexItem entries. Each entry is built from its property definition and, where the definition
 * names one, from the referenced base data record. The source bill type is captured from the rule
 * context at construction. Two helpers load source rows per owning entity, using a copy of that
 * type trimmed to the requested properties.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataFlexValue;
import kd.bos.entity.ctbotp.CtFlexItem;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtBatchFlexFieldSetValue {
	private BillEntityType sourceMainType;
	/**
	 * Callers fill this through getRequests before batchDo; the getter returns this same list, so
	 * additions go straight into the batch.
	 */
	private List<CtFlexFieldSetValueRequest> requests = new ArrayList<>();

	public List<CtFlexFieldSetValueRequest> getRequests() {
		return requests;
	}

	public CtBatchFlexFieldSetValue(CtSingleRuleContext ruleContext) {
		this.sourceMainType = ruleContext.getContext().getSourceMainType();
	}

	public void batchDo() {
		for (CtFlexFieldSetValueRequest request : this.requests) {
			// Requests whose flex id is null or prints as "0" are left untouched and get no new
			// value.
			if (request.getFlexId() != null && !"0".equals(String.valueOf(request.getFlexId()))) {
				int flexTypeId = request.getSrcFlexProp().getFlexTypeId();
				
				// Flex type 1 reads the value field of bd_flexauxprop, and types 2 and 21 read the
				// assvals field of gl_assist. Any other type is skipped. Both sources hold a JSON
				// map that parseFlexItem reads the same way.
				boolean assistantValueType = "2".equals(String.valueOf(flexTypeId)) || "21".equals(String.valueOf(flexTypeId));
				boolean baseValueType = "1".equals(String.valueOf(flexTypeId));
				if (!(assistantValueType || baseValueType)) {
					continue;
				}
				Map<String, CtFlexItem> flexItemMap;
				String flexItemMapJson;
				if (baseValueType) {
					// The record is read through the cache by flex id and dereferenced at once, so
					// the id must exist in that entity.
					DynamicObject flexAuxProValueCol = BusinessDataServiceHelper.loadSingleFromCache(request.getFlexId(),"bd_flexauxprop","value");
					flexItemMapJson = flexAuxProValueCol.getString("value");
					flexItemMap = parseFlexItem(flexItemMapJson);
	
				} else {
					DynamicObject flexAuxProValueCol = BusinessDataServiceHelper.loadSingleFromCache(request.getFlexId(),"gl_assist","assvals");
					flexItemMapJson = flexAuxProValueCol.getString("assvals");
					flexItemMap = parseFlexItem(flexItemMapJson);
				}
				CtDataEntityFieldValue ctDataEntityFieldValue = new CtDataEntityFieldValue();
				// The cast requires the flex id to be a Long. The value carries both the id and
				// the item map built above.
				ctDataEntityFieldValue.setFlexValue(new CtDataFlexValue((Long)request.getFlexId(), flexItemMap));
				request.setNewValue(ctDataEntityFieldValue);
				// The new value is stored on the request before setValue is called.
				request.setValue();
			}
		}
	}

	/**
	 * Turns a JSON object of item id to item value into CtFlexItem entries; the LinkedHashMap
	 * keeps the JSON order.
	 */
	private Map<String, CtFlexItem> parseFlexItem(String flexItemMapJson) {
		Map<String, Object> flexItemMap = (Map)SerializationUtils.fromJsonString(flexItemMapJson, Map.class);
		Map<String, CtFlexItem> ctFlexItemMap = new LinkedHashMap(flexItemMap.size());
		for (Map.Entry<String, Object> flexItem : flexItemMap.entrySet()) {
			String flexItemId = flexItem.getKey();
			Object flexItemValue = flexItem.getValue();
			QFilter filter = new QFilter("flexfield", "=", flexItemId);
			// Each item costs one cached bos_flex_property lookup, matched on flexfield. The
			// result is used without a null check, so every item id needs a definition.
			DynamicObject flexPropertyValue = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property",
					filter.toArray());
			int flexItemValueType = flexPropertyValue.getInt("valuetype");
			String flexItemEntityNumber = null;
			String flexItemPkProp = null;
			String flexItemNumberVal = null;
			String flexItemNumberProp = null;
			// For value types other than 3, valuesource_id names a base data entity. The record is
			// loaded by the item value, and its pk property name, number property name and number
			// value are copied into the item. Type 3 items keep these fields null.
			if (!"3".equals(String.valueOf(flexItemValueType))) {
				flexItemEntityNumber = flexPropertyValue.getString("valuesource_id");
				DynamicObject flexItemEntity = BusinessDataServiceHelper.loadSingle(flexItemValue, flexItemEntityNumber);
				BasedataEntityType basedataEntityType = (BasedataEntityType)flexItemEntity.getDataEntityType();
				flexItemNumberProp = basedataEntityType.getNumberProperty();
				flexItemPkProp = basedataEntityType.getPrimaryKey().getName();
				flexItemNumberVal = flexItemEntity.getString(flexItemNumberProp);
			}
			CtFlexItem ctFlexItem = new CtFlexItem(flexItemId, flexItemEntityNumber, flexItemValue, flexItemPkProp,
					flexItemNumberVal, flexItemNumberProp, flexItemValueType);
			// For value type 3 the key is the property name; otherwise it is the entity number.
			// Two items such as {"a": 5, "b": 7} pointing at the same entity collapse into one
			// entry, and the later item wins.
			String ctFlexItemMapKey = "3".equals(String.valueOf(flexItemValueType))
					? flexPropertyValue.getString("name")
					: flexItemEntityNumber;
			ctFlexItemMap.put(ctFlexItemMapKey, ctFlexItem);
		}
		return ctFlexItemMap;
	}

	/**
	 * Groups requests by the entity owning each source flex property. Row ids are merged into one
	 * set per entity, so a row shared by several requests is read once. The rows are then loaded
	 * with a trimmed type and indexed by pk value.
	 */
	private Map<String, Map<Object, DynamicObject>> loadSourceEntityRows() {
		Set<String> allPropNames = new HashSet(4);
		Map<String, Set<String>> srcFlexPropNames = new HashMap(4);
		Map<String, Set<Object>> srcRowIds = new HashMap(4);
		for (CtFlexFieldSetValueRequest request : this.requests) {
			String entityKey = request.getSrcFlexProp().getParent().getName();
			allPropNames.add(request.getSrcFlexProp().getName());
			// The basedata property name joins the set used to trim the type, but not the
			// per-entity name sets.
			allPropNames.add(request.getBasedataProp().getName());
			Set<String> propNames = (Set)srcFlexPropNames.get(entityKey);
			if (propNames == null) {
				propNames = new HashSet(4);
				srcFlexPropNames.put(entityKey, propNames);
			}
			propNames.add(request.getSrcFlexProp().getName());
			Set<Object> rowIds = (Set)srcRowIds.get(entityKey);
			if (rowIds == null) {
				rowIds = new HashSet(requests.size());
				srcRowIds.put(entityKey, rowIds);
			}
			rowIds.addAll(request.getSrcRowIds());
		}
		Map<String, Map<Object, DynamicObject>> srcAllDataEntities = new HashMap(4);
		BillEntityType subMainType = (BillEntityType)EntityMetadataCache.getSubDataEntityType(this.sourceMainType.getName(),
				allPropNames);
		Map<String, EntityType> localEntityTypes = buildSingleSubMainType(subMainType, allPropNames);
		for (Map.Entry<String, Set<String>> entry : srcFlexPropNames.entrySet()) {
			EntityType entityType = localEntityTypes.get(entry.getKey());
			Set<Object> rowIds = (Set)srcRowIds.get(entry.getKey());
			// An entity without a trimmed type gets no entry in the result.
			if (rowIds != null && entityType != null) {
				Map<Object, DynamicObject> srcRows = new HashMap(rowIds.size());
				srcAllDataEntities.put(entry.getKey(), srcRows);
				Object[] rowObjs = BusinessDataReader.load(rowIds.toArray(), entityType);
				for (Object rowObj : rowObjs) {
					Object rowId = ((DynamicObject)rowObj).getPkValue();
					srcRows.put(rowId, (DynamicObject)rowObj);
				}
			}
		}
		return srcAllDataEntities;
	}

	/**
	 * Chooses, for each entity of a clone of the sub type, the type used to load its rows.
	 * Entities holding none of the wanted properties are left out.
	 */
	private Map<String, EntityType> buildSingleSubMainType(BillEntityType subMainType, Set<String> allPropNames) {
		BillEntityType localSubMainType = null;
		try {
			localSubMainType = (BillEntityType)subMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A clone failure is rethrown unchecked as KDException with an empty error code.
			throw new KDException(exp, new ErrorCode("", exp.getMessage()), new Object[0]);
		}
		Map<String, EntityType> entityTypes = new HashMap(4);
		for (EntityType entityType : localSubMainType.getAllEntities().values()) {
			Set<String> propNames = new HashSet(entityType.getProperties().size());
			List<IDataEntityProperty> subEntryProps = new ArrayList(1);
			for (IDataEntityProperty prop : entityType.getProperties()) {
				// Child entry properties are not kept; they only mark that the entity has to be
				// narrowed.
				if (prop instanceof EntryProp) {
					subEntryProps.add(prop);
					continue;
				}
				if (allPropNames.contains(prop.getName())) {
					propNames.add(prop.getName());
				}
			}
			if (!propNames.isEmpty()) {
				// When child entries exist, the entity is narrowed to the matched properties,
				// which leaves the entries out. Otherwise the entity type is used unchanged.
				if (!subEntryProps.isEmpty()) {
					EntityType subEntityType = entityType.getSubEntityType(propNames);
					entityTypes.put(entityType.getName(), subEntityType);
				} else {
					entityTypes.put(entityType.getName(), entityType);
				}
			}
		}
		return entityTypes;
	}
}
