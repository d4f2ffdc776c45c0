/*
 * Holds the mutable state and results gathered during one push conversion: target data objects and
 * their ids, source-to-target id and bill-number maps, link and route lists, sync logs, attachment
 * panel info, report managers and the options chosen for the draw. Most collections are created
 * when the object is built, and their getters return the live instance, so callers fill them in
 * place. Setters replace the whole reference instead. The constructor adds a fresh
 * CtConvertOperationResult, which is the object callers finally read back. Nothing here is
 * synchronized, so sharing one instance between threads is up to the caller.
 */
package kd.bos.service.ctbotp.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillSyncRoute;
import kd.bos.entity.ctbotp.runtime.CtAttachmentItemInfo;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtGetTargetOptionalOrgsResult;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.report.ReportCotentTemplate;

/**
 * 推式转换结果管理类
 */
public class CtConvertResultManager {
	
	/**
	 * Created eagerly and separate from the CtReportManager in reporter; the two are of different
	 * types and are read through different getters.
	 */
	private CtConvertReportManager ctReporter = new CtConvertReportManager(); // 单据下推过程生成的报表数据
	
	// 公共报表内容缓存
	private Map<String, ReportCotentTemplate> commonReportCotentMap = new HashMap<String, ReportCotentTemplate>();
	/**
	 * Has no setter, so the generated target objects can only be added through the list that
	 * getTargetDataObjects returns.
	 */
	private List<DynamicObject> targetDataObjects = new ArrayList<DynamicObject>(1); // Ct_GenaratedData；
	/**
	 * Unlike targetDataObjects, this list can be swapped out through setTargetCtDataObjects; a
	 * caller holding the old list would then be writing to a detached copy.
	 */
	private List<CtDataEntity> targetCtDataObjects = new ArrayList<CtDataEntity>(1); // Ct_GanaratedCtData；
	/**
	 * Read-only reference with initial capacity 1; ids are appended through getTargetBillIds.
	 */
	private List<Object> targetBillIds = new ArrayList<>(1);
	/**
	 * Maps a key for each target bill being saved to its source ids. Keys and values are plain
	 * Object, so nothing enforces their types.
	 */
	private Map<Object,List<Object>> savingTargetBillSourceIds = new HashMap<>();
	//保存每个目标单的附件面板信息,map结构-->key:目标单数据包id  value:key:附件面板标识 , value:单据附件信息项
	private Map<Object, Map<String, List<CtAttachmentItemInfo>>> billAttachmentPanelInfos = new HashMap<>(); 
	
	/**
	 * Stays null until setExtendedDataEntities is called; callers must check for null before
	 * reading it.
	 */
	private CtExtendedDataEntity[] extendedDataEntities;
	/**
	 * Being a HashSet, the same source id added twice through addDataMutexSrcBillId is kept only
	 * once.
	 */
	private Set<String> dataMutexSrcBillIds = new HashSet<>(); //目标单据与源单据的数据互斥锁定id
	private String targetBillFormId; // 目标单据fromId
	private String targetBillMobFormId;
	/**
	 * Boxed Long that stays null until it is set.
	 */
	private Long srcMainOrgId; //源单主业务组织id
	private String drawFilter; // 源单过滤条件
	/**
	 * Has no setter; selected entity ids are added to the list returned by getDrawSelectedEntity.
	 */
	private List<String> drawSelectedEntity = new ArrayList<>(); // 选中实体id；
	private String drawSourceLayout; // 普通/高级
	private CtGetTargetOptionalOrgsResult optionalOrgs; // 获取可选业务组织结果
	/**
	 * Defaults to false until setSkipNextRule is called.
	 */
	private boolean skipNextRule = false;
	/**
	 * Unlike the other lists, this one starts null, so getsSyncLogs can return null before
	 * setsSyncLogs is called.
	 */
	private List<SyncLog> sSyncLogs;//一个日志存多个关联
	public List<SyncLog> getsSyncLogs() {
		return sSyncLogs;
	}

	/**
	 * A second report manager, separate from ctReporter and reached only through getReporter and
	 * setReporter.
	 */
	private CtReportManager reporter = new CtReportManager(); // 单据签出 报表使用；
	
	//协同平台推送类型
	private CtPushProcessEnum ctPushProcessEnum;

    // 链路关系
    private List<CtBillLk> ctBillLks = new ArrayList<>(16);

