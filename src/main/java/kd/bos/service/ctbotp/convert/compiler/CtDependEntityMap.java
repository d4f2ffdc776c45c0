/*
 * Compiles how one dependent target entity (bill head, entry or sub-entry, given as a
 * pipe-separated path) gets its carried data during bill conversion. The constructor parses the
 * path. compileSourceEntity then works out the single source entry and sub-entry that feed the
 * fields. compileAnchorEntity picks the anchor mapping on the target side and, from it, the source
 * anchor entity and row-id getter. compileQFilter or compileBatchQFilter turn the anchor's source
 * rows into query filters, and they can only run after compileAnchorEntity, since buildSrcIdFilter
 * reads both the anchor map and the row-id getter it sets.
 */
package kd.bos.service.ctbotp.convert.compiler;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleBatchContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKeyBuilder;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;

/**
 * 依赖的目标实体映射关系：单据转换携带数据时，目标实体的数据可能需要依赖其他实体（锚点实体）的数据才能取到。
 */
public class CtDependEntityMap extends AbstractCtEntityMap {
    /**
     * Resource project name passed with each localized message key.
     */
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";
    /**
     * 目标依赖表名
     */
    private String targetEntity;
    /**
     * 当前识别到的目标依赖表，会携带数据的锚点目标表Key
     */
    private String targetAnchorEntityKey;
    /**
     * 当前识别到的目标依赖表，会携带数据的锚点目标表锚点Mapping实体对象，一般是关联表的映射关系表对象，但并非一定都是
     */
    private AbstractCtEntityMap targetAnchorEntityMap;
    /**
     * 当前识别到目标依赖表，通过锚点目标表锚点Mapping实体的正向映射，来自的源依赖表Key
     */
    private String sourceAnchorEntityKey;
    /**
     * 用于获取源锚点表行ID的值获取器
     */
    private CtGetSourceFieldValue srcAnchorRowIdGetter;

    /**
     * Set true at the start of compileSourceEntity and cleared on any conflict there; it stays
     * false until that method runs.
     */
    protected boolean compileSuccess = false;

    /**
     * Filled only when compileSourceEntity fails; the message uses targetEntity for both its name
     * and key placeholders.
     */
    protected String compileFailMessage;

    /**
     * Parses the path by '|': one part is the bill head and sets no keys, two parts set the entry
     * key from the second part, and three parts also set the sub-entry key from the third, e.g.
     * "bill|e1|s1" gives entry e1 and sub-entry s1. Any other part count throws.
     */
    public CtDependEntityMap(String targetEntity) {
        this.targetEntity = targetEntity;
        String[] targetEntityArr = targetEntity.split("\\|");
        if (targetEntityArr.length == 3) { // 子分录
            targetEntryKey = targetEntityArr[1];
            targetSubEntryKey = targetEntityArr[2];
        } else if (targetEntityArr.length == 2) { // 分录
            targetEntryKey = targetEntityArr[1];
        } else if (targetEntityArr.length == 1) { // 单据头
            return;
        } else {
            throw new KDBizException(ResManager.loadKDString("字段所属的实体类型，" + "不能通过单据转换携带数据下来", "DependEntityMap_0",
                BOS_MSERVICE_OPERATION));
        }
    }

    public String getTargetEntity() {
        return this.targetEntity;
    }

    /**
     * Joins the first two path parts, so "bill|e1|s1" yields "bill|e1"; the path needs at least
     * two parts.
     */
    public String getParentEntity() {
        String[] targetEntityArr = targetEntity.split("\\|");
        return targetEntityArr[0] + "|" + targetEntityArr[1];
    }

    public String getTargetAnchorEntityKey() {
        return targetAnchorEntityKey;
    }

    public AbstractCtEntityMap getTargetAnchorEntityMap() {
        return this.targetAnchorEntityMap;
    }

    public String getSourceAnchorEntityKey() {
        return sourceAnchorEntityKey;
    }

    public CtGetSourceFieldValue getSrcAnchorRowIdGetter() {
        return srcAnchorRowIdGetter;
    }

