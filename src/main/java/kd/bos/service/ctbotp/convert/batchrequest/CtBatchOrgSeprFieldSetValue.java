/*
 * Fills organization-scoped basedata fields on target rows during conversion, so each referenced
 * record is one that the target row's use organization may use. Callers add requests to the list
 * from getRequests, then call batchDo, which passes each field group to setFieldValue. Requests
 * whose source organization already matches the target organization, or whose field is not
 * organization-scoped, keep the source id. The rest are translated through the master id: source
 * ids are mapped to master ids, grouped by target use organization, and looked up again in that
 * organization through a per-thread cache. When no match exists, an error report is added against
 * the source rows and the shared fail flag is set.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleResultManager;
import kd.bos.service.ctbotp.convert.compiler.AbstractCtEntityMap;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveOrgSeprFieldSetValueRequest;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <h3>批量填充取值映射基础资料字段</h3>
 */
public class CtBatchOrgSeprFieldSetValue {

	/**
	 * Written to only when a master id has no usable record in the target organization.
	 */
	private final static Log log = LogFactory.getLog(CtBatchOrgSeprFieldSetValue.class);
	/**
	 * Resource project name passed to ResManager for the three failure messages in
	 * addErrorMessage.
	 */
	private final static String BOS_MSERVICE_OPERATION = "bos-mservice-botp";
	
    /**
     * 参数缓存key
     */
    private static final String THREAD_CACHE_KEY_BASEDATA_USE_FILTER = "botp_basedata_use_filter";
    
    /**
    * 参数缓存key
    */
    private static final String THREAD_CACHE_KEY_BASEDATA_MASTER_TO_IDS = "botp_basedata_mastertoids";
    
	private CtSingleRuleContext ruleContext;

	private CtSingleRuleResultManager ruleResultManager;

	private CtReportManager reportManager;

	private ICtBuildDetailReport buildReporter;

	/**
	 * Set to true in addErrorMessage and read through isFail; after the constructor nothing resets
	 * it.
	 */
	private boolean fail = false;

	/**
	 * Supplies the source field properties and basedata info used to read the source organization
	 * and to build error reports.
	 */
	private AbstractCtEntityMap linkEntityMap;

	private BillEntityType sourceMainType;

	private BillEntityType targetMainType;

	/**
	 * Starts empty; callers fill it through getRequests before calling batchDo.
	 */
	private List<CtSaveOrgSeprFieldSetValueRequest> requests;

	public CtBatchOrgSeprFieldSetValue(CtSingleRuleContext ruleContext, CtSingleRuleResultManager ruleResultManager,
			AbstractCtEntityMap linkEntityMap) {
		this.requests = new ArrayList<>();
		this.ruleContext = ruleContext;
		this.ruleResultManager = ruleResultManager;
		this.reportManager = ruleResultManager.getConvertResultManager().getReporter();
		this.linkEntityMap = linkEntityMap;

		this.sourceMainType = ruleContext.getContext().getSourceMainType();
		this.targetMainType = ruleContext.getContext().getTargetMainType();

		// Picks the source entity whose rows the error reports point at. For a link map it is the
		// link entity; otherwise it starts at the header, is replaced by the entry, then by the
		// subentry, so the deepest non-blank key wins. For example, with entry "a" and subentry
		// "b" both set, the result is entity "b".
		EntityType linkEntity = this.sourceMainType;
		if (linkEntityMap instanceof CtLinkEntityMap) {
			linkEntity = (EntityType) ruleContext.getContext().getSourceMainType().getAllEntities()
					.get(((CtLinkEntityMap) linkEntityMap).getSourceLinkEntityKey());
		} else {
			if (StringUtils.isNotBlank(linkEntityMap.getSourceEntryKey())) {
				linkEntity = (EntityType) this.sourceMainType.getAllEntities().get(linkEntityMap.getSourceEntryKey());
			}
			if (StringUtils.isNotBlank(linkEntityMap.getSourceSubEntryKey())) {
				linkEntity = (EntityType) this.sourceMainType.getAllEntities()
						.get(linkEntityMap.getSourceSubEntryKey());
			}
		}
		// The reporter is built once here and reused for every error this instance reports.
		this.buildReporter = this.ruleContext.getSrcRowReportBuilder(linkEntity);
		this.fail = false;
	}

	public BillEntityType getSourceMainType() {
		return sourceMainType;
	}

