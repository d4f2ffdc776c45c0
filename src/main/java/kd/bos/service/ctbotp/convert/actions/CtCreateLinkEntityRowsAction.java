/*
 * Turns the target bill heads built earlier in the conversion into entry rows, and entry rows into
 * sub-entry rows, one row per source row group that refers to a real source entry. doAction
 * matches each head to its source bill group through the SourceRowsGroupKey the head carries.
 * createEntryEntity then walks that group's children, and createSubEntryEntity walks each entry
 * group's children. getSrcEntryIdReader picks, from the link entity map's field mappings, which
 * source id decides whether a group counts. New rows are attached both to the head's CtDataEntity
 * tree and to the shared extended data entity set, which is stored back at the end.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;

public class CtCreateLinkEntityRowsAction extends AbstractCtConvertAction {
	/**
	 * Read from the rule compiler at the start of doAction; every helper below reads it, so they
	 * may only run after that point.
	 */
	private CtLinkEntityMap linkEntityMap = null;
	/**
	 * Taken from the link entity map in doAction; null means the rule has no target entry level
	 * and createEntryEntity adds nothing.
	 */
	private String targetEntryEntity = null;
	/**
	 * Null means there is no sub-entry level and createSubEntryEntity returns at once.
	 */
	private String targetSubEntryEntity = null;
	
	public CtCreateLinkEntityRowsAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}
	@Override
	public void setProcess() {
		this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateLinkEntityRowsAction);
	}
	@Override
	protected void doAction() {
		super.doAction();
		
		linkEntityMap= this.ruleContext.getRuleCompiler().getLinkEntityMap();
		CtExtendedDataEntitySet targetExtSet= this.getTargetExtendedDataEntities();
		
		this.targetEntryEntity = this.linkEntityMap.getTargetEntryKey();
		this.targetSubEntryEntity = this.linkEntityMap.getTargetSubEntryKey();

		// Only heads of the target entity number are looked up; rows under other keys already in
		// the set are left as they are.
		CtExtendedDataEntity headExtEntitys[] = targetExtSet.FindByEntityKey(
				this.ruleContext.getContext().getCtPushArgs().getTargetEntityNumber()	);
		
		// Heads are indexed by group key; a head without ConvertSource is skipped, and if two
		// heads share a key the later one replaces the earlier in the map.
		Map<CtSourceRowsGroupKey, CtExtendedDataEntity> headGroup = new HashMap<>();
		for (CtExtendedDataEntity headExtEntity : headExtEntitys) {
			Object sourceRows = headExtEntity.getValue("ConvertSource");
			if (sourceRows == null)
				continue;
			CtSourceRowsGroupKey groupKey = (CtSourceRowsGroupKey) headExtEntity.getValue("SourceRowsGroupKey");
			headGroup.put(groupKey, headExtEntity);
		}
		
		CtSourceRowsGroup group = this.getSourceRowsGroupRoot();
		for (CtSourceRowsGroup srcBillGroup : group.getChildGroupList()) {
			CtSourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
			// A source bill group with no matching head gets no rows.
			CtExtendedDataEntity headExtEntity = headGroup.get(srcBillGroupKey);
			if (null == headExtEntity)
				continue;
			
			boolean isNewBill = false;
			// A head without an isNewEntity value is treated as not new.
			Object extNewEntityValue = headExtEntity.getValue("isNewEntity");
			if (extNewEntityValue != null)
				isNewBill = ((Boolean) extNewEntityValue).booleanValue();
			this.createEntryEntity(targetExtSet, headExtEntity, srcBillGroup, isNewBill);
		}
		// Stored again so the set now holds the entry and sub-entry rows registered above.
		this.setTargetExtendedDataEntities(targetExtSet);
	}

	private void setDefValueCalculatorBillType(DynamicObject sourceRow) {
		BillEntityType tgtMainType = this.context.getTargetMainType();

		BillTypeProp billTypeField = null;
		Collection<IDataEntityProperty> properties = tgtMainType.getAllFields().values();
		for (IDataEntityProperty property : properties) {
			if (property instanceof BillTypeProp) {
				billTypeField = (BillTypeProp) property;
				break;
			}
		}
		String billTypeId = "";
	}

	private void createEntryEntity(CtExtendedDataEntitySet targetExtSet, CtExtendedDataEntity headExtEntity,
			CtSourceRowsGroup srcBillRowsGroup, boolean isNewBill) {
		if (this.targetEntryEntity == null)
			return;
		// The mappings are looked up under "billhead|" plus the entry key; if none are found, the
		// reader falls back to the source bill id.
		ICtGetValueMode srcEntryIdReader = this
				.getSrcEntryIdReader(linkEntityMap.getTargetFields().get("billhead|" + this.targetEntryEntity));

		// Only child groups whose rows carry a non-zero source id are kept; if none are, the head
		// gets no entry rows at all.
		List<CtSourceRowsGroup> srcEntryRowsGroups = this.getNotEmptyRows(srcBillRowsGroup.getChildGroupList(),
				srcEntryIdReader);
		if (srcEntryRowsGroups.isEmpty())
		 return;
		 
		String entryKey = this.targetEntryEntity;
		int grpSize = srcEntryRowsGroups.size();
		// Each row's seq is its position among the kept groups plus the bill group's start seq,
		// e.g. a start of 3 with two kept groups gives seqs 3 and 4 at row indexes 0 and 1.
		int startRowIndex = srcBillRowsGroup.getStartEntrySeq();
		int rowIndex = 0;
		List<CtExtendedDataEntity> entryExtEntitys = new ArrayList<>(srcEntryRowsGroups.size());
		for (CtSourceRowsGroup srcEntryRowGroup : srcEntryRowsGroups) {
			CtDataEntity ctDataEntity = new CtDataEntity();
			ctDataEntity.setSeq(rowIndex + startRowIndex);
			// The row joins the head's own entry list before createSubEntryEntity runs, because
			// that method fetches it back from that list by rowIndex.
			headExtEntity.getCtDataEntity().addChildEntitys(entryKey, "", ctDataEntity);
			CtExtendedDataEntity entryExtEntity = new CtExtendedDataEntity(ctDataEntity, headExtEntity.getDataEntityIndex(), rowIndex);
			entryExtEntity.setValueExt("ConvertSource", srcEntryRowGroup.getSourceRows());
			entryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
			entryExtEntitys.add(entryExtEntity);
			createSubEntryEntity(targetExtSet, headExtEntity, rowIndex, srcEntryRowGroup);
			rowIndex++;
		}
		// All entry rows of this head are registered under the entry key in one call after the
		// loop.
		targetExtSet.AddExtendedDataEntities(entryKey, entryExtEntitys);
	}

	private void createSubEntryEntity(CtExtendedDataEntitySet targetExtSet, CtExtendedDataEntity headExtEntity,
			int rowIndex, CtSourceRowsGroup srcEntryRowsGroup) {
		if (this.targetSubEntryEntity == null)
			return;
		String subEntryKey = this.targetSubEntryEntity;
		// Mappings for this level are keyed by the full path billhead|entry|subentry.
		ICtGetValueMode srcSubEntryIdReader = this
				.getSrcEntryIdReader(linkEntityMap.getTargetFields().get("billhead|" + this.targetEntryEntity + "|" + this.targetSubEntryEntity));

		List<CtSourceRowsGroup> srcSubEntryRowsGroups = this.getNotEmptyRows(srcEntryRowsGroup.getChildGroupList(),
				srcSubEntryIdReader);
		if (srcSubEntryRowsGroups.isEmpty())
			return;

		int groupRowCount = srcSubEntryRowsGroups.size();
		int subRowIndex = 0;
		List<CtExtendedDataEntity> subEntryExtEntitys = new ArrayList<>(groupRowCount);
		for (CtSourceRowsGroup srcSubEntryRowsGroup : srcSubEntryRowsGroups) {
			CtDataEntity ctDataEntity = new CtDataEntity();
			// Sub-entry seqs restart at 0 for each entry row and are not offset by a start seq.
			ctDataEntity.setSeq(subRowIndex);
			// The parent entry is taken from the head's child list at position rowIndex, which
			// assumes that list's order matches the row indexes handed out by createEntryEntity.
			List<CtDataEntity> enetityInfos = headExtEntity.getCtDataEntity().getChildEntitys().get(this.targetEntryEntity);
			enetityInfos.get(rowIndex).addChildEntitys(this.targetSubEntryEntity, "", ctDataEntity);
			// The index pair (rowIndex, subRowIndex) ties this row to its parent entry row and to
			// its place under it.
			CtExtendedDataEntity subEntryExtEntity = new CtExtendedDataEntity(ctDataEntity,
					headExtEntity.getDataEntityIndex(), rowIndex, subRowIndex, "");
			subEntryExtEntity.setValueExt("ConvertSource", srcSubEntryRowsGroup.getSourceRows());
			subEntryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
			subEntryExtEntitys.add(subEntryExtEntity);
			subRowIndex++;
		}
		targetExtSet.AddExtendedDataEntities(subEntryKey, subEntryExtEntitys);
	}

	/**
	 * A group is kept as soon as one of its rows yields an id that is neither null nor 0, and its
	 * later rows are not read. The reader's result is cast to Long, so it must return a Long or
	 * null.
	 */
	private List<CtSourceRowsGroup> getNotEmptyRows(List<CtSourceRowsGroup> rowsGroups,
			ICtGetValueMode srcEntryIdReader) {
		List<CtSourceRowsGroup> notEmptyRowsGroups = new ArrayList<>();
		for (CtSourceRowsGroup rowsGroup : rowsGroups) {
			for (DynamicObject sourceRow : rowsGroup.getSourceRows()) {
				Long entryId = (Long) srcEntryIdReader.getValue(
				this.linkEntityMap.getBaseDataPropInfoMap()
				,this.linkEntityMap.getSrcFldPropertys()
				,sourceRow);
				if (entryId != null && Long.compare(entryId.longValue(), 0L) != 0) {
					notEmptyRowsGroups.add(rowsGroup);
					break;
				}
			}
		}
		return notEmptyRowsGroups;
	}

	/**
	 * Any mapping with a source sub-entry key selects the sub-entry id reader and ends the scan.
	 * Otherwise, any mapping with a source entry key selects the entry id reader. A null or
	 * unmatched list falls back to the bill id reader. For example, mappings with keys (entry,
	 * none) then (entry, sub) give the sub-entry reader.
	 */
	private ICtGetValueMode getSrcEntryIdReader(List<ICtMappingField> mappingFields) {
		boolean isLinkSubEntry = false, isLinkEntry = false;
		if (mappingFields != null) {
			for (ICtMappingField mappingField : mappingFields) {
				if (StringUtils.isNotBlank(mappingField.getSourceSubEntryKey())) {
					isLinkSubEntry = true;
					break;
				}
				if (StringUtils.isNotBlank(mappingField.getSourceEntryKey()))
					isLinkEntry = true;
			}
		}
		if (isLinkSubEntry)
			return this.linkEntityMap.getSrcSubEntryIdReader();
		if (isLinkEntry)
			return this.linkEntityMap.getSrcEntryIdReader();
		return this.linkEntityMap.getSrcBillIdReader();
	}
}