    public boolean isCompileSuccess() {
        return compileSuccess;
    }

    public String getCompileFailMessage() {
        return compileFailMessage;
    }

    /**
     * Scans the entity types of the mapped source fields, counting entries and sub-entries and
     * remembering the last of each. More than one of either fails, yet the keys are still set from
     * the last ones seen. A lone entry sets only sourceEntryKey. A sub-entry sets both keys,
     * taking the entry from its parent, and if an entry was also found it must be that parent or
     * compilation fails. Head-only fields leave both keys unset.
     */
    public boolean compileSourceEntity() {
        this.compileSuccess = true;
        int entryCount = 0;
        int subEntryCount = 0;
        EntryType entryType = null;
        SubEntryType subEntryType = null;
        for (EntityType entityType : this.sourceFields.keySet()) {
            if (entityType instanceof SubEntryType) {
                subEntryCount++;
                subEntryType = (SubEntryType)entityType;
            } else if (entityType instanceof EntryType) {
                entryCount++;
                entryType = (EntryType)entityType;
            }
        }

        if (entryCount > 1 || subEntryCount > 1) {
            this.compileFailMessage =
                String.format(ResManager.loadKDString("目标单“%1$s(%2$s)”的字段，来源于多个不同的单据体，映射关系过于复杂，系统无法正确携带数据。", "DependEntityMap_1",
                    BOS_MSERVICE_OPERATION), this.targetEntity, this.targetEntity);
            this.compileSuccess = false;
        }
        if (subEntryType == null && entryType != null) {
            this.sourceEntryKey = entryType.getName();
        } else if (subEntryType != null) {
            if (entryType == null) {
                this.sourceEntryKey = subEntryType.getParent().getName();
                this.sourceSubEntryKey = subEntryType.getName();
            } else if (subEntryType.getParent().getName().equals(entryType.getName())) {
                this.sourceEntryKey = entryType.getName();
                this.sourceSubEntryKey = subEntryType.getName();
            } else {
                this.compileSuccess = false;
                this.compileFailMessage = String
                    .format(
                        ResManager.loadKDString("目标单“%1$s(%2$s)”的数据来源实体%3$s、%4$s没有父子关系，无法同时携带数据下来。", "DependEntityMap_2",
                            BOS_MSERVICE_OPERATION),
                        this.targetEntity, this.targetEntity, entryType.getDisplayName(),
                        subEntryType.getDisplayName());
            }
        }
        return this.compileSuccess;
    }

    /**
     * The target anchor must be resolved first, because compileSourceAnchorEntity reads the anchor
     * map's source entry keys.
     */
    public void compileAnchorEntity(CtSingleRuleContext ruleContext, CtLinkEntityMap linkEntityMap,
        Map<String, CtDependEntityMap> otherEntityMap) {
        compileTargetAnchorEntity(ruleContext, linkEntityMap, otherEntityMap);
        compileSourceAnchorEntity(ruleContext);
    }