	public BillEntityType getTargetMainType() {
		return targetMainType;
	}

	/**
	 * Returns the live list rather than a copy, so additions by callers are what batchDo
	 * processes.
	 */
	public List<CtSaveOrgSeprFieldSetValueRequest> getRequests() {
		return requests;
	}

	public boolean isFail() {
		return fail;
	}

	/**
	 * 批量执行
	 */
	public void batchDo() {

		// Each group key stands for one target field; setFieldValue runs once for each key's
		// requests.
		Map<CtOrgSeprFieldGroupKey, List<CtOrgSeprFieldSetValueRequest>> fields = new HashMap<>();
		for (CtSaveOrgSeprFieldSetValueRequest request : this.requests) {
		}
		for (Entry<CtOrgSeprFieldGroupKey, List<CtOrgSeprFieldSetValueRequest>> entry : fields.entrySet()) {
			setFieldValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 批量填充基础资料字段值
	 * 
	 * @param fldGroupKey
	 * @param fldRequests
	 */
	private void setFieldValue(CtOrgSeprFieldGroupKey fldGroupKey, List<CtOrgSeprFieldSetValueRequest> fldRequests) {
		// 目标字段是基础资料，例如物料
		BasedataProp targetFieldProp = fldGroupKey.getTargetFieldProp();
		// The use-organization property is the field's own organization property, or else the
		// target bill's main organization.
		String useOrgPropName = getUseOrgFieldKey(targetFieldProp);
		if (StringUtils.isBlank(useOrgPropName)) {
			// 目标字段没有使用组织，例如部门
			// 设值，源基础资料值赋值目标基础资料
			setSrcFieldValue(fldRequests);
			return;
		}
		// 源字段是基础资料，取源字段值组织与目标字段使用组织是否相同
		// 如果源字段基础资料值组织与目标字段使用组织相同则直接赋值
		// 重新计算需要修复组织的取值范本
		List<CtOrgSeprFieldSetValueRequest> changeOrgRequests = findOrgChangedRequests(fldGroupKey, fldRequests,
				useOrgPropName);

		// The list is empty when every request was already set, either because the target type is
		// not multi-organization or because all organizations matched.
		if (changeOrgRequests.isEmpty()) {
			return;
		}

		// 按原id批量加载基础资料的主数据masterid
		CtFieldMapItem fieldMapItem = changeOrgRequests.get(0).getFieldMapItem();
		Set<Object> noMasterIds = new HashSet<>();
		Map<Object, Object> oldIdToMasterids = new HashMap<>();
		// A false result means the reference type has no master id, so the remaining requests keep
		// their source ids.
		if (!loadMasterids(fldGroupKey, fieldMapItem, changeOrgRequests, oldIdToMasterids, noMasterIds)) {
			// 目标数据包不支持多组织 或者不是基础资料，不需要处理
			setSrcFieldValue(changeOrgRequests);
			return;
		}
		// Key 0 collects requests whose target row has no use organization.
		Map<Long, List<CtOrgSeprFieldSetValueRequest>> dctByUseOrg = groupByOrg(targetFieldProp, useOrgPropName,
				changeOrgRequests);
		Map<Object, Object> masteridToIds;
		for (Entry<Long, List<CtOrgSeprFieldSetValueRequest>> entry : dctByUseOrg.entrySet()) {
			Long useOrgId = entry.getKey();
			// Organization 0 cannot scope a lookup, so these requests keep their source ids.
			if (Long.compare(useOrgId, 0L) == 0) {
				// 组织是0，直接按源id赋值
				setSrcFieldValue(entry.getValue());
				continue;
			}
			List<CtOrgSeprFieldSetValueRequest> orgRequests = new ArrayList<>(entry.getValue().size());
			// A set, so several source ids sharing one master id are looked up once.
			Set<Object> masterids = new HashSet<>();
			for (CtOrgSeprFieldSetValueRequest request : entry.getValue()) {
				// 有主数据id的，按主数据在使用组织下重新匹配
				if (oldIdToMasterids.containsKey(request.getSourceRefId())) {
					masterids.add(oldIdToMasterids.get(request.getSourceRefId()));
					orgRequests.add(request);
					continue;
				}
				// 没有主数据id的，直接取源字段值
				request.setValue();
			}
			// No request in this organization had a master id, so there is nothing to look up.
			if (masterids.isEmpty()) {
				continue;
			}
			// 加载组织useOrgId所对应的masterid与id映射
			masteridToIds = new HashMap<>();
			// loadIdsinUseOrg returns false when the type has no master id, or when the basedata
			// is not under control and the source references the same type; in both cases the
			// source ids are kept.
			if (!loadIdsinUseOrg(fieldMapItem, fldGroupKey.getTargetFieldRefType(), useOrgId, masterids,
					masteridToIds)) {
				// 目标基础资料不支持多组织，不需要处理
				setSrcFieldValue(orgRequests);
				continue;
			}
			// A null lookup means no enabled record of that master exists in this organization;
			// the request is reported and its value is not set.
			for (CtOrgSeprFieldSetValueRequest request : orgRequests) {
				Object masterid = oldIdToMasterids.get(request.getSourceRefId());
				Object obj = masteridToIds.get(masterid);
				if (obj != null) {
					// 设置id
					request.getTargetRefId().getBaseDataValue().setId(String.valueOf(obj));
					request.setValue();
				} else {
					// 报错
					addErrorMessage(fldGroupKey, useOrgPropName, useOrgId, request);
				}
			}
		}
	}

	/**
	 * 找出源基础资料ID与目标组织不一致的取值明细
	 * 
	 * @param fldGroupKey
	 * @param fldRequests
	 * @param useOrgFld
	 * @return
	 */
	private List<CtOrgSeprFieldSetValueRequest> findOrgChangedRequests(CtOrgSeprFieldGroupKey fldGroupKey, List<CtOrgSeprFieldSetValueRequest> fldRequests, String useOrgFld) {
		// 目标字段不是多组织基础资料，无需处理
		if (fldGroupKey.getTargetFieldRefType() == null || fldGroupKey.getTargetFieldRefType().getMasteridType() == 0) {
			// Returns an empty list after setting every value, which makes setFieldValue stop at
			// its isEmpty check.
			setSrcFieldValue(fldRequests);
			return new ArrayList<>(0);
		}
		// Works on a copy, so removing matched requests does not disturb the loop over
		// fldRequests.
		List<CtOrgSeprFieldSetValueRequest> changeOrgRequests = new ArrayList<>(fldRequests);
		// 取样一个取值明细，其他字段值都是相同的
		CtFieldMapItem fieldMapItem = fldRequests.get(0).getFieldMapItem();
		// 源组织字段，其他相同组织在同一个Handler
		ICtGetValueMode srcOrg_GetHandler = changeOrgRequests.get(0).getSrcOrg_GetHandler();
		// Without a source-organization handler there is nothing to compare, so every request goes
		// on to master id matching.
		if (srcOrg_GetHandler == null) {
			return changeOrgRequests;
		}
		BasedataEntityType refBDType = getSrcFldRefType(fieldMapItem, fldGroupKey.getTargetFieldRefType());
		// When the source references another basedata type, its organization says nothing about
		// the target id, so every request continues.
		if (!StringUtils.equals(refBDType.getName(), fldGroupKey.getTargetFieldRefType().getName())) {
			// 源字段引用的基础资料类型与目标不同，无需比较组织
			return changeOrgRequests;
		}

		// The model is built for the entity that owns the target field; the "_id" suffix reads the
		// organization's id rather than the organization object.
		RowDataModel rowDataModel = new RowDataModel(fldGroupKey.getTargetFieldProp().getParent().getName(),
				targetMainType);
		String useOrgFld_Id = useOrgFld + "_id";
		for (CtOrgSeprFieldSetValueRequest fldRequest : fldRequests) {
			// 源id对应源组织
			Long srcOrgId = (Long) srcOrg_GetHandler.getValue(linkEntityMap.getBaseDataPropInfoMap(),
					linkEntityMap.getSrcFldPropertys(), fldRequest.getSourceRows().get(0));
			// A null organization on either side becomes 0, so two missing organizations count as
			// equal. For example, source null and target null both become 0, and the source value
			// is kept.
			if (srcOrgId == null) {
				srcOrgId = 0L;
			}
			// 当前目标使用组织
			Long targetOrgId = (Long) rowDataModel.getValue(useOrgFld_Id);
			if (targetOrgId == null) {
				targetOrgId = 0L;
			}
			// Equal organizations mean the source id is already usable in the target organization.
			if (Long.compare(srcOrgId, targetOrgId) == 0) {
				fldRequest.setValue();
				changeOrgRequests.remove(fldRequest);
				continue;
			}
		}
		return changeOrgRequests;
	}

	/**
	 * 加载主数据ID
	 * 
	 * @param fldGroupKey
	 * @param fieldMapItem
	 * @param requests
	 * @param idToMasterids
	 * @param noMasterIds
	 * @return
	 */
	public boolean loadMasterids(CtOrgSeprFieldGroupKey fldGroupKey, CtFieldMapItem fieldMapItem,
			List<CtOrgSeprFieldSetValueRequest> requests, Map<Object, Object> idToMasterids, Set<Object> noMasterIds) {
		// 目标数据包不支持多组织 或者不是基础资料，不需要处理
		BasedataEntityType refBDType = getSrcFldRefType(fieldMapItem, fldGroupKey.getTargetFieldRefType());
		// False tells the caller to keep the source ids.
		if (refBDType == null || refBDType.getMasteridType() == 0) {
			return false;
		}

		// Duplicate source ids collapse here; for example, requests referencing 10, 10 and 11 load
		// only two records.
		Set<Object> oldIds = new HashSet<>(requests.size());
		for (CtOrgSeprFieldSetValueRequest request : requests) {
			oldIds.add(request.getSourceRefId());
		}
		if (oldIds.isEmpty()) {
			// With no ids both maps stay empty, so in setFieldValue every request falls into the
			// branch that sets the source value.
			return true;
		}

		// The comparator of the master id property decides whether a loaded master id counts as
		// empty.
		IValidatorHanlder masteridProp = (IValidatorHanlder) refBDType.findProperty(refBDType.getMasteridPropName());
		// 只查询主键和masterid值
		Set<String> fields = new HashSet<>(2);
		fields.add(refBDType.getPrimaryKey().getName());
		fields.add(refBDType.getMasteridPropName());
		// A reduced entity type with only the primary key and master id, so the cache load reads
		// just those two fields.
		MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(refBDType.getName(), fields);
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(oldIds.toArray(), subType);
		for (Entry<Object, DynamicObject> entry : objs.entrySet()) {
			Object id = entry.getKey();
			Object masterid = entry.getValue().get(refBDType.getMasteridPropName());
			// The master id may come back as a referenced object; its primary key is used so it
			// can serve as a query value.
			if (masterid instanceof DynamicObject) {
				masterid = ((DynamicObject) masterid).getPkValue();
			}

			// A true comparison files the id under noMasterIds and otherwise under idToMasterids.
			// Ids that failed to load land in neither, and callers then keep the source value.
			if (masteridProp.getValueComparator().compareValue(masterid)) {
				// 没有主数据id
				noMasterIds.add(id);
			} else {
				idToMasterids.put(id, masterid);
			}
		}
		return true;
	}

	private BasedataEntityType getSrcFldRefType(CtFieldMapItem fieldMapItem, BasedataEntityType targetFldRefType) {
		BasedataEntityType refBDType = null;
		// Constant, formula and condition mappings have no source field, so the target reference
		// type is used.
		switch (fieldMapItem.getCtFieldConvertType()) {
		case CONSTANT:
		case Formula:
		case ByCondition:
			refBDType = targetFldRefType;
			break;
		default:
			IDataEntityProperty srcFieldProp = this.sourceMainType.findProperty(fieldMapItem.getSourceFieldKey());

			if (!(srcFieldProp instanceof BasedataProp)) {
				refBDType = targetFldRefType;
				break;
			}

			// 辅助资料没有masterid，因此不需要特殊处理
			if (srcFieldProp instanceof ItemClassProp) {
				refBDType = targetFldRefType;
				break;
			}
			BasedataEntityType srcRefType = (BasedataEntityType) ((BasedataProp) srcFieldProp).getComplexType();
			// Only a source basedata type that has a master id yields a type different from the
			// target's.
			if (srcRefType == null || srcRefType.getMasteridType() == 0) {
				refBDType = targetFldRefType;
				break;
			}
			refBDType = srcRefType;
			break;
		}
		return refBDType;
	}

	/**
	 * 对基础资料取值按使用组织分组
	 * 
	 * @param targetFieldProp
	 * @param useOrgPropName
	 * @param requests
	 * @return
	 */
	private Map<Long, List<CtOrgSeprFieldSetValueRequest>> groupByOrg(BasedataProp targetFieldProp,
			String useOrgPropName, List<CtOrgSeprFieldSetValueRequest> requests) {
		Map<Long, List<CtOrgSeprFieldSetValueRequest>> dctByUseOrg = new HashMap<>();
		RowDataModel rowDataModel = new RowDataModel(targetFieldProp.getParent().getName(), targetMainType);
		for (CtOrgSeprFieldSetValueRequest request : requests) {
			// A null organization is filed under key 0.
			DynamicObject useOrg = (DynamicObject) rowDataModel.getValue(useOrgPropName);
			Long useOrgId = 0L;
			if( useOrg != null ) {
				useOrgId = (Long) useOrg.getPkValue();
			}
			if (!dctByUseOrg.containsKey(useOrgId)) {
				dctByUseOrg.put(useOrgId, new ArrayList<>());
			}
			dctByUseOrg.get(useOrgId).add(request);
		}
		return dctByUseOrg;
	}

	/**
	 * 获取同组织下的基础资料id与主数据映射
	 * 
	 * @param fieldMapItem
	 * @param targetFldRefType
	 * @param useOrgid
	 * @param masterids
	 * @param masteridToIds
	 * @return
	 */
	private boolean loadIdsinUseOrg(CtFieldMapItem fieldMapItem, BasedataEntityType targetFldRefType, long useOrgid,
			Set<Object> masterids, Map<Object, Object> masteridToIds) {
		// Guards for non-multi-organization types and organization 0; setFieldValue already skips
		// organization 0.
		if (targetFldRefType.getMasteridType() == 0) {
			return false;
		}
		if (Long.compare(useOrgid, 0L) == 0) {
			return false;
		}


		// The cache is per tenant and reference type, with inner keys "masterid,orgid"; for
		// example, master 100 in organization 7 is keyed "100,7".
		String cacheKey = String.format("%s_%s_%s", RequestContext.get().getTenantCode(), THREAD_CACHE_KEY_BASEDATA_MASTER_TO_IDS, targetFldRefType.getName());
		@SuppressWarnings("unchecked")
		Map<String, Object> cacheMasteridToIds = (Map<String, Object>) ThreadCache.get(cacheKey, new CacheLoader<Map<String, Object>>() {
			@Override
			public Map<String, Object> load() {
				return new HashMap<>();
			}
		});

		// Only master ids not found in the cache are queried.
		Set<Object> nofindFromCacheMasterIds = new HashSet<>(masterids.size());
		for (Object masterid : masterids) {
			String key = String.format("%s,%s", masterid, useOrgid);
			if (cacheMasteridToIds.containsKey(key)) {
				masteridToIds.put(masterid, cacheMasteridToIds.get(key));
				continue;
			}
			nofindFromCacheMasterIds.add(masterid);
		}

		if (nofindFromCacheMasterIds.isEmpty()) {
			return true;
		}


		// For basedata that is not under control, the lookup continues only when the source field
		// references a different type; otherwise false keeps the source ids.
		if (!BaseDataServiceHelper.checkBaseDataCtrl(targetFldRefType.getName())) {
			BasedataEntityType srcFldRefType = getSrcFldRefType(fieldMapItem, targetFldRefType);
			if (srcFldRefType == null || StringUtils.equals(srcFldRefType.getName(), targetFldRefType.getName())) {
				return false;
			}
		}
		ORM.create();
		// 只查询需要的字段
		String fields = StringUtils.join(new String[] {"id", targetFldRefType.getMasteridPropName(), "enable"}, ",");
		QFilter masteridFilter = new QFilter(targetFldRefType.getMasteridPropName(), "in", nofindFromCacheMasterIds.toArray());
		QFilter[] filters = new QFilter[]{masteridFilter};
		// The string form of the filter is used only in the log message.
		String filterStr = qFilterToString(filters);
		
		DynamicObjectCollection dynamicObjects;
		// The query is limited to records usable by useOrgid.
		dynamicObjects = BaseDataServiceHelper.queryBaseData(targetFldRefType.getName(), useOrgid, masteridFilter, fields);
		for (DynamicObject dynamicObject : dynamicObjects) {
			Object id = dynamicObject.get("id");
			Object masterid = dynamicObject.get(targetFldRefType.getMasteridPropName());
			Object enable = dynamicObject.get("enable");

			// Disabled records are skipped, so a master whose only record in the organization is
			// disabled ends up unmatched and reported.
			if( !this.validateBasedataEnable(fieldMapItem.getTargetFieldKey(), enable)) {
				continue;
			}
			
			// If several enabled records share a master id, the last one returned wins.
			masteridToIds.put(masterid, id);
		}

		// 缓存本次已加载的映射
		for (Object masterid : nofindFromCacheMasterIds) {
			if (masteridToIds.containsKey(masterid)) {
				String key = String.format("%s,%s", masterid, useOrgid);
				cacheMasteridToIds.put(key, masteridToIds.get(masterid));
			}
		}

		if(log.isInfoEnabled()) {
			// 无法按主数据ID取值的数据，记日志供研发定位问题使用
			for (Object masterid : nofindFromCacheMasterIds) {
				if (!masteridToIds.containsKey(masterid)) {
					String format = "source :%s, target: %s, bdtype: %s, masterid: %s, orgid: %s, filter : %s";
					String logMsg = String.format(format, ruleContext.getContext().getSourceMainType().getName(),
							ruleContext.getContext().getTargetMainType().getName(), targetFldRefType.getName(), masterid, useOrgid, filterStr);
					log.info(logMsg);
					break;
				}
			}
		}

		return true;
	}
	
	private boolean validateBasedataEnable(String targetFieldKey, Object enable) {
		if( this.isValidateBasedataEnable(targetFieldKey)) {
			// An enable value of "0" (in any case) rejects the record; null or any other value
			// passes. For example, "1" returns true.
			return enable == null || !"0".equalsIgnoreCase(enable.toString());
		}
		return true;
	}
	
	/**
	 * 是否检测基础资料enable字段
	 * @param targetFieldKey
	 * @return
	 */
	private boolean isValidateBasedataEnable(String targetFieldKey) {
		return true;
	}

	private QFilter loadBaseQFilter(BasedataEntityType targetFldRefType, long useOrgid) {
		// One cached filter for each reference type and organization, keyed as prefix, type name
		// and organization id.
		String threadCacheKey = String.format("%s_%s_%s", THREAD_CACHE_KEY_BASEDATA_USE_FILTER, targetFldRefType.getName(), useOrgid);
	    QFilter orgFilter = (QFilter) ThreadCache.get(threadCacheKey, new CacheLoader<QFilter>() {
	        public QFilter load() {
	        	QFilter cacheFilter = BaseDataServiceHelper.getBaseDataFilter(targetFldRefType.getName(), useOrgid);
	        	if( cacheFilter == null ) {
	        		// A sentinel stands in for "no filter" so the cache holds an entry; it is
	        		// turned back into null when read below.
	        		cacheFilter = new BotpNullQFilter(THREAD_CACHE_KEY_BASEDATA_USE_FILTER, "=", "");
	        	}
	        	return cacheFilter;
	        }
	    });
	    if( orgFilter instanceof BotpNullQFilter ) {
	    	orgFilter = null;
	    }
	    return orgFilter;
	}

	/**
	 * 源单基础资料取值
	 * 
	 * @param requests
	 */
	private void setSrcFieldValue(List<CtOrgSeprFieldSetValueRequest> requests) {
		// setValue writes whatever target reference id the request currently holds.
		for (CtOrgSeprFieldSetValueRequest request : requests) {
			request.setValue();
		}
	}

	/**
	 * 获取基础资料使用组织attribute名称
	 * 
	 * @param targetFieldProp
	 * @return
	 */
	private String getUseOrgFieldKey(BasedataProp targetFieldProp) {
		// The field-level organization property wins over the bill's main organization; null means
		// the field is not organization-scoped.
		if (StringUtils.isNotBlank(targetFieldProp.getOrgProp())) {
			return targetFieldProp.getOrgProp();
		}
		if (StringUtils.isNotBlank(this.targetMainType.getMainOrg())) {
			return this.targetMainType.getMainOrg();
		}
		return null;
	}

	private String getBDDisplayValue(BasedataProp bdProp, Object id) {
		if (id == null) {
			return null;
		}
		DynamicObjectType bdType = bdProp.getDynamicComplexPropertyType();
		Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[] { id }, bdType);
		// When the record cannot be loaded, the raw id string is used as the display value.
		if (objs.isEmpty() || !objs.containsKey(id)) {
			return String.valueOf(id);
		}
		return bdProp.getDisplayValue(objs.get(id));
	}

	/**
	 * 生成错误报告
	 * 
	 * @param fldGroupKey
	 * @param useOrgPropName
	 * @param useOrgId
	 * @param request
	 */
	private void addErrorMessage(CtOrgSeprFieldGroupKey fldGroupKey, String useOrgPropName, Long useOrgId,
			CtOrgSeprFieldSetValueRequest request) {
		// The source id is displayed through the target field property, so it is loaded with the
		// target field's basedata type.
		String bdDisplayValue = getBDDisplayValue(fldGroupKey.getTargetFieldProp(), request.getSourceRefId());
		OrgProp useOrgProp = (OrgProp) this.targetMainType.findProperty(useOrgPropName);
		String orgDisplayValue = getBDDisplayValue(useOrgProp, useOrgId);
		String failMessage = null;
		// The material-specific message is used only when both fields are material properties and
		// the target type's master id type is 2.
		if (fldGroupKey.getSourceFieldProp() instanceof MaterielProp
				&& fldGroupKey.getTargetFieldProp() instanceof MaterielProp && fldGroupKey.getTargetFieldRefType().getMasteridType() == 2) {
			// 物料的专用提示
			failMessage = String.format(ResManager.loadKDString("物料“%1$s”在目标组织“%2$s”下不可使用，请检查：1、是否已创建“%3$s”；2、“%4$s”在目标组织下是否分配或共享。", "BatchOrgSeprFieldSetValue_3", BOS_MSERVICE_OPERATION, new Object[0]), bdDisplayValue,
				orgDisplayValue, request.getTargetFieldProp().getName(), request.getTargetFieldProp().getName());
		} else {
			BasedataEntityType srcFldRefType = getSrcFldRefType(request.getFieldMapItem(), fldGroupKey.getTargetFieldRefType());
			// Differing reference types get a message asking the user to change the field mapping.
			if (srcFldRefType != null && !StringUtils.equals(srcFldRefType.getName(), fldGroupKey.getTargetFieldRefType().getName() )) {
				// 源字段与目标字段引用的基础资料类型不一致，不能通过id直接取值
				failMessage = String.format(ResManager.loadKDString("请修改“%1$s”字段的取值映射，%2$s“%3$s”不能直接赋值给%4$s", "BatchOrgSeprFieldSetValue_4", BOS_MSERVICE_OPERATION, new Object[0]),
						request.getTargetFieldProp().getName(), srcFldRefType.getDisplayName().toString(), bdDisplayValue, request.getTargetFieldProp().getName());
			} else {
				failMessage = String.format(ResManager.loadKDString("%1$s“%2$s”未分配给目标组织“%3$s”使用", "BatchOrgSeprFieldSetValue_5", BOS_MSERVICE_OPERATION, new Object[0]),
						request.getTargetFieldProp().getName(), bdDisplayValue, orgDisplayValue);
			}
		}

		// One error report is added per source row, and each one sets fail.
		for (DynamicObject sourceRow : request.getSourceRows()) {
			this.buildReporter.addErrorReport(this.reportManager, this.linkEntityMap.getSrcFldPropertys(), sourceRow,
					failMessage);
			this.fail = true;
		}
	}	
	
    /**
     * Joins the non-null filters with " and "; a null or empty array gives an empty string.
     */
    private String qFilterToString(QFilter[] qFilters) {
    	if( qFilters == null || qFilters.length == 0) {
    		return "";
    	}
        StringBuilder filter = new StringBuilder();
        int index = 0;
        for( QFilter qFilter : qFilters ) {
            if( qFilter == null ) {
                continue;
            }
            
            // index counts only the filters actually appended, so a null first filter does not
            // produce a leading " and ".
            if( index > 0 ) {
                filter.append(" and ").append(qFilter.toString());
            } else {
                filter.append(qFilter.toString());
            }
            index++;
        }
        return filter.toString();
    }	
	
    /**
     * Marks the cached "no filter" sentinel so loadBaseQFilter can tell it apart from a real
     * filter.
     */
    static class BotpNullQFilter extends QFilter {
    
        private static final long serialVersionUID = 970425729450374761L;
    
        public BotpNullQFilter(String property, String cp, Object value) {
            super(property, cp, value);
        }
    }	
}
