/*
 * Compiles one cross-tenant conversion rule, taken from a CtSingleRuleContext, into the runtime
 * pieces that drive the conversion. These are condition compilers, a link entity map, dependent
 * entity maps keyed by joined target entity keys, and attachment panel maps keyed by target panel
 * key. compileRunCondition compiles the rule-level condition. compilePolicys runs the link, main
 * org, bill type, attachment, field map, filter and group steps in a fixed order, and each later
 * step reads or extends the linkEntityMap built by the first. Configuration that names a missing
 * source entity or field raises KDBizException with the rule name in the message.
 */
package kd.bos.service.ctbotp.convert.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.CtAttachmentPanelMapItem;
import kd.bos.entity.ctbotp.CtCRCondition;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtGroupByMode;
import kd.bos.entity.ctbotp.CtGroupByPolicy;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeBuildRowConditionEventArgs;
import kd.bos.entity.ctbotp.runtime.CtAttachmentPanelMap;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetConstValue;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKeyBuilder;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSAccountId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSBillId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSLinkEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSLinkTableId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSTableId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingSTenantCode;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTAccountId;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTLinkEntityKey;
import kd.bos.service.ctbotp.convert.mapping.CtMappingTTenantCode;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;
import kd.bos.service.ctbotp.convert.var.ICtVariableMode;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/**
 * Getters return the fields themselves, not copies. Values such as linkEntityMap and
 * ruleCondCompiler stay null until compilePolicys or compileRunCondition has run.
 */
public class CtConvertRuleCompiler {

    /**
     * Resource project name passed to ResManager.loadKDString when the localized error messages
     * below are built.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
    private CtSingleRuleContext ruleContext;
    private CtConvertRuleElement rule;
    private CtCRConditionCompiler ruleCondCompiler;
    /**
     * Holds the compiler from the latest compileRowCondition call. compileFilterPolicy reads it
     * right after each call, so the call and the read must stay together.
     */
    private CtCRConditionCompiler dataFilterCompiler;
    private List<CtCRConditionCompiler> dataFilterCompilers;
    /**
     * Set by compileFieldMapItem when a mapping's target field type is a MainOrgProp; with several
     * such mappings, the last one wins.
     */
    private ICtMappingField mappingMainOrg;
    /**
     * Set by compileFieldMapItem when a mapping's target field type is a BillTypeProp; with
     * several such mappings, the last one wins.
     */
    private ICtMappingField mappingBillType;
    private CtLinkEntityMap linkEntityMap;
    private List<CtLinkEntityMap> muliLinkEntityMaps;
    /**
     * While field mappings are routed, this is keyed by each mapping's joined target entity keys.
     * compileDependEntityMaps then clears and refills it, and head-level groups get a numeric
     * suffix on their key.
     */
    private Map<String, CtDependEntityMap> dependEntityMaps = new HashMap<>();
    /**
     * Keyed by target attachment panel key, so two items with the same target panel leave only the
     * last one.
     */
    private Map<String, CtAttachmentPanelMap> attachmentPanelMaps = new HashMap<>();

    /**
     * Only keeps the context and its rule; nothing is compiled until compileRunCondition or
     * compilePolicys is called.
     */
    public CtConvertRuleCompiler(CtSingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
        this.rule = ruleContext.getRule();
    }

    public CtCRConditionCompiler getRuleCondCompiler() {
        return ruleCondCompiler;
    }

    public List<CtCRConditionCompiler> getDataFilterCompilers() {
        return dataFilterCompilers;
    }

    public void setDataFilterCompilers(List<CtCRConditionCompiler> dataFilterCompilers) {
        this.dataFilterCompilers = dataFilterCompilers;
    }

    public ICtMappingField getMappingMainOrg() {
        return mappingMainOrg;
    }

    public ICtMappingField getMappingBillType() {
        return mappingBillType;
    }

    public CtLinkEntityMap getLinkEntityMap() {
        return linkEntityMap;
    }

    public Map<String, CtDependEntityMap> getDependEntityMaps() {
        return dependEntityMaps;
    }

    public Map<String, CtAttachmentPanelMap> getAttachmentPanelMaps() {
        return attachmentPanelMaps;
    }

    public List<CtLinkEntityMap> getMuliLinkEntityMaps() {
        return muliLinkEntityMaps;
    }

    public void setMuliLinkEntityMaps(List<CtLinkEntityMap> muliLinkEntityMaps) {
        this.muliLinkEntityMaps = muliLinkEntityMaps;
    }
 
    /**
     * Each call builds a fresh compiler for the rule-level condition and replaces the one returned
     * by getRuleCondCompiler.
     */
    public CtCRConditionCompiler compileRunCondition() {
        CtCRCondition condition = rule.getCtCRCondition();
        ruleCondCompiler = new CtCRConditionCompiler(condition);
        ruleCondCompiler.compile(ruleContext);
        return ruleCondCompiler;
    }

