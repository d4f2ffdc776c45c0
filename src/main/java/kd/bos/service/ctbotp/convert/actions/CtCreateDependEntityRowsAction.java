/*
 * Attaches source rows for dependent entities to the target data built so far in a conversion
 * push. Each dependency map from the rule compiler is sorted into head, entry or sub-entry work by
 * the depth of its pipe-separated target field keys. Source rows are bucketed by source anchor row
 * id. Each target head, or its anchor entry rows, then gathers the buckets whose ids appear in the
 * anchor's linked source rows, sorted by a CtSourceRowComparator. For entry and sub-entry levels,
 * the gathered rows are split by group key, and each group becomes one new CtDataEntity child
 * flagged isNewEntity. Heads run first, then entries, then sub-entries, because sub-entry creation
 * reads the entry rows the entry pass registers in targetExtSet.
 */
package kd.bos.service.ctbotp.convert.actions;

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
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;
import kd.bos.service.ctbotp.convert.sort.CtSourceRowComparator;

/**
 * 创建依赖表体行
 *
 */
public class CtCreateDependEntityRowsAction extends AbstractCtConvertAction {

	//缓存转换目标数据包
	private CtExtendedDataEntitySet targetExtSet;

	/**
	 * When a batch context is present its rows for this map are used; otherwise the rows held by
	 * the map itself.
	 */
	private List<DynamicObject> getSourceRows(CtDependEntityMap entityMap) {
		if (batchContext != null)
			return batchContext.getDependEntitySourceRows(entityMap);
		return entityMap.getSourceRows();
	}

	public CtCreateDependEntityRowsAction(CtConvertContext context,
			CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {
		resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateDependEntityRowsAction);
	}

	@Override
	protected void doAction() {
		// Every find and add below reads or writes this shared set, so it must be loaded before
		// any mapping method runs.
		targetExtSet = getTargetExtendedDataEntities();

		getRuleContext().getRuleCompiler().getLinkEntityMap();

		Map<String, CtDependEntityMap> headEntityMap = new HashMap<>();
		Map<String, CtDependEntityMap> entryEntityMap = new HashMap<>();
		Map<String, CtDependEntityMap> subEntryEntityMap = new HashMap<>();
		// A map whose target field keys differ in depth lands in more than one bucket and is
		// processed once per bucket; the map key is passed on as the join target key for entry and
		// sub-entry work.
		for (Entry<String, CtDependEntityMap> entry : ruleContext.getRuleCompiler().getDependEntityMaps()
				.entrySet()) {
			String key = entry.getKey();
			CtDependEntityMap entityMap = entry.getValue();

			// 按目标字段的层级（表头/分录/子分录）归类
			for (String targetEntry : entityMap.getTargetFields().keySet()) {
				// For example "a|b|c" splits into three parts and counts as sub-entry, "a|b" as
				// entry, and a key without a pipe falls through to head.
				if (targetEntry.split("\\|").length == 3) {
					subEntryEntityMap.put(key, entityMap);
					continue;
				} else if (targetEntry.split("\\|").length == 2) {
					entryEntityMap.put(key, entityMap);
					continue;
				}

				headEntityMap.put(key, entityMap);
			}
		}

		// These are HashMaps, so the order in which maps of the same level are processed is not
		// fixed.
		for (Entry<String, CtDependEntityMap> entry : headEntityMap.entrySet()) {
			// 映射主类型
			mapMainType(entry.getValue());
		}

		for (Entry<String, CtDependEntityMap> entry : entryEntityMap.entrySet()) {
			// 映射分录类型
			mapEntryType(entry.getKey(), entry.getValue());
		}

		for (Entry<String, CtDependEntityMap> entry : subEntryEntityMap.entrySet()) {
			// 映射子分录型
			CtDependEntityMap entityMap = entry.getValue();
			// The anchor test ignores case, matching findMyBillEntryRows, so "BillHead" also means
			// the head is the anchor.
			if (entityMap.getTargetAnchorEntityKey().equalsIgnoreCase("billhead")) {
				// 依赖源追溯到表头
				mapSubEntryTypeWithParent(entry.getKey(), entityMap);
			} else {
				// 相对分录依赖，直接插入
				mapSubEntryTypeOnly(entityMap);
			}
		}
	}

