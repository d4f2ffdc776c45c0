/*
 * Holds the mutable state of one save run; CtSaveEngine creates it and hands it to every action
 * together with the context. Most collection fields start empty and are handed out as live
 * references, so callers add to the returned objects, and setters replace a reference without
 * copying it. After all actions have run, the engine reads the reporter's success and fail ids,
 * the target reporter's success flag, the bill links and the bill-number map.
 */
package kd.bos.service.ctbotp.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillTcLk;
import kd.bos.entity.ctbotp.runtime.CtAttachmentItemInfo;
import kd.bos.entity.ctbotp.runtime.CtGetTargetOptionalOrgsResult;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

public class CtSaveResultManager {
    /**
     * Its success ids decide which links reach the result, which bill numbers are loaded and which
     * sync logs are marked succeeded; with no setter, one instance serves the whole run.
     */
    private CtReportManager reporter = new CtReportManager();
    /**
     * Its isSuccess alone decides the overall success of the operation result; unlike reporter it
     * can be replaced through its setter.
     */
    private CtReportManager targetReporter = new CtReportManager();
    private Map<String, ReportCotentTemplate> commonReportCotentMap = new HashMap<>();
    private List<DynamicObject> targetDataObjects = new ArrayList<>(1);//目标对象数据
    private List<CtDataEntity> targetCtDataObjects = new ArrayList<>(1);//目标对象数据
    private List<Object> targetBillIds = new ArrayList<>(1);//目标对象列表
    // 目标单据的源单ID集合（多源合单；对应正在保存的目标单信息）
    private Map<Object, List<Object>> savingTargetBillSourceIds = new HashMap<>();
    private Map<Object, Map<String, List<CtAttachmentItemInfo>>> billAttachmentPanelInfos = new HashMap<>();//目标单据附件
    /**
     * Null until set.
     */
    private CtExtendedDataEntity[] extendedDataEntities;//扩展数据实体
    private Set<String> dataMutexSrcBillIds = new HashSet<>();//数据互斥锁，已添加加锁记录的单据ID
    private String targetBillFormId; //目标对象编号
    private String targetBillMobFormId; //移动端目标对象编号
    private Long srcMainOrgId;
    private String drawFilter;
    private List<String> drawSelectedEntity = new ArrayList<>();
    private String drawSourceLayout;
    private CtGetTargetOptionalOrgsResult optionalOrgs;
    private boolean skipNextRule = false; // 跳过继续推送下游单据

    /**
     * No initializer, so this stays null until set and getsSyncLogs may return null.
     */
    private List<SyncLog> sSyncLogs;//源日志
    /**
     * Collects links for every target bill; the engine copies to the result only those whose
     * target bill id is in the reporter's success ids.
     */
    private List<CtBillLk> ctBillLks = new ArrayList<>(16);
    /**
     * Starts as a fresh instance per manager and can be swapped through its setter.
     */
    private CtSaveBatchRequestManager batchRequestManager = new CtSaveBatchRequestManager();
    /**
     * Keyed by target bill id; it stays empty until the engine replaces it with numbers loaded for
     * successful target bills, so lookups for other ids return null.
     */
    private Map<Long, String> tBillNoMap = new HashMap<>(16);

    private List<CtBillTcLk> tcLks = new ArrayList<>();
    public CtSaveBatchRequestManager getBatchRequestManager() {
        return batchRequestManager;
    }

    public void setBatchRequestManager(CtSaveBatchRequestManager batchRequestManager) {
        this.batchRequestManager = batchRequestManager;
    }

    public List<CtBillLk> getCtBillLks() {
        return ctBillLks;
    }

    public void setCtBillLks(List<CtBillLk> ctBillLks) {
        this.ctBillLks = ctBillLks;
    }

    public List<SyncLog> getsSyncLogs() {
        return sSyncLogs;
    }

    public void setsSyncLogs(List<SyncLog> sSyncLogs) {
        this.sSyncLogs = sSyncLogs;
    }

    public CtReportManager getTargetReporter() {
        return targetReporter;
    }