	// 转换返回的目标编号，源单id的单据编号和id的map关系
	private Map<Long,String> tBillNoMap = new HashMap<>(16);
	
	/**
	 * Keyed by Long id like tBillNoMap, and replaceable as a whole through setsBillNoMap.
	 */
	private Map<Long,String> sBillNoMap = new HashMap<>(16);
	
	/**
	 * Set semantics mean a source id recorded twice appears once.
	 */
	private Set<Object> sbillIdSet=new HashSet<>(16);

	/**
	 * Returns the field declared further down; field initializers all run before the constructor
	 * body, so this is a non-null map unless a caller sets null.
	 */
	public Map<Long, Long> getSourceTargetIdMap() {
		return sourceTargetIdMap;
	}

	public List<CtBillSyncRoute> getBillRoutes() {
		return billRoutes;
	}

	public void setBillRoutes(List<CtBillSyncRoute> billRoutes) {
		this.billRoutes = billRoutes;
	}

	public void setSourceTargetIdMap(Map<Long, Long> sourceTargetIdMap) {
		this.sourceTargetIdMap = sourceTargetIdMap;
	}

	/**
	 * One Long target per Long source key; putting a second target for the same source replaces
	 * the first.
	 */
	private Map<Long,Long> sourceTargetIdMap = new HashMap<>();
	
	private List<CtBillSyncRoute> billRoutes = new ArrayList<>(16);
	
	
	
	public Map<Long, String> getsBillNoMap() {
		return sBillNoMap;
	}

	public void setsBillNoMap(Map<Long, String> sBillNoMap) {
		this.sBillNoMap = sBillNoMap;
	}

	public List<CtBillLk> getCtBillLks() {
		return ctBillLks;
	}

	public void setCtBillLks(List<CtBillLk> ctBillLks) {
		this.ctBillLks = ctBillLks;
	}

	/**
	 * Assigned in the constructor, not at declaration, and replaceable through
	 * setCtConvertOperationResult.
	 */
	private CtConvertOperationResult ctConvertOperationResult; // 单据签出结果；
	
	/**
	 * Runs after every field initializer above, so the collections already exist when the result
	 * object is created.
	 */
	public CtConvertResultManager(){
		ctConvertOperationResult = new CtConvertOperationResult();
	}

	public Map<Long, String> gettBillNoMap() {
		return tBillNoMap;
	}

	public void settBillNoMap(Map<Long, String> tBillNoMap) {
		this.tBillNoMap = tBillNoMap;
	}

	public CtConvertOperationResult getCtConvertOperationResult() {
		return ctConvertOperationResult;
	}

	public void setCtConvertOperationResult(CtConvertOperationResult ctConvertOperationResult) {
		this.ctConvertOperationResult = ctConvertOperationResult;
	}

	public void setsSyncLogs(List<SyncLog> sSyncLogs) {
		this.sSyncLogs = sSyncLogs;
	}

	public CtReportManager getReporter() {
		return reporter;
	}

	public void setReporter(CtReportManager reporter) {
		this.reporter = reporter;
	}

	public Set<String> getDataMutexSrcBillIds() {
		return dataMutexSrcBillIds;
	}
	
	/**
	 * Duplicate ids are absorbed by the set, so repeated calls for the same bill are harmless.
	 */
	public void addDataMutexSrcBillId(String srcBillId){
		dataMutexSrcBillIds.add(srcBillId);
	}

	/**
	 * Returns the live list; there is no setter, so this is the only way to add target objects.
	 */
	public List<DynamicObject> getTargetDataObjects() {
		return targetDataObjects;
	}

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

	/**
	 * Returns the live map; changes made by callers are visible to every other holder of this
	 * manager.
	 */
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

	public CtPushProcessEnum getCtPushProcessEnum() {
		return ctPushProcessEnum;
	}

	public void setCtPushProcessEnum(CtPushProcessEnum ctPushProcessEnum) {
		this.ctPushProcessEnum = ctPushProcessEnum;
	}

	public Set<Object> getSbillIdSet() {
		return sbillIdSet;
	}

	public void setSbillIdSet(Set<Object> sbillIdSet) {
		this.sbillIdSet = sbillIdSet;
	}

	public CtConvertReportManager getCtReporter() {
		return ctReporter;
	}

	public void setCtReporter(CtConvertReportManager ctReporter) {
		this.ctReporter = ctReporter;
	}
	
}
