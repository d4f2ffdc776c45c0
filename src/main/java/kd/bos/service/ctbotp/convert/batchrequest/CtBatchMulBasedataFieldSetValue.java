/*
 * Converts multi-select base data fields on source rows into lists of id, number and master id
 * values for a batch of requests. batchDo first loads every source row the requests point to,
 * grouped by owning entity and trimmed to the requested properties. For each request it then
 * collects the selected base data ids from those rows and reads the records in one cached query.
 * The built list becomes the request's new value and is applied. The source bill type comes from
 * the rule context and is used to build the trimmed load type.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

public class CtBatchMulBasedataFieldSetValue {
	private BillEntityType sourceMainType;
	private List<CtMulBasedataFieldSetValueRequest> requests = new ArrayList<>();

	public CtBatchMulBasedataFieldSetValue(CtSingleRuleContext ruleContext) {
		sourceMainType = ruleContext.getContext().getSourceMainType();
	}

	public List<CtMulBasedataFieldSetValueRequest> getRequests() {
		return requests;
	}

	public void batchDo() {
		Map<String, Map<Object, DynamicObject>> srcAllDataEntities = loadSourceEntityRows();
		for (CtMulBasedataFieldSetValueRequest request : requests) {
			// Ids are gathered in a list across all of the request's rows, so an id selected in
			// several rows appears once per row.
			List<Object> srcBasedataIds = new ArrayList(1);
			for (Object srcRowId : request.getSrcRowIds()) {
				String srcPropName = request.getSrcMulBasedataProp().getName();
				String entityName = request.getSrcMulBasedataProp().getParent().getName();
				Map<Object, DynamicObject> srcDataEntities = (Map)srcAllDataEntities.get(entityName);
				// Rows are skipped silently when their entity had no load type or the row was not
				// found in storage.
				if (srcDataEntities == null) {
					continue;
				}
				DynamicObject srcRowDataEntity = srcDataEntities.get(srcRowId);
				if (srcRowDataEntity == null) {
					continue;
				}
				DynamicObjectCollection srcMulBasedataRows = srcRowDataEntity.getDynamicObjectCollection(srcPropName);
				for (DynamicObject srcMulBasedataRow : srcMulBasedataRows) {
					// Each row of the multi-select collection holds the selected record's id under
					// fbasedataid_id.
					Object srcBasedataId = srcMulBasedataRow.get("fbasedataid_id");
					srcBasedataIds.add(srcBasedataId);
				}
			}
			BasedataEntityType bdType = (BasedataEntityType)request.getSrcMulBasedataProp().getComplexType();

			String bdName = bdType.getName();
			String idProperty = bdType.getPrimaryKey().getName();
			String numberProperty = bdType.getNumberProperty();
			String masterId = bdType.getMasteridPropName();
			List<String> selectFields = new ArrayList();
			// Only non-blank property names join the select list. The id name is still used in the
			// filter, and the number and master id names in the reads below.
			if(StringUtils.isNotBlank(idProperty)){
				selectFields.add(idProperty);
			}
			if(StringUtils.isNotBlank(numberProperty)){
				selectFields.add(numberProperty);
			}
			if(StringUtils.isNotBlank(masterId)){
				selectFields.add(masterId);
			}


			String fields = StringUtils.join(selectFields,",");

			QFilter[] filter = new QFilter[1];
			filter[0] = new QFilter(idProperty, "in", srcBasedataIds);
			// One cached read is made per request, and the result is looked up by each collected
			// id. For example, ids [5, 5, 9] with only record 5 found give two entries for 5 and
			// none for 9.
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(bdName, fields, filter);
			CtDataEntityFieldValue ctDataEntityFieldValue = new CtDataEntityFieldValue();
			List<CtDataBaseDataValue> ctDataBaseDataValues = new ArrayList<>(srcBasedataIds.size());
			for(Object srcBasedataId :srcBasedataIds){
				CtDataBaseDataValue ctDataBaseDataValue = new CtDataBaseDataValue();
				DynamicObject dynamicObject = dynamicObjectMap.get(srcBasedataId);
				if(dynamicObject==null){
					continue;
				}

				Object number = dynamicObject.get(numberProperty);
				Object masid = dynamicObject.get(masterId);
				// The id is the record's pk in string form. Number and master id are set only when
				// not blank and are left unset otherwise.
				ctDataBaseDataValue.setId(String.valueOf(dynamicObject.getPkValue()));
				if(StringUtils.isNotBlank(number)){
					ctDataBaseDataValue.setNumber(String.valueOf(number) );

				}
				if(StringUtils.isNotBlank(masid)){
					ctDataBaseDataValue.setMasterId(String.valueOf(masid));
				}
				ctDataBaseDataValues.add(ctDataBaseDataValue);
			}
			// An empty result is stored as null instead of an empty list. A request whose ids all
			// failed to load still gets a new value, with no list in it.
			if(CollectionUtils.isEmpty(ctDataBaseDataValues)) {
				ctDataEntityFieldValue.setBaseDataValueList(null);
			}else {
				ctDataEntityFieldValue.setBaseDataValueList(ctDataBaseDataValues);
			}

			request.setNewValue(ctDataEntityFieldValue);
			request.setValue();
		}
	}

	/**
	 * Collects, per owning entity, the requested property names and the merged set of row ids from
	 * all requests, so a shared row is read once. Rows are loaded with a type trimmed to those
	 * properties and indexed by pk value.
	 */
	private Map<String, Map<Object, DynamicObject>> loadSourceEntityRows() {
		Set<String> allPropNames = new HashSet(4);
		Map<String, Set<String>> srcMulBasedataPropNames = new HashMap(4);
		Map<String, Set<Object>> srcRowIds = new HashMap(4);
		for (CtMulBasedataFieldSetValueRequest request : this.requests) {
			String entityKey = request.getSrcMulBasedataProp().getParent().getName();
			allPropNames.add(request.getSrcMulBasedataProp().getName());

			Set<String> propNames = (Set)srcMulBasedataPropNames.get(entityKey);
			if (propNames == null) {
				propNames = new HashSet(4);
				srcMulBasedataPropNames.put(entityKey, propNames);
			}
			propNames.add(request.getSrcMulBasedataProp().getName());

			Set<Object> rowIds = (Set)srcRowIds.get(entityKey);
			if (rowIds == null) {
				rowIds = new HashSet(requests.size());
				srcRowIds.put(entityKey, rowIds);
			}
			rowIds.addAll(request.getSrcRowIds());
		}
		Map<String, Map<Object, DynamicObject>> srcAllDataEntities = new HashMap(4);
		BillEntityType subMainType = (BillEntityType)EntityMetadataCache.getSubDataEntityType(sourceMainType.getName(),
				allPropNames);
		Map<String, EntityType> localEntityTypes = buildSingleSubMainType(subMainType, allPropNames);
		for (Map.Entry<String, Set<String>> entry : srcMulBasedataPropNames.entrySet()) {
			EntityType entityType = localEntityTypes.get(entry.getKey());
			Set<Object> rowIds = (Set)srcRowIds.get(entry.getKey());
			// An entity with no load type gets no map entry, which batchDo treats as having no
			// rows.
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
	 * Picks the load type for each entity of a clone of the sub type. Entities holding none of the
	 * wanted properties are left out.
	 */
	private Map<String, EntityType> buildSingleSubMainType(BillEntityType subMainType, Set<String> allPropNames) {
		BillEntityType localSubMainType = null;
		try {
			localSubMainType = (BillEntityType)subMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A clone failure is rethrown as an unchecked KDException with an empty error code.
			throw new KDException(exp, new ErrorCode("", exp.getMessage()), new Object[0]);
		}
		Map<String, EntityType> entityTypes = new HashMap(4);
		for (EntityType entityType : localSubMainType.getAllEntities().values()) {
			Set<String> propNames = new HashSet(entityType.getProperties().size());
			List<IDataEntityProperty> subEntryProps = new ArrayList(1);
			for (IDataEntityProperty prop : entityType.getProperties()) {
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
