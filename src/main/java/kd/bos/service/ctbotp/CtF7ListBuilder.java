/*
 * Serves the tenant-side filter and F7 lookup APIs. It builds the filterable columns of an entity,
 * appends a condition's filter text to a formula, and assembles the lookup parameters for one
 * filter cell: selected values, permission filters, multi-select and org function. It also
 * resolves selected base data rows to ids and display values. Each public method loads metadata
 * from EntityMetadataCache by number and keeps no state between calls.
 */
package kd.bos.service.ctbotp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.apiparam.GetSimpleBaseDataParam;
import kd.bos.entity.ctbotp.apiparam.TenantF7Param;
import kd.bos.entity.ctbotp.dto.SimpleBaseDataDto;
import kd.bos.entity.ctbotp.dto.TenantF7Dto;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;

public class CtF7ListBuilder {

	/**
	 * Keys read from each posted filter row map and from each filter column map.
	 */
	private static final String FIELD_NAME = "fieldName";
	private static final String VALUE = "value";

	/**
	 * onlyHeadField is parsed as boolean text, so only "true" in any case limits the columns to
	 * the head entity; blank or any other text keeps entry fields too.
	 */
	public List<Map<String, Object>> buildFilterColumns(String entityNumber, String onlyHeadField) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		FilterFieldBuildOption option = new FilterFieldBuildOption();
		// 如果只选择主表,则加入选择实体MainEntityName
		boolean isOnlyMainEntityField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);
		// 兼容产品过滤条件构建场景，默认传入true
		option.setCompatibleProductMode(true);
		if (isOnlyMainEntityField) {
			option.getSelectedEntity().add(entityNumber);
		}
		List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
		removeInvalidFilterColumns(entityType, cols);
		return cols;
	}

	/***
	 * 功能描述:租户,拼接公式
	 *
	 * @Param [entityNumber, conditionStr, tranExpr]
	 * @Return java.lang.String
	 */
	public String tranFormula(String entityNumber, String conditionStr, String tranExpr) {
		// Without an entity or a condition there is nothing to append, so the incoming expression
		// is returned unchanged.
		if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(conditionStr))
			return tranExpr;
		CtCRCondition conditionObj = SerializationUtils.fromJsonString(conditionStr, CtCRCondition.class);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		FilterCondition filterCondition = conditionObj.getFilterCondition();
		if (filterCondition != null) {
			// A null condition, or one with no rows, also leaves tranExpr as passed in.
			if (filterCondition.getFilterRow().size() > 0) {
				String[] scripts = new String[] { "", "" };
				FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
				// Only index 1 of the returned pair is used, and only when it is not blank.
				scripts = filterBuilder.buildFilterScript();
				List<String> descs = new ArrayList<>();
				if (StringUtils.isNotBlank(scripts[1])) {
					descs.add(scripts[1]);
				}
				if (StringUtils.isNotBlank(tranExpr)) {
					descs.add(tranExpr);
				}
				// The filter text comes first and the existing expression second, joined by the
				// localized conjunction; e.g. "A = 1" and "B > 2" give "A = 1 且 B > 2", and a
				// blank part adds no separator.
				tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ",
						"ConditionEdit_0", "bos-botp-formplugin", new Object[0]));
			}
		}
		return tranExpr;
	}

	/**
	 * Builds the lookup parameters for the filter cell named by fieldName at position rowIndex in
	 * the posted rows.
	 */
	public TenantF7Dto buildF7Pram(TenantF7Param param) {
		TenantF7Dto tenantF7Dto = new TenantF7Dto();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(param.getEntityNumber());
		FilterField filterField = getFilterField(param.getFieldName(), mainType);
		String refEntityId = param.getEntityId();
		tenantF7Dto.setRefEntityId(refEntityId);
		// The filter field's nearest parent supplies the base data property, and the cast requires
		// that parent to be a base data field.
		IBasedataField basedataProp = (IBasedataField) filterField.getLatestParent();
		List<QFilter> qFilters = new ArrayList<>();
		IDataEntityType parent = ((IDataEntityProperty)basedataProp).getParent();

		// A main organisation field on a bill adds the main organisation permission filter, but
		// only when one is returned.
		if(EntityTypeUtil.isMainOrgProp((IDataEntityProperty) basedataProp) && parent instanceof BillEntityType) {
			QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter(basedataProp, parent.getName()
					, "", null, "", -1, "47150e89000000ac");
			if (mainOrgFilter != null) {
				qFilters.add(mainOrgFilter);
			}
		}
		// index counts posted rows, so a match needs both the position and the field name; a row
		// at rowIndex with another field name does not match, and no later row can, since index
		// has moved past it.
		int index = 0;
		List<Object> filterValues = new ArrayList<>(10);
		boolean isSelectedId = false;
		for (Map<String, Object> map : param.getPostData()) {
			String postFieldName = (String) map.get(FIELD_NAME);
			List<Object> valueList = (List<Object>)map.get(VALUE);
			Object baseDataIds = map.get("baseDataIds");
			if (index == param.getRowIndex() && param.getFieldName().equals(postFieldName)) {
				// Non-empty baseDataIds take precedence over the typed values and mark the result
				// as selected by id; null and empty-text entries are skipped in both branches.
				if(baseDataIds!=null && !((List<Object>) baseDataIds).isEmpty()) {
					isSelectedId = true;
					for(Object object : (List<Object>) baseDataIds) {
						if (object != null && StringUtils.isNotEmpty(object.toString())) {
							filterValues.add(object);
						}
					}
					break;
				}
				for(Object filterValue : valueList) {
					if (filterValue != null && StringUtils.isNotEmpty(filterValue.toString())) {
						filterValues.add(filterValue);
					}
				}
				break;
			}
			index++;
		}
		//多选字段
		boolean isMulti=filterField.getCompareType(param.getCompareTypeId()).isMulti();
		tenantF7Dto.setMultiSelect(isMulti);
		if(basedataProp instanceof OrgProp) {
			String orgFuncID = ((OrgProp) basedataProp).getOrgFunc();
			tenantF7Dto.setOrgFuncID(orgFuncID);

		}
		// The approved-data filter comes from the referenced entity (entityId), not from the
		// entity being filtered.
		QFilter approvedQFilter = PermissionFilterUtil.getApprovedFilter(
				EntityMetadataCache.getDataEntityType(param.getEntityId()));
		if (approvedQFilter != null) {
			qFilters.add(approvedQFilter);
		}
		tenantF7Dto.setFilterValues(filterValues);
		tenantF7Dto.setSelectedId(isSelectedId);
		// The permission filters go out as one JSON string, which is still written when the list
		// is empty.
		tenantF7Dto.setqFilters(SerializationUtils.toJsonString(qFilters));
		tenantF7Dto.setRefPropKey(filterField.getRefPropKey());
		return tenantF7Dto;
	}

	/**
	 * Returns null when the selected rows JSON deserializes to null; otherwise the ids and values
	 * come from SimpleBaseData.
	 */
	public SimpleBaseDataDto buildSimpleBaseData(GetSimpleBaseDataParam param) {
		SimpleBaseDataDto dataDto = new SimpleBaseDataDto();
		ListSelectedRowCollection rows = (ListSelectedRowCollection) SerializationUtils
				.fromJsonString(param.getSelectedRows(), ListSelectedRowCollection.class);
		if(rows == null) {
			return null;
		}
		// actionId=baseEntityNumber_Label_key_fieldKey_fieldName_selfEntityNumber;	
		String entityId = param.getActionIds()[0];
		String fieldKey = param.getActionIds()[3];
		String fieldName = param.getActionIds()[4];
		String selfEntityNumber = null;
		// With fewer than six parts, the self entity number stays null and is passed to the
		// metadata lookup as null.
		if (param.getActionIds().length >= 6) {
			selfEntityNumber = param.getActionIds()[5];
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(selfEntityNumber);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		
		SimpleBaseData simpleBaseData = SimpleBaseData.loadSimpleBaseDataWithPkToName((BasedataEntityType) entityType,
				rows, fieldKey, dataEntityType, fieldName);
		dataDto.setIds(simpleBaseData.getIds());
		dataDto.setValues(simpleBaseData.getValues());
		return dataDto;
	}

	/**
	 * Removes, in place through the iterator, columns with no field name, plus dotted columns
	 * whose first segment is a picture field or a multi-select base data field; e.g. "pic.name" is
	 * removed when the field "pic" is a PictureProp.
	 */
	private void removeInvalidFilterColumns(MainEntityType entityType, List<Map<String, Object>> cols) {
		Map<String, IDataEntityProperty> fields = entityType.getAllFields();
		Iterator<Map<String, Object>> iterator = cols.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> col = iterator.next();

			if (col == null || col.get(FIELD_NAME) == null) {
				iterator.remove();
				continue;
			}

			String name = (String) col.get(FIELD_NAME);
			if (name.contains(".") && fields.get(name.substring(0, name.indexOf("."))) instanceof PictureProp)
				iterator.remove();
            //剔除多选基础资料字段
            if (name.contains(".") && fields.get(name.substring(0, name.indexOf("."))) instanceof MulBasedataProp)
                iterator.remove();
		}
	}

	private FilterField getFilterField(String fieldName, MainEntityType mainType) {
		FilterField filterField = FilterField.create(mainType, fieldName);
		return filterField;
	}

}