    /**
     * 设置锚点目标表锚点Mapping实体
     */
    private void compileTargetAnchorEntity(CtSingleRuleContext ruleContext, CtLinkEntityMap linkEntityMap,
        Map<String, CtDependEntityMap> otherEntityMap) {
        // Re-parses the path and sets the target keys again; parentType is the entity one level
        // above the target.
        String[] targetEntityArr = targetEntity.split("\\|");
        String parentType = "";
        if (targetEntityArr.length == 3) { // 子分录
            targetEntryKey = targetEntityArr[1];
            this.targetSubEntryKey = targetEntityArr[2];
            parentType = targetEntityArr[1];
        } else if (targetEntityArr.length == 2) { // 分录
            targetEntryKey = targetEntityArr[1];
            parentType = targetEntityArr[0];
        } else if (targetEntityArr.length == 1) { // 单据头
            // Bill-head fields anchor on the link map, keyed by the target bill number.
            targetAnchorEntityMap = linkEntityMap;
            targetAnchorEntityKey = ruleContext.getContext().getTargetEntityNumber();
            return;
        } else {
            throw new KDBizException(ResManager.loadKDString("字段所属的实体类型，" + "不能通过单据转换携带数据下来", "DependEntityMap_0",
                BOS_MSERVICE_OPERATION));
        }
        // Entries always anchor on the link map, using the first path part as the anchor key.
        if (targetEntityArr.length == 2) {
            targetAnchorEntityMap = linkEntityMap;
            targetAnchorEntityKey = parentType;
        } else {
            // A sub-entry prefers a dependent map already built for its parent entry; for
            // "bill|e1|s1" the lookup key is "billhead|e1|". Without one it falls back to the link
            // map, anchoring on e1 only when the link map targets that entry (case-insensitive),
            // otherwise on "billhead".
            String mapKey = String.format("billhead|%s|", parentType);
            targetAnchorEntityMap = otherEntityMap.get(mapKey);
            if (targetAnchorEntityMap != null) {
                targetAnchorEntityKey = parentType;
            } else {
                targetAnchorEntityMap = linkEntityMap;
                if (StringUtils.equalsIgnoreCase(linkEntityMap.getTargetEntryKey(), parentType)) {
                    targetAnchorEntityKey = parentType;
                } else {
                    targetAnchorEntityKey = "billhead";
                }
            }
        }
        // When this map's join source keys are found within the anchor's, every source field of
        // this map is also registered on the link map, not on the anchor.
        if (this.targetAnchorEntityMap.getJoinSourceEntityKeys().indexOf(getJoinSourceEntityKeys()) >= 0) {
            for (Map.Entry<String, CtSourceFieldVariable> entry : this.getAllSourceFields().entrySet()) {
                linkEntityMap.addSourceField(entry.getValue());
            }
        }
    }

    /**
     * 设置锚点源表锚点实体对象，并构造分组标识构建对象。
     */
    private void compileSourceAnchorEntity(CtSingleRuleContext ruleContext) {
        BillEntityType sourceMainType = ruleContext.getContext().getSourceMainType();
        String groupKey = "id";
        // Candidate source anchors: the source bill itself plus whichever source entry and
        // sub-entry the anchor map reads from.
        HashSet<String> srcAnchorEntityKeys = new HashSet<String>();
        srcAnchorEntityKeys.add(sourceMainType.getName());
        if (StringUtils.isNotBlank(targetAnchorEntityMap.getSourceEntryKey())) {
            srcAnchorEntityKeys.add(targetAnchorEntityMap.getSourceEntryKey());
        }
        if (StringUtils.isNotBlank(targetAnchorEntityMap.getSourceSubEntryKey())) {
            srcAnchorEntityKeys.add(targetAnchorEntityMap.getSourceSubEntryKey());
        }
        // Starts from this map's deepest source entity; groupKey is that entity's full id path,
        // e.g. "e1.s1.id", and stays "id" for head-only sources.
        EntityType sourceEntity = sourceMainType;
        if (StringUtils.isNotBlank(this.sourceSubEntryKey)) {
            sourceEntity = sourceMainType.getAllEntities().get(this.sourceSubEntryKey);
            groupKey = this.sourceEntryKey + "." + this.sourceSubEntryKey + ".id";
        } else if (StringUtils.isNotBlank(this.sourceEntryKey)) {
            sourceEntity = sourceMainType.getAllEntities().get(this.sourceEntryKey);
            groupKey = this.sourceEntryKey + ".id";
        }
        // Climbs parents until a candidate is reached, so a source sub-entry s1 under e1, with an
        // anchor reading e1, stops at e1; if the climb runs out, the bill head is used.
        while (sourceEntity != null && !srcAnchorEntityKeys.contains(sourceEntity.getName())) {
            sourceEntity = (EntityType)sourceEntity.getParent();
        }
        if (sourceEntity == null) {
            sourceEntity = sourceMainType;
        }
        this.sourceAnchorEntityKey = sourceEntity.getName();

        // The row-id getter reads "id" for the bill, otherwise "<entity>.id", e.g. "e1.id";
        // buildSrcIdFilter uses it both for the values and as the filter property.
        if (sourceEntity instanceof BillEntityType) {
            this.srcAnchorRowIdGetter = new CtGetSourceFieldValue(ruleContext, "id");
        } else {
            this.srcAnchorRowIdGetter = new CtGetSourceFieldValue(ruleContext, sourceEntity.getName() + ".id");
        }
        // Grouping uses this map's own entity id path, not the anchor's.
        CtSourceRowsGroupKeyBuilder groupKeyBuilder = new CtSourceRowsGroupKeyBuilder(ruleContext, groupKey);
        this.addSourceRowsGroupKeyBuilders(groupKeyBuilder);
    }