    public void setTargetReporter(CtReportManager targetReporter) {
        this.targetReporter = targetReporter;
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    public void setTargetDataObjects(List<DynamicObject> targetDataObjects) {
        this.targetDataObjects = targetDataObjects;
    }

    public CtReportManager getReporter() {
        return reporter;
    }

    public Set<String> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    /**
     * Backed by a HashSet, so adding the same id twice keeps one entry; there is no setter or
     * removal here.
     */
    public void addDataMutexSrcBillId(String srcBillId) {
        this.dataMutexSrcBillIds.add(srcBillId);
    }

    /**
     * There is no setter, so ids are added through the returned list itself.
     */
    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public String getTargetBillFormId() {
        return targetBillFormId;
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    public String getTargetBillMobFormId() {
        return targetBillMobFormId;
    }

    public void setTargetBillMobFormId(String targetBillMobFormId) {
        this.targetBillMobFormId = targetBillMobFormId;
    }

    public Long getSrcMainOrgId() {
        return srcMainOrgId;
    }

    public void setSrcMainOrgId(Long srcMainOrgId) {
        this.srcMainOrgId = srcMainOrgId;
    }

    public String getDrawFilter() {
        return drawFilter;
    }

    public void setDrawFilter(String drawFilter) {
        this.drawFilter = drawFilter;
    }

    /**
     * There is no setter, so entries are added through the returned list.
     */
    public List<String> getDrawSelectedEntity() {
        return drawSelectedEntity;
    }

    public String getDrawSourceLayout() {
        return drawSourceLayout;
    }

    public void setDrawSourceLayout(String drawSourceLayout) {
        this.drawSourceLayout = drawSourceLayout;
    }

    public CtGetTargetOptionalOrgsResult getOptionalOrgs() {
        return optionalOrgs;
    }

    public void setOptionalOrgs(CtGetTargetOptionalOrgsResult optionalOrgs) {
        this.optionalOrgs = optionalOrgs;
    }

    public boolean isSkipNextRule() {
        return skipNextRule;
    }

    public void setSkipNextRule(boolean skipNextRule) {
        this.skipNextRule = skipNextRule;
    }

    public Map<Object, List<Object>> getSavingTargetBillSourceIds() {
        return savingTargetBillSourceIds;
    }

    public void setSavingTargetBillSourceIds(Map<Object, List<Object>> savingTargetBillSourceIds) {
        this.savingTargetBillSourceIds = savingTargetBillSourceIds;
    }

    public Map<String, ReportCotentTemplate> getCommonReportCotentMap() {
        return commonReportCotentMap;
    }

    public void setCommonReportCotentMap(Map<String, ReportCotentTemplate> commonReportCotentMap) {
        this.commonReportCotentMap = commonReportCotentMap;
    }

    public Map<Object, Map<String, List<CtAttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return billAttachmentPanelInfos;
    }

    public void setBillAttachmentPanelInfos(Map<Object, Map<String, List<CtAttachmentItemInfo>>> billAttachmentPanelInfos) {
        this.billAttachmentPanelInfos = billAttachmentPanelInfos;
    }

    public CtExtendedDataEntity[] getExtendedDataEntities() {
        return extendedDataEntities;
    }

    public void setExtendedDataEntities(CtExtendedDataEntity[] extendedDataEntities) {
        this.extendedDataEntities = extendedDataEntities;
    }

    public List<CtDataEntity> getTargetCtDataObjects() {
        return targetCtDataObjects;
    }

    public void setTargetCtDataObjects(List<CtDataEntity> targetCtDataObjects) {
        this.targetCtDataObjects = targetCtDataObjects;
    }

    /**
     * Returns the live map, which the engine reads when writing bill numbers into sync logs.
     */
    public Map<Long, String> gettBillNoMap() {
        return tBillNoMap;
    }

    public void settBillNoMap(Map<Long, String> tBillNoMap) {
        this.tBillNoMap = tBillNoMap;
    }

    public List<CtBillTcLk> getTcLks() {
        return tcLks;
    }

    public void setTcLks(List<CtBillTcLk> tcLks) {
        this.tcLks = tcLks;
    }
}