    /**
     * Compiles one data filter condition together with any custom filters held in the event
     * arguments. The result is stored in dataFilterCompiler and also returned. The arguments carry
     * the selected rows from the rule context. When isIgnoreRuleFilterPolicy is true, the passed
     * condition is dropped and only the custom filters, expression and description are compiled.
     */
    public CtCRConditionCompiler compileRowCondition(CtCRCondition crCondition) {
        CtCRCondition condition = crCondition;
        //使用转单跟踪提供的事件参数对象，传递单据转换内部数据过滤条件对象
        CtBeforeBuildRowConditionEventArgs eventArgs = new CtBeforeBuildRowConditionEventArgs();
        eventArgs.setSelectedRows(ruleContext.getSelectedRows());
        dataFilterCompiler = null;
        if (eventArgs.isIgnoreRuleFilterPolicy()) {
            dataFilterCompiler = new CtCRConditionCompiler(eventArgs.getCustQFilters(), eventArgs.getCustFilterExpression(), eventArgs.getCustFilterDesc());
        } else {
            dataFilterCompiler = new CtCRConditionCompiler(
                    condition,
                    eventArgs.getCustQFilters(),
                    eventArgs.getCustFilterExpression(),
                    eventArgs.getCustFilterDesc()
            );
        }
        dataFilterCompiler.compile(ruleContext);
        return dataFilterCompiler;
    }

    /**
     * Order matters: the link step creates linkEntityMap, and the main org, bill type, field map,
     * filter and group steps all read or extend it. The group step also relies on the entry keys
     * set by the link step.
     */
    public void compilePolicys() {
        this.compileLinkEntryPolicy();
        this.compileMainOrgMapPolicy();
        this.compileBillTypeMapPolicy();
        this.compileAttachmentPanelMapPolicy();
        this.compileFieldMapPolicy();
        this.compileFilterPolicy();
        this.compileGroupPolicy();
    }

    /**
     * Replaces linkEntityMap with a fresh one, so running compilePolicys again discards earlier
     * link mappings. The main link entity must be resolved before compileLinkSet, which reads its
     * source link entity key.
     */
    private void compileLinkEntryPolicy() {
        this.linkEntityMap = new CtLinkEntityMap();
        this.compileMainLinkEntity();
        this.compileLinkSet();
    }

    private void compileMuliLinkEntryPolicy() {
        this.muliLinkEntityMaps = new ArrayList<>();
        this.compileMainLinkEntity();
        this.compileLinkSet();
    }

    private void compileMainOrgMapPolicy() {
        // Picks how the source main organization is read for each row. With no main org key, or a
        // key that names no property, a constant reader yielding 0L is used. Otherwise a field
        // reader is used, and its source field variables are registered on linkEntityMap so the
        // field is loaded with the source rows.
        String mainOrgKey = ruleContext.getContext().getSourceMainType().getMainOrg();
        IDataEntityProperty mainOrgProp = StringUtils.isBlank(mainOrgKey) ? null : ruleContext.getContext().getSourceMainType().findProperty(mainOrgKey);
        if (mainOrgProp == null) {
            ICtGetValueMode reader = new CtGetConstValue(0L);
            linkEntityMap.setSrcMainOrgReader(reader);
        } else {
            ICtGetValueMode reader = new CtGetSourceFieldValue(ruleContext, mainOrgProp.getName());
            linkEntityMap.setSrcMainOrgReader(reader);
            for (ICtVariableMode var : reader.getVars()) {
                if (var instanceof CtSourceFieldVariable) linkEntityMap.addSourceField((CtSourceFieldVariable) var);
            }
        }
    }

    /***
     * 编译单据类型映射
     */
    private void compileBillTypeMapPolicy() {
        // Same pattern as the main org step: a constant 0L reader when the source type has no bill
        // type property, otherwise a field reader whose source field variables are added to
        // linkEntityMap.
        String billTypeKey = ruleContext.getContext().getSourceMainType().getBillType();
        IDataEntityProperty billTypeProp = StringUtils.isBlank(billTypeKey) ? null : ruleContext.getContext().getSourceMainType().findProperty(billTypeKey);
        if (billTypeProp == null) {
            ICtGetValueMode reader = new CtGetConstValue(0L);
            linkEntityMap.setSrcBillTypeReader(reader);
        } else {
            ICtGetValueMode reader = new CtGetSourceFieldValue(ruleContext, billTypeProp.getName());
            linkEntityMap.setSrcBillTypeReader(reader);
            for (ICtVariableMode var : reader.getVars()) {
                if (var instanceof CtSourceFieldVariable) {
                    linkEntityMap.addSourceField((CtSourceFieldVariable) var);
                }
            }
        }
    }