	/**
	 * 映射主类型
	 */
	private void mapMainType(CtDependEntityMap entityMap) {
		// 源单据依赖明细行，按源锚点行Id分组
		Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);

		// The head rows are found through the push arguments' target entity number; no rows are
		// created, and the data goes onto the existing heads.
		CtExtendedDataEntity[] headRows = targetExtSet
				.FindByEntityKey(context.getCtPushArgs().getTargetEntityNumber());
		CtSourceRowComparator comparator = new CtSourceRowComparator(ruleContext, entityMap);
		for (CtExtendedDataEntity dataEntity : headRows) {
			List<DynamicObject> myBillDependRows = findMyBillDependRows(dataEntity, entityMap, comparator,
					srcDependRows);
			if (!myBillDependRows.isEmpty()) {
				// The whole sorted list for the bill is stored under the join source keys, the
				// same key findMySrcAnchorRowIds reads when a later map anchors on this one.
				dataEntity.setValueExt(entityMap.getJoinSourceEntityKeys(), myBillDependRows);
			}
		}
	}

	/**
	 * 映射分录类型
	 */
	private void mapEntryType(String joinTargetEntityKeys, CtDependEntityMap entityMap) {

		// For "h|e|s" the middle segment "e" is used; for "h|e" the last segment "e"; a
		// single-segment value is used as is.
		String entityType = entityMap.getTargetEntity();
		String[] targetEntityArr = entityType.split("\\|");
		if (targetEntityArr.length == 3) {
			entityType = targetEntityArr[targetEntityArr.length - 2];
		} else {
			entityType = targetEntityArr[targetEntityArr.length - 1];
		}
		List<CtExtendedDataEntity> entryExtEntitys = new ArrayList<>();

		// 源单据依赖明细行，按源锚点行Id分组
		Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);
		CtSourceRowComparator comparator = new CtSourceRowComparator(ruleContext, entityMap);

		CtExtendedDataEntity[] headDataEntities = targetExtSet.FindByEntityKey(context.getTargetEntityNumber());
		for (CtExtendedDataEntity headDataEntity : headDataEntities) {
			List<DynamicObject> myDependRows = findMyBillDependRows(headDataEntity, entityMap, comparator,
					srcDependRows);
			if (myDependRows.isEmpty()) { // 跳过空数据
				continue;
			}

			// 是否跳过新加单据行，当前单据与父单据合并
			if (isMergeIntoLinkEntryRow(entityMap, entityMap.getTargetEntryKey(), myDependRows)) {
				continue;
			}

			// 按源行分组键分组
			Map<CtSourceRowsGroupKey, List<DynamicObject>> srcRowGroups = splitBySourceEntityId(entityMap,
					myDependRows);

			// The row index restarts at zero for each head, so three groups under one head get seq
			// and row index 0, 1 and 2.
			int rowIndex = 0;
			for (Entry<CtSourceRowsGroupKey, List<DynamicObject>> group : srcRowGroups.entrySet()) {
				CtDataEntity ctDataEntity = new CtDataEntity();
				ctDataEntity.setSeq(rowIndex);
				headDataEntity.getCtDataEntity().addChildEntitys(entityType, "", ctDataEntity);

				// The wrapper records the head's data index and its row index; splitByDataIndex
				// and createSubEntryRows later use them to find this entry as a parent.
				CtExtendedDataEntity entryExtEntity = new CtExtendedDataEntity(ctDataEntity,
						headDataEntity.getDataEntityIndex(), rowIndex);
				entryExtEntity.setValueExt(entityMap.getJoinSourceEntityKeys(), group.getValue());
				entryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
				entryExtEntitys.add(entryExtEntity);
				rowIndex++;
			}
		}

		// All new entry wrappers from every head are registered under the entry type in one call
		// after the loop.
		targetExtSet.AddExtendedDataEntities(entityType, entryExtEntitys);
	}

	/**
	 * 只映射插入，只处理直接依赖了分录的情况
	 */
	private void mapSubEntryTypeOnly(CtDependEntityMap entityMap) {

		String subEntryType = entityMap.getTargetEntity();
		String[] targetEntityArr = subEntryType.split("\\|");

		// With fewer than three segments both keys stay empty strings, and the lookups below then
		// use the empty key.
		String entryType = "";
		String subEntryKey = "";
		if (targetEntityArr.length == 3) {
			entryType = targetEntityArr[targetEntityArr.length - 2];
			subEntryKey = targetEntityArr[2];
		}
		List<CtExtendedDataEntity> extSubEntryEntitys = new ArrayList<>();

		// 源单据依赖明细行，按源锚点行Id分组
		Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);
		CtSourceRowComparator comparator = new CtSourceRowComparator(ruleContext, entityMap);

		CtExtendedDataEntity[] headDataEntities = targetExtSet.FindByEntityKey(context.getTargetEntityNumber());
		// 按表头分组
		Map<Integer, List<CtExtendedDataEntity>> entryDataEntityMap = splitByDataIndex(entryType);
		for (CtExtendedDataEntity headDataEntitiy : headDataEntities) {
			List<CtExtendedDataEntity> entryRows = entryDataEntityMap.get(headDataEntitiy.getDataEntityIndex());
			if (entryRows != null) {
				for (CtExtendedDataEntity entryRow : entryRows) {
					createSubEntryRows(entityMap, headDataEntitiy, entryRow, subEntryType, extSubEntryEntitys,
							srcDependRows, comparator);
				}
			}
		}
		// Registered under the last segment only, whereas mapSubEntryTypeWithParent registers
		// sub-entries under the full pipe-separated type.
		targetExtSet.AddExtendedDataEntities(subEntryKey, extSubEntryEntitys);
	}

	/**
	 * Builds the sub-entry rows under one entry row and appends their wrappers to the caller's
	 * list, which the caller registers once after all heads.
	 */
	private void createSubEntryRows(CtDependEntityMap entityMap, CtExtendedDataEntity headDataEntitiy,
			CtExtendedDataEntity entryRow, String subEntryType, List<CtExtendedDataEntity> extSubEntryEntitys,
			Map<Long, List<DynamicObject>> srcDependRows, CtSourceRowComparator comparator) {

		// 直接依赖了分录的，要判断独立与否
		List<DynamicObject> myEntryDependRows = findMyEntryDependRows(entryRow, entityMap, comparator, srcDependRows);
		// An entry row whose anchor has no linked source rows, or whose ids match no bucket, gets
		// no sub-entry rows.
		if (myEntryDependRows.isEmpty()) { // 跳过空依赖数据的明细分录行
			return;
		}

		// 是否跳过新分录行，当前分录行与父分录行合并
		if (isMergeIntoLinkEntryRow(entityMap, entityMap.getTargetSubEntryKey(), myEntryDependRows)) {
			return;
		}

		// 按源行分组键分组
		Map<CtSourceRowsGroupKey, List<DynamicObject>> srcRowGroups = splitBySourceEntityId(entityMap,
				myEntryDependRows);

		// The sub-row index restarts at zero per entry row, giving per-entry seq values.
		int subRowIndex = 0;
		String[] targetEntityArr = subEntryType.split("\\|");
		String entryType = "";
		String subEntryKey = "";
		if (targetEntityArr.length == 3) {
			entryType = targetEntityArr[targetEntityArr.length - 2];
			subEntryKey = targetEntityArr[2];
		}
		for (Entry<CtSourceRowsGroupKey, List<DynamicObject>> group : srcRowGroups.entrySet()) {
			List<DynamicObject> list = group.getValue();
			// The parent is taken from the head's child list under the entry type at
			// entryRow.getRowIndex(), so that index must equal the entry's position in the list,
			// as mapEntryType assigns it.
			CtDataEntity ctDataEntity = new CtDataEntity();
			ctDataEntity.setSeq(subRowIndex);
			((CtDataEntity) ((List<?>) headDataEntitiy.getCtDataEntity().getChildEntitys().get(entryType))
					.get(entryRow.getRowIndex())).addChildEntitys(subEntryKey, subEntryType, ctDataEntity);
			CtExtendedDataEntity subEntryExtEntity = new CtExtendedDataEntity(ctDataEntity,
					headDataEntitiy.getDataEntityIndex(), entryRow.getRowIndex(), subRowIndex, "");
			subEntryExtEntity.setValueExt(entityMap.getJoinSourceEntityKeys(), list);
			subEntryExtEntity.setValueExt("isNewEntity", Boolean.TRUE);
			extSubEntryEntitys.add(subEntryExtEntity);
			subRowIndex++;
		}
	}

	/**
	 * 映射子分录型
	 */
	private void mapSubEntryTypeWithParent(String joinTargetEntityKeys, CtDependEntityMap entityMap) {

		// Only the middle segment is taken as the entry type; with fewer than three segments it
		// stays empty.
		String subEntryType = entityMap.getTargetEntity();
		String entryType = "";
		String[] targetEntityArr = subEntryType.split("\\|");
		if (targetEntityArr.length == 3) {
			entryType = targetEntityArr[targetEntityArr.length - 2];
		}
		List<CtExtendedDataEntity> extEntryEntitys = new ArrayList<>();
		List<CtExtendedDataEntity> extSubEntryEntitys = new ArrayList<>();

		// 源单据依赖明细行，按源锚点行Id分组
		Map<Long, List<DynamicObject>> srcDependRows = splitBySrcAnchorRowId(entityMap);
		CtSourceRowComparator comparator = new CtSourceRowComparator(ruleContext, entityMap);

		CtExtendedDataEntity[] headDataEntities = targetExtSet.FindByEntityKey(context.getTargetEntityNumber());
		for (CtExtendedDataEntity headDataEntity : headDataEntities) {
			List<DynamicObject> myBillDependRows = findMyBillDependRows(headDataEntity, entityMap, comparator,
					srcDependRows);
			// Heads with no matching dependency rows get no new entry rows.
			if (!myBillDependRows.isEmpty()) {
				// 按源行分组键分组
				Map<CtSourceRowsGroupKey, List<DynamicObject>> srcRowGroups = splitBySourceEntityId(entityMap,
						myBillDependRows);
				// 批量创建
				int rowIndex = batchCreateNewEntryRow(joinTargetEntityKeys, headDataEntity, entryType,
						srcRowGroups.size());

				// rowIndex starts at the first appended entry and advances once per group, so the
				// first group maps to the first new row, and so on.
				for (Entry<CtSourceRowsGroupKey, List<DynamicObject>> group : srcRowGroups.entrySet()) {
					List<CtDataEntity> ctDataEntities = headDataEntity.getCtDataEntity()
							.getChildEntitys().get(joinTargetEntityKeys);
					List<DynamicObject> srcRows = group.getValue();
					rowIndex++;
				}
			}
		}

		// Both lists are registered after all heads, entries under the middle segment and
		// sub-entries under the full target entity string.
		targetExtSet.AddExtendedDataEntities(entryType, extEntryEntitys);
		targetExtSet.AddExtendedDataEntities(subEntryType, extSubEntryEntitys);
	}

	/**
	 * 是否将当前分录最小独立单元,合并到父分录的最小独立单元
	 */
	private boolean isMergeIntoLinkEntryRow(CtDependEntityMap entityMap, String targetEntityKey,
			List<DynamicObject> myDependRows) {
		// Always returns false, so callers never skip a non-empty set of rows on this check.
		return false;
	}

	/**
	 * 源单据依赖明细行，按源锚点行Id分组
	 */
	private Map<Long, List<DynamicObject>> splitBySrcAnchorRowId(CtDependEntityMap entityMap) {

		// The anchor id is read with the dependency map's own source field properties, unlike
		// findMySrcAnchorRowIds, which uses the anchor map's properties.
		Map<String, DynamicProperty> srcFldPropertys = entityMap.getSrcFldPropertys();

		Map<Long, List<DynamicObject>> srcDependRows = new HashMap<>();
		for (DynamicObject dependRow : getSourceRows(entityMap)) {
			Long srcRowId = (Long) entityMap.getSrcAnchorRowIdGetter().getValue(entityMap.getBaseDataPropInfoMap(),
					srcFldPropertys, dependRow);
			// For example rows with anchor ids 10, 10 and 20 give {10: [r1, r2], 20: [r3]}; a null
			// id becomes a null-key bucket, which HashMap allows.
			if (!srcDependRows.containsKey(srcRowId)) {
				srcDependRows.put(srcRowId, new ArrayList<>());
			}
			srcDependRows.get(srcRowId).add(dependRow);
		}
		return srcDependRows;
	}

	/**
	 * 查找当前单据数据
	 */
	private List<DynamicObject> findMyBillDependRows(CtExtendedDataEntity headDataEntity, CtDependEntityMap entityMap,
			CtSourceRowComparator comparator, Map<Long, List<DynamicObject>> srcDependRows) {
		// 按目标依赖锚点实体键查找
		List<CtExtendedDataEntity> targetAnchorRows = findMyBillEntryRows(headDataEntity, entityMap);

		// Ids are deduplicated within each anchor row only, so a source id reached from two anchor
		// rows of the same head adds its bucket twice.
		List<DynamicObject> myBillDependRows = new ArrayList<>();
		for (CtExtendedDataEntity targetAnchorRow : targetAnchorRows) {
			// 按目标锚点所依赖的，源单据分录Id查找
			Set<Long> srcRowIds = findMySrcAnchorRowIds(entityMap, targetAnchorRow);

			for (Long srcRowId : srcRowIds) {
				List<DynamicObject> list = srcDependRows.get(srcRowId);
				if (list != null) {
					// The sort works on the shared bucket list in place, so later lookups of the
					// same id see it already sorted.
					list.sort(comparator);
					myBillDependRows.addAll(list);
				}
			}
		}
		return myBillDependRows;
	}

	/**
	 * 根据锚点实体键，查找所在目标汇总单据的所有锚点数据
	 */
	private List<CtExtendedDataEntity> findMyBillEntryRows(CtExtendedDataEntity headDataEntity,
			CtDependEntityMap entityMap) {
		List<CtExtendedDataEntity> targetAnchorRows = new ArrayList<>();
		// A head anchor yields the head itself; any other anchor yields every registered row of
		// that entity whose data index equals the head's.
		if (entityMap.getTargetAnchorEntityKey().equalsIgnoreCase("billhead")) {
			targetAnchorRows.add(headDataEntity);
		} else {
			CtExtendedDataEntity[] extRows = targetExtSet.FindByEntityKey(entityMap.getTargetAnchorEntityKey());
			for (CtExtendedDataEntity extRow : extRows) {
				if (extRow.getDataEntityIndex() == headDataEntity.getDataEntityIndex()) {
					targetAnchorRows.add(extRow);
				}
			}
		}
		return targetAnchorRows;
	}

	/**
	 * 按目标锚点所依赖的，源单据分录Id查找
	 */
	private Set<Long> findMySrcAnchorRowIds(CtDependEntityMap entityMap, CtExtendedDataEntity targetAnchorRow) {

		// 明确指定初始容量,避免后期扩容
		Set<Long> srcRowIds = new LinkedHashSet<>(32);
		Object sourceRows = null;
		// Link maps keep their source rows under "ConvertSource"; other anchor maps keep them
		// under their join source keys, as stored by setValueExt in the mapping methods.
		if (entityMap.getTargetAnchorEntityMap() instanceof CtLinkEntityMap) {
			sourceRows = targetAnchorRow.getValue("ConvertSource");
		} else {
			sourceRows = targetAnchorRow.getValue(entityMap.getTargetAnchorEntityMap().getJoinSourceEntityKeys());
		}
		// No linked source rows means an empty set, so this anchor row adds nothing.
		if (sourceRows == null) {
			return srcRowIds;
		}

		@SuppressWarnings("unchecked")
		List<DynamicObject> srcAnchorRows = (List<DynamicObject>) sourceRows;
		Map<String, DynamicProperty> anchorRowFldPropertys = entityMap.getTargetAnchorEntityMap().getSrcFldPropertys();
		for (DynamicObject srcAnchorRow : srcAnchorRows) {
			Long srcRowId = (Long) entityMap.getSrcAnchorRowIdGetter().getValue(entityMap.getBaseDataPropInfoMap(),
					anchorRowFldPropertys, srcAnchorRow);
			// The LinkedHashSet keeps first-seen order, so buckets are later appended in the order
			// the anchor's source rows list them.
			if (srcRowIds.contains(srcRowId)) {
				continue;
			}
			srcRowIds.add(srcRowId);
		}
		return srcRowIds;
	}

	/**
	 * 查找当前分录数据,分录行根据源单据行Id查找
	 */
	private List<DynamicObject> findMyEntryDependRows(CtExtendedDataEntity entryDataEntity, CtDependEntityMap entityMap,
			CtSourceRowComparator comparator, Map<Long, List<DynamicObject>> srcDependRows) {
		// Works like findMyBillDependRows but for one entry row, with ids deduplicated across all
		// of that row's source rows before their buckets are added.
		List<DynamicObject> myEntryDependRows = new ArrayList<>();

		Map<String, DynamicProperty> anchorRowFldPropertys = entityMap.getTargetAnchorEntityMap().getSrcFldPropertys();

		Object sourceRows = null;
		if (entityMap.getTargetAnchorEntityMap() instanceof CtLinkEntityMap) {
			sourceRows = entryDataEntity.getValue("ConvertSource");
		} else {
			sourceRows = entryDataEntity.getValue(entityMap.getTargetAnchorEntityMap().getJoinSourceEntityKeys());
		}
		if (sourceRows == null) {
			return myEntryDependRows;
		}

		@SuppressWarnings("unchecked")
		List<DynamicObject> srcAnchorRows = (List<DynamicObject>) sourceRows;

		HashSet<Long> srcRowIds = new HashSet<>();
		for (DynamicObject srcAnchorRow : srcAnchorRows) {
			Long srcRowId = (Long) entityMap.getSrcAnchorRowIdGetter().getValue(entityMap.getBaseDataPropInfoMap(),
					anchorRowFldPropertys, srcAnchorRow);
			if (srcRowIds.contains(srcRowId)) {
				continue;
			}

			srcRowIds.add(srcRowId);
			// An id with no bucket is skipped, so the result can be empty even when the anchor has
			// source rows.
			List<DynamicObject> list = srcDependRows.get(srcRowId);
			if (list != null) {
				list.sort(comparator);
				myEntryDependRows.addAll(list);
			}
		}
		return myEntryDependRows;
	}

	/**
	 * 按源行分组键分组
	 */
	private Map<CtSourceRowsGroupKey, List<DynamicObject>> splitBySourceEntityId(CtDependEntityMap dependEntityMap,
			List<DynamicObject> srcRows) {

		// Only the first group-key builder is used. LinkedHashMap keeps first-seen order, so keys
		// A, B, A give groups A: [r1, r3] and B: [r2], which become rows with seq 0 and 1.
		Map<CtSourceRowsGroupKey, List<DynamicObject>> groups = new LinkedHashMap<>();
		for (DynamicObject srcRow : srcRows) {
			CtSourceRowsGroupKey groupKey = dependEntityMap
					.getSourceRowsGroupKeyBuilders().get(0).getFldValues(
					dependEntityMap.getBaseDataPropInfoMap(), dependEntityMap.getSrcFldPropertys(), srcRow);
			if (!groups.containsKey(groupKey)) {
				groups.put(groupKey, new ArrayList<>());
			}
			groups.get(groupKey).add(srcRow);
		}
		return groups;
	}

	/**
	 * 根据entityKey 按表头分组
	 */
	private Map<Integer, List<CtExtendedDataEntity>> splitByDataIndex(String entityKey) {
		// An entity key with no registered rows yields an empty map, and callers then find no
		// entry rows for any head.
		CtExtendedDataEntity[] entryDataEntities = targetExtSet.FindByEntityKey(entityKey);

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

	/**
	 * 一次性创建数据（表头下的多行）,提高插入性能
	 */
	private int batchCreateNewEntryRow(String joinTargetEntityKeys, CtExtendedDataEntity headDataEntity,
			String entryKey, int count) {

		// The returned value is the index of the first appended row.
		int rowIndex = headDataEntity.getCtDataEntity().getChildEntity(entryKey).size();
		CtDataEntity ctDataEntity = headDataEntity.getCtDataEntity();
		// New children are appended after the existing ones; with two existing rows and a count of
		// three, 2 is returned and the new rows sit at 2, 3 and 4.
		ctDataEntity.createChildEntitys(entryKey, joinTargetEntityKeys, count);
		return rowIndex;
	}

	/**
	 * 是否新建Entity
	 */
	private boolean isNewEntity(CtExtendedDataEntity dataEntity) {
		// A missing value reads as false; a stored non-Boolean value makes the cast throw
		// ClassCastException.
		boolean newEntity = false;
		Object extNewEntityValue = dataEntity.getValue("isNewEntity");
		if (extNewEntityValue != null)
			newEntity = (Boolean) extNewEntityValue;
		return newEntity;
	}
}
