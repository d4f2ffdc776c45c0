/*
 * Holds the per-link-item state used to track a target bill against one linked entity, and splits
 * the affected entry row ids into a current page and a remaining list for paged processing. create
 * resolves the table ids, the parent and link entity types, the link property, the entry key and
 * the chain of entity keys from the link entity up to the root. splitPage must run before the page
 * getters: it resets the page state and fills three id collections from the data entities, from
 * row snapshots and from ids read through the op controller. getNextPageEntryIds then hands out
 * the remaining ids in slices of PAGESIZE, advancing rowIndex and pageIndex.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.CtLinkEntryType;
import kd.bos.entity.CtLinkSetItemElement;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.CtLinkEntryProp;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

public class CtLinkItemContext {

    /**
     * 拆页方法的日志名称
     */
    private static final String LINK_ITEM_CONTEXT_SPLIT_PAGE = "LinkItemContext.splitPage(dataEntities)";

    /**
     * 跟踪上下文
     */
    private CtBFTrackerContext trackerContext;

    /**
     * 操作上下文
     */
    private CtBFTrackerOpContext trackerOpContext;

    /**
     * 连续源单关联业务对象元素
     */
    private CtLinkSetItemElement linkSetItem;

    /**
     * 主表id
     */
    private Long mainTableId;

    /**
     * 父业务对象表id
     */
    private Long entityTableId;

    /**
     * 父业务对象类型，
     */
    private EntityType entityType;

    /**
     * 关联业务对象的类型
     */
    private CtLinkEntryType linkEntryType;

    /**
     * 关联业务对象的属性
     */
    private CtLinkEntryProp linkEntryProp;

    /**
     * 父分录标志
     */
    private String entryKey;

    /**
     * 父分录类型
     */
    private EntryType entryType;

    /**
     * 本层及上级目标业务对象标识
     */
    private Set<String> targetEntityKeys = new HashSet<>();

    /**
     * 是否拆页
     */
    private boolean splitPageFlag;

    /**
     * 当前页码
     */
    private int pageIndex = 0;

    /**
     * 一页多少条数据
     */
    public static final int PAGESIZE = 2000;

    /**
     * 下一页ct_entryid开始行索引
     */
    private int rowIndex = 0;

    /**
     * 当前页需要处里的分录行id
     */
    private Set<Long> currPageEntryIds = new HashSet<>(0);

    /**
     * 当前页需要处里的关联分录行id
     */
    private Set<Long> currPageEntryOids = new HashSet<>(0);

    /**
     * 剩余页需要处理的关联分录行id
     */
    private List<Long> otherPageEntryIds = new ArrayList<>(0);

    /**
     * Builds a context for one link set item; isLinkHead, isLinkEntry and splitPage rely on the
     * fields set here.
     */
    public static CtLinkItemContext create(CtBFTrackerContext trackerContext, CtBFTrackerOpContext trackerOpContext, CtLinkSetItemElement linkSetItem) {
        CtLinkItemContext ctLinkItemContext = new CtLinkItemContext();
        ctLinkItemContext.setTrackerContext(trackerContext);
        ctLinkItemContext.setTrackerOpContext(trackerOpContext);
        // The table of the parent entity inside the target main type gives entityTableId, and its
        // main table gives mainTableId, so isLinkHead is true when the parent entity is stored in
        // the main table.
        TableDefine tableDefine = CtConvertMetaServiceHelper.loadTableDefine(trackerContext.getTargetMainType().getName(), linkSetItem
            .getCtParentEntityKey());
        Long tableId = tableDefine.getTableId();
        ctLinkItemContext.setLinkSetItem(linkSetItem);
        ctLinkItemContext.setEntityTableId(tableId);
        ctLinkItemContext.setMainTableId(trackerContext.getDbService().loadMainTableId(tableId));
        // The parent and link entities are looked up in the target sub main type, while the entry
        // key below is derived from the target main type.
        EntityType parentEntity = trackerContext.getTargetSubMainType().getAllEntities().get(linkSetItem.getCtParentEntityKey());
        CtLinkEntryType linkEntity =
            (CtLinkEntryType)trackerContext.getTargetSubMainType().getAllEntities().get(linkSetItem.getCtLinkEntityKey());
        ctLinkItemContext.setEntityType(parentEntity);
        ctLinkItemContext.setLinkEntryType(linkEntity);
        // The link property is set only when both entities were found; if it stays null, splitPage
        // returns early unless snapshots exist.
        if (parentEntity != null && linkEntity != null) {
            ctLinkItemContext.setLinkEntryProp((CtLinkEntryProp)parentEntity.getProperties().get(linkEntity.getName()));
        }
        ctLinkItemContext.getTargetEntityKeys().clear();
        ctLinkItemContext.getTargetEntityKeys().add(linkSetItem.getCtLinkEntityKey());
        String parentEntityKey = linkSetItem.getCtParentEntityKey();
        IDataEntityType parentType = trackerContext.getTargetMainType().getAllEntities().get(parentEntityKey);
        // For a sub-entry parent, entryKey is the enclosing entry's name; for an entry parent, it
        // is the parent's own name; for any other parent, entryKey stays unset.
        if (parentType instanceof SubEntryType) {
            ctLinkItemContext.setEntryKey(((SubEntryType)parentType).getParent().getName());
        } else if (parentType instanceof EntryType) {
            ctLinkItemContext.setEntryKey(parentType.getName());
        }
        // entryType is set only when entryKey also exists in the sub main type, so it can stay
        // null even when entryKey is set.
        if (StringUtils.isNotBlank(ctLinkItemContext.getEntryKey())
            && trackerContext.getTargetSubMainType().getAllEntities().containsKey(ctLinkItemContext.getEntryKey())) {
            ctLinkItemContext
                .setEntryType((EntryType)trackerContext.getTargetSubMainType().getAllEntities().get(ctLinkItemContext.getEntryKey()));
        }
        // Walks up the parent chain, so a link under a sub-entry under an entry under the bill
        // adds four keys in all, counting the link key added above.
        while (parentType != null) {
            ctLinkItemContext.getTargetEntityKeys().add(parentType.getName());
            parentType = parentType.getParent();
        }
        return ctLinkItemContext;
    }

    public CtBFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public void setTrackerContext(CtBFTrackerContext trackerContext) {
        this.trackerContext = trackerContext;
    }

    public CtBFTrackerOpContext getTrackerOpContext() {
        return trackerOpContext;
    }

    public void setTrackerOpContext(CtBFTrackerOpContext trackerOpContext) {
        this.trackerOpContext = trackerOpContext;
    }

    public CtLinkSetItemElement getLinkSetItem() {
        return linkSetItem;
    }

    public void setLinkSetItem(CtLinkSetItemElement linkSetItem) {
        this.linkSetItem = linkSetItem;
    }

    /**
     * Long.compare unboxes both ids, so a null table id throws NullPointerException here.
     */
    public boolean isLinkHead() {
        // Long只缓存-128到127，超出后是不同实例，不能直接用==比较
        return Long.compare(mainTableId, entityTableId) == 0;
    }

    /**
     * True when the parent entity is itself the entry; for a sub-entry parent, entryKey names the
     * enclosing entry and does not match.
     */
    public boolean isLinkEntry() {
        return StringUtils.equalsIgnoreCase(this.entryKey, this.linkSetItem.getCtParentEntityKey());
    }

    /**
     * Anything that is neither head nor entry counts as a sub-entry, which makes splitPage descend
     * one level below each entry row.
     */
    public boolean isLinkSubEntry() {
        return !isLinkHead() && !isLinkEntry();
    }

    public boolean isEmpty() {
        return this.currPageEntryIds.isEmpty() && this.currPageEntryOids.isEmpty() && this.otherPageEntryIds.isEmpty();
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public void setMainTableId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public Long getEntityTableId() {
        return entityTableId;
    }

    public void setEntityTableId(Long entityTableId) {
        this.entityTableId = entityTableId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public CtLinkEntryType getLinkEntryType() {
        return linkEntryType;
    }

    public void setLinkEntryType(CtLinkEntryType linkEntryType) {
        this.linkEntryType = linkEntryType;
    }

    public CtLinkEntryProp getLinkEntryProp() {
        return linkEntryProp;
    }

    public void setLinkEntryProp(CtLinkEntryProp linkEntryProp) {
        this.linkEntryProp = linkEntryProp;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(EntryType entryType) {
        this.entryType = entryType;
    }

    public Set<String> getTargetEntityKeys() {
        return targetEntityKeys;
    }

    /**
     * Sizes are added without removing overlaps; in the head case, two bills loaded from the
     * database out of three give 3 + 2 + 0 = 5.
     */
    public int getTotalRows() {
        return this.currPageEntryIds.size() + this.currPageEntryOids.size() + this.otherPageEntryIds.size();
    }

    /**
     * Rebuilds the page collections for the given data entities and decides whether paging is
     * needed.
     */
    public void splitPage(DynamicObject[] dataEntities) {
        this.trackerContext.getOperateLog().beginMothed(LINK_ITEM_CONTEXT_SPLIT_PAGE, null);
        this.splitPageFlag = false;
        this.pageIndex = 1;
        this.currPageEntryIds.clear();
        this.currPageEntryOids.clear();
        this.otherPageEntryIds.clear();
        // Checks whether any row snapshot exists for the current bills in the parent entity's
        // table.
        boolean existSnapshot = !this.trackerContext.getDbService().readSnapshot(trackerOpContext.getBillIds(), entityTableId).isEmpty();
        // With no snapshot and no link property, all three collections stay empty, so isEmpty
        // returns true.
        if (!existSnapshot && getLinkEntryProp() == null) {
            String logMsg = String.format("return, beacuse of existSnapshot = %s, linkEntryProp = %s ", existSnapshot, getLinkEntryProp() == null);
            this.trackerContext.getOperateLog().endMothed(LINK_ITEM_CONTEXT_SPLIT_PAGE, logMsg);
            return;
        }
        // For a head link, each bill's primary key is an entry id; it also counts as an old id
        // only when it was loaded from the database. No paging happens here.
        if (this.isLinkHead()) {
            for (DynamicObject obj : dataEntities) {
                this.currPageEntryIds.add((Long)obj.getPkValue());
                if (obj.getDataEntityState().getFromDatabase()) {
                    this.currPageEntryOids.add((Long)obj.getPkValue());
                }
            }
            this.trackerContext.getOperateLog().endMothed(LINK_ITEM_CONTEXT_SPLIT_PAGE, null);
            return;
        }
        // Starts as true, so when the parent entity is unknown, all ids are read through the op
        // controller.
        boolean readMoreEntryIds = true;
        if (getEntityType() != null) {
            readMoreEntryIds = false;
            IDataEntityProperty entryProp = this.trackerContext.getTargetSubMainType().getProperty(getEntryKey());
            // A sub-entry property is resolved only for sub-entry links; addEntryIds then collects
            // sub-row ids instead of entry-row ids.
            IDataEntityProperty subEntryProp = !this.isLinkSubEntry() ? null : getEntryType().getProperty(linkSetItem.getCtParentEntityKey());
            for (DynamicObject obj : dataEntities) {
                addOids(obj);
                addEntryIds(obj, entryProp, subEntryProp);
                if (existSnapshot) {
                    // Once any bill needs more ids, the flag stays true; the check runs only when
                    // snapshots exist.
                    readMoreEntryIds = readMoreEntryIds || isReadMoreEntryIds(obj);
                }
            }
        }
        // The full read puts ids not already on the current page into otherPageEntryIds; otherwise
        // only the snapshot ids are added to the old ids of the current page.
        if (readMoreEntryIds) {
            this.trackerContext.buildLocalSubMainType();
            List<Long> allEntryIds = this.readOtherEntryIds();
            addOtherEntryIds(allEntryIds);
        } else {
            List<Long> histEntryIds = readHistoryEntryIds();
            this.currPageEntryOids.addAll(histEntryIds);
        }
        // For example, 2500 remaining ids set the flag; so do 100 remaining ids with 10 current
        // ids; 1500 remaining ids with an empty current page do not.
        this.splitPageFlag =
            this.otherPageEntryIds.size() > PAGESIZE || ((this.currPageEntryIds.size() + this.currPageEntryOids.size() > 0 && !this.otherPageEntryIds.isEmpty()));
        this.trackerContext.getOperateLog().endMothed(LINK_ITEM_CONTEXT_SPLIT_PAGE, null);
    }

    public boolean isSplitPage() {
        return this.splitPageFlag;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Set<Long> getCurrPageEntryIds() {
        return this.currPageEntryIds;
    }

    public Set<Long> getCurrPageEntryOids() {
        return this.currPageEntryOids;
    }

    /**
     * For 4500 remaining ids and rowIndex 0, successive calls return 0–2000, 2000–4000 and
     * 4000–4500. A further call gets an empty set but still increments pageIndex. endIndex is 0
     * only when the list is empty and rowIndex is 0.
     */
    public Set<Long> getNextPageEntryIds() {
        int endIndex = Math.min(this.rowIndex + PAGESIZE, this.otherPageEntryIds.size());
        if (endIndex == 0) {
            return new HashSet<Long>(0);
        }
        Set<Long> nextPageEntryIds = new HashSet<>(this.otherPageEntryIds.subList(this.rowIndex, endIndex));
        this.rowIndex = endIndex;
        this.pageIndex++;
        return nextPageEntryIds;
    }

    /**
     * Adds the old ids from the first snapshot whose table name matches the parent entity alias,
     * ignoring case, and then stops; a null id list also stops the search.
     */
    private void addOids(DynamicObject obj) {
        PkSnapshotSet pkSnapshotSet = obj.getDataEntityState().getPkSnapshotSet();
        if (pkSnapshotSet == null) {
            return;
        }
        for (PkSnapshot pkSnapshot : pkSnapshotSet.Snapshots) {
            // 只取第一个父业务对象表的快照
            if (!StringUtils.equalsIgnoreCase(pkSnapshot.TableName, getEntityType().getAlias())) {
                continue;
            }
            if (pkSnapshot.Oids == null) {
                return;
            }
            for (Object oid : pkSnapshot.Oids) {
                this.currPageEntryOids.add((Long)oid);
            }
            return;
        }
    }

    /**
     * entryProp yields each bill's entry rows; each row's key is collected, or, when subEntryProp
     * is given, each sub-row's key.
     */
    private void addEntryIds(DynamicObject obj, IDataEntityProperty entryProp, IDataEntityProperty subEntryProp) {
        DynamicObjectCollection rows = (DynamicObjectCollection)entryProp.getValueFast(obj);
        for (DynamicObject row : rows) {
            if (subEntryProp == null) {
                Long entryId = (Long)row.getPkValue();
                this.currPageEntryIds.add(entryId);
                continue;
            }
            DynamicObjectCollection subRows = (DynamicObjectCollection)subEntryProp.getValueFast(row);
            for (DynamicObject subRow : subRows) {
                Long subEntryId = (Long)subRow.getPkValue();
                this.currPageEntryIds.add(subEntryId);

            }
        }
    }

    /**
     * Skips ids already on the current page; since the input is a list, an id repeated in it is
     * added repeatedly.
     */
    private void addOtherEntryIds(List<Long> allEntryIds) {
        for (Long entryId : allEntryIds) {
            if (this.currPageEntryIds.contains(entryId) || this.currPageEntryOids.contains(entryId)) {
                continue;
            }
            this.otherPageEntryIds.add(entryId);
        }
    }

    /**
     * True only when the entry has paging info with a row count, the page size does not exceed
     * that row count, and a snapshot exists for this bill. Any of these failing means the rows in
     * memory are used as they are.
     */
    private boolean isReadMoreEntryIds(DynamicObject obj) {
        if (obj.getDataEntityState().getEntryInfos() == null) {
            return false;
        }
        EntryInfo entryInfo = obj.getDataEntityState().getEntryInfos().get(getEntryKey());
        if (entryInfo == null) {
            return false;
        }
        if (entryInfo.getRowCount() == null || entryInfo.getPageSize() > entryInfo.getRowCount()) {
            return false;
        }
        if (!this.trackerContext.getDbService().existSnapshot(new Long[] {(Long)obj.getPkValue()})) {
            return false;
        }
        return true;
    }

    /**
     * Compares current ids with snapshot ids. For current {1,2} and snapshot {2,3}, 3 goes to the
     * delete list, 2 to the edit list and 1 to the add list. The result is returned in delete,
     * edit, add order: [3,2,1].
     */
    private List<Long> readOtherEntryIds() {
        Set<Long> entryIds = this.trackerOpContext.getOpController().readOtherEntryIds(this, trackerOpContext.getBillIds());
        Set<Long> snapshotEntryIds = this.trackerOpContext.getOpController().readSnapshotOtherEntryIds(this, trackerOpContext.getBillIds());
        CtAED<Long> aed = new CtAED<>();
        for (Long entryId : entryIds) {
            if (snapshotEntryIds.contains(entryId)) {
                aed.getEditList().add(new Tuple<>(entryId, entryId));
                continue;
            }
            aed.getAddList().add(entryId);
        }
        for (Long entryId : snapshotEntryIds) {
            if (entryIds.contains(entryId)) {
                continue;
            }
            aed.getDeleteList().add(entryId);
        }
        List<Long> allEntryIds = new ArrayList<>(aed.getDeleteList().size() + aed.getEditList().size() + aed.getAddList().size());
        allEntryIds.addAll(aed.getDeleteList());
        for (Tuple<Long, Long> tuple : aed.getEditList()) {
            allEntryIds.add(tuple.item1);
        }
        allEntryIds.addAll(aed.getAddList());
        return allEntryIds;
    }

    /**
     * Returns only the ids recorded in snapshots, with no comparison against current ids.
     */
    private List<Long> readHistoryEntryIds() {
        Set<Long> snapshotEntryIds = this.trackerOpContext.getOpController().readSnapshotOtherEntryIds(this, trackerOpContext.getBillIds());
        List<Long> allEntryIds = new ArrayList<>(snapshotEntryIds);
        return allEntryIds;
    }

}