    /***
     * 编译附件面板映射
     */
    private void compileAttachmentPanelMapPolicy() {
        List<CtAttachmentPanelMapItem> mapItems = rule.getCtAttachmentPanelMapPolicy().getItems();
        // An empty item list returns early and keeps the existing map; otherwise a new map
        // replaces it before the items are added.
        if (mapItems.isEmpty()) return;
        attachmentPanelMaps = new HashMap<>();
        for (CtAttachmentPanelMapItem attachmentMapItem : mapItems) {
            compileAttachmentPanelMapItem(attachmentMapItem);
        }
    }

    /***
     * 编译附件面板映射
     */
    private void compileAttachmentPanelMapItem(CtAttachmentPanelMapItem attachmentMapItem) {
        String sourceEntityNumber = ruleContext.getContext().getSourceEntityNumber();
        String targetEntityNumber = ruleContext.getContext().getTargetEntityNumber();
        // Each map records both entity numbers from the push context, plus the source panel,
        // target panel and merge type of one item.
        CtAttachmentPanelMap attachMap = new CtAttachmentPanelMap(sourceEntityNumber, targetEntityNumber);
        attachMap.setSourceAttachmentPanelKey(attachmentMapItem.getSourceAttachmentPanel());
        attachMap.setTargetAttachmentPanelKey(attachmentMapItem.getTargetAttachmentPanel());
        attachMap.setAttachmentPanelMergeType(attachmentMapItem.getAttachmentPanelMergeType());
        attachmentPanelMaps.put(attachmentMapItem.getTargetAttachmentPanel(), attachMap);
    }


    /***
     * 编译字段映射集合
     */
    private void compileFieldMapPolicy() {
        for (CtFieldMapItem fieldMapItem : rule.getCtFieldMapPolicy().getCtFieldMapItems()) {
            compileFieldMapItem(fieldMapItem);
        }
        // Dependent maps can be regrouped only after every field mapping has been routed, so this
        // runs after the loop.
        this.compileDependEntityMaps();
    }

    /***
     * 编译字段映射
     * @param fieldMapItem 字段映射对象
     */
    private void compileFieldMapItem(CtFieldMapItem fieldMapItem) {
        ICtMappingField mappingField = ICtMappingField.create(ruleContext, fieldMapItem);
        // When create yields null, the item is skipped without error.
        if (mappingField == null) return;
        //通过目标实体属性反推字段类型
        Object fieldClassType = TypesContainer.createInstance(fieldMapItem.getTargetFieldType());
        if (fieldClassType instanceof MainOrgProp) {
            this.mappingMainOrg = mappingField;
        } else if (fieldClassType instanceof BillTypeProp) {
            this.mappingBillType = mappingField;
        }

        String joinTargetEntityKeys = mappingField.getJoinTargetEntityKeys();
        String joinSourceEntityKeys = mappingField.getJoinSourceEntityKeys();
        // A mapping whose joined target and source keys are both string prefixes of the link
        // entity's keys lies on the link path and joins linkEntityMap. For example, with link
        // target keys "bill|entry", a field at "bill" passes, while one at "bill|entry2" does not.
        // Any other mapping goes to a dependent map stored under its joined target keys, which is
        // created on first use.
        if (linkEntityMap.getJoinTargetEntityKeys().startsWith(joinTargetEntityKeys)
                && linkEntityMap.getJoinSourceEntityKeys().startsWith(joinSourceEntityKeys)) {
            linkEntityMap.addMappingField(mappingField);
        } else {
            CtDependEntityMap dependEntityMap = dependEntityMaps.get(joinTargetEntityKeys);
            if (dependEntityMap == null) {
                dependEntityMap = createDependEntityMap(mappingField);
                dependEntityMaps.put(joinTargetEntityKeys, dependEntityMap);
            } else {
                dependEntityMap.addMappingField(mappingField);
            }
        }
    }

    /***
     * 编译数据过滤集合
     *    1、 获取源数据过滤类
     *    2、编译源数据过滤
     */
    private void compileFilterPolicy() {
        // Compiles each enabled filter condition through compileRowCondition, then its sub
        // conditions. Every variable it uses is added to linkEntityMap as a source field so those
        // fields are read. Disabled conditions are skipped.
        List<CtCRCondition> conditionList = rule.getCtFilterPolicy().getConditionList();
        dataFilterCompilers = new ArrayList<>(conditionList.size());
        for (CtCRCondition condition : conditionList) {
            if (condition.isEnabled()) {
                compileRowCondition(condition);
                dataFilterCompiler.compileSubCondition(ruleContext);
                for (ICtVariableMode var : dataFilterCompiler.getVars()) {
                    linkEntityMap.addSourceField((CtSourceFieldVariable) var);
                }
                dataFilterCompilers.add(dataFilterCompiler);
            }
        }
        // When no condition is enabled, an empty CtCRCondition is compiled the same way, so
        // dataFilterCompilers ends with at least one compiler. For example, two disabled
        // conditions still yield a list of size one.
        if (dataFilterCompilers.size() == 0) {
            CtCRCondition crcondition = new CtCRCondition();
            compileRowCondition(crcondition);
            dataFilterCompiler.compileSubCondition(ruleContext);
            for (ICtVariableMode var : dataFilterCompiler.getVars()) {
                linkEntityMap.addSourceField((CtSourceFieldVariable) var);
            }
            dataFilterCompilers.add(dataFilterCompiler);
        }
    }

