/*
 * Attaches source rows from a source multi-value entity to target rows during conversion, creating
 * new target entry or sub-entry rows where the mapping needs them. doAction first stores the
 * target extended set in targetExtSet. It then sorts the compiled depend entity maps by how many
 * "|" segments their target field keys have, and processes head maps, then entry maps, then
 * sub-entry maps. Each path indexes source rows by anchor row id with splitBySrcAnchorRowId and
 * reads the anchor rows' converted source values to pick the rows that belong to each target row.
 * It splits those rows into groups with splitBySourceEntityId and creates one new row per group.
 * Each new row holds its group under the map's join-source key and an "isNewEntity" flag of TRUE.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;
import kd.bos.service.ctbotp.convert.sort.CtSourceRowComparator;

/**
 * 多源根据目标单同一行上的多值字段引用多个不同源单同一行上不同多值字段
 */
public class CtBatchCreateDependEntityRowsAction extends AbstractCtConvertAction {


    /**
     * Target extended rows shared by every helper; assigned at the start of doAction, read by the
     * find methods and extended with the new entry and sub-entry rows through
     * AddExtendedDataEntities.
     */
    private CtExtendedDataEntitySet targetExtSet;


    /**
     * Prefers the rows held by the batch context when one exists, otherwise uses the rows stored
     * on the map itself; this is the only source of rows for splitBySrcAnchorRowId.
     */
    private List<DynamicObject> getSourceRows(CtDependEntityMap entityMap) {
        if (batchContext != null) {
            return batchContext.getDependEntitySourceRows(entityMap);
        }
        return entityMap.getSourceRows();
    }


    public CtBatchCreateDependEntityRowsAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        // Records which push stage is running on the result manager before the action executes.
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateDependEntityRowsAction);
    }

    @Override
    protected void doAction() {
        // Must come first: every map and find helper reads targetExtSet and would otherwise see
        // null.
        this.targetExtSet = getTargetExtendedDataEntities();
      getRuleContext().getRuleCompiler().getLinkEntityMap();

        Map<String, CtDependEntityMap> headEntityMap = new HashMap<>();
        Map<String, CtDependEntityMap> entryEntityMap = new HashMap<>();
        Map<String, CtDependEntityMap> subEntryEntityMap = new HashMap<>();

        // Buckets by "|" segment count of each target field key, e.g. "a|b|c" gives three segments
        // and goes to subEntryEntityMap, "a|b" to entryEntityMap, anything else to headEntityMap;
        // a map lands in every bucket that one of its keys matches. Iteration order inside a
        // bucket follows HashMap order.
        for (Entry<String, CtDependEntityMap> entry : this.ruleContext.getRuleCompiler().getDependEntityMaps().entrySet()) {

            String key = entry.getKey();
            CtDependEntityMap entityMap = entry.getValue();
            for (String targetEntry : entityMap.getTargetFields().keySet()) {
                if (targetEntry.split("\\|").length == 3) {
                    subEntryEntityMap.put(key, entityMap);
                } else if (targetEntry.split("\\|").length == 2) {
                    entryEntityMap.put(key, entityMap);
                } else {
                    headEntityMap.put(key, entityMap);
                }
            }

        }

        // 1.主单引用，赋值到主单行
        for (Entry<String, CtDependEntityMap> entry : headEntityMap.entrySet()) {
            mapMainType(entry.getValue());
        }

        // 2.分录引用，生成分录行
        for (Entry<String, CtDependEntityMap> entry : entryEntityMap.entrySet()) {
            mapEntryType(entry.getKey(), entry.getValue());
        }

        // 3.分录明细行引用分录明细行，生成分录分录行
        for (Entry<String, CtDependEntityMap> entry : subEntryEntityMap.entrySet()) {
            CtDependEntityMap entityMap = entry.getValue();
            // A non-head anchor means sub-entry rows hang under entry rows that already exist; a
            // "billhead" anchor means new entry rows are appended first and the sub-entry rows are
            // addressed under them.
            if (!entityMap.getTargetAnchorEntityKey().equalsIgnoreCase("billhead")) {
                mapSubEntryTypeOnly(entityMap);
            } else {
                mapSubEntryTypeWithParent(entry.getKey(), entityMap);
            }
        }
    }

    /**
     * Per target head row, collects its sorted source rows and stores them under the join-source
     * key; heads that match no source rows are left untouched.
     */
    private void mapMainType(CtDependEntityMap entityMap) {
        // 源单多值字段
        Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);

        CtExtendedDataEntity[] headRows = this.targetExtSet
                .FindByEntityKey(this.context.getCtPushArgs().getTargetEntityNumber());

        // 同一个轮次的源单行排序器
        CtSourceRowComparator comparator = new CtSourceRowComparator(this.ruleContext, entityMap);

        for (CtExtendedDataEntity dataEntity : headRows) {
            List<DynamicObject> myBillDependRows = findMyBillDependRows(dataEntity, entityMap, comparator,
                    srcDependRows);
            if (!myBillDependRows.isEmpty()) {

                dataEntity.setValueExt(entityMap.getJoinSourceEntityKeys(), myBillDependRows);
            }
        }

    }


    /**
     * Derives the entry type from the target entity string: for "x|y|z" it takes the middle
     * segment y, otherwise the last one, so "head|entry" gives "entry".
     */
    private void mapEntryType(String joinTargetEntityKeys, CtDependEntityMap entityMap) {

        String entityType = entityMap.getTargetEntity();
        String[] targetEntityArr = entityType.split("\\|");

        if (targetEntityArr.length == 3) {
            entityType = targetEntityArr[targetEntityArr.length - 2];
        } else {
            entityType = targetEntityArr[targetEntityArr.length - 1];
        }
        
        List<CtExtendedDataEntity> entryExtEntitys = new ArrayList<>();

        Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);
        
        // Comparator used to sort each anchor id's source rows before they are appended, which
        // fixes the group and row order below.
        CtSourceRowComparator comparator = new CtSourceRowComparator(this.ruleContext, entityMap);

        //遍历主单行，然后遍历当前主单行引用的明细数据
        // 源单多值字段

        CtExtendedDataEntity[] headDataEntities = this.targetExtSet.FindByEntityKey(this.context.getTargetEntityNumber());

        // Each head gets its own new entry rows; heads with no matching source rows are skipped.
        for (CtExtendedDataEntity headDataEntity : headDataEntities) {
            List<DynamicObject> myDependRows = findMyBillDependRows(headDataEntity, entityMap, comparator,
                    srcDependRows);
            if (myDependRows.isEmpty()) {
                continue;
            }

            // 我的源单分录行，跟主单的引用字段已经匹配成功了
            if (isMergeIntoLinkEntryRow(entityMap, entityMap.getTargetEntryKey(), myDependRows)) {
                continue;
            }

            // 4. 按源单行进行分组
            Map<CtSourceRowsGroupKey, List<DynamicObject>> srcRowGroups = splitBySourceEntityId(entityMap,
                    myDependRows);
            // 6.按分组来创建新的分录行
            int rowIndex = 0;
            for (Entry<CtSourceRowsGroupKey, List<DynamicObject>> group : srcRowGroups.entrySet()) {
                CtDataEntity ctDataEntity = new CtDataEntity();
                ctDataEntity.setSeq(rowIndex);
                // Links the new row into the head's child list for entityType so it exists in the
                // data tree as well as in the extended set.
                headDataEntity.getCtDataEntity().addChildEntitys(entityType, "", ctDataEntity);
                CtExtendedDataEntity entryExtEntity = new CtExtendedDataEntity(ctDataEntity, headDataEntity.getDataEntityIndex(), rowIndex);
                entryExtEntity.setValueExt(entityMap.getJoinSourceEntityKeys(), group.getValue());
                entryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
                entryExtEntitys.add(entryExtEntity);
                rowIndex++;
            }

        } // end of 主单行遍历

        // All new entry rows from every head are registered at once, after the loop, under the
        // derived entry type.
        this.targetExtSet.AddExtendedDataEntities(entityType, entryExtEntitys);

    }

    /**
     * For "a|b|c" the entry type is b and the sub-entry key is c; any other segment count leaves
     * both empty.
     */
    private void mapSubEntryTypeOnly(CtDependEntityMap entityMap) {

        String subEntryType = entityMap.getTargetEntity();

        String[] targetEntityArr = subEntryType.split("\\|");
        String entryType = "";
        String subEntryKey = "";

        if (targetEntityArr.length == 3) {
            entryType = targetEntityArr[targetEntityArr.length - 2];
            subEntryKey = targetEntityArr[2];
        }
        List<CtExtendedDataEntity> extSubEntryEntitys = new ArrayList<>();

        Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);
        CtSourceRowComparator comparator = new CtSourceRowComparator(this.ruleContext, entityMap);

        //遍历主单行，继而遍历每行分录，然后遍历当前分录行引用的明细数据
        // 源单多值字段

        CtExtendedDataEntity[] headDataEntities = this.targetExtSet
                .FindByEntityKey(this.context.getTargetEntityNumber());

        // Groups existing entry rows by head data index so each head only visits its own entry
        // rows; heads with no entry rows are skipped.
        Map<Integer, List<CtExtendedDataEntity>> entryDataEntityMap = splitByDataIndex(entryType);

        for (CtExtendedDataEntity headDataEntitiy : headDataEntities) {
            List<CtExtendedDataEntity> entryRows = entryDataEntityMap.get(headDataEntitiy.getDataEntityIndex());

            if (entryRows != null) {
                for (CtExtendedDataEntity entryRow : entryRows) {
                    createSubEntryRows(entityMap, headDataEntitiy, entryRow, subEntryType, extSubEntryEntitys,
                            srcDependRows, comparator);
                }
            } // end of if

        } // end of 主单行遍历

        // Sub-entry rows built for all entry rows are registered together under the sub-entry key.
        this.targetExtSet.AddExtendedDataEntities(subEntryKey, extSubEntryEntitys);

    }

    /**
     * 创建分录明细行<br/>
     * 分录明细行的合并赋值
     * @param entityMap 分录引用单据体映射关系
     * @param headDataEntitiy 主单行
     * @param entryRow 分录行
     * @param subEntryType 分录明细行类型
     * @param extSubEntryEntitys 批量创建的分录明细行实体
     * @param srcDependRows 引用单据体组织好的数据
     * @param comparator 分录引用单据体数据行比较器
     */
    private void createSubEntryRows(CtDependEntityMap entityMap, CtExtendedDataEntity headDataEntitiy,
            CtExtendedDataEntity entryRow, String subEntryType, List<CtExtendedDataEntity> extSubEntryEntitys,
            Map<Long, List<DynamicObject>> srcDependRows, CtSourceRowComparator comparator) {

        // Looks up only the source rows referenced by this entry row's own anchor values, not
        // those of the whole head.
        List<DynamicObject> myEntryDependRows = findMyEntryDependRows(entryRow, entityMap, comparator, srcDependRows);

        if (myEntryDependRows.isEmpty()) {
            return;
        }

        // 我的源单分录行，跟主单的引用字段已经匹配成功了
        if (isMergeIntoLinkEntryRow(entityMap, entityMap.getTargetSubEntryKey(), myEntryDependRows)) {
            return;
        }
        // 4. 按源单行进行分组
        Map<CtSourceRowsGroupKey, List<DynamicObject>> srcRowGroups = splitBySourceEntityId(entityMap,
                myEntryDependRows);

        // 5.按分组来创建新的分录明细行
        int subRowIndex = 0;

        // Re-derives entry type and sub-entry key the same way as mapSubEntryTypeOnly, so the
        // child lookup below uses the same entity names.
        String[] targetEntityArr = subEntryType.split("\\|");
        String entryType = "";
        String subEntryKey = "";
        if (targetEntityArr.length == 3) {
            entryType = targetEntityArr[targetEntityArr.length - 2];
            subEntryKey = targetEntityArr[2];
        }

        // The child lookup below relies on the entry row's row index equalling its position in the
        // head's child list for entryType.
        for (Entry<CtSourceRowsGroupKey, List<DynamicObject>> group : srcRowGroups.entrySet()) {
            List<DynamicObject> list = group.getValue();
            CtDataEntity ctDataEntity = new CtDataEntity();
            ctDataEntity.setSeq(subRowIndex);
            // 主单分录行层级
            headDataEntitiy.getCtDataEntity().getChildEntitys().get(entryType).get(entryRow.getRowIndex())
                    .addChildEntitys(subEntryKey, subEntryType, ctDataEntity);

            // Addressed by head data index, parent entry row index and sub-row index.
            CtExtendedDataEntity subEntryExtEntity = new CtExtendedDataEntity(ctDataEntity,
                    headDataEntitiy.getDataEntityIndex(), entryRow.getRowIndex(), subRowIndex, "");
            subEntryExtEntity.setValueExt(entityMap.getJoinSourceEntityKeys(), list);
            subEntryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
            extSubEntryEntitys.add(subEntryExtEntity);
            subRowIndex++;
        }

    }

    /**
     * Head-anchored sub-entries: for each head, one empty entry row is appended per source group
     * and one sub-entry row is addressed at position 0 of each new entry row.
     */
    private void mapSubEntryTypeWithParent(String joinTargetEntityKeys, CtDependEntityMap entityMap) {

        String subEntryType = entityMap.getTargetEntity();
        String entryType = "";

        String[] targetEntityArr = subEntryType.split("\\|");
        if (targetEntityArr.length == 3) {
            entryType = targetEntityArr[targetEntityArr.length - 2];
        }

        List<CtExtendedDataEntity> extEntryEntitys = new ArrayList<>();
        List<CtExtendedDataEntity> extSubEntryEntitys = new ArrayList<>();

        Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);
        CtSourceRowComparator comparator = new CtSourceRowComparator(this.ruleContext, entityMap);

        //1.遍历主单行，继而遍历当前主单行的分录

        //2.遍历当前主单行引用的单据体明细数据

        CtExtendedDataEntity[] headDataEntities = this.targetExtSet
                .FindByEntityKey(this.context.getTargetEntityNumber());

        // Example: a head already holding 2 entry rows whose rows form 3 groups gets rows 2, 3 and
        // 4 appended, with sub rows at (2,0), (3,0) and (4,0).
        for (CtExtendedDataEntity headDataEntity : headDataEntities) {

            List<DynamicObject> myBillDependRows = findMyBillDependRows(headDataEntity, entityMap, comparator,
                    srcDependRows);
            if (myBillDependRows.isEmpty()) {
                continue;
            }
            // 4. 按源单行进行分组
            Map<CtSourceRowsGroupKey, List<DynamicObject>> srcRowGroups = splitBySourceEntityId(entityMap,
                    myBillDependRows);

                //追加空分录行
                int rowIndex = batchCreateNewEntryRow(joinTargetEntityKeys, headDataEntity, entryType, srcRowGroups.size());

                int subRowIndex;
                // 5.按分组来创建新的分录明细行
                for (Entry<CtSourceRowsGroupKey, List<DynamicObject>> group : srcRowGroups.entrySet()) {
                    List<CtDataEntity> ctDataEntities = headDataEntity.getCtDataEntity().getChildEntitys().get(joinTargetEntityKeys);
                    List<DynamicObject> srcRows = group.getValue();
                    // Reset per group, so each group becomes the first sub-entry row of its own
                    // newly appended entry row.
                    subRowIndex = 0;

                    CtExtendedDataEntity extSubEntryRow = new CtExtendedDataEntity((DynamicObject) null,
                            headDataEntity.getDataEntityIndex(), rowIndex, subRowIndex, "");
                    extSubEntryRow.setValueExt(entityMap.getJoinSourceEntityKeys(), srcRows);
                    extSubEntryRow.setValueExt("isNewEntity", Boolean.TRUE);
                    extSubEntryEntitys.add(extSubEntryRow);
                    // Advances to the next appended entry row, matching the count passed to
                    // batchCreateNewEntryRow.
                    rowIndex++;
                }

        }

        this.targetExtSet.AddExtendedDataEntities(entryType, extEntryEntitys);

        // Sub-entry rows are registered under the full target entity string.
        this.targetExtSet.AddExtendedDataEntities(subEntryType, extSubEntryEntitys);

    }



    /**
     * 目标单据体已有的分录行，是否是合并字段映射产生的；当前总是返回 false
     */
    private boolean isMergeIntoLinkEntryRow(CtDependEntityMap entityMap, String targetEntityKey,
            List<DynamicObject> myDependRows) {
        return false;
    }

    /**
     * Indexes every source row by the anchor row id its getter computes; list order follows the
     * source row order. Example: r1, r2, r3 with ids 10, 10, 11 give {10: [r1, r2], 11: [r3]}.
     */
    private Map<Long, List<DynamicObject>> splitBySrcAnchorRowId(CtDependEntityMap entityMap) {
        Map<String, DynamicProperty> srcFldPropertys = entityMap.getSrcFldPropertys();
        Map<Long, List<DynamicObject>> srcDependRows = new HashMap<>();

        for (DynamicObject dependRow : getSourceRows(entityMap)) {
            //通过参与转换的值将关联单据体的数据作为key分组 ，为下一步查找具体多值数据做准备
            Long srcRowId = (Long) entityMap.getSrcAnchorRowIdGetter().getValue(entityMap.getBaseDataPropInfoMap(),
                    srcFldPropertys, dependRow);
            // Creates the list the first time an id is seen, so each id maps to exactly one list.
            if (!srcDependRows.containsKey(srcRowId)) {
                srcDependRows.put(srcRowId, new ArrayList<>());
            }
            srcDependRows.get(srcRowId).add(dependRow);

        }
        return srcDependRows;
    }

    /**
     * 获取主单行，最终映射给单据体的源单引用行。<br/>
     * 1.找到当前主单行的所有锚点行 <br/>
     * 2.通过锚点行，找到源单对应的行的关联主键  <br/>
     * 3.通过关联主键，将映射的多值字段所在的值数据取出返回  <br/>
     * @param headDataEntity 主单行
     * @param entityMap 字段映射关系
     * @param comparator 源单行比较器
     * @param srcDependRows 通过源单引用字段的值作为key分组
     * @return
     */
    private List<DynamicObject> findMyBillDependRows(CtExtendedDataEntity headDataEntity, CtDependEntityMap entityMap,
            CtSourceRowComparator comparator, Map<Long, List<DynamicObject>> srcDependRows) {
        //找到转换映射字段所在的单据体锚点,如果是主单，就用主单那一行
        List<CtExtendedDataEntity> targetAnchorRows = findMyBillEntryRows(headDataEntity, entityMap);

        // 获取锚点行所引用的源单行
        List<DynamicObject> myBillDependRows = new ArrayList<>();
        // Ids with no indexed source rows add nothing, so a head whose anchors reference no source
        // rows returns an empty list and is skipped by callers.
        for (CtExtendedDataEntity targetAnchorRow : targetAnchorRows) {
            //当锚点数据集中引用源单的主键作为查找源单传递值与字段值的关联关系
            //如果目标单据唯一多值则需要返回引用源单唯一的多值集合，如果是多值单据就需要出引用源单多值其中的一个
            Set<Long> srcRowIds = findMySrcAnchorRowIds(entityMap, targetAnchorRow);
            for (Long srcRowId : srcRowIds) {
                List<DynamicObject> list = srcDependRows.get(srcRowId);
                if (list != null) {
                    // Sorts the shared list inside srcDependRows in place, so later lookups of the
                    // same id see it already ordered.
                    list.sort(comparator);
                    myBillDependRows.addAll(list);
                }
            }
        }
        return myBillDependRows;
    }

    /**
     * 查找目标单据体对应的锚点行<br/>
     * 当公式映射是主单时，锚点实体的主键为 "billhead"<br/>
     * 当公式映射是分录时，锚点实体的主键为目标分录单据体 Key<br/>
     * @param headDataEntity 主单行
     * @param entityMap 字段映射关系
     * @return 返回最终字段映射给哪个单据体的数据集
     */
    private List<CtExtendedDataEntity> findMyBillEntryRows(CtExtendedDataEntity headDataEntity, CtDependEntityMap entityMap) {

        List<CtExtendedDataEntity> targetAnchorRows = new ArrayList<>();
        // Case-insensitive check; the head row is its own anchor, otherwise the anchor rows are
        // the rows of the anchor entity under this head.
        if (entityMap.getTargetAnchorEntityKey().equalsIgnoreCase("billhead")) {
            targetAnchorRows.add(headDataEntity);
        }
        else {
            // Scans all rows of the anchor entity and keeps those whose data entity index equals
            // the head's.
            CtExtendedDataEntity[] extRows = this.targetExtSet.FindByEntityKey(entityMap.getTargetAnchorEntityKey());
            for (CtExtendedDataEntity extRow : extRows) {
                if (extRow.getDataEntityIndex() == headDataEntity.getDataEntityIndex()) {
                    targetAnchorRows.add(extRow);
                }
            }
        }
        return targetAnchorRows;

    }

    /**
     * 从锚点实体行中查找【关联的源单引用字段】获取值 set，给后续过滤源单行使用。<br/>
     * 例如：单据头 源单引用字段="发货单"。锚点实体是单据头，而发货单只有"1"
     * @param entityMap
     * @param targetAnchorRow
     * @return
     */
    private Set<Long> findMySrcAnchorRowIds(CtDependEntityMap entityMap, CtExtendedDataEntity targetAnchorRow) {
        // Insertion-ordered set, so ids come out in the order the anchor's source rows list them,
        // each once.
        Set<Long> srcRowIds = new LinkedHashSet<>(32);
        //查找数据集中参与转换的源单的值数据
        Object sourceRows = null;
        //单据体关联关系
        if(entityMap.getTargetAnchorEntityMap() instanceof CtLinkEntityMap) {
            sourceRows = targetAnchorRow.getValue("ConvertSource");
        }else {
            sourceRows = targetAnchorRow.getValue(entityMap.getTargetAnchorEntityMap().getJoinSourceEntityKeys());
        }
        // An anchor row with no converted source value yields no ids and therefore no dependent
        // rows.
        if (sourceRows == null) {
            return srcRowIds;
        }
        // The stored value is expected to be a list of source rows; each is turned into an anchor
        // row id with this map's getter but the anchor map's field properties.
        List<DynamicObject> srcAnchorRows = (List<DynamicObject>) sourceRows;

        //锚点公式的参与转换实体的字段信息(如果锚点是分录就是具目代码子实体信息，如果锚点是主单就是主单信息)
        Map<String, DynamicProperty> anchorRowFldPropertys = entityMap.getTargetAnchorEntityMap()
                .getSrcFldPropertys();
        //取出值
        for (DynamicObject srcAnchorRow : srcAnchorRows) {
            //通过分组梯度取数并且去重
            Long srcRowId = (Long) entityMap.getSrcAnchorRowIdGetter().getValue(entityMap.getBaseDataPropInfoMap(),
                    anchorRowFldPropertys, srcAnchorRow);
            if (srcRowIds.contains(srcRowId)) {
                continue;
            }
            srcRowIds.add(srcRowId);
        }
        return srcRowIds;
    }

    private List<DynamicObject> findMyEntryDependRows(
            CtExtendedDataEntity entryDataEntity, CtDependEntityMap entityMap,
            CtSourceRowComparator comparator, Map<Long, List<DynamicObject>> srcDependRows) {
        // 找到分录行只引用的源单行。
        List<DynamicObject> myEntryDependRows = new ArrayList<>();

        // Field properties of the anchor map, since the ids are read from the anchor's source rows
        // rather than from the dependent rows.
        Map<String, DynamicProperty> anchorRowFldPropertys = entityMap.getTargetAnchorEntityMap()
                .getSrcFldPropertys();
        //查找数据集中参与转换的源单的值数据
        Object sourceRows = null;
        //单据体关联关系
        if(entityMap.getTargetAnchorEntityMap() instanceof CtLinkEntityMap) {
            sourceRows = entryDataEntity.getValue("ConvertSource");
        }else {
            sourceRows = entryDataEntity.getValue(entityMap.getTargetAnchorEntityMap().getJoinSourceEntityKeys());
        }

        // 判空检查
        if (sourceRows == null) {
            return myEntryDependRows;
        }
        List<DynamicObject> srcAnchorRows = (List<DynamicObject>) sourceRows;

        // 一对多：当前分录行引用了多个源单行，
        HashSet<Long> srcRowIds = new HashSet<>();
        // Dependent rows are appended in the order their ids are first met; a repeated id is
        // skipped so its rows are not added twice.
        for (DynamicObject srcAnchorRow : srcAnchorRows) {
            Long srcRowId = (Long) entityMap.getSrcAnchorRowIdGetter().getValue(entityMap.getBaseDataPropInfoMap(),
                    anchorRowFldPropertys, srcAnchorRow);

            if (srcRowIds.contains(srcRowId)) {
                continue;
            }

            srcRowIds.add(srcRowId);
            List<DynamicObject> list = srcDependRows.get(srcRowId);
            if (list != null) {
                // In-place sort of the shared list, as in findMyBillDependRows.
                list.sort(comparator);
                myEntryDependRows.addAll(list);
            }

        }
        return myEntryDependRows;
    }

    /**
     * Groups rows by the key from the first group key builder; LinkedHashMap keeps first-seen
     * order, so new rows follow the sorted input. Example: A(k1), B(k2), C(k1) give {k1: [A, C],
     * k2: [B]}, i.e. two new rows.
     */
    private Map<CtSourceRowsGroupKey, List<DynamicObject>> splitBySourceEntityId(CtDependEntityMap dependEntityMap, List<DynamicObject> srcRows) {

        Map<CtSourceRowsGroupKey, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject srcRow : srcRows) {

            //[0]是因为多值单据的参与公式转换实体唯一key必须所属当前多值字段
            CtSourceRowsGroupKey groupKey = dependEntityMap.getSourceRowsGroupKeyBuilders().get(0).getFldValues(
                dependEntityMap.getBaseDataPropInfoMap(), dependEntityMap.getSrcFldPropertys(), srcRow);
            // Grouping relies on CtSourceRowsGroupKey equality as a map key; equal keys share one
            // list.
            if (!groups.containsKey(groupKey)) {
                groups.put(groupKey, new ArrayList<>());
            }
            groups.get(groupKey).add(srcRow);
        }

        return groups;
    }

    /**
     * Maps head data index to that head's rows of the given entity, in the order FindByEntityKey
     * returns them.
     */
    private Map<Integer, List<CtExtendedDataEntity>> splitByDataIndex(String entityKey) {
        CtExtendedDataEntity[] entryDataEntities = this.targetExtSet.FindByEntityKey(entityKey);
        Map<Integer, List<CtExtendedDataEntity>> entryDataEntityMap = new HashMap<>();
        for (CtExtendedDataEntity entryDataEntity : entryDataEntities) {
            Integer dataIndex = entryDataEntity.getDataEntityIndex();

            if (!entryDataEntityMap.containsKey(dataIndex)) {
                entryDataEntityMap.put(dataIndex, new ArrayList<>());
            }
            entryDataEntityMap.get(dataIndex).add(entryDataEntity);

        }
        return entryDataEntityMap;
    }


    private int batchCreateNewEntryRow(String joinTargetEntityKeys, CtExtendedDataEntity headDataEntity, String entryKey, int count) {

        // Reads the child count before appending, so the returned value is the index of the first
        // new row. Example: 2 existing rows and count 3 return 2, and the new rows sit at 2 to 4.
        int rowIndex = headDataEntity.getCtDataEntity().getChildEntity(entryKey).size();

        CtDataEntity ctDataEntity = headDataEntity.getCtDataEntity();

        //追加空分录
        ctDataEntity.createChildEntitys(entryKey, joinTargetEntityKeys, count);
        return rowIndex;
    }


    /**
     * Reads the "isNewEntity" flag set on rows created here; a missing value counts as false.
     */
    private boolean isNewEntity(CtExtendedDataEntity dataEntity) {
        boolean newEntity = false;
        // 这是ctp新增数据的标识
        Object extNewEntityValue = dataEntity.getValue("isNewEntity");
        if (extNewEntityValue != null) {
            newEntity = ((Boolean) extNewEntityValue).booleanValue();
        }
        return newEntity;
    }

}
