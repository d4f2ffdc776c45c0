/*
 * Holds the per-operation state that write-back tracking shares: the target bill types, the link
 * set being run, the compiled write-back rules, the operation context, option and log, the plug-in
 * proxy and the db service. The constructor fixes the operation inputs and resolves the operation
 * log; the other collaborators are injected by setters before use. Rules are loaded lazily once
 * per context and then reused, so the first rule-loading call decides how they were compiled.
 * preparePropertys needs the link set and the plug-in proxy in place, so setLinkSet and
 * createPlugInProxy must run before it.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkEntryType;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.CtLinkSetItemElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.plugin.tracker.CtWriteBackPlugInProxy;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtPreparePropertysEventArgs;
import kd.bos.entity.ctbotp.runtime.CtAllBusEntityCountInfo;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperateProgressCache;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtTrackerTypes;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;
import kd.bos.servicehelper.CtWriteBackMetaServiceHelper;
import kd.bos.util.CollectionUtils;

public class CtBFTrackerContext {
    /**
     * Key of the bill parameter read in the constructor when no operation context is given; if the
     * parameter's type lacks this property, execution logging defaults to off.
     */
    private static final String BILL_PARAM_OP_EXECUTE_LOG = "opexecutelog";
    /**
     * Name of the BigInt property that buildLocalSubMainType adds to each entry type, aliased to
     * the main type's primary key column so entry rows carry their bill id.
     */
    public static final String KEY_BILLID = "billid";

    private BillEntityType targetMainType;
    private BillEntityType targetSubMainType;
    private BillEntityType localSubMainType;
    private MainEntityType botpLinkLogType;
    /**
     * Filled by buildLocalSubMainType with clones of the entry types, keyed by entry property
     * name; cleared on each rebuild.
     */
    private Map<String, EntryType> localSubEntryTypes = new HashMap<>(0);

    //本次操作主单标识集及其分录标识集，用于BOTP连联查询时传入
    private Set<Object> targetBillIds = new HashSet<>(1);

    //本次执行的连联规则
    private CtLinkSetElement linkSet;

    //回写单单据状态字段标识
    private String statusFldKey;

    // 反写规则编译器集合（ruldId -> compiler）
    private Map<Long, CtWRuleCompiler> rules;

    //查询类型服务
    private CtTrackerTypes trackerTypes;

    //当前操作的追踪操作类型
    private BFTrackerOpType opType;

    //本次操作源数据包的元数据包
    private Map<String, Object> opMeta;

    //operation context
    private OperationContext opContext;

    //operation option
    private OperateOption option;

    private OperateLog operateLog;

    private FunctionManage funcLib;

    private CtWriteBackPlugInProxy plugInProxy;

    private CtBFTrackerDbService dbService;

    /**
     * Boxed, so it stays null until setCreateReport is called.
     */
    private Boolean isCreateReport;

    /**
     * 名称: 来源单据集合
     * 描述：记录本次操作涉及的反写规则源数据的单据实体
     */
    public Set<String> bfSourceEntityNumbers = new HashSet<>(10);
    public Set<String> bfRuleCompilerd = new HashSet<>(10);

    /**
     * 名称: 所有执行单据的总数据量
     */
    private CtAllBusEntityCountInfo allBusEntityCountInfo = new CtAllBusEntityCountInfo();

    private static final Log logger = LogFactory.getLog(CtBFTrackerContext.class);
    /**
     * 名称: 是否插入连联数据（即botp_lk_log, 默认插入）
     */
    private boolean botpLinkLog = true;


    /**
     * 名称: 忽略停用的连联+反写
     * 描述：true：忽略，不参与保存/删除事务
     *      false：不能忽略，正常加入
     */
    private boolean ignoreNoUseSb = false;

    public boolean isIgnoreNoUseSb() {
        return ignoreNoUseSb;
    }

    public void setIgnoreNoUseSb(boolean ignoreNoUseSb) {
        this.ignoreNoUseSb = ignoreNoUseSb;
    }

    public boolean isBotpLinkLog() {
        return botpLinkLog;
    }

    public void setBotpLinkLog(boolean botpLinkLog) {
        this.botpLinkLog = botpLinkLog;
    }

    @Deprecated
    public CtBFTrackerContext(BillEntityType mainType, BFTrackerOpType opType, Map<String, Object> opMeta, OperationContext opContext) {
        // Supplies a fresh default OperateOption, so option is not left null by this constructor.
        this(mainType, opType, opMeta, opContext, OperateOption.create());
    }

    public CtBFTrackerContext(BillEntityType mainType, BFTrackerOpType opType, Map<String, Object> opMeta, OperationContext opContext, OperateOption option) {
        targetMainType = mainType;

        this.opType = opType;
        this.opMeta = opMeta;
        this.opContext = opContext;
        this.option = option;
        this.funcLib = FunctionManage.get();

        // Loads the botp_lk_log metadata eagerly through the lazy getter below.
        botpLinkLogType = this.getBotpLinkLogType();

        // With an operation context its log is reused. Otherwise the bill parameter of mainType
        // decides whether execution logging is on, so mainType must not be null in that case.
        if (null != opContext) {
            this.operateLog = opContext.getOperateLog();
        } else {
            boolean opExecuteLog = false;

            DynamicObject billParamObj = ParameterReader.getBillParameter(mainType.getName());
            if (null != billParamObj && billParamObj.getDataEntityType().getProperties().containsKey(BILL_PARAM_OP_EXECUTE_LOG)) {
                opExecuteLog = billParamObj.getBoolean(BILL_PARAM_OP_EXECUTE_LOG);
            }

            this.operateLog = OperateLog.get(opExecuteLog);
        }
    }

    public CtBFTrackerDbService getDbService() {
        return dbService;
    }

    public void setDbService(CtBFTrackerDbService dbService) {
        this.dbService = dbService;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public void setTargetMainType(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }

    /**
     * Fetches the botp_lk_log entity type from the metadata cache on first use and keeps it;
     * setBotpLinkLogType can replace it.
     */
    public MainEntityType getBotpLinkLogType() {
        if (null == botpLinkLogType) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("botp_lk_log");
            this.botpLinkLogType = mainEntityType;
        }
        return botpLinkLogType;
    }

    public void setBotpLinkLogType(BillEntityType botpLinkLogType) {
        this.botpLinkLogType = botpLinkLogType;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public BillEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    public void setTargetSubMainType(BillEntityType targetSubMainType) {
        this.targetSubMainType = targetSubMainType;
    }

    public BillEntityType getLocalSubMainType() {
        return localSubMainType;
    }

    public Map<String, EntryType> getLocalSubEntryTypes() {
        return localSubEntryTypes;
    }

    public CtLinkSetElement getLinkSet() {
        return linkSet;
    }

    public void setLinkSet(CtLinkSetElement linkSet) {
        this.linkSet = linkSet;
    }

    /**
     * 名称: 获取当前所有生效的反写规则，要考虑是否启用无用单据
     *
     * @param isAfterPrepareProperty true: 在prepareProperty方法执行后调用的
     *                               false：在prepareProperty方法执行前调用
     * @return 反写规则编译器集合
     */
    public Map<Long, CtWRuleCompiler> getAllCurrRules(boolean isAfterPrepareProperty) {
        Map<Long, CtWRuleCompiler> allCurrRules = new HashMap<>(16);
        // When unused items are ignored, the filtering variant runs with the caller's flag;
        // otherwise rules load as if before preparePropertys. Example: preparePropertys calls
        // getAllCurrRules(true), and with ignoreNoUseSb false this still ends in getRules(), which
        // compiles with false. Either way the result is the cached rules map, so the flag only
        // matters on the first load.
        if (isIgnoreNoUseSb()) {
            allCurrRules = getRules(isAfterPrepareProperty);
        } else {
            allCurrRules = getRules();
        }
        return allCurrRules;
    }

    /**
     * Synchronized lazy load: the first caller compiles all rules via loadWriteBackRules(false),
     * and later callers get the same map instance.
     */
    public synchronized Map<Long, CtWRuleCompiler> getRules() {
        if (null == rules) {
            this.rules = loadWriteBackRules();
        }
        return rules;
    }

    /**
     * 名称: 获取需要的反写规则
     *
     * @param isAfterPrepareProperty
     * @return 反写规则编译器集合
     */
    public synchronized Map<Long, CtWRuleCompiler> getRules(boolean isAfterPrepareProperty) {
        // If the rules were already loaded, isAfterPrepareProperty is not used for loading here,
        // only in the filter below.
        if (null == rules) {
            this.rules = loadWriteBackRules(isAfterPrepareProperty);
        }
        // Rebuilds in place the compiler of each formula-only rule whose source entity is in
        // bfSourceEntityNumbers (any source when that set is empty), but only when called before
        // preparePropertys. Replacing the value of an existing key is not a structural change to a
        // HashMap, so the iterator stays valid.
        Iterator<Map.Entry<Long, CtWRuleCompiler>> it = this.rules.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, CtWRuleCompiler> entry = it.next();
            CtWRuleCompiler wRuleCompiler = entry.getValue();
            CtWriteBackRuleElement rule = entry.getValue().getRule();
            if (!wRuleCompiler.isOnlyFormulas()) {
                continue;
            }
            Long verId = entry.getKey();
            if (CollectionUtils.isNotEmpty(bfSourceEntityNumbers)) {
                if (!bfSourceEntityNumbers.contains(wRuleCompiler.getSourceEntityNumber())) {
                    continue;
                }
            }
            // After preparePropertys the existing compilers are kept as they are.
            if (isAfterPrepareProperty) {
                continue;
            }
            //这里要使用这个类型，因为在加载字段的时候需要用到这个类型
            this.rules.put(verId, new CtWRuleCompiler(this, verId, wRuleCompiler.getRule(),
                    (BillEntityType) EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber())));
        }
        return rules;
    }

    public CtTrackerTypes getTrackerTypes() {
        return trackerTypes;
    }

    public void setTrackerTypes(CtTrackerTypes trackerTypes) {
        this.trackerTypes = trackerTypes;
    }

    public BFTrackerOpType getOpType() {
        return opType;
    }

    public void setOpType(BFTrackerOpType operationType) {
        this.opType = operationType;
    }

    public Map<String, Object> getOpMeta() {
        return opMeta;
    }

    public void setOpMeta(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
    }

    public String getStatusFldKey() {
        return statusFldKey;
    }

    public void setStatusFldKey(String statusFldKey) {
        this.statusFldKey = statusFldKey;
    }

    public OperationContext getOpContext() {
        return opContext;
    }

    public void setOpContext(OperationContext opContext) {
        this.opContext = opContext;
    }

    public CtAllBusEntityCountInfo getAllBusEntityCountInfo() {
        return allBusEntityCountInfo;
    }

    public void setAllBusEntityCountInfo(CtAllBusEntityCountInfo allBusEntityCountInfo) {
        this.allBusEntityCountInfo = allBusEntityCountInfo;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Boolean getCreateReport() {
        return isCreateReport;
    }

    public void setCreateReport(Boolean createReport) {
        isCreateReport = createReport;
    }

    public OperateLog getOperateLog() {
        // Falls back to a log with execution logging off when none was set.
        if (null == operateLog) {
            this.operateLog = OperateLog.get(false);
        }
        return operateLog;
    }

    public void setOperateLog(OperateLog operateLog) {
        this.operateLog = operateLog;
    }

    public CtWriteBackPlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    /**
     * Requires linkSet to be set first, since the proxy wraps the plug-ins declared on that link
     * set.
     */
    public void createPlugInProxy() {
        this.plugInProxy = new CtWriteBackPlugInProxy(this.linkSet.getPlugIns());
    }

    public FunctionManage getFuncLib() {
        return funcLib;
    }

    /**
     * Rebuilds from targetSubMainType with every entry selected, replacing localSubMainType and
     * the contents of localSubEntryTypes; targetSubMainType must be set first.
     */
    public void buildLocalSubMainType() {
        localSubEntryTypes.clear();
        localSubMainType = buildLocalSubMainType(targetSubMainType, null, localSubEntryTypes);
    }

    /**
     * Clones subMainType and handles each entry property chosen by selectEntrys (all entries when
     * it is null or empty). For each one it registers a billid BigInt property on the entry type,
     * stores a clone of that entry type in entityTypes under the entry key, then blanks the alias
     * on the entry type reached through the returned type. Example: selectEntrys {"entryentity"}
     * handles only that entry, and the map's clone keeps its alias while the other has an empty
     * one.
     */
    public static BillEntityType buildLocalSubMainType(BillEntityType subMainType, Set<String> selectEntrys,
                                                       Map<String, EntryType> entityTypes) {
        BillEntityType localSubMainType = null;
        try {
            localSubMainType = (BillEntityType) subMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as KDException with an empty error code and the original
            // message.
            throw new KDException(exp, new ErrorCode("", exp.getMessage()));
        }

        for (IDataEntityProperty prop : localSubMainType.getProperties()) {
            if (prop instanceof EntryProp && canBuildLocalEntryType(selectEntrys, prop.getName())) {
                EntryType entryType = (EntryType) ((EntryProp) prop).getItemType();

                BigIntProp billIdProp = new BigIntProp();
                billIdProp.setName(KEY_BILLID);
                billIdProp.setAlias(localSubMainType.getPrimaryKey().getAlias());
                entryType.registerSimpleProperty(billIdProp);

                // The clone is taken after billid is registered and before the alias is cleared,
                // so the stored type keeps both.
                EntryType cloneEntryType = null;
                try {
                    cloneEntryType = (EntryType) entryType.clone();
                } catch (CloneNotSupportedException exp) {
                    throw new KDException(exp, new ErrorCode("", exp.getMessage()));
                }

                // 清空别名，加快 setValue 速度
                entryType.setAlias("");

                entityTypes.put(prop.getName(), cloneEntryType);
            }
        }

        return localSubMainType;
    }

    /**
     * Null and empty both mean every entry qualifies; otherwise only the listed keys match,
     * compared case-sensitively.
     */
    private static boolean canBuildLocalEntryType(Set<String> selectEntrys, String entryKey) {
        if (selectEntrys == null) {
            return true;
        }
        if (selectEntrys.isEmpty()) {
            return true;
        }
        return selectEntrys.contains(entryKey);
    }

    /**
     * Appends to fieldKeys every field the write-back needs to load: the status field, the target
     * fields of all rule items, each link entry's properties except id plus its control fields,
     * and the fields added by plug-ins. Nothing is deduplicated, so the list may hold repeats. It
     * needs linkSet and plugInProxy set, and it triggers rule loading with isAfterPrepareProperty
     * true.
     */
    public void preparePropertys(List<String> fieldKeys) {
        // 处理连联规则涉及字段
        List<String> writebackFldKeys = new ArrayList<String>(4);

        // 回写单状态析出保存
        if (StringUtils.isNotBlank(getStatusFldKey()))
            writebackFldKeys.add(getStatusFldKey());

        // 处理反写规则涉及字段
        Map<Long, CtWRuleCompiler> allCurrRules = getAllCurrRules(true);
        for (Map.Entry<Long, CtWRuleCompiler> entryRule : allCurrRules.entrySet()) {
            for (CtWRuleItemCompiler ruleItem : entryRule.getValue().getItems().values()) {
                for (Map.Entry<String, IDataEntityProperty> entryField : ruleItem.getTargetFields().entrySet())
                    writebackFldKeys.add(entryField.getKey());
            }
        }

        // 处理连联规则涉及字段
        for (CtLinkSetItemElement linkSetItem : this.getLinkSet().getItems()) {
            String linkEntryKey = linkSetItem.getCtLinkEntityKey();
            // The link entry key is looked up among all entities of the target main type and cast
            // to CtLinkEntryType, so each link set item must name such an entity there.
            CtLinkEntryType linkEntryType = (CtLinkEntryType) this.getTargetMainType().getAllEntities().get(linkEntryKey);

            for (IDataEntityProperty property : linkEntryType.getProperties()) {
                // The comparison ignores case, so "ID" or "Id" are skipped too.
                if (property.getName().equalsIgnoreCase("id"))
                    continue;
                writebackFldKeys.add(property.getName());
            }

            writebackFldKeys.addAll(linkEntryType.getCtrlFieldProps().keySet());
        }

        // 处理扩展涉及字段
        List<String> plugFlds = new ArrayList<>(0);
        // Plug-ins add their fields to plugFlds through the event args, and these are merged after
        // the rule and link fields.
        this.getPlugInProxy().firePreparePropertys(
                new CtPreparePropertysEventArgs(this.getTargetMainType(), plugFlds));
        writebackFldKeys.addAll(plugFlds);

        // The added fields are logged before they are merged into the caller's list.
        this.getOperateLog().info("BFTrackerContext.preparePropertys(fieldKeys), add fields:" + writebackFldKeys.toString());
        fieldKeys.addAll(writebackFldKeys);
    }


    /**
     * 名称: 加载/构造回写规则
     *
     * @param isAfterPrepareProperty
     * @return 反写规则编译器集合
     */
    private Map<Long, CtWRuleCompiler> loadWriteBackRules(boolean isAfterPrepareProperty) {
        Map<Long, CtWRuleCompiler> ruleCompilers = new HashMap<>();

        // 加载最新版本的反写规则
        List<CtWriteBackRuleElement> rules = CtWriteBackMetaServiceHelper
                .loadWriteBackRules(this.targetMainType.getName());

        // 校验规则公式分组
        List<CtWriteBackRuleElement> normalRules = new ArrayList<>();
        // Only rules that isNormual accepts are compiled; the rest are dropped here.
        for (CtWriteBackRuleElement rule : rules) {
            if (rule.isNormual()) {
                normalRules.add(rule);
            }
        }

        // 事务外执行
        try (TXHandle h = TX.notSupported()) {
            // Saving and reloading run while TX.notSupported suspends any surrounding transaction,
            // so the version rows are written outside the caller's transaction.
            for (CtWriteBackRuleElement rule : normalRules) {
                // 保存规则版本
                Long verId = CtWriteBackMetaServiceHelper.saveWriteBackRuleVersion(rule);

                // 加载规则指定版本
                CtWriteBackRuleElement ruleVer = CtWriteBackMetaServiceHelper.loadWriteBackRuleVersion(verId);

                // 构造编译器
                BillEntityType sourceEntityType = null;
                // sourceEntityType stays null here. The map is keyed by the version id returned
                // from saveWriteBackRuleVersion, not by the rule's own id; for example, two normal
                // rules yield two compilers keyed by their two version ids.
                CtWRuleCompiler ruleCompiler = null;
                // The flag only selects the five-argument constructor with true; its effect lies
                // inside CtWRuleCompiler.
                if (isAfterPrepareProperty) {
                    ruleCompiler = new CtWRuleCompiler(this, verId, ruleVer, sourceEntityType, true);
                } else {
                    ruleCompiler = new CtWRuleCompiler(this, verId, ruleVer, sourceEntityType);
                }

                ruleCompilers.put(verId, ruleCompiler);
            }
        }

        return ruleCompilers;
    }

    /**
     * Same as the loader above with isAfterPrepareProperty false.
     */
    private Map<Long, CtWRuleCompiler> loadWriteBackRules() {
        return this.loadWriteBackRules(false);
    }


    /**
     * Memoizes entity types by number in the map the caller supplies: the first lookup loads from
     * EntityMetadataCache and stores the result, and later lookups read the map.
     */
    private BillEntityType getSourceEntityTypeFromCache(Map<String, BillEntityType> cacheBillEntityType, String sourceEntityNumber) {
        BillEntityType sourceEntityType;
        if (!cacheBillEntityType.containsKey(sourceEntityNumber)) {
            sourceEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(sourceEntityNumber);
            cacheBillEntityType.put(sourceEntityNumber, sourceEntityType);
        }
        sourceEntityType = cacheBillEntityType.get(sourceEntityNumber);
        return sourceEntityType;
    }

    public void setProgressTip(String tip) {
        // The task id comes from the option variable bos_op_taskid; without one no progress tip is
        // written. option must not be null.
        String taskId = getOption().getVariableValue("bos_op_taskid", "");
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        OperateProgressCache.setProgressTip(taskId, tip);
    }

}