    /***
     * 编译分录行合单策略
     */
    private void compileGroupPolicy() {
        // Builds one group key per level. The head builder is always added; the entry and sub
        // entry builders are added only when their keys are not blank, and they are appended to
        // linkEntityMap in head, entry, sub entry order.
        CtGroupByPolicy policy = rule.getCtGroupByPolicy();
        String groupKey1 = compileGroupHead(policy);
        String groupKey2 = compileGroupEntry(policy);
        String groupKey3 = compileGroupSubEntry(policy);
        try {
            CtSourceRowsGroupKeyBuilder headGroupBuilder = new CtSourceRowsGroupKeyBuilder(ruleContext, groupKey1);
            linkEntityMap.addSourceRowsGroupKeyBuilders(headGroupBuilder);
            if (StringUtils.isNotBlank(groupKey2)) {
                CtSourceRowsGroupKeyBuilder entryGroupBuilder = new CtSourceRowsGroupKeyBuilder(ruleContext, groupKey2);
                linkEntityMap.addSourceRowsGroupKeyBuilders(entryGroupBuilder);
            }
            if (StringUtils.isNotBlank(groupKey3)) {
                CtSourceRowsGroupKeyBuilder subEntryGroupBuilder = new CtSourceRowsGroupKeyBuilder(ruleContext, groupKey3);
                linkEntityMap.addSourceRowsGroupKeyBuilders(subEntryGroupBuilder);
            }
        } catch (KDBizException exp) {
            // A missing-field error from a builder is rethrown as a new message naming the rule
            // and the second argument of the original exception. Any other KDBizException is
            // rethrown unchanged.
            if (exp.getErrorCode().getCode().equals("bos.fieldNotExist")) {
                //转换规则配置分单依据字段[%2$s],在源单上不存在，请修改转换规则
                String errMessage = String.format(ResManager.loadKDString("转换规则[%1$s]配置有误：分单策略/单据体行合并策略的分单依据字段/合并依据字段[%2$s]，在源单上已不存在，请修改转换规则",
                        "ConvertRuleCompiler_6", BOS_MSERVICE_BOTP, new Object[0]), ruleContext.getRule().getName(), exp.getArgs()[1]);
                throw new KDBizException(errMessage);
            }
            throw exp;
        }
    }


    private String compileGroupHead(CtGroupByPolicy policy) {
        String groupKey1 = "id";
        if (policy.getGroupByMode() == CtGroupByMode.GroupByField) {
            if (StringUtils.isNotBlank(policy.getGroupByField())) {
                groupKey1 = policy.getGroupByField();
            }
        } else if (policy.getGroupByMode() == CtGroupByMode.AllInOne) {
            groupKey1 = "@all";
        }
        return groupKey1;
    }

    private String compileGroupEntry(CtGroupByPolicy policy) {
        // With no target entry key, the result stays empty and compileGroupPolicy adds no entry
        // builder. Otherwise the default is "@all". OneToOne uses the source primary key chosen
        // below, and GroupByField uses field 2 or falls back to that same key when field 2 is
        // blank.
        String groupKey2 = "";
        if (StringUtils.isNotBlank(linkEntityMap.targetEntryKey)) {
            groupKey2 = "@all";

            // When the target entry is the target link entity, the key is the PK of whichever
            // source level is the source link entity. For example, a link on the source sub entry
            // gives the sub entry PK full name. Otherwise the source entry PK is used when a
            // source entry exists, and "id" when it does not.
            boolean isLinkEntity = StringUtils.equalsIgnoreCase(linkEntityMap.getTargetEntryKey(), linkEntityMap.getTargetLinkEntityKey());
            String sourceEntryPKField = "id";

            if (isLinkEntity) {
                if (StringUtils.equals(linkEntityMap.getSourceLinkEntityKey(), linkEntityMap.getSourceEntryKey())) {
                    sourceEntryPKField = linkEntityMap.getSourceEntryPKFullName();
                } else if (StringUtils.equals(linkEntityMap.getSourceLinkEntityKey(), linkEntityMap.getSourceSubEntryKey())) {
                    sourceEntryPKField = linkEntityMap.getSourceSubEntryPKFullName();
                }
            } else if (StringUtils.isNotBlank(linkEntityMap.sourceEntryKey)) {
                sourceEntryPKField = linkEntityMap.getSourceEntryPKFullName();
            }

            if (policy.getCtGroupByMode2() == CtGroupByMode.OneToOne) {
                groupKey2 = sourceEntryPKField;
            } else if (policy.getCtGroupByMode2() == CtGroupByMode.GroupByField) {
                groupKey2 = policy.getGroupByField2();
                if (StringUtils.isBlank(groupKey2)) groupKey2 = sourceEntryPKField;
            }
        }
        return groupKey2;
    }

