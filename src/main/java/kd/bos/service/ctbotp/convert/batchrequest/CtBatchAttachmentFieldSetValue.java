/*
 * Copies attachments from source rows to target fields for a whole batch of requests. Callers add
 * requests through getRequests, then call batchDo. batchDo first loads every needed source row
 * once, grouped by entity, using a type cut down to the attachment properties. Then, for each
 * request, it collects attachment ids from its source rows and loads the bd_attachment records. It
 * serializes them to maps stamped with source and tenant keys, wraps them as the request's new
 * value, and calls setValue.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.CtDataAttachmentFieldValue;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

//批量设置附件控件值
public class CtBatchAttachmentFieldSetValue {
	// 源单单据类型
	private BillEntityType sourceMainType;

	// 本批次要设置的值
	private List<CtAttachmentFieldSetValueRequest> requests = new ArrayList<>();

	/**
	 * The source bill type's name drives the reduced row type, and its app id and name are stamped
	 * on every attachment map.
	 */
	public CtBatchAttachmentFieldSetValue(CtSingleRuleContext ruleContext) {
		this.sourceMainType = ruleContext.getContext().getSourceMainType();
	}

	/**
	 * Returns the live list, so requests added by callers are the ones batchDo processes.
	 */
	public List<CtAttachmentFieldSetValueRequest> getRequests() {
		return requests;
	}

	// 批量执行设值
	public void batchDo() {
		// With no requests nothing is loaded or set.
		if (CollectionUtils.isEmpty(this.requests)) {
			return;
		}

		// 查询源单分录行
		Map<String, Map<Object, DynamicObject>> srcAllDataEntities = loadSourceEntityRows();

		// Each request gets its own id list, filled from all its source rows in the order they are
		// listed.
		for (CtAttachmentFieldSetValueRequest request : this.requests) {
			List<Object> srcBasedataIds = new ArrayList<>(1); // 几乎都是1个附件

			// 取源单单据的附件字段值
			for (Object srcRowId : request.getSrcRowIds()) {
				String srcPropName = request.getSrcAttachmentProp().getName();
				String entityName = request.getSrcAttachmentProp().getParent().getName();
				// A missing entity means no type or no row ids were found for it; the row is
				// skipped, so a request can end with no attachments.
				Map<Object, DynamicObject> srcDataEntities = srcAllDataEntities.get(entityName);
				if (srcDataEntities == null) {
					continue;
				}
				DynamicObject srcRowDataEntity = srcDataEntities.get(srcRowId);
				if (srcRowDataEntity == null) {
					continue;
				}
				DynamicObjectCollection srcMulBasedataRows =
						srcRowDataEntity.getDynamicObjectCollection(srcPropName);

				for (DynamicObject srcMulBasedataRow : srcMulBasedataRows) {
					// Each row of the multi-value collection holds one referenced attachment id.
					Object srcBasedataId = srcMulBasedataRow.get("fbasedataid_id");
					srcBasedataIds.add(srcBasedataId);
				}
			}

			// 根据主键获取bd_attachment表值
			Map<Object, DynamicObject> sourceAttchmentMap = BusinessDataServiceHelper
					.loadFromCache(srcBasedataIds.toArray(new Object[srcBasedataIds.size()]), "bd_attachment");
			// The order of the maps follows the values of the map that loadFromCache returns, not
			// the order of srcBasedataIds.
			List<Map<String, Object>> attachmentFieldMapList = DynamicObjectUtil
					.serializeToListMap(sourceAttchmentMap.values().toArray(new DynamicObject[0]));

			// 给集合中每条附件信息加上主单，分录，附件信息key
			for (Map<String, Object> attachmentFieldMap : attachmentFieldMapList) {
				// Every attachment of a request gets the same source keys, so the target can trace
				// each file back to the bill, entry and field it came from.
				attachmentFieldMap.put("sourceAppId", this.sourceMainType.getAppId());
				attachmentFieldMap.put("sourceEntityNum", this.sourceMainType.getName());
				attachmentFieldMap.put("sourceBillPkId", request.getSrcBillPk());
				attachmentFieldMap.put("sourceEntryPkId", request.getSrcEntryPk());
				attachmentFieldMap.put("sourceAttKey", request.getSrcAttachmentProp().getName());
				RequestContext requestContext = RequestContext.get();
				attachmentFieldMap.put("sAccountId", requestContext.getAccountId());
				attachmentFieldMap.put("sTenantCode", requestContext.getTenantCode());
			}

			// 组装CtDataAttachmentFieldValue类型
			CtDataAttachmentFieldValue ctDataAttachmentFieldValue = new CtDataAttachmentFieldValue();
			ctDataAttachmentFieldValue.setAttachmentFiledMapList(attachmentFieldMapList);

			CtDataEntityFieldValue ctDataEntityFieldValue = new CtDataEntityFieldValue();
			ctDataEntityFieldValue.setAttachmentFieldValue(ctDataAttachmentFieldValue);
			// The new value must be set before setValue, which reads it.
			request.setNewValue(ctDataEntityFieldValue);

			request.setValue();
		}
	}

	// 按实体、行加载所有源单分录行
	private Map<String, Map<Object, DynamicObject>> loadSourceEntityRows() {
		// Property names from all entities are pooled, because one sub type of the whole bill is
		// built from them.
		Set<String> allPropNames = new HashSet<>(4);
		// 实体-表单字段分组
		Map<String, Set<String>> srcAttachmentPropNames = new HashMap<>(4);
		// 实体-行id分组
		Map<String, Set<Object>> srcRowIds = new HashMap<>(4);

		for (CtAttachmentFieldSetValueRequest request : this.requests) {
			// Requests on the same source entity share one property set and one id set, so that
			// entity is loaded in a single call.
			String entityKey = request.getSrcAttachmentProp().getParent().getName();
			allPropNames.add(request.getSrcAttachmentProp().getName());
			Set<String> propNames = srcAttachmentPropNames.get(entityKey);
			if (propNames == null) {
				propNames = new HashSet<>(4);
				srcAttachmentPropNames.put(entityKey, propNames);
			}
			propNames.add(request.getSrcAttachmentProp().getName());

			Set<Object> rowIds = srcRowIds.get(entityKey);
			if (rowIds == null) {
				rowIds = new HashSet<>(this.requests.size());
				srcRowIds.put(entityKey, rowIds);
			}
			rowIds.addAll(request.getSrcRowIds());
		}

		// 加载所有行
		Map<String, Map<Object, DynamicObject>> srcAllDataEntities = new HashMap<>(4);// 实体-（行id行map）
		// 取出所有相关属性，构建强类型-顾名思义
		BillEntityType subMainType =
				(BillEntityType) EntityMetadataCache.getSubDataEntityType(this.sourceMainType.getName(), allPropNames);
		Map<String, EntityType> localEntityTypes = buildSingleSubMainType(subMainType, allPropNames);

		for (Map.Entry<String, Set<String>> entry : srcAttachmentPropNames.entrySet()) {
			EntityType entityType = localEntityTypes.get(entry.getKey());
			Set<Object> rowIds = srcRowIds.get(entry.getKey());
			// Entities without a built type get no entry, and batchDo then skips their rows.
			if (rowIds != null && entityType != null) {
				Map<Object, DynamicObject> srcRows = new HashMap<>(rowIds.size());
				srcAllDataEntities.put(entry.getKey(), srcRows);

				// Rows are indexed by primary key so batchDo can look them up by srcRowId. The
				// lookup uses equals, so a row id of another Java type than the loaded key will
				// not match.
				Object[] rowObjs = BusinessDataReader.load(rowIds.toArray(), entityType);
				for (Object rowObj : rowObjs) {
					Object rowId = (((DynamicObject) rowObj).getPkValue());
					srcRows.put(rowId, (DynamicObject) rowObj);
				}
			}
		}

		return srcAllDataEntities;
	}

	// 只保留抬头及需要的分录
	// FIXME 更好的深度复制方法？
	private Map<String, EntityType> buildSingleSubMainType(BillEntityType subMainType, Set<String> allPropNames) {
		// Works on a clone of the sub type; a CloneNotSupportedException is rethrown as a
		// KDException.
		BillEntityType localSubMainType = null;
		try {
			localSubMainType = (BillEntityType) subMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("", exp.getMessage()), new Object[0]);
		}

		Map<String, EntityType> entityTypes = new HashMap<>(4);
		// Each entity, header or entry, is checked on its own. Entry properties are counted
		// separately from the requested properties it directly owns.
		for (EntityType entityType : localSubMainType.getAllEntities().values()) {
			Set<String> propNames = new HashSet<>(entityType.getProperties().size());
			List<IDataEntityProperty> subEntryProps = new ArrayList<>(1);
			for (IDataEntityProperty prop : entityType.getProperties()) {
				if (prop instanceof EntryProp) {
					subEntryProps.add(prop);
				} else if (allPropNames.contains(prop.getName())) {
					propNames.add(prop.getName());
				}
			}
			// Entities that own none of the requested properties are dropped, so their rows are
			// never loaded.
			if (propNames.isEmpty()) {
				continue;
			}
			// An entity that still contains entry properties is narrowed to its requested
			// properties. For example, a header with one attachment field and one entry yields a
			// sub type with just that field. An entity without entries is used as it is.
			if (!subEntryProps.isEmpty()) {
				EntityType subEntityType = entityType.getSubEntityType(propNames);
				entityTypes.put(entityType.getName(), subEntityType);
			} else {
				entityTypes.put(entityType.getName(), entityType);
			}
		}

		return entityTypes;
	}
}
