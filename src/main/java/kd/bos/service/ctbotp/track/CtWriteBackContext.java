/*
 * Carries the state for one write-back pass against source bills. The constructor fixes the
 * tracker context, link item context, result and database service. The rest is filled later: the
 * compiled rules keyed by Long ids, the source bill types, the selected fields, and the source
 * entry types, bill ids and entry ids, which callers fill through the returned maps and sets.
 * setRules resets that per-source state and supplies the source main type, so it must precede
 * buildSrcBillInfoKey.
 */
package kd.bos.service.ctbotp.track;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

public class CtWriteBackContext {

    /**
     * 跟踪上下文
     */
    private CtBFTrackerContext trackerContext;

    /**
     * 关联项上下文
     */
    private CtLinkItemContext ctLinkItemContext;

    /**
     * 跟踪结果
     */
    private CtBFTrackerResult trackerResult;

    /**
     * 数据库服务
     */
    private CtBFTrackerDbService dbService;

    /**
     * 所有回写规则
     */
    private Map<Long, CtWRuleCompiler> rules = new HashMap<>();

    /**
     * 源单主表
     */
    private BillEntityType srcMainType;

    /**
     * 源单子单据头
     */
    private BillEntityType srcSubMainType;

    /**
     * 源单分录
     */
    private Map<String, EntryType> srcEntryTypes = new HashMap<>(1);

    /**
     * 源单字段列表
     */
    private List<String> srcSelectFields;

    /**
     * 源单单据集合
     */
    private Set<Long> srcBillIds = new HashSet<>();

    /**
     * 源单回写分录
     */
    private Map<Long, Set<Long>> srcEntryIds = new HashMap<>(1);

    public CtWriteBackContext(CtBFTrackerContext trackerContext, CtLinkItemContext ctLinkItemContext, CtBFTrackerResult trackerResult,
        CtBFTrackerDbService dbService) {
        super();
        this.trackerContext = trackerContext;
        this.ctLinkItemContext = ctLinkItemContext;
        this.trackerResult = trackerResult;
        this.dbService = dbService;
    }

    public Map<Long, CtWRuleCompiler> getRules() {
        return rules;
    }

    /**
     * Copies into the existing map, so a map obtained earlier from getRules stays current. An
     * empty map makes next() throw NoSuchElementException. The source main type comes from
     * whichever rule the HashMap iterates first. srcSubMainType and srcSelectFields are not reset
     * here.
     */
    public void setRules(Map<Long, CtWRuleCompiler> rules) {
        this.rules.clear();
        this.rules.putAll(rules);
        this.srcMainType = this.rules.entrySet().iterator().next().getValue().getSourceMainType();
        this.srcEntryTypes.clear();
        this.srcBillIds.clear();
        this.srcEntryIds.clear();
    }

    public CtBFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public CtBFTrackerResult getTrackerResult() {
        return trackerResult;
    }

    public CtLinkItemContext getCtLinkItemContext() {
        return ctLinkItemContext;
    }

    public void setCtLinkItemContext(CtLinkItemContext ctLinkItemContext) {
        this.ctLinkItemContext = ctLinkItemContext;
    }

    public CtBFTrackerDbService getDbService() {
        return dbService;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public void setSrcSubMainType(BillEntityType srcSubMainType) {
        this.srcSubMainType = srcSubMainType;
    }

    /**
     * Prefers the sub main type's extend name when it is non-blank; otherwise it falls back to the
     * source main type name set by setRules.
     */
    public String buildSrcBillInfoKey() {
        if (this.srcSubMainType != null && StringUtils.isNotBlank(this.srcSubMainType.getExtendName())) {
            return this.srcSubMainType.getExtendName();
        }
        return this.srcMainType.getName();
    }

    public Map<String, EntryType> getSrcEntryTypes() {
        return srcEntryTypes;
    }

    public List<String> getSrcSelectFields() {
        return srcSelectFields;
    }

    public void setSrcSelectFields(List<String> srcSelectFields) {
        this.srcSelectFields = srcSelectFields;
    }

    public Set<Long> getSrcBillIds() {
        return srcBillIds;
    }

    /**
     * Returns the live map, so callers add entries to it directly; setRules clears it.
     */
    public Map<Long, Set<Long>> getSrcEntryIds() {
        return srcEntryIds;
    }

}