    private String compileGroupSubEntry(CtGroupByPolicy policy) {
        // Sub entry counterpart of compileGroupEntry. The result is empty when there is no target
        // sub entry. The primary key falls back from the source sub entry PK to the source entry
        // PK to "id", and mode 3 chooses the same way as the entry level.
        String groupKey3 = "";
        if (StringUtils.isNotBlank(linkEntityMap.targetSubEntryKey)) {
            groupKey3 = "@all";
            String sourceSubEntryPKField = "id";
            if (StringUtils.isNotBlank(linkEntityMap.sourceSubEntryKey)) {
                sourceSubEntryPKField = linkEntityMap.getSourceSubEntryPKFullName();
            } else if (StringUtils.isNotBlank(linkEntityMap.sourceEntryKey)) {
                sourceSubEntryPKField = linkEntityMap.getSourceEntryPKFullName();
            }

            if (policy.getCtGroupByMode3() == CtGroupByMode.OneToOne) {
                groupKey3 = sourceSubEntryPKField;
            } else if (policy.getCtGroupByMode3() == CtGroupByMode.GroupByField) {
                groupKey3 = policy.getGroupByField3();
                if (StringUtils.isBlank(groupKey3)) groupKey3 = sourceSubEntryPKField;
            }
        }
        return groupKey3;
    }

    /**
     * 编译从实体间映射
     */
    private void compileDependEntityMaps() {

        CtDependEntityMap headMap = null;
        Map<String, CtDependEntityMap> entryMaps = new HashMap<>();
        Map<String, CtDependEntityMap> subEntryMaps = new HashMap<>();

        // Sorts dependent maps by the depth of their "|"-separated target entity: three parts is a
        // sub entry, two parts is an entry, and one part is the head.
        for (Map.Entry<String, CtDependEntityMap> entry : this.dependEntityMaps.entrySet()) {
            CtDependEntityMap entityMap = entry.getValue();
            String entityType = entityMap.getTargetEntity();
            String[] targetEntityArr = entityType.split("\\|");
            if (targetEntityArr.length == 3) {
                subEntryMaps.put(entityType, entityMap);
                continue;
            } else if (targetEntityArr.length == 2) {
                entryMaps.put(entityType, entityMap);
                continue;
            } else if (targetEntityArr.length == 1) {
                headMap = entityMap;
                continue;
            }
        }
        // Sub entry maps are compiled and take over matching entry fields before the map is
        // cleared, so those fields end up only under the sub entry map.
        for (Map.Entry<String, CtDependEntityMap> entry : subEntryMaps.entrySet()) {
            CtDependEntityMap subEntryMap = entry.getValue();
            this.mergeEntryDependEntityMap(subEntryMap, entryMaps);
        }
        // Rebuilt in this order: sub entry maps, then entry maps that still hold target fields,
        // then head groups. Entry maps emptied by the merge are dropped, and the head map itself
        // is not put back.
        this.dependEntityMaps.clear();

        for (Map.Entry<String, CtDependEntityMap> entry : subEntryMaps.entrySet()) {
            this.dependEntityMaps.put(entry.getValue().getJoinTargetEntityKeys(), entry.getValue());
        }

        for (Map.Entry<String, CtDependEntityMap> entry : entryMaps.entrySet()) {
            CtDependEntityMap entityMap = entry.getValue();
            // Looked up by the entry map's target entity, the same key used for it in entryMaps.
            List<ICtMappingField> targetFields = entityMap.getTargetFields().get(entry.getKey());
            if (targetFields.isEmpty()) {
                continue;
            }
            this.compileDependSourceEntity(entityMap);
            this.dependEntityMaps.put(entityMap.getJoinTargetEntityKeys(), entityMap);
        }

        //稍晚再执行
        this.mergeHeadDependEntityMap(headMap);
        for (CtDependEntityMap entityMap : this.dependEntityMaps.values()) {
            entityMap.compileAnchorEntity(ruleContext, this.linkEntityMap, this.dependEntityMaps);
        }
    }

