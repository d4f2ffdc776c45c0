/*
 * Builds a tree of source rows. A group with a null key treats its children as bills, and each
 * level below splits rows by one more group key, with a map for lookup and a list that keeps
 * first-seen order. Each addSourceRow call records the row, as an id or a DynamicObject, at every
 * level along its path. fillSourceRow later turns the stored ids into loaded rows, and
 * splitSubList cuts a bill's children into batches using startEntrySeq as a 1-based cursor. After
 * clearMemory the collections are null and the group cannot be reused.
 */
package kd.bos.service.ctbotp.convert.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 源单行分组
 */
public class CtSourceRowsGroup {
    /**
     * 当前分组关键值
     */
    private CtSourceRowsGroupKey groupKey;

    /**
     * Ids of every row routed through this group, in insertion order; fillSourceRow resolves them
     * into sourceRows in this same order.
     */
    private List<CtSourceRowId> sourceRowIds = new ArrayList<>();
    
    /**
     * 属于当前分组的下级源单行
     */
    private List<DynamicObject> sourceRows = new ArrayList<>();

    /**
     * 下级分组
     */
    private Map<CtSourceRowsGroupKey, CtSourceRowsGroup> childGroupMap = new HashMap<>();

    /**
     * Holds the same children as childGroupMap, in first-seen order; splitSubList indexes into it
     * by entry seq, so this order decides the target entry order.
     */
    private List<CtSourceRowsGroup> childGroupList = new ArrayList<>();
    
    /**
     * 目标单据标识
     */
     private Object targetBillId;

    /**
     * 当前单据开始分录序号，分录序号与childGroupList下标对应，从1开始
     */
    private int startEntrySeq = 1;
    
    /**
     * 是否拆单转换第一批单据
     */
    private boolean isFirstBatch;

    /**
     * 当前单据是否存在下一批
     */
    private boolean existNextBatch;

    private boolean isConver = false;

    public boolean isConver() {
        return isConver;
    }

