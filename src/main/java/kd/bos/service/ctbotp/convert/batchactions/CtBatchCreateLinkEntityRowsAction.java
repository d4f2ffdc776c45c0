/*
 * Adds target entry rows, and sub-entry rows under them, to the target bill heads built earlier in
 * the push. A row is added for each source row group that yields a nonzero source id. doAction
 * indexes the head extended entities by their source group key and walks the bill-level groups
 * under the source rows group root. For each group whose key matches a head, createEntryEntity
 * adds entry rows, and for each entry row createSubEntryEntity adds sub-entry rows. The fields
 * linkEntityMap, targetEntryEntity and targetSubEntryEntity are set at the start of doAction and
 * read by every helper, so the helpers depend on doAction having run first.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.ArrayList;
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
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;

public class CtBatchCreateLinkEntityRowsAction extends AbstractCtConvertAction {

    /**
     * Taken from the rule compiler in doAction; supplies the target entry keys, the mapped target
     * fields, and the id readers the helpers use.
     */
    private CtLinkEntityMap linkEntityMap = null;
    /**
     * Stays null when the link map has no target entry key, and then createEntryEntity adds
     * nothing.
     */
    private String targetEntryEntity = null;
    /**
     * Stays null when there is no target sub-entry key, and then createSubEntryEntity adds
     * nothing.
     */
    private String targetSubEntryEntity = null;

    public CtBatchCreateLinkEntityRowsAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateLinkEntityRowsAction);
    }

    @Override
    protected void doAction() {
        super.doAction();

        linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();

        CtExtendedDataEntitySet targetExtSet = getTargetExtendedDataEntities();
        targetEntryEntity = linkEntityMap.getTargetEntryKey();
        targetSubEntryEntity = linkEntityMap.getTargetSubEntryKey();

        // Only extended entities registered under the push's target entity number are treated as
        // bill heads.
        CtExtendedDataEntity[] headExtEntitys = targetExtSet.FindByEntityKey(ruleContext.getContext().getCtPushArgs().getTargetEntityNumber());
        Map<CtSourceRowsGroupKey, CtExtendedDataEntity> headGroup = new HashMap<>();
        for (CtExtendedDataEntity headExtEntity : headExtEntitys) {
            Object sourceRows = headExtEntity.getValue("ConvertSource");
            // Heads without ConvertSource are left out of the index, so their groups get no entry
            // rows; if two heads share a group key, the later one replaces the earlier.
            if (sourceRows != null) {
                CtSourceRowsGroupKey groupKey = (CtSourceRowsGroupKey) headExtEntity.getValue("SourceRowsGroupKey");
                headGroup.put(groupKey, headExtEntity);
            }
        }

        CtSourceRowsGroup group = getSourceRowsGroupRoot();
        for (CtSourceRowsGroup srcBillGroup : group.getChildGroupList()) {
            CtSourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
            CtExtendedDataEntity headExtEntity = headGroup.get(srcBillGroupKey);
            // A bill group with no matching head is skipped.
            if (headExtEntity == null) {
                continue;
            }
            boolean isNewBill = false;
            Object extNewEntityValue = headExtEntity.getValue("isNewEntity");
            // A missing isNewEntity value counts as false.
            if (extNewEntityValue != null) {
                isNewBill = (boolean) extNewEntityValue;
            }
            createEntryEntity(targetExtSet, headExtEntity, srcBillGroup, isNewBill);
        }

        // Stores the set back after the new entry and sub-entry extended entities have been
        // registered in it.
        setTargetExtendedDataEntities(targetExtSet);
    }

    private void setDefValueCalculatorBillType(DynamicObject sourceRow) {
        // 设置单据类型的缺省值计算的目的单据类型
        BillEntityType tgtMainType = context.getTargetMainType();
        BillTypeProp billTypeField = null;
        for (IDataEntityProperty property : tgtMainType.getAllFields().values()) {
            if (property instanceof BillTypeProp) {
                billTypeField = (BillTypeProp) property;
                break;
            }
        }
        String billTypeId = "";
    }

    private void createEntryEntity(CtExtendedDataEntitySet targetExtSet, CtExtendedDataEntity headExtEntity, CtSourceRowsGroup srcBillRowsGroup, boolean isNewBill) {
        if (targetEntryEntity == null) {
            return;
        }

        // The reader is chosen from the fields mapped under the key "billhead|" plus the entry
        // key.
        ICtGetValueMode srcEntryIdReader = getSrcEntryIdReader(linkEntityMap.getTargetFields().get("billhead|" + targetEntryEntity));

        // Entry groups in which every source row gives a null or zero id are dropped, so they
        // produce no row.
        List<CtSourceRowsGroup> srcEntryRowsGroups = getNotEmptyRows(srcBillRowsGroup.getChildGroupList(), srcEntryIdReader);
        if (srcEntryRowsGroups.isEmpty()) {
            return;
        }

        String entryKey = targetEntryEntity;
        int groupRowCount = srcEntryRowsGroups.size();
        int startRowIndex = srcBillRowsGroup.getStartEntrySeq();
        int rowIndex = 0;

        List<CtExtendedDataEntity> entryExtEntitys = new ArrayList<CtExtendedDataEntity>(srcEntryRowsGroups.size());
        for (CtSourceRowsGroup srcEntryRowGroup : srcEntryRowsGroups) {
            CtDataEntity ctDataEntity = new CtDataEntity();
            // Seq is offset by the group's start sequence, so a start of 5 gives seqs 5, 6, 7,
            // while rowIndex itself stays 0, 1, 2.
            ctDataEntity.setSeq(rowIndex + startRowIndex);
            // The row must be attached to the head before createSubEntryEntity runs, because that
            // method looks up this entry at position rowIndex in the head's child list.
            headExtEntity.getCtDataEntity().addChildEntitys(entryKey, "", ctDataEntity);

            // The extended entity is addressed by the head's data entity index plus the zero-based
            // rowIndex, not by the offset seq.
            CtExtendedDataEntity entryExtEntity = new CtExtendedDataEntity(ctDataEntity, headExtEntity.getDataEntityIndex(), rowIndex);
            entryExtEntity.setValueExt("ConvertSource", srcEntryRowGroup.getSourceRows());
            entryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
            entryExtEntitys.add(entryExtEntity);

            createSubEntryEntity(targetExtSet, headExtEntity, rowIndex, srcEntryRowGroup);
            rowIndex++;
        }
        // All entry extended entities for this head are registered together, after their
        // sub-entries.
        targetExtSet.AddExtendedDataEntities(entryKey, entryExtEntitys);
    }

    private void createSubEntryEntity(CtExtendedDataEntitySet targetExtSet, CtExtendedDataEntity headExtEntity, int rowIndex, CtSourceRowsGroup srcEntryRowsGroup) {
        if (targetSubEntryEntity == null) {
            return;
        }

        String subEntryKey = targetSubEntryEntity;
        // The reader is chosen from the fields mapped under "billhead|entry|subentry".
        ICtGetValueMode srcSubEntryIdReader = getSrcEntryIdReader(linkEntityMap.getTargetFields().get("billhead|" + targetEntryEntity + "|" + targetSubEntryEntity));

        List<CtSourceRowsGroup> srcSubEntryRowsGroups = getNotEmptyRows(srcEntryRowsGroup.getChildGroupList(), srcSubEntryIdReader);
        if (srcSubEntryRowsGroups.isEmpty()) {
            return;
        }

        int groupRowCount = srcSubEntryRowsGroups.size();
        int subRowIndex = 0;
        List<CtExtendedDataEntity> subEntryExtEntitys = new ArrayList<CtExtendedDataEntity>(groupRowCount);
        for (CtSourceRowsGroup srcSubEntryRowsGroup : srcSubEntryRowsGroups) {
            CtDataEntity ctDataEntity = new CtDataEntity();
            // Sub-entry seq restarts at 0 for each entry row.
            ctDataEntity.setSeq(subRowIndex);

            // Attaches the sub-row beneath the entry row at position rowIndex in the head's child
            // list for the entry key.
            headExtEntity.getCtDataEntity().getChildEntitys().get(targetEntryEntity).get(rowIndex)
                    .addChildEntitys(targetSubEntryEntity, "", ctDataEntity);

            // Addressed by head index, entry rowIndex and subRowIndex.
            CtExtendedDataEntity subEntryExtEntity = new CtExtendedDataEntity(ctDataEntity, headExtEntity.getDataEntityIndex(),
                    rowIndex, subRowIndex, "");
            subEntryExtEntity.setValueExt("ConvertSource", srcSubEntryRowsGroup.getSourceRows());
            subEntryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
            subEntryExtEntitys.add(subEntryExtEntity);
            subRowIndex++;
        }
        targetExtSet.AddExtendedDataEntities(subEntryKey, subEntryExtEntitys);
    }

    /**
     * Keeps, in input order, each group in which at least one source row gives an id that is
     * non-null and not 0; scanning stops at the first such row. For example, ids [0, null, 7] keep
     * the group, while [0, null] drop it.
     */
    private List<CtSourceRowsGroup> getNotEmptyRows(List<CtSourceRowsGroup> rowsGroups, ICtGetValueMode srcEntryIdReader) {
        List<CtSourceRowsGroup> notEmptyRowsGroups = new ArrayList<>();
        for (CtSourceRowsGroup rowsGroup : rowsGroups) {
            for (DynamicObject sourceRow : rowsGroup.getSourceRows()) {
                // The reader's result is cast to Long, so it must return a Long or null.
                Long entryId = (Long) srcEntryIdReader.getValue(linkEntityMap.getBaseDataPropInfoMap(), linkEntityMap.getSrcFldPropertys(), sourceRow);
                if (entryId != null && Long.compare((long) entryId, (long) 0) != 0) {
                    notEmptyRowsGroups.add(rowsGroup);
                    break;
                }
            }
        }
        return notEmptyRowsGroups;
    }

    /**
     * Picks the id reader used to test whether rows are empty. Any field with a source sub-entry
     * key selects the sub-entry reader; otherwise any field with a source entry key selects the
     * entry reader; otherwise, including for a null list, the bill reader is used. For example,
     * fields with entry keys "e1" and "" and no sub-entry key give the entry reader.
     */
    private ICtGetValueMode getSrcEntryIdReader(List<ICtMappingField> mappingFields) {
        boolean isLinkSubEntry = false;
        boolean isLinkEntry = false;
        // 判断是否有关联子分录字段，只要有一个字段关联了子分录，规则就视为关联子分录拆行规则
        if (mappingFields != null) {
            for (ICtMappingField mappingField : mappingFields) {
                if (StringUtils.isNotBlank(mappingField.getSourceSubEntryKey())) {
                    isLinkSubEntry = true;
                    break;
                } else if (StringUtils.isNotBlank(mappingField.getSourceEntryKey())) {
                    isLinkEntry = true;
                }
            }
        }
        if (isLinkSubEntry) {
            return linkEntityMap.getSrcSubEntryIdReader();
        } else if (isLinkEntry) {
            return linkEntityMap.getSrcEntryIdReader();
        } else {
            return linkEntityMap.getSrcBillIdReader();
        }
    }
}