    /**
     * 合并分录映射下的子分录映射
     */
    private void mergeEntryDependEntityMap(CtDependEntityMap subEntryMap, Map<String, CtDependEntityMap> entryMaps) {
        // Compiles the sub entry map's source entity first, so bad configuration throws before any
        // merge. The entry map is then found by the sub entry's parent entity. Entry fields whose
        // joined source keys equal the sub entry's, ignoring case, move to the sub entry map. The
        // loop iterates a copy so those fields can be removed from the entry list during it.
        this.compileDependSourceEntity(subEntryMap);
        String joinSourceEntityKey = subEntryMap.getJoinSourceEntityKeys();
        String entryType = subEntryMap.getParentEntity();
        CtDependEntityMap entryMap = entryMaps.get(entryType);
        if (entryMap != null) {
            List<ICtMappingField> targetFields = entryMap.getTargetFields().get(entryType);
            List<ICtMappingField> list = new ArrayList<>();
            list.addAll(targetFields);
            for (ICtMappingField mappingField : list) {
                if (joinSourceEntityKey.equalsIgnoreCase(mappingField.getJoinSourceEntityKeys())) {
                    subEntryMap.addMappingField(mappingField);
                    targetFields.remove(mappingField);
                }
            }
        }
    }

    /**
     * 将源映射相同的分录合并
     */
    private void mergeHeadDependEntityMap(CtDependEntityMap targetHeadEntityMap) {
        if (targetHeadEntityMap == null) return;

        // Existing dependent maps are grouped by joined source keys, so head fields with the same
        // source path can join them.
        Map<String, List<CtDependEntityMap>> srcEntityMaps = new HashMap<>();
        for (CtDependEntityMap entityMap : this.dependEntityMaps.values()) {
            String joinSourceEntityKeys = entityMap.getJoinSourceEntityKeys();
            if (!srcEntityMaps.containsKey(joinSourceEntityKeys)) {
                srcEntityMaps.put(joinSourceEntityKeys, new ArrayList<CtDependEntityMap>());
            }
            srcEntityMaps.get(joinSourceEntityKeys).add(entityMap);
        }

        Map<String, List<ICtMappingField>> fieldGroups = new HashMap<>();
        // Only the first target field list of the head map is read.
        List<ICtMappingField> fields = targetHeadEntityMap.getTargetFields().entrySet().iterator().next().getValue();
        for (ICtMappingField mappingField : fields) {
            String sourceEntityKeys = mappingField.getJoinSourceEntityKeys();
            if (!fieldGroups.containsKey(sourceEntityKeys)) {
                fieldGroups.put(sourceEntityKeys, new ArrayList<ICtMappingField>());
            }
            fieldGroups.get(sourceEntityKeys).add(mappingField);
        }

        Map<String, CtDependEntityMap> newEntityMaps = new HashMap<>();
        // Each group of head fields with the same source keys is appended to the first existing
        // dependent map that has those keys. If there is no such map, a new map for the push
        // target entity number is created to hold the group.
        for (Map.Entry<String, List<ICtMappingField>> entry : fieldGroups.entrySet()) {
            String sourceEntityKeys = entry.getKey();
            List<ICtMappingField> mappingFields = entry.getValue();
            List<CtDependEntityMap> dependEntityMapList = srcEntityMaps.get(sourceEntityKeys);
            CtDependEntityMap dependEntityMap = newEntityMaps.get(sourceEntityKeys);
            if (dependEntityMapList != null && !dependEntityMapList.isEmpty()) {
                dependEntityMapList.get(0).addMappingFields(mappingFields);
            } else if (dependEntityMap != null) {
                dependEntityMap.addMappingFields(mappingFields);
            } else {
                CtDependEntityMap entityMap = new CtDependEntityMap(this.ruleContext.getContext().getCtPushArgs().getTargetEntityNumber());
                entityMap.addMappingFields(mappingFields);
                newEntityMaps.put(sourceEntityKeys, entityMap);
            }
        }
        // New maps are stored under their joined target keys plus a counter starting at 1. For
        // example, two new maps with the same joined key K are stored as K1 and K2, so neither
        // replaces the other.
        int index = 1;
        for (Map.Entry<String, CtDependEntityMap> entry : newEntityMaps.entrySet()) {
            CtDependEntityMap entityMap = entry.getValue();
            String joinTargetEntityKeys = entityMap.getJoinTargetEntityKeys() + String.valueOf(index);
            this.dependEntityMaps.put(joinTargetEntityKeys, entityMap);
            index++;
        }

    }