    public void setConver(boolean conver) {
        isConver = conver;
    }
    public CtSourceRowsGroup(CtSourceRowsGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    public CtSourceRowsGroupKey getGroupKey() {
        return groupKey;
    }

    public List<CtSourceRowId> getSourceRowIds() {
        return sourceRowIds;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public Map<CtSourceRowsGroupKey, CtSourceRowsGroup> getChildGroupMap() {
        return childGroupMap;
    }

    public List<CtSourceRowsGroup> getChildGroupList() {
        return childGroupList;
    }

   public Object getTargetBillId() {
       return targetBillId;
   }
   public void setTargetBillId(Object targetBillId) {
        this.targetBillId = targetBillId;
   }

    public int getStartEntrySeq() {
        return startEntrySeq;
    }

    public void setStartEntrySeq(int startEntrySeq) {
        this.startEntrySeq = startEntrySeq;
    }

    public boolean isExistNextBatch() {
        return existNextBatch;
    }

    public void setExistNextBatch(boolean existNextBatch) {
        this.existNextBatch = existNextBatch;
    }

    public boolean isFirstBatch() {
        return isFirstBatch;
    }

    public void setFirstBatch(boolean firstBatch) {
        isFirstBatch = firstBatch;
    }

    /**
     * 当前层级分录数量
     */
    public int getEntryRowCount() {
        // A null-key group sums its children's counts, while a keyed group counts one entry per
        // child, or 1 if it is a leaf; for example, a root with two bills, one with 3 children and
        // one with none, gives 3 + 1 = 4.
        int entryRowCount = 0;
        if (groupKey == null) {
            // 单据分类
            for (CtSourceRowsGroup bill : childGroupList) {
                entryRowCount += bill.getEntryRowCount();
            }
            return entryRowCount;
        }

        if (childGroupList.isEmpty()) {
            return 1;
        }
        else {
            return childGroupList.size();
        }
    }

    /**
     * Records the row here, takes the first key to find or create the child, and recurses with the
     * remaining keys; with keys [A, B] the row lands in this group, in child A and in A's child B.
     */
    public void addSourceRow(DynamicObject sourceRow, List<CtSourceRowsGroupKey> groupKeys) {
        sourceRows.add(sourceRow);

        if (groupKeys.isEmpty()) {
            return;
        }

        CtSourceRowsGroupKey firstGroupKey = groupKeys.get(0);
        List<CtSourceRowsGroupKey> otherGroupKeys = new ArrayList(groupKeys.size());
        for (int i = 1; i < groupKeys.size(); i++) {
            otherGroupKeys.add(groupKeys.get(i));
        }

        // computeIfAbsent appends to childGroupList only when the key is new, which keeps the map
        // and the list in step.
        CtSourceRowsGroup childGroup = childGroupMap.computeIfAbsent(firstGroupKey, key -> {
            CtSourceRowsGroup newChildGroup = new CtSourceRowsGroup(key);
            childGroupList.add(newChildGroup);
            return newChildGroup;
        });

        childGroup.addSourceRow(sourceRow, otherGroupKeys);
    }

    public void addSourceRow(CtSourceRowId sourceRowId, List<CtSourceRowsGroupKey> groupKeys) {
        sourceRowIds.add(sourceRowId);

        // A null key list is treated like an empty one and ends the recursion.
        if (groupKeys == null || groupKeys.isEmpty()) {
            return;
        }

        CtSourceRowsGroupKey firstGroupKey = groupKeys.get(0);
        List<CtSourceRowsGroupKey> otherGroupKeys = new ArrayList(3);
        for (int i = 1; i < groupKeys.size(); i++) {
            otherGroupKeys.add(groupKeys.get(i));
        }

        CtSourceRowsGroup childGroup = childGroupMap.computeIfAbsent(firstGroupKey, key -> {
            CtSourceRowsGroup newChildGroup = new CtSourceRowsGroup(key);
            childGroupList.add(newChildGroup);
            return newChildGroup;
        });

        childGroup.addSourceRow(sourceRowId, otherGroupKeys);
    }
    /**
     * Returns the next batch of at most batchRowCount children, starting at startEntrySeq, or null
     * once all children are taken, and moves this group's cursor forward. For example, with 5
     * children and a batch size of 2, calls return children 1-2, then 3-4, then 5 with
     * existNextBatch false, then null.
     */
    public CtSourceRowsGroup splitSubList(int batchRowCount) {
        int startEntrySeq = getStartEntrySeq();

        if (startEntrySeq > getChildGroupList().size()) {
            return null;
        }

        // The batch shares the child group objects rather than copies, and carries this group's
        // key and target bill id; its own startEntrySeq records where the batch began.
        CtSourceRowsGroup billGroup = new CtSourceRowsGroup(getGroupKey());
        billGroup.setTargetBillId(getTargetBillId());
        billGroup.setStartEntrySeq(startEntrySeq);

        int count = 0;
        while (count < batchRowCount && startEntrySeq + count <= childGroupList.size()) {
            // The entry seq is 1-based, so subtract 1 to get the list index.
            CtSourceRowsGroup rowGroup = childGroupList.get(startEntrySeq + count - 1);
            billGroup.getChildGroupList().add(rowGroup);
            billGroup.getChildGroupMap().put(rowGroup.getGroupKey(), rowGroup);
            billGroup.getSourceRowIds().addAll(rowGroup.getSourceRowIds());
            count++;
        }

        setStartEntrySeq(startEntrySeq + count);
        // The flag is set on the returned batch; this group only keeps the moved cursor.
        billGroup.setExistNextBatch(getStartEntrySeq() <= getChildGroupList().size());

        return billGroup;
    }

    /**
     * Looks up each stored id in rows and appends the matches in id order, skipping ids with no
     * loaded row, then does the same in every child; a second call appends the rows again unless
     * clearSourceRow runs in between.
     */
    public void fillSourceRow(Map<CtSourceRowId, DynamicObject> rows) {
        // 注意：这里必须按顺序加入源单行
        for (CtSourceRowId sourceRowId : sourceRowIds) {
            DynamicObject dynamicObject = rows.get(sourceRowId);
            if (dynamicObject != null) {
                sourceRows.add(dynamicObject);
            }
        }

        for (CtSourceRowsGroup childGroup : childGroupList) {
            childGroup.fillSourceRow(rows);
        }
    }

    /**
     * Empties the loaded rows at every level but keeps the ids and the tree shape, so
     * fillSourceRow can run again.
     */
    public void clearSourceRow() {
        for (CtSourceRowsGroup childGroup : childGroupList) {
            childGroup.clearSourceRow();
        }

        sourceRows.clear();
    }

    public void clearMemory() {
        // This null guard makes a repeated call a no-op.
        if (childGroupList == null) {
            return;
        }
        for (CtSourceRowsGroup childGroup : childGroupList) {
            childGroup.clearMemory();
        }

        childGroupList.clear();
        childGroupList = null;

        childGroupMap.clear();
        childGroupMap = null;

        sourceRowIds.clear();
        sourceRowIds = null;

        sourceRows.clear();
        sourceRows = null;
    }

    public String toString() {
        if (groupKey == null) {
            return super.toString();
        } else {
            return groupKey.toString();
        }
    }
}