    /**
     * Adds a filter only when the anchor map has source rows; otherwise qFilters is left
     * unchanged.
     */
    public void compileQFilter() {
        QFilter qFilter = buildSrcIdFilter(this.targetAnchorEntityMap.getSourceRows());
        if (qFilter != null) {
            this.qFilters.add(qFilter);
        }
    }

    public QFilter[] compileBatchQFilter(CtSingleBatchContext batchContext) {
        List<DynamicObject> sourceRows = null;
        // With the link map as anchor, rows come from the batch's group root; for any other
        // anchor, the batch context looks up that anchor's rows.
        if (this.targetAnchorEntityMap instanceof CtLinkEntityMap) {
            sourceRows = batchContext.getSourceRowsGroupRoot().getSourceRows();
        } else {
            sourceRows = batchContext.getDependEntitySourceRows(this.targetAnchorEntityMap);
        }
        QFilter qFilter = buildSrcIdFilter(sourceRows);
        // No anchor rows gives an empty array rather than null.
        if (qFilter == null) {
            return new QFilter[0];
        }

        return new QFilter[] {qFilter};
    }

    /**
     * Collects the anchor row ids and bill ids of the given rows into sets, so duplicates
     * collapse, and limits this map's source query to them. Returns null for null or empty rows.
     */
    private QFilter buildSrcIdFilter(List<DynamicObject> sourceRows) {
        if (sourceRows == null || sourceRows.isEmpty()) {
            return null;
        }
        Set<Object> srcBillIds = new HashSet<Object>(sourceRows.size());
        Set<Object> srcAnchorEntryIds = new HashSet<Object>(sourceRows.size());

        String srcAnchorEntityPKPropName = srcAnchorRowIdGetter.getFullPropName();
        Map<String, DynamicProperty> srcFldPropertys = targetAnchorEntityMap.getSrcFldPropertys();
        for (DynamicObject sourceRow : sourceRows) {
            // Reads the anchor row id using the anchor map's property metadata; the value is cast
            // to Long.
            Long entryId = (Long)srcAnchorRowIdGetter.getValue(targetAnchorEntityMap.baseDataPropInfoMap,
                srcFldPropertys, sourceRow);
            srcAnchorEntryIds.add(entryId);

            Object billId = sourceRow.get("id");
            srcBillIds.add(billId);
        }
        QFilter qFilter = new QFilter(srcAnchorEntityPKPropName, "in", srcAnchorEntryIds);
        // When the anchor is an entry its PK property differs from "id", so the bill ids are added
        // as a second condition.
        if (!"id".equals(srcAnchorEntityPKPropName)) {
            qFilter.and(new QFilter("id", "in", srcBillIds));
        }
        // Requires a non-zero PK on this map's deepest source sub-entry or entry, which excludes
        // bill rows that have no such row.
        if (StringUtils.isNotBlank(this.getSourceSubEntryKey())) {
            qFilter.and(new QFilter(getSourceSubEntryPKFullName(), "!=", 0L));
        } else if (StringUtils.isNotBlank(this.getSourceEntryKey())) {
            qFilter.and(new QFilter(getSourceEntryPKFullName(), "!=", 0L));
        }
        return qFilter;
    }
}