    /**
     * Compiles the map's source entity and throws KDBizException with the rule name and the map's
     * failure message when compilation does not succeed.
     */
    private void compileDependSourceEntity(CtDependEntityMap entityMap) {
        entityMap.compileSourceEntity();
        if (!entityMap.isCompileSuccess()) {
            //转换规则-[%1$s]配置不合理：%2$s
            String errMessage = String.format(ResManager.loadKDString("转换规则-[%1$s]配置不合理：%2$s", "ConvertRuleCompiler_3", BOS_MSERVICE_BOTP, new Object[0]),
                    rule.getName(), entityMap.getCompileFailMessage());
            throw new KDBizException(errMessage);
        }
    }

    private CtDependEntityMap createDependEntityMap(ICtMappingField mappingField) {
        // The map's target entity is the mapping's joined target keys, the same string used as its
        // key in dependEntityMaps, which compileDependEntityMaps later splits on "|".
        String targetEntity = mappingField.getJoinTargetEntityKeys();
        CtDependEntityMap entityMap = new CtDependEntityMap(targetEntity);
        entityMap.addMappingField(mappingField);
        return entityMap;
    }

    /***
     * 编译主关联实体映射
     * 若锁定实体为空，默认从单据头数据开始推式
     */
    private void compileMainLinkEntity() {
        // Starts from the source head. A non-blank source entry key in the link policy selects
        // that entity from all source entities, and an unknown key raises KDBizException.
        BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
        EntityType srcEntity = srcMainType;
        if (StringUtils.isNotBlank(rule.getCtLinkEntityPolicy().getSourceEntryKey())) {
            srcEntity = (EntityType) srcMainType.getAllEntities().get(rule.getCtLinkEntityPolicy().getSourceEntryKey());
            if (srcEntity == null) {
                String errMessage = String.format(ResManager.loadKDString("转换规则-[%1$s]配置不合理：在源单上，找不到关联主实体%2$s",
                        "ConvertRuleCompiler_4", BOS_MSERVICE_BOTP, new Object[0]),
                        rule.getName(), rule.getCtLinkEntityPolicy().getSourceEntryKey());
                throw new KDBizException(errMessage);
            }
        }
        linkEntityMap.setSourceLinkEntityKey(srcEntity.getName());

        // A sub entry link entity sets its parent as the entry and itself as the sub entry. An
        // entry link entity sets itself as the entry and takes the sub entry from the policy when
        // one is configured. A head link entity leaves both unset.
        if (srcEntity instanceof SubEntryType) {
            linkEntityMap.setSourceEntryKey(((SubEntryType) srcEntity).getParent().getName());
            linkEntityMap.setSourceSubEntryKey(srcEntity.getName());
        } else if (srcEntity instanceof EntryType) {
            linkEntityMap.setSourceEntryKey(srcEntity.getName());
            if (StringUtils.isNotBlank(rule.getCtLinkEntityPolicy().getSourceSubEntryKey())) {
                linkEntityMap.setSourceSubEntryKey(rule.getCtLinkEntityPolicy().getSourceSubEntryKey());
            }
        }

        linkEntityMap.setTargetLinkEntityKey(rule.getCtLinkEntityPolicy().getTargetEntryKey());
        // Target entity keys are "|"-separated. Three parts set the entry from [1] and the sub
        // entry from [2]; two parts set the entry from [1] with an optional sub entry from the
        // policy; one part sets neither. For example, "bill|entry|sub" gives entry "entry" and sub
        // entry "sub".
        String[] tgtEntitys = rule.getCtLinkEntityPolicy().getTargetEntityKeys().split("\\|");

        if (tgtEntitys.length == 3) {
            linkEntityMap.setTargetSubEntryKey(tgtEntitys[2]);
            linkEntityMap.setTargetEntryKey(tgtEntitys[1]);
        } else if (tgtEntitys.length == 2) {
            linkEntityMap.setTargetEntryKey(tgtEntitys[1]);
            if (StringUtils.isNotBlank(rule.getCtLinkEntityPolicy().getTargetSubEntryKey())) {
                linkEntityMap.setTargetSubEntryKey(rule.getCtLinkEntityPolicy().getTargetSubEntryKey());
            }
        }
    }

