/*
 * Copies attachment records from source bills to the targets of a push. It takes the rule's
 * attachment panel maps, keeps those that name a source panel, and finds the target entities of
 * the target entity number. For each target with source rows, it queries bos_attachment once per
 * map for that panel's attachments on those source bills. Each record is turned into a map and
 * tagged with the target bill id, bill type, panel key and source app id, and the collected list
 * is set on the target's CtDataEntity.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.runtime.CtAttachmentPanelMap;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtAttachmentPanelPushAction extends AbstractCtConvertAction {

	public CtAttachmentPanelPushAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	protected void doAction() {
		super.doAction();
		String sourceEntityNumber = context.getInputArgs().getSourceEntityNumber();
		String targetEntityNumber = context.getInputArgs().getTargetEntityNumber();
		Map<String, CtAttachmentPanelMap> attachmentPanelMapRules = ruleContext.getRuleCompiler().getAttachmentPanelMaps();
		// A missing or empty map ends the action without touching any target.
		if(attachmentPanelMapRules == null || attachmentPanelMapRules.isEmpty()){
			return;
		}
		//过滤未配置上游附件面板的规则
		attachmentPanelMapRules = attachmentPanelMapRules.entrySet().stream().filter(entry -> StringUtils.isNotBlank(entry.getValue().getSourceAttachmentPanelKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		if(attachmentPanelMapRules.isEmpty()){
			return;
		}
		CtExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
		//取出目标单据集
		CtExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(targetEntityNumber);
		// Targets are looked up by the target entity number from the input arguments.
		setAttachmentPanelMapList(targetExtDataEntitys, sourceEntityNumber, attachmentPanelMapRules);
	}

	@Override
	protected void setProcess() {
		// Records this step in the result manager's progress before doAction runs.
		resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtAttachmentPanelPushAction);
	}

	/**
	 * 设置下游单据的附件
	 *
	 * @param targetExtDataEntitys     下游单据集
	 * @param sourceEntityNumber         上游主实体标识
	 * @param attachmentPanelMapRules     上游附件面板到下游的规则
	 */
	protected void setAttachmentPanelMapList(CtExtendedDataEntity[] targetExtDataEntitys, String sourceEntityNumber, Map<String, CtAttachmentPanelMap> attachmentPanelMapRules) {
		String sourceAppId = this.getContext().getSourceMainType().getAppId();
		for (CtExtendedDataEntity extDataEntity : targetExtDataEntitys) {
			// A fresh list per target: each target with source rows gets its list replaced, even
			// by an empty one when no attachments match.
			List<Map<String, Object>> attachmentPanelMapList = new ArrayList<>();
			CtDataEntity ctDataEntity = extDataEntity.getCtDataEntity();
			Long targetBillPk = ctDataEntity.getId();
			//找到下游单据的数据行上的上游数据行（当多对一时，一个下游单据对应多个上游单据）
			List<DynamicObject> sourceRows = (List<DynamicObject>) extDataEntity.getValue("ConvertSource");
			//没有上游数据行,不处理
			if (sourceRows == null || sourceRows.isEmpty()) {continue;}

			// Collects distinct source keys as strings in first-seen order; rows with keys 101,
			// 101 and 102 give ["101", "102"].
			List<String> sourcePks = new ArrayList<>(sourceRows.size());
			for(DynamicObject sourceBill : sourceRows){
				String sourceId = String.valueOf(sourceBill.getPkValue());
				if(!sourcePks.contains(sourceId)){
					sourcePks.add(sourceId);
				}
			}
			for(Map.Entry<String, CtAttachmentPanelMap> attachmentPanelMapEntry : attachmentPanelMapRules.entrySet()){
				CtAttachmentPanelMap ctAttachmentPanelMap = attachmentPanelMapEntry.getValue();
				QFilter entityNumberQFilter = new QFilter("fbilltype", "=", ctAttachmentPanelMap.getSourceEntityNumber());
				// The keys go into the filter as strings and are matched against finterid.
				QFilter billPkQFilter = new QFilter("finterid", "in", sourcePks);
				//附件面板
				QFilter attKeyQFilter = new QFilter("fattachmentpanel", "=", ctAttachmentPanelMap.getSourceAttachmentPanelKey());
				// One cached load per map rule and per target, filtered on source bill type,
				// source keys and source panel key.
				Map<Object, DynamicObject> sourceAttchmentMap = BusinessDataServiceHelper.loadFromCache("bos_attachment", new QFilter[]{entityNumberQFilter, billPkQFilter, attKeyQFilter});
				List<Map<String, Object>> curAttachmentPanelMapList = DynamicObjectUtil.serializeToListMap(sourceAttchmentMap.values().toArray(new DynamicObject[0]));
				for(Map<String, Object> curAttachmentPanelMap : curAttachmentPanelMapList){
					// Tags each copied record with its destination and keeps the source fields
					// beside the tags.
					curAttachmentPanelMap.put("target_finterid", targetBillPk);
					curAttachmentPanelMap.put("target_fbilltype", ctAttachmentPanelMap.getTargetEntityNumber());
					curAttachmentPanelMap.put("target_fattachmentpanel", ctAttachmentPanelMap.getTargetAttachmentPanelKey());
					curAttachmentPanelMap.put("source_appId", sourceAppId);
				}
				attachmentPanelMapList.addAll(curAttachmentPanelMapList);
			}
			// Stored on the target entity for later steps to read; this action itself writes no
			// attachment records.
			ctDataEntity.setAttachmentPanelMapList(attachmentPanelMapList);
		}
	}

}
