/*
 * Builds field trees and field descriptions for a source entity, which it looks up by number in
 * the entity metadata cache. Both tree methods fill a CtBillTreeBuildParameter that includes
 * primary key fields and pass it to CtEntityParseHelper.buildBillTreeNodes. getAutoMatchFields
 * turns requested field keys into DynamicPropertyDto objects. For each key it asks
 * GetTargetFieldInfo about auto-batch support and gets a caption through getFieldCaption in the
 * current request language.
 */
package kd.bos.service.ctbotp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiparam.CtAutoMatchFieldsReq;
import kd.bos.entity.ctbotp.apiparam.TreeNodeParam;
import kd.bos.entity.ctbotp.dto.DynamicPropertyDto;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GetSourceFieldInfo {

	private Log log = LogFactory.getLog(GetSourceFieldInfo.class);
	/**
	 * Used only for the auto-batch check in getAutoMatchFields.
	 */
	private GetTargetFieldInfo getTargetFieldInfo = new GetTargetFieldInfo();

	/**
	 * 获取源单树数据
	 */
	public TreeNode getSourceTreeNode(TreeNodeParam param) {
		// Stays null when the entity number is blank, and the tree is still built with a null main
		// type.
		MainEntityType sourceMainType = null;
		if (StringUtils.isNotBlank(param.getSourceEntityNumber())) {
			sourceMainType = EntityMetadataCache.getDataEntityType(param.getSourceEntityNumber());
		}
		String targetProperty = param.getTargetProperty();
		// A blank target property returns null after the source type lookup has already run.
		if (StringUtils.isBlank(targetProperty)) {
			return null;
		}
		Class<?> type = null;
		try {
			// targetProperty must be a fully qualified class name; an unknown name is logged and
			// the tree is built with a null type.
			type = Class.forName(targetProperty);
		} catch (ClassNotFoundException e) {
			log.error(e);
		}
		CtBillTreeBuildParameter parameter = new CtBillTreeBuildParameter(sourceMainType, null, type);
		parameter.setIncludePKField(true);
		parameter.setEntityNumbers(param.getEntityNumbers());
		TreeNode srcBillNode = CtEntityParseHelper.buildBillTreeNodes(parameter);
		return srcBillNode;
	}

	/**
	 * 获取整单树
	 */
	public TreeNode getSourceBillTreeNode(String entityNumber, String selectEntitys) {
		MainEntityType sourceMainType = null;
		if (StringUtils.isNotBlank(entityNumber)) {
			sourceMainType = EntityMetadataCache.getDataEntityType(entityNumber);
		}
		CtBillTreeBuildParameter parameter = new CtBillTreeBuildParameter(sourceMainType);
		parameter.setIncludePKField(true);
		// Attachment and picture fields and multi-basedata references are excluded only when a
		// selection is given.
		if (StringUtils.isNotBlank(selectEntitys)) {
			// selectEntitys is a JSON array of entity keys that is read into a set.
			HashSet<String> entitys = SerializationUtils.fromJsonString(selectEntitys, HashSet.class);
			parameter.getSelectedEntity().addAll(entitys);
			parameter.getForbidClassTypes().add(AttachmentProp.class);
			parameter.getForbidClassTypes().add(PictureProp.class);
			parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
		}
		TreeNode billTreeNode = CtEntityParseHelper.buildBillTreeNodes(parameter);
		return billTreeNode;
	}

	/**
	 * 根据实体编号与字段keys获取DynamicProperty
	 * 
	 * @param autoMatchFieldsReq
	 */
	public Map<String, DynamicPropertyDto> getAutoMatchFields(CtAutoMatchFieldsReq autoMatchFieldsReq) {
		MainEntityType sourceMainType = null;
		Map<String, DynamicPropertyDto> result = new HashMap<>(16);
		String entityNumber = autoMatchFieldsReq.getEntityNumber();
		if (StringUtils.isNotBlank(entityNumber)) {
			sourceMainType = EntityMetadataCache.getDataEntityType(entityNumber);
		}
		// A blank or unknown entity number returns null, not an empty map.
		if (null == sourceMainType) {
			return null;
		}
		for (String fieldKey : autoMatchFieldsReq.getFieldKeys()) {
			// Keys that are not found are skipped, so the map can hold fewer entries than
			// requested, and a repeated key overwrites its earlier entry.
			DynamicProperty dynamicProperty = (DynamicProperty) sourceMainType.findProperty(fieldKey);
			if (dynamicProperty != null) {
				DynamicPropertyDto dto = new DynamicPropertyDto();
				dto.setClassName(dynamicProperty.getClass().getName());
				dto.setParentName(dynamicProperty.getParent().getName());
				dto.setDisplayName(dynamicProperty.getName());
				dto.setAlias(dynamicProperty.getAlias());
				// The source entity number is passed as the target number, so auto-batch support
				// is judged against this same entity.
				Boolean supportAutoMatch = getTargetFieldInfo.isSupportAutoBatch(entityNumber, fieldKey);
				dto.setSupportAutoBatch(supportAutoMatch);
				String name = getFieldCaption(entityNumber, fieldKey, RequestContext.get().getLang().toString());
				dto.setFieldName(name);
				result.put(fieldKey, dto);
			}
		}
		return result;
	}

	public String getFieldCaption(String sourceEntityNumber, String fieldPropName, String localId) {
		// If either argument is blank, the method logs both values and returns an empty string.
		if (StringUtils.isNotBlank(sourceEntityNumber) && StringUtils.isNotBlank(fieldPropName)) {
			MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
			return CtEntityParseHelper.buildPropFullCaption(sourceMainType, fieldPropName, localId);
		}
		log.error("sourceEntityNumber is " + sourceEntityNumber + "fieldPropName is " + fieldPropName);
		return "";
	}
}