    /***
     * 创建跟踪信息映射字段对象，并添加到映射集合中
     */
    private void compileLinkSet() {
        // Loads table definitions for the source link entity and for the source head, using the
        // entity number as both bill and entity key. Their table ids feed the sLkTableId and
        // sTableId mappings below.
        TableDefine linkTableDefine = CtConvertMetaServiceHelper.loadTableDefine(rule.getSourceEntityNumber(), this.linkEntityMap.getSourceLinkEntityKey());
        TableDefine tableDefine = CtConvertMetaServiceHelper.loadTableDefine(rule.getSourceEntityNumber(), rule.getSourceEntityNumber());

        // Each tracking field is a CtDataEntityField with matching names, paired with a mapping
        // that carries a value from the rule, the link map or the table definitions: tenants, data
        // centers, link entity keys, table ids and entity numbers.
        CtDataEntityField sTenantCode = new CtDataEntityField("sTenantCode", "sTenantCode");
        CtMappingSTenantCode mappingSTenantCode = new CtMappingSTenantCode(sTenantCode, rule.getSourceTenant());
        linkEntityMap.addMappingField(mappingSTenantCode);

        CtDataEntityField tTenantCode = new CtDataEntityField("tTenantCode", "tTenantCode");
        CtMappingTTenantCode mappingTTenantCode = new CtMappingTTenantCode(tTenantCode, rule.getTargetTenant());
        linkEntityMap.addMappingField(mappingTTenantCode);

        CtDataEntityField sAccountId = new CtDataEntityField("sAccountId", "sAccountId");
        CtMappingSAccountId mappingSAccountId = new CtMappingSAccountId(sAccountId, rule.getSourceDataCenter());
        linkEntityMap.addMappingField(mappingSAccountId);

        CtDataEntityField tAccountId = new CtDataEntityField("tAccountId", "tAccountId");
        CtMappingTAccountId mappingTAccountId = new CtMappingTAccountId(tAccountId, rule.getTargetDataCenter());
        linkEntityMap.addMappingField(mappingTAccountId);

        CtDataEntityField sLinkEntityProp = new CtDataEntityField("sLkEntityKey", "sLkEntityKey");
        CtMappingSLinkEntityKey mappingSLinkEntityKey = new CtMappingSLinkEntityKey(sLinkEntityProp, linkEntityMap.getSourceLinkEntityKey());
        linkEntityMap.addMappingField(mappingSLinkEntityKey);

        CtDataEntityField tLinkEntityProp = new CtDataEntityField("tLkEntityKey", "tLkEntityKey");
        CtMappingTLinkEntityKey mappingTLinkEntityKey = new CtMappingTLinkEntityKey(tLinkEntityProp, linkEntityMap.getTargetLinkEntityKey());
        linkEntityMap.addMappingField(mappingTLinkEntityKey);

        CtDataEntityField sLinktableIdProp = new CtDataEntityField("sLkTableId", "sLkTableId");
        CtMappingSLinkTableId mappingSLinkTableId = new CtMappingSLinkTableId(sLinktableIdProp, linkTableDefine.getTableId());
        linkEntityMap.addMappingField(mappingSLinkTableId);

        CtDataEntityField sTableIdProp = new CtDataEntityField("sTableId", "sTableId");
        CtMappingSTableId mappingSTableId = new CtMappingSTableId(sTableIdProp, tableDefine.getTableId());
        linkEntityMap.addMappingField(mappingSTableId);

        CtDataEntityField sEntityKeyProp = new CtDataEntityField("sEntityKey", "sEntityKey");
        CtMappingSEntityKey mappingSEntityKey = new CtMappingSEntityKey(sEntityKeyProp, rule.getSourceEntityNumber());
        linkEntityMap.addMappingField(mappingSEntityKey);

        CtDataEntityField tEntityKeyProp = new CtDataEntityField("tEntityKey", "tEntityKey");
        CtMappingTEntityKey mappingTEntityKey = new CtMappingTEntityKey(tEntityKeyProp, rule.getTargetEntityNumber());
        linkEntityMap.addMappingField(mappingTEntityKey);

        CtDataEntityField sBillIdProp = new CtDataEntityField("sBillId", "sBillId");
        // Unlike the fields above, sBillId is built from the rule context rather than from a fixed
        // value.
        CtMappingSBillId mappingSBillId = new CtMappingSBillId(ruleContext, sBillIdProp);
        linkEntityMap.addMappingField(mappingSBillId);

        CtMappingSId mappingSId = null;
        CtDataEntityField sIdProp = new CtDataEntityField("sId", "sId");
        // sId reads "id" when the link entity is the source head, the sub entry PK full name when
        // it is the source sub entry, and the entry PK full name otherwise. Both comparisons
        // ignore case.
        if (linkEntityMap.getSourceLinkEntityKey().equalsIgnoreCase(rule.getSourceEntityNumber())) {
            mappingSId = new CtMappingSId(ruleContext, sIdProp, "id");
        } else if (linkEntityMap.getSourceLinkEntityKey().equalsIgnoreCase(linkEntityMap.getSourceSubEntryKey())) {
            String srcSubEntryPK = linkEntityMap.getSourceSubEntryPKFullName();
            mappingSId = new CtMappingSId(ruleContext, sIdProp, srcSubEntryPK);
        } else {
            String srcEntryPK = linkEntityMap.getSourceEntryPKFullName();
            mappingSId = new CtMappingSId(ruleContext, sIdProp, srcEntryPK);
        }
        linkEntityMap.addMappingField(mappingSId);
    }
}
