/*
 * Reads target entity metadata for conversion rules. getConvertField gathers the fields of every
 * entity in the target type that pass the conversion filters, sorts them and describes each one as
 * a TargetFieldInfo. findProperty describes a single field, including the entity numbers of a base
 * data field. isSupportAutoBatch defers to CtEntityParseHelper.
 */
package kd.bos.service.ctbotp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.dto.TargetFieldInfo;
import kd.bos.entity.ctbotp.dto.TargetFieldPropInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.service.ctbotp.utils.BasedataPropUtil;

public class GetTargetFieldInfo {

	/**
	 * 获取目标单据可转换的字段
	 */
	public List<TargetFieldInfo> getConvertField(String targetNumber, Boolean mirrorSync) {
		MainEntityType targetMainType = null;
		if (StringUtils.isNotBlank(targetNumber)) {
			targetMainType = EntityMetadataCache.getDataEntityType(targetNumber);
		}
		if (targetMainType == null) {
			// An unknown or blank target gives an empty list.
			return new ArrayList<>();
		}
		// Used only for its isFormDisVisitField check below.
		CtBillTreeBuildParameter billTreeBuildParameter = new CtBillTreeBuildParameter(targetMainType);
		List<IDataEntityProperty> allFields = new ArrayList<>();
		for (EntityType entityType : targetMainType.getAllEntities().values()) {
			for (IDataEntityProperty property : entityType.getFields().values()) {
				// When mirrorSync is false, only IFieldHandle fields flagged isConvertTote are
				// kept. In both modes, unsupported fields and fields hidden by the form are
				// dropped.
				if (!mirrorSync) {
					if (!(property instanceof IFieldHandle)) {
						continue;
					}
					if (!((IFieldHandle) property).isConvertTote()) {
						continue;
					}
				}
				if (!CtEntityParseHelper.isSupportConvField(property)
						|| billTreeBuildParameter.isFormDisVisitField(property)) {
					continue;
				}
				allFields.add(property);
			}
		}
		// The output order is the order set by CtFieldSeqComparator for the target type.
		allFields.sort(new CtFieldSeqComparator(targetMainType));

		List<TargetFieldInfo> list = new ArrayList<>(allFields.size());
		for (IDataEntityProperty property : allFields) {
			TargetFieldInfo fieldInfo = new TargetFieldInfo();
			// Assumes every kept field is a DynamicProperty.
			DynamicProperty field = (DynamicProperty) property;
			String targetFieldKey = field.getName();
			String targetFieldName = CtEntityParseHelper.buildPropFullCaption(property);
			String targetentitykeys = CtEntityParseHelper.buildPropEntityKeys(property);
			String propertyClassName = property.getClass().getName();
			fieldInfo.setTargetFieldKey(targetFieldKey);
			fieldInfo.setTargetFieldName(targetFieldName);
			fieldInfo.setTargetEntityKeys(targetentitykeys);
			fieldInfo.setTargetFieldType(propertyClassName);
			// The base data number is set only for BasedataProp fields and stays unset for the
			// others.
			if (property instanceof BasedataProp) {
				String number = ((BasedataProp) property).getBaseEntityId();
				fieldInfo.setTargetBaseDataNumber(number);
			}
			list.add(fieldInfo);
		}
		return list;
	}

	public TargetFieldPropInfo findProperty(String targetNumber, String targetField) {
		TargetFieldPropInfo targetFieldPropInfo = new TargetFieldPropInfo();
		MainEntityType targetMainType = null;
		if (StringUtils.isNotBlank(targetNumber)) {
			targetMainType = EntityMetadataCache.getDataEntityType(targetNumber);
		}
		// Unlike getConvertField, an unknown entity or field gives null.
		if (targetMainType == null) {
			return null;
		}
		IDataEntityProperty targetProperty = targetMainType.findProperty(targetField);
		if (targetProperty == null) {
			return null;
		}
		if (targetProperty instanceof BasedataProp) {
			BasedataProp bdProp = ((BasedataProp) targetProperty);
			// For base data fields, the entity numbers come from
			// BasedataPropUtil.parseMasterEntity.
			Set<String> entityNumbers = BasedataPropUtil.parseMasterEntity(bdProp);
			targetFieldPropInfo.setEntityNumbers(entityNumbers);
		}
		targetFieldPropInfo.setTargetProperty(targetProperty.getClass().getName());
		return targetFieldPropInfo;
	}

	public boolean isSupportAutoBatch(String targetNumber, String targetFieldKey) {
		MainEntityType targetMainType = null;
		if (StringUtils.isNotBlank(targetNumber)) {
			targetMainType = EntityMetadataCache.getDataEntityType(targetNumber);
		}
		if (targetMainType == null) {
			return false;
		}
		// A key that is not found passes null on to the helper.
		DynamicProperty dynamicProperty = (DynamicProperty) targetMainType.findProperty(targetFieldKey);
		return CtEntityParseHelper.isSupportAutoBatch(targetMainType, dynamicProperty);
	}
}
