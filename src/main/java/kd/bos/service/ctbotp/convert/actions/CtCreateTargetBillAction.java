/*
 * Builds one new target bill head for each top-level source row group, the step that
 * CtCreateLinkEntityRowsAction later extends with entry rows. doAction loads the link entity map
 * and target entity number through initVar. For each group it then creates a CtDataEntity carrying
 * the group's target bill id and batch flags, sets its bill type, and wraps it with the group's
 * source rows and group key. The heads go into a fresh extended data entity set that replaces the
 * current one; with no groups, the following action is skipped instead.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;
import kd.bos.util.CollectionUtils;

public class CtCreateTargetBillAction extends AbstractCtConvertAction {
	private CtLinkEntityMap linkEntityMap;
	/**
	 * May be null, in which case setBillType passes a null mapped bill type on.
	 */
	private ICtMappingField mappingBillType = null;
	private ICtGetValueMode srcBillTypeReader = null;
	private String entityKey;

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	// 初始化变量
	private void initVar() {
		// Must run after super.doAction and before the group loop, since everything after it reads
		// these fields.
		this.linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
		this.entityKey = context.getCtPushArgs().getTargetEntityNumber();

		this.mappingBillType = this.linkEntityMap.getMappingBillType();
		this.srcBillTypeReader = this.linkEntityMap.getSrcBillTypeReader();
	}

	public CtCreateTargetBillAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {
		this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateTargetBillAction);
	}

	@Override
	protected void doAction() {
		super.doAction();
		this.initVar();
		CtSourceRowsGroup group = this.getSourceRowsGroupRoot();
		CtExtendedDataEntitySet targetExtSet = new CtExtendedDataEntitySet();
		int dataEntityIndex = 0;
		// Capacity is sized from the root's source row count, not from the number of child groups.
		List<CtExtendedDataEntity> headExtEntitys = new ArrayList<>(group.getSourceRows().size());
		for (CtSourceRowsGroup srcBillGroup : group.getChildGroupList()) {
			CtSourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
			StringBuilder errMessage = new StringBuilder();
			CtDataEntity ctDataEntity = this.createNewData(srcBillGroup, errMessage);
			ctDataEntity.initProp(entityKey, "billhead|");
			this.setBillType(srcBillGroup.getSourceRows(), ctDataEntity);
			// dataEntityIndex numbers the heads from 0 in group order.
			CtExtendedDataEntity headExtEntity = new CtExtendedDataEntity(ctDataEntity, dataEntityIndex, 0);
			headExtEntity.setId(ctDataEntity.getId());
			// ConvertSource gets its own list, separate from the group's list of source rows.
			List<DynamicObject> sourceRows = new ArrayList<>(8);
			sourceRows.addAll(srcBillGroup.getSourceRows());
			headExtEntity.setValueExt("ConvertSource", sourceRows);
			headExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
			// Stored with setValue under SourceRowsGroupKey, which CtCreateLinkEntityRowsAction
			// reads back to match heads with source bill groups.
			headExtEntity.setValue("SourceRowsGroupKey", srcBillGroupKey);
			headExtEntitys.add(headExtEntity);
			dataEntityIndex++;
		}
		// No groups means no heads, so the next action is flagged to be skipped and the target set
		// is left as it was.
		if (CollectionUtils.isEmpty(headExtEntitys)) {
			this.ruleResultManager.setSkipNextAction(Boolean.TRUE);
			return;
		}
		targetExtSet.AddExtendedDataEntities(entityKey, headExtEntitys);
		this.setTargetExtendedDataEntities(targetExtSet);
	}

	protected CtDataEntity createNewData(CtSourceRowsGroup srcBillGroup, StringBuilder errMessage) {
		CtDataEntity ctDataEntity = new CtDataEntity();
		ctDataEntity.setId((Long) srcBillGroup.getTargetBillId());
		ctDataEntity.setExistNextBatch(srcBillGroup.isExistNextBatch());
		ctDataEntity.setFirstBatch(srcBillGroup.isFirstBatch());
		ctDataEntity.setConver(srcBillGroup.isConver());
		return ctDataEntity;
	}

	private void setBillType(List<DynamicObject> sourceRows, CtDataEntity ctDataEntity) {
		// Nothing is set when the rule's bill type map policy has no items.
		if (CollectionUtils.isEmpty(this.ruleContext.getRule().getCtBillTypeMapPolicy().getItems()))
			return;

		Long billTypeId = null;
		
		// The mapped bill type is computed over all source rows of the group.
		if (this.mappingBillType != null) {
			billTypeId = (Long) this.mappingBillType.calcMapValue(
					 this.linkEntityMap.getBaseDataPropInfoMap()
					,this.linkEntityMap.getSrcFldPropertys()
					,sourceRows);
		}
		
		// The source bill type is read from the first row only and parsed with Long.parseLong, so
		// sourceRows must be non-empty and the value non-null and numeric, e.g. "1001" becomes
		// 1001.
		Object srcBillTypeIdObj = this.srcBillTypeReader.getValue(
				this.linkEntityMap.getBaseDataPropInfoMap()
				,this.linkEntityMap.getSrcFldPropertys()
				,sourceRows.get(0));
		Long srcBillTypeId = Long.parseLong(srcBillTypeIdObj.toString());
		ctDataEntity.setBillTypeInfo(ctDataEntity, srcBillTypeId, billTypeId);
	}
}
