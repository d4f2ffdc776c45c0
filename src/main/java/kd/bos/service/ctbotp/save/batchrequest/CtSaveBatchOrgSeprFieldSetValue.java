/*
 * Resolves basedata references for target bill fields during a save, in batch. Requests are queued
 * in a list and grouped by target field and referenced type. Each group's supplied id or master id
 * is checked against the database, with a fallback to lookup by number. Requests left unresolved
 * or matching an ambiguous number fail their target bill. For fields governed by a use
 * organization, the resolved reference goes through its master id to the record that the row's org
 * may use, and a per-thread cache maps master id plus org to that id. Callers fill getRequests()
 * first and then call batchDo.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.constants.CtBillPropEnum;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.CtBaseDataHelper;
import kd.bos.service.ctbotp.convert.org.CtSetOrgManager;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Built from a save context and result manager. It reads the target main type once and reports
 * every failure through the manager's target reporter.
 */
public class CtSaveBatchOrgSeprFieldSetValue {
	private final static Log log = LogFactory.getLog(CtSaveBatchOrgSeprFieldSetValue.class);
	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

	private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
	/**
	 * Prefix of the thread-cache key under which loadBaseQFilter stores the use-org filter for one
	 * basedata type and org.
	 */
	private static final String THREAD_CACHE_KEY_BASEDATA_USE_FILTER = "botp_basedata_use_filter";
	/**
	 * Part of the thread-cache key, together with the tenant code and basedata type name, for the
	 * map from "masterId,orgId" to the id usable in that org. loadIdsinUseOrg reads and fills that
	 * map.
	 */
	private static final String THREAD_CACHE_KEY_BASEDATA_MASTER_TO_IDS = "botp_basedata_mastertoids";

	/**
	 * Supplies the target main type and the save arguments whose source entity key appears in the
	 * unresolved-master-id log line.
	 */
	private CtSaveContext ctSaveContext;

	/**
	 * Its target reporter collects failure messages keyed by target bill id. Both resolution
	 * methods read those ids back to drop requests of bills that already failed, including
	 * failures recorded by groups processed earlier.
	 */
	private CtSaveResultManager ctSaveResultManager;
	private CtReportManager reportManager;
	private boolean fail = false;
	private BillEntityType targetMainType;
	/**
	 * Filled by callers through getRequests before batchDo. Insertion order fixes the order in
	 * which groups first appear and the order in which failures are reported.
	 */
	private List<CtSaveOrgSeprFieldSetValueRequest> requests = new LinkedList<CtSaveOrgSeprFieldSetValueRequest>();


	public CtSaveBatchOrgSeprFieldSetValue(CtSaveContext ctSaveContext, CtSaveResultManager ctSaveResultManager) {
		this.ctSaveContext = ctSaveContext;
		this.ctSaveResultManager = ctSaveResultManager;
		this.reportManager = ctSaveResultManager.getReporter();
		this.targetMainType = ctSaveContext.getTargetMainType();
		this.fail = false;
	}

	public BillEntityType getTargetMainType() {
		return this.targetMainType;
	}

	/**
	 * Returns the live list, not a copy, so adding to it queues requests for batchDo.
	 */
	public List<CtSaveOrgSeprFieldSetValueRequest> getRequests() {
		return this.requests;
	}

	public boolean isFail() {
		return this.fail;
	}

	/**
	 * Groups requests by target field plus the basedata type that field resolves to on the
	 * request's own active row, so one field whose referenced type varies by row splits into
	 * several groups. LinkedHashMap keeps the order in which each group first appears. Groups
	 * whose type has master id type 2 carry master ids as references and go to
	 * setMaterIdTypeOtherFieldValue. All other groups go to setFieldValue.
	 */
	public void batchDo() {
		Map<CtOrgSeprFieldGroupKey, List<CtSaveOrgSeprFieldSetValueRequest>> fields = new LinkedHashMap<CtOrgSeprFieldGroupKey, List<CtSaveOrgSeprFieldSetValueRequest>>(
				16);
		for (CtSaveOrgSeprFieldSetValueRequest request : this.requests) {
			BasedataProp field = request.getTargetFieldProp();
			BasedataEntityType refBDType = (BasedataEntityType) field.getComplexType(request.getActiveRow());
			// Grouping relies on the key's equality over field and type. With identity equality,
			// each request would form a group of its own.
			CtOrgSeprFieldGroupKey groupKey = new CtOrgSeprFieldGroupKey(field, refBDType);
			if (!fields.containsKey(groupKey)) {
				fields.put(groupKey, new ArrayList<CtSaveOrgSeprFieldSetValueRequest>());
			}
			fields.get(groupKey).add(request);
		}
		for (Map.Entry<CtOrgSeprFieldGroupKey, List<CtSaveOrgSeprFieldSetValueRequest>> entry : fields.entrySet()) {
			BasedataEntityType bdType = entry.getKey().getTargetFieldRefType();
			if (bdType.getMasteridType() != 2) {
				setFieldValue(entry.getKey(), entry.getValue());
			} else {
				setMaterIdTypeOtherFieldValue(entry.getKey(), entry.getValue());
			}
		}
	}

	private CtDataBaseDataValue getBaseDataInfo(Object baseDataInfo) {
		CtDataBaseDataValue ctDataBaseDataValue = new CtDataBaseDataValue();
		Map<Object, Object> map = (Map<Object, Object>) baseDataInfo;
		ctDataBaseDataValue.setId(String.valueOf(map.get("id")));
		ctDataBaseDataValue.setId(String.valueOf(map.get("number")));
		return ctDataBaseDataValue;
	}

	/**
	 * Resolves one group whose type does not use master id type 2, in three phases. First it
	 * matches each request's id, then its number, against the database to set sourceRefId. Next it
	 * reports requests still unresolved as failures. Finally, for fields with a use org, it
	 * translates the id through its master id to the record that org may use. Requests of failed
	 * bills are removed from fldRequests along the way, so the caller's group list is changed.
	 */
	private void setFieldValue(CtOrgSeprFieldGroupKey fldGroupKey,
			List<CtSaveOrgSeprFieldSetValueRequest> fldRequests) {
		if (CollectionUtils.isEmpty(fldRequests)) {
			return;
		}
		BasedataProp targetFieldProp = fldGroupKey.getTargetFieldProp();
		String useOrgPropName = getUseOrgFieldKey(targetFieldProp);
		// Flexible fields skip all lookups, and the supplied id becomes both source and target
		// reference unchecked. Long.parseLong throws NumberFormatException on a non-numeric id,
		// and a null base data info throws NullPointerException. Writing to the row happens only
		// in the shared phase after this branch.
		if (fldGroupKey.getTargetFieldProp() instanceof FlexProp) {
			BasedataEntityType bdType = (BasedataEntityType) targetFieldProp.getComplexType();
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
				if (bdType.getPrimaryKey() instanceof LongProp) {
					request.setSourceRefId(Long.parseLong(ctDataBaseDataValue.getId()));
				} else {
					request.setSourceRefId(ctDataBaseDataValue.getId());
				}
				request.setTargetRefId(request.getSourceRefId());
			}
		} else {
			// The lookup type comes from the first request's base entity number, falling back to
			// the target field's base entity. Every request in the group is treated as sharing it.
			String sourceBaseDataNumber = getBaseDataNumber(fldRequests.get(0));
			BasedataEntityType bdType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(sourceBaseDataNumber);

			// Maps each supplied id to its number. A null id is stored under key "0", and when two
			// requests carry the same id, the later request's number is kept.
			Map<String, String> idNumberMaps = new HashMap<String, String>(16);
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
				if (ctDataBaseDataValue != null) {
					if (ctDataBaseDataValue.getId() != null) {
						idNumberMaps.put(ctDataBaseDataValue.getId(), ctDataBaseDataValue.getNumber());
					} else {
						idNumberMaps.put("0", ctDataBaseDataValue.getNumber());
					}
				}
			}

			Set<String> idSet = new HashSet<String>();
			idSet = idNumberMaps.keySet();
			// Queries existing records by primary key. The result is used below as a map from
			// found id to stored number.
			HashMap<String, String> idSelectMap = CtBaseDataHelper.getBaseDataSet(CtBillPropEnum.ID, bdType,
					bdType.getPrimaryKey().getName(), idSet);
			Map<String, String> noIdMaps = new HashMap<String, String>(16);
			List<String> numList = new ArrayList<String>();
			// An id counts as confirmed when it exists and either no number was supplied or the
			// stored number equals the supplied one. Every other entry with a non-blank number is
			// queued for the number query. Example: supplied {"100":"A01"} against stored
			// {"100":"A02"} sends "A01" to the number lookup.
			for (Map.Entry<String, String> entry : idNumberMaps.entrySet()) {
				if ((idSelectMap.containsKey(entry.getKey()) && entry.getValue() == null)
						|| (idSelectMap.containsKey(entry.getKey())
								&& idSelectMap.get(entry.getKey()).equals(entry.getValue()))) {
					continue;
				}
				noIdMaps.put(entry.getKey(), entry.getValue());
				if (StringUtils.isNotBlank(entry.getValue())) {
					numList.add(entry.getValue());
				}
			}
			// moreThanOneNum collects numbers that cannot pick a single record. numIdMaps keeps,
			// per number, the id of the last record read.
			Set<String> moreThanOneNum = new HashSet<String>(16);
			Map<String, String> numIdMaps = new HashMap<String, String>(16);
			Map<String, String> numMsaterIdMap = new HashMap<String, String>(16);
			List<CtDataBaseDataValue> numSelectLists = CtBaseDataHelper.getBaseDataInfosByNumber(bdType,
					bdType.getNumberProperty(), numList);
			// For master id type 1, rows sharing a number are ambiguous only when their master ids
			// differ. The first non-blank master id per number is remembered, and any later
			// different one marks the number. Example: A01→(id 5, master 9) then A01→(id 6, master
			// 9) stays unambiguous and resolves to id 6.
			if (bdType.getMasteridType() == 1) {
				for (CtDataBaseDataValue ctDataBaseDataValue : numSelectLists) {
					if (ctDataBaseDataValue != null && !StringUtils.isBlank(ctDataBaseDataValue.getNumber())) {
						numIdMaps.put(ctDataBaseDataValue.getNumber(), ctDataBaseDataValue.getId());
						if (StringUtils.isBlank(ctDataBaseDataValue.getMasterId())) {
							continue;
						}
						if (!numMsaterIdMap.containsKey(ctDataBaseDataValue.getNumber())) {
							numMsaterIdMap.put(ctDataBaseDataValue.getNumber(), ctDataBaseDataValue.getMasterId());
						}
						if (!ctDataBaseDataValue.getMasterId()
								.equals(numMsaterIdMap.get(ctDataBaseDataValue.getNumber()))) {
							moreThanOneNum.add(ctDataBaseDataValue.getNumber());
						}
					}
				}
			} else {
				// For any other master id type, a number returned more than once is ambiguous
				// whatever its ids.
				for (CtDataBaseDataValue ctDataBaseDataValue : numSelectLists) {
					if (ctDataBaseDataValue != null && StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())) {

						if (MapUtils.isNotEmpty(numIdMaps) && numIdMaps.containsKey(ctDataBaseDataValue.getNumber())) {
							moreThanOneNum.add(ctDataBaseDataValue.getNumber());
						}
						numIdMaps.put(ctDataBaseDataValue.getNumber(), ctDataBaseDataValue.getId());
					}
				}
			}

			// An id match wins: a confirmed id becomes sourceRefId, parsed to Long when the
			// primary key is a LongProp. Otherwise a non-blank, unambiguous number found by the
			// number query supplies the id. Requests matching neither are not assigned here and
			// are caught by the next loop.
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
				if (ctDataBaseDataValue != null) {
					if (idSelectMap.containsKey(ctDataBaseDataValue.getId())
							&& (ctDataBaseDataValue.getNumber() == null || idSelectMap
									.get(ctDataBaseDataValue.getId()).equals(ctDataBaseDataValue.getNumber()))) {
						if (bdType.getPrimaryKey() instanceof LongProp) {
							request.setSourceRefId(Long.parseLong(ctDataBaseDataValue.getId()));
						} else {
							request.setSourceRefId(ctDataBaseDataValue.getId());
						}
					} else if (!StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())
							|| !moreThanOneNum.contains(ctDataBaseDataValue.getNumber())) {
						if (StringUtils.isNotBlank(ctDataBaseDataValue.getNumber()) && MapUtils.isNotEmpty(numIdMaps)) {
							String id = numIdMaps.get(ctDataBaseDataValue.getNumber());
							if (id != null) {
								if (bdType.getPrimaryKey() instanceof LongProp) {
									request.setSourceRefId(Long.parseLong(id));
								} else {
									request.setSourceRefId(id);
								}
							}
						}
					}
				}
			}
			// A blank sourceRefId fails the whole target bill. An ambiguous number gets the
			// multiple-records message; anything else gets the not-found message with the supplied
			// id and number, each shown as "null" when blank. The base data info must be non-null
			// at this point.
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				if (StringUtils.isBlank(request.getSourceRefId())) {
					CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
					log.info("ctDataBaseDataValue:" + SerializationUtils.toJsonString(ctDataBaseDataValue));
					String id = ctDataBaseDataValue.getId();
					String number = ctDataBaseDataValue.getNumber();
					number = StringUtils.isBlank(number) ? "null" : number;
					id = StringUtils.isBlank(id) ? "null" : id;
					String fieldName = request.getTargetFieldProp().getDisplayName().getLocaleValue();
					if (StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())
							&& moreThanOneNum.contains(ctDataBaseDataValue.getNumber())) {
						String errorMsg = String.format(
								ResManager.loadKDString("字段“%1$s”通过编码：%2$s，找到了多条记录。",
										"CtSaveBatchOrgSeprFieldSetValue_0", "bos-mservice-ctbotp", new Object[0]),
								new Object[] { fieldName, number });
						this.ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errorMsg);
					} else {
						String errorMsg = String.format(
								ResManager.loadKDString("字段“%1$s”未找到基础资料信息，源基础资料id：%2$s，编码：%3$s",
										"CtSaveBatchOrgSeprFieldSetValue_1", "bos-mservice-ctbotp", new Object[0]),
								new Object[] { fieldName, id, number });
						this.ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errorMsg);
					}

					continue;
				}
				// Organization fields other than the bill's main org are written through
				// CtSetOrgManager on the active row, using the resolved id as a Long. They skip
				// the use-org mapping, which the later OrgProp check also stops.
				if (targetFieldProp instanceof OrgProp
						&& !targetFieldProp.getName().equals(this.targetMainType.getMainOrg())) {
					Long id = Long.parseLong(request.getSourceRefId().toString());
					CtSetOrgManager setOrgManager = new CtSetOrgManager();
					setOrgManager.setOrgForDataEntity((OrgProp) targetFieldProp, request.getActiveRow(), id.longValue());
					continue;
				}
				request.setSourceRefId(request.getSourceRefId());
			}
		}

		// Drops every request whose target bill already has a failure, whether from this group or
		// an earlier one, since the reporter is shared. Only this group's list changes, not the
		// requests field.
		Iterator<CtSaveOrgSeprFieldSetValueRequest> iterator = fldRequests.iterator();
		if (MapUtils.isNotEmpty(this.ctSaveResultManager.getTargetReporter().getFailIds())) {
			Set<Long> idSets = this.ctSaveResultManager.getTargetReporter().getFailIds().keySet();
			while (iterator.hasNext()) {
				CtSaveOrgSeprFieldSetValueRequest ctSaveOrgSeprFieldSetValueRequest = iterator.next();
				if (idSets.contains(ctSaveOrgSeprFieldSetValueRequest.getTargetBillId())) {
					iterator.remove();
				}
			}
		}
		if (CollectionUtils.isEmpty(fldRequests)) {
			return;
		}
		if (targetFieldProp instanceof OrgProp
				&& !targetFieldProp.getName().equals(this.targetMainType.getMainOrg())) {
			return;
		}
		// Without a use-org field there is no org to map to, so the resolved source id is written
		// as is.
		if (StringUtils.isBlank(useOrgPropName)) {
			setSrcFieldValue(fldRequests);
			return;
		}
		// For master id type 0, this call assigns source values itself and returns an empty list,
		// which ends the method. For any other type, all requests continue.
		List<CtSaveOrgSeprFieldSetValueRequest> changeOrgRequests = findOrgChangedRequests(fldGroupKey, fldRequests,
				useOrgPropName, null);
		if (changeOrgRequests.isEmpty()) {
			return;
		}
		Set<Object> noMasterIds = new HashSet<Object>();
		Map<Object, Object> oldIdToMasterids = new HashMap<Object, Object>();
		// Reads each source record's master id. If the chosen type does not use master ids, the
		// source ids are written unchanged instead.
		if (!loadMasterids(fldGroupKey, changeOrgRequests, oldIdToMasterids, noMasterIds)) {
			setSrcFieldValue(changeOrgRequests);
			return;
		}
		// Requests are grouped by the use-org id read from each row. A row with no org lands under
		// 0 and keeps its source id.
		Map<Long, List<CtSaveOrgSeprFieldSetValueRequest>> dctByUseOrg = groupByOrg(targetFieldProp, useOrgPropName,
				changeOrgRequests);
		for (Map.Entry<Long, List<CtSaveOrgSeprFieldSetValueRequest>> entry : dctByUseOrg.entrySet()) {
			Long useOrgId = entry.getKey();
			if (Long.compare(useOrgId.longValue(), 0L) == 0) {

				setSrcFieldValue(entry.getValue());
				continue;
			}
			List<CtSaveOrgSeprFieldSetValueRequest> orgRequests = new ArrayList<CtSaveOrgSeprFieldSetValueRequest>(
					entry.getValue().size());
			Set<Object> masterids = new HashSet<Object>();
			// Requests whose source record has a master id are mapped per org. Those without one,
			// because the record was not loaded or was set aside by the comparator, keep their
			// source id and are written at once.
			for (CtSaveOrgSeprFieldSetValueRequest request : entry.getValue()) {
				if (oldIdToMasterids.containsKey(request.getSourceRefId())) {
					masterids.add(oldIdToMasterids.get(request.getSourceRefId()));
					orgRequests.add(request);
					continue;
				}
				request.setTargetRefId(request.getSourceRefId());
				request.setValue();
			}
			if (masterids.isEmpty()) {
				continue;
			}
			Map<Object, Object> masteridToIds = new HashMap<Object, Object>();
			// Finds the record assignable in this org for each master id. Example: source id 300
			// with master id 100 in org 7; if the query returns id 301 for master 100, the target
			// gets 301. A false return writes the source ids instead.
			if (!loadIdsinUseOrg(targetFieldProp.getName(), fldGroupKey.getTargetFieldRefType(), useOrgId.longValue(),
					masterids, masteridToIds)) {
				setSrcFieldValue(orgRequests);
				continue;
			}
			for (CtSaveOrgSeprFieldSetValueRequest request : orgRequests) {
				Object masterid = oldIdToMasterids.get(request.getSourceRefId());
				Object obj = masteridToIds.get(masterid);
				if (obj != null) {
					request.setTargetRefId(obj);
					request.setValue();
					continue;
				}
				// A master id with no usable record in this org fails the target bill, with a
				// message naming the field, the value and the org.
				addErrorMessage(fldGroupKey, useOrgPropName, useOrgId, request);
			}
		}
	}

	/**
	 * Handles types with master id type 2, where references resolve to master ids rather than
	 * record ids. Supplied master ids are confirmed against the master type, and numbers are
	 * looked up there as a fallback. The resulting master id is then mapped to the record the
	 * row's use org may use. Failure reporting, removal of failed bills and the use-org tail
	 * follow setFieldValue, with no separate master-id loading step.
	 */
	@SuppressWarnings("unchecked")
	private void setMaterIdTypeOtherFieldValue(CtOrgSeprFieldGroupKey fldGroupKey,
			List<CtSaveOrgSeprFieldSetValueRequest> fldRequests) {
		if (CollectionUtils.isEmpty(fldRequests)) {
			return;
		}
		BasedataProp targetFieldProp = fldGroupKey.getTargetFieldProp();
		String useOrgPropName = getUseOrgFieldKey(targetFieldProp);
		if (fldGroupKey.getTargetFieldProp() instanceof FlexProp) {
			BasedataEntityType bdType = (BasedataEntityType) targetFieldProp.getComplexType();
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
				if (bdType.getPrimaryKey() instanceof LongProp) {
					request.setSourceRefId(Long.parseLong(ctDataBaseDataValue.getId()));
				} else {
					request.setSourceRefId(ctDataBaseDataValue.getId());
				}
				request.setTargetRefId(request.getSourceRefId());
			}
		} else {
			// Without a master id property on the target type, the method returns with no value
			// set and no failure reported for the group.
			BasedataEntityType bdType = fldGroupKey.getTargetFieldRefType();
			String masteridName = bdType.getMasteridPropName();
			IDataEntityProperty masterIdProp = bdType.findProperty(masteridName);
			if (masterIdProp == null) {
				return;
			}
			// The master id property is cast to MasterBasedataProp. Its referenced type is the
			// master type whose ids and numbers are queried.
			MasterBasedataProp masterBasedataProp = (MasterBasedataProp) masterIdProp;
			BasedataEntityType basedataEntityType = (BasedataEntityType) masterBasedataProp.getComplexType();
			// Maps each supplied master id to its number. Duplicate master ids keep the later
			// request's number.
			Map<String, String> idNumberMaps = new HashMap<String, String>(16);
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
				if (ctDataBaseDataValue != null) {
					idNumberMaps.put(ctDataBaseDataValue.getMasterId(), ctDataBaseDataValue.getNumber());
				}
			}

			Set<String> idSet = new HashSet<String>(8);
			idSet = idNumberMaps.keySet();
			// Looks up the supplied master ids in the master type. The result is used as a map
			// from master id to stored number.
			HashMap<String, String> idSelectMap = CtBaseDataHelper.getBaseDataMasterId(basedataEntityType, idSet);
			Map<String, String> noIdMaps = new HashMap<String, String>(16);
			List<String> numList = new ArrayList<String>();
			// A master id is confirmed only when found with an equal number. Unlike in
			// setFieldValue, a null supplied number does not confirm, because equals(null) is
			// false.
			for (Map.Entry<String, String> entry : idNumberMaps.entrySet()) {
				if (idSelectMap.containsKey(entry.getKey())
						&& idSelectMap.get(entry.getKey()).equals(entry.getValue())) {
					continue;
				}
				noIdMaps.put(entry.getKey(), entry.getValue());
				if (StringUtils.isNotBlank(entry.getValue())) {
					numList.add(entry.getValue());
				}
			}
			if (idSelectMap.size() == idNumberMaps.size()) {
				for (Map.Entry<String, String> entry : idNumberMaps.entrySet()) {
					if (idSelectMap.containsKey(entry.getKey())
							&& idSelectMap.get(entry.getKey()).equals(entry.getValue())) {
						continue;
					}
					noIdMaps.put(entry.getKey(), entry.getValue());
					if (StringUtils.isNotBlank(entry.getValue())) {
						numList.add(entry.getValue());
					}
				}

			}

			// Numbers returned more than once by the master-type query are ambiguous. numIdMaps
			// keeps the master id of the last record read for each number.
			Set<String> moreThanOneNum = new HashSet<String>(16);
			Map<String, String> numIdMaps = new HashMap<String, String>(16);
			List<CtDataBaseDataValue> numSelectLists = CtBaseDataHelper.getBaseDataInfosByNumber(basedataEntityType,
					basedataEntityType.getNumberProperty(), numList);
			for (CtDataBaseDataValue ctDataBaseDataValue : numSelectLists) {
				if (ctDataBaseDataValue != null && StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())) {

					if (MapUtils.isNotEmpty(numIdMaps) && numIdMaps.containsKey(ctDataBaseDataValue.getNumber())) {
						moreThanOneNum.add(ctDataBaseDataValue.getNumber());
					}
					numIdMaps.put(ctDataBaseDataValue.getNumber(), ctDataBaseDataValue.getMasterId());
				}
			}
			// Confirmed master ids, or master ids found through an unambiguous number, become
			// sourceRefId, parsed to Long when the target type's primary key is a LongProp.
			// Ambiguous numbers are skipped so that the next loop reports them.
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
				if (ctDataBaseDataValue != null) {
					if (idSelectMap.containsKey(ctDataBaseDataValue.getMasterId()) && idSelectMap
							.get(ctDataBaseDataValue.getMasterId()).equals(ctDataBaseDataValue.getNumber())) {
						if (bdType.getPrimaryKey() instanceof LongProp) {
							request.setSourceRefId(Long.parseLong(ctDataBaseDataValue.getMasterId()));
						} else {
							request.setSourceRefId(ctDataBaseDataValue.getMasterId());
						}
					} else {
						if (StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())
								&& moreThanOneNum.contains(ctDataBaseDataValue.getNumber())) {
							continue;
						}
						if (StringUtils.isNotBlank(ctDataBaseDataValue.getNumber()) && MapUtils.isNotEmpty(numIdMaps)) {
							String id = numIdMaps.get(ctDataBaseDataValue.getNumber());
							if (id != null) {
								if (bdType.getPrimaryKey() instanceof LongProp) {
									request.setSourceRefId(Long.parseLong(id));
								} else {
									request.setSourceRefId(id);
								}
							}
						}
					}
				}
			}
			// Reports failures as in setFieldValue. The logged id is the supplied record id, not
			// the master id.
			for (CtSaveOrgSeprFieldSetValueRequest request : fldRequests) {
				if (StringUtils.isBlank(request.getSourceRefId())) {
					CtDataBaseDataValue ctDataBaseDataValue = request.getBaseDataInfo();
					log.info("ctDataBaseDataValue:" + SerializationUtils.toJsonString(ctDataBaseDataValue));
					String id = ctDataBaseDataValue.getId();
					String number = ctDataBaseDataValue.getNumber();
					number = StringUtils.isBlank(number) ? "null" : number;
					id = StringUtils.isBlank(id) ? "null" : id;
					String fieldName = request.getTargetFieldProp().getDisplayName().getLocaleValue();
					if (StringUtils.isNotBlank(ctDataBaseDataValue.getNumber())
							&& moreThanOneNum.contains(ctDataBaseDataValue.getNumber())) {
						String errorMsg = String.format(
								ResManager.loadKDString("字段“%1$s”通过编码：%2$s，找到了多条记录。",
										"CtSaveBatchOrgSeprFieldSetValue_0", "bos-mservice-ctbotp", new Object[0]),
								new Object[] { fieldName, number });
						this.ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errorMsg);
					} else {
						String errorMsg = String.format(
								ResManager.loadKDString("字段“%1$s”未找到基础资料信息，源基础资料id：%2$s，编码：%3$s",
										"CtSaveBatchOrgSeprFieldSetValue_1", "bos-mservice-ctbotp", new Object[0]),
								new Object[] { fieldName, id, number });
						this.ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(), errorMsg);
					}

					continue;
				}
				// Non-main organization fields are written here through CtSetOrgManager, using the
				// resolved master id as the org id. The OrgProp check after failure cleanup then
				// returns before any use-org mapping.
				if (targetFieldProp instanceof OrgProp
						&& !targetFieldProp.getName().equals(this.targetMainType.getMainOrg())) {
					Long id = Long.parseLong(request.getSourceRefId().toString());
					CtSetOrgManager setOrgManager = new CtSetOrgManager();
					setOrgManager.setOrgForDataEntity((OrgProp) targetFieldProp, request.getActiveRow(), id.longValue());
				}
			}
		}

		Iterator<CtSaveOrgSeprFieldSetValueRequest> iterator = fldRequests.iterator();
		if (MapUtils.isNotEmpty(this.ctSaveResultManager.getTargetReporter().getFailIds())) {
			Set<Long> idSets = this.ctSaveResultManager.getTargetReporter().getFailIds().keySet();
			while (iterator.hasNext()) {
				CtSaveOrgSeprFieldSetValueRequest ctSaveOrgSeprFieldSetValueRequest = iterator.next();
				if (idSets.contains(ctSaveOrgSeprFieldSetValueRequest.getTargetBillId())) {
					iterator.remove();
				}
			}
		}
		if (CollectionUtils.isEmpty(fldRequests)) {
			return;
		}
		if (targetFieldProp instanceof OrgProp
				&& !targetFieldProp.getName().equals(this.targetMainType.getMainOrg())) {
			return;
		}
		if (StringUtils.isBlank(useOrgPropName)) {
			setSrcFieldValue(fldRequests);
			return;
		}
		// Reached only with master id type 2, so this call returns a copy of all requests and
		// never writes values itself.
		List<CtSaveOrgSeprFieldSetValueRequest> changeOrgRequests = findOrgChangedRequests(fldGroupKey, fldRequests,
				useOrgPropName, null);
		if (changeOrgRequests.isEmpty()) {
			return;
		}
		Map<Long, List<CtSaveOrgSeprFieldSetValueRequest>> dctByUseOrg = groupByOrg(targetFieldProp, useOrgPropName,
				changeOrgRequests);
		for (Map.Entry<Long, List<CtSaveOrgSeprFieldSetValueRequest>> entry : dctByUseOrg.entrySet()) {
			Long useOrgId = entry.getKey();
			if (Long.compare(useOrgId.longValue(), 0L) == 0) {
				setSrcFieldValue(entry.getValue());
				continue;
			}
			List<CtSaveOrgSeprFieldSetValueRequest> orgRequests = new ArrayList<CtSaveOrgSeprFieldSetValueRequest>(
					entry.getValue().size());
			// Each sourceRefId is already a master id, so every request goes straight to the org
			// lookup.
			Set<Object> masterids = new HashSet<Object>(entry.getValue()
					.size());
			for (CtSaveOrgSeprFieldSetValueRequest request : entry.getValue()) {
				masterids.add(request.getSourceRefId());
				orgRequests.add(request);
			}
			if (masterids.isEmpty()) {
				continue;
			}
			Map<Object, Object> masteridToIds = new HashMap<Object, Object>();
			if (!loadIdsinUseOrg(targetFieldProp.getName(), fldGroupKey.getTargetFieldRefType(), useOrgId.longValue(),
					masterids, masteridToIds)) {
				setSrcFieldValue(orgRequests);
				continue;
			}
			for (CtSaveOrgSeprFieldSetValueRequest request : orgRequests) {
				// The lookup is keyed by the same object used as the master id. A missing entry
				// means no usable record in this org, and the bill fails.
				Object obj = masteridToIds.get(request.getSourceRefId());
				if (obj != null) {
					request.setTargetRefId(obj);
					request.setValue();
					continue;
				}
				addErrorMessage(fldGroupKey, useOrgPropName, useOrgId, request);
			}
		}
	}

	/**
	 * Returns all requests when the target type uses master ids, meaning its type is not 0. For
	 * type 0 it writes source ids directly and returns an empty list so the caller stops.
	 */
	private List<CtSaveOrgSeprFieldSetValueRequest> findOrgChangedRequests(CtOrgSeprFieldGroupKey fldGroupKey,
			List<CtSaveOrgSeprFieldSetValueRequest> fldRequests, String useOrgFld, HashMap<Object, Object> idMaps) {
		if (fldGroupKey.getTargetFieldRefType() != null && fldGroupKey.getTargetFieldRefType().getMasteridType() != 0) {
			List<CtSaveOrgSeprFieldSetValueRequest> changeOrgRequests = new ArrayList<CtSaveOrgSeprFieldSetValueRequest>(
					fldRequests);
			return changeOrgRequests;
		}
		setSrcFieldValue(fldRequests);
		return new ArrayList<CtSaveOrgSeprFieldSetValueRequest>(0);
	}

	/**
	 * Fills idToMasterids with source record id to master id, loading only the primary key and
	 * master id fields from cache. Returns false when the chosen type has no master ids, and true
	 * otherwise, even when nothing loads. Ids absent from the cache result appear in neither
	 * output.
	 */
	public boolean loadMasterids(CtOrgSeprFieldGroupKey fldGroupKey,
			List<CtSaveOrgSeprFieldSetValueRequest> requests, Map<Object, Object> idToMasterids,
			Set<Object> noMasterIds) {
		String sourceBaseDataNumber = getBaseDataNumber(requests.get(0));
		BasedataEntityType refBDType = getSrcFldRefType(fldGroupKey, sourceBaseDataNumber);
		if (refBDType == null || refBDType.getMasteridType() == 0) {
			return false;
		}
		Set<Object> oldIds = new HashSet<Object>(requests.size());
		for (CtSaveOrgSeprFieldSetValueRequest request : requests) {
			oldIds.add(request.getSourceRefId());
		}
		if (oldIds.isEmpty()) {
			return true;
		}

		IValidatorHanlder masteridProp = (IValidatorHanlder) refBDType
				.findProperty(refBDType.getMasteridPropName());

		Set<String> fields = new HashSet<String>(2);
		fields.add(refBDType.getPrimaryKey().getName());
		fields.add(refBDType.getMasteridPropName());
		MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(refBDType.getName(),
				fields);
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(oldIds.toArray(), subType);
		for (Map.Entry<Object, DynamicObject> entry : objs.entrySet()) {
			Object id = entry.getKey();
			// The master id may come back as a referenced object, in which case its primary key is
			// used.
			Object masterid = entry.getValue().get(refBDType.getMasteridPropName());
			if (masterid instanceof DynamicObject) {
				masterid = ((DynamicObject) masterid).getPkValue();
			}
			// Values that the master id property's comparator accepts go to noMasterIds and are
			// left out of the map, so those requests keep their source id.
			if (masteridProp.getValueComparator().compareValue(masterid)) {
				noMasterIds.add(id);
				continue;
			}
			idToMasterids.put(id, masterid);
		}
		return true;
	}

	/**
	 * Picks the source basedata type when it exists and uses master ids; otherwise it picks the
	 * target field's type. The result is null only when that target type is also null.
	 */
	private BasedataEntityType getSrcFldRefType(CtOrgSeprFieldGroupKey fldGroupKey, String sourceBaseDataNumber) {
		BasedataEntityType refBDType = null;
		BasedataEntityType sourceBdType = (BasedataEntityType) EntityMetadataCache
				.getDataEntityType(sourceBaseDataNumber);
		BasedataEntityType targetBdType = fldGroupKey.getTargetFieldRefType();
		if (sourceBdType == null || sourceBdType.getMasteridType() == 0) {
			refBDType = targetBdType;
		} else {
			refBDType = sourceBdType;
		}
		return refBDType;
	}

	/**
	 * Keys are use-org primary keys cast to Long, and rows without an org go under 0. The
	 * RowDataModel is built on the entity holding the target field and re-pointed at each
	 * request's row, so the org is read in that row's context.
	 */
	private Map<Long, List<CtSaveOrgSeprFieldSetValueRequest>> groupByOrg(BasedataProp targetFieldProp,
			String useOrgPropName, List<CtSaveOrgSeprFieldSetValueRequest> requests) {
		Map<Long, List<CtSaveOrgSeprFieldSetValueRequest>> dctByUseOrg = new HashMap<Long, List<CtSaveOrgSeprFieldSetValueRequest>>();
		RowDataModel rowDataModel = new RowDataModel(
				targetFieldProp.getParent().getName(), this.targetMainType);
		for (CtSaveOrgSeprFieldSetValueRequest request : requests) {
			rowDataModel.setRowContext(request.getActiveRow());
			DynamicObject useOrg = (DynamicObject) rowDataModel.getValue(useOrgPropName);
			Long useOrgId = Long.valueOf(0L);
			if (useOrg != null) {
				useOrgId = (Long) useOrg.getPkValue();
			}
			if (!dctByUseOrg.containsKey(useOrgId)) {
				dctByUseOrg.put(useOrgId, new ArrayList<CtSaveOrgSeprFieldSetValueRequest>());
			}
			dctByUseOrg.get(useOrgId).add(request);
		}
		return dctByUseOrg;
	}

	/**
	 * Resolves master ids to the record ids usable by one org, adding them to masteridToIds.
	 * Returns false, with nothing added, when the type has no master ids or the org is 0.
	 * Otherwise it returns true, even if some master ids stay unresolved.
	 */
	private boolean loadIdsinUseOrg( String targetFieldKey,
			BasedataEntityType targetFldRefType, final long useOrgid, Set<Object> masterids,
			Map<Object, Object> masteridToIds) {
		if (targetFldRefType.getMasteridType() == 0) {
			return false;
		}
		if (Long.compare(useOrgid, 0L) == 0) {
			return false;
		}

		// One per-thread map serves all orgs of a basedata type within a tenant, so each entry key
		// also carries the org.
		String cacheKey = String.format("%s_%s_%s", new Object[] {
			RequestContext.get().getTenantCode(),
			THREAD_CACHE_KEY_BASEDATA_MASTER_TO_IDS,
			targetFldRefType.getName() });

		Map<String, Object> cacheMasteridToIds = (Map<String, Object>)ThreadCache.get(
				cacheKey, new CacheLoader<Map<String, Object>>() {
					public Map<String, Object> load() {
						return new HashMap<String, Object>();
					}
				});
		Set<Object> nofindFromCacheMasterIds = new HashSet<Object>(masterids.size());
		for (Object masterId : masterids) {
			// Keys use the string form of the master id, so a Long 100 and a String "100" share
			// one entry.
			String key = String.format("%s,%s", new Object[] { masterId, Long.valueOf(useOrgid) });
			if (cacheMasteridToIds.containsKey(key)) {
				masteridToIds.put(masterId, cacheMasteridToIds.get(key));
			} else {
				nofindFromCacheMasterIds.add(masterId);
			}
		}
		// When every master id is already cached, no query runs.
		if (nofindFromCacheMasterIds.isEmpty()) {
			return true;
		}
		if (!BaseDataServiceHelper.checkBaseDataCtrl(targetFldRefType.getName())) ;
		ORM.create();
		targetFldRefType.getName();
		// Only id, master id and enable are read from each row.
		String fields = StringUtils.join(new String[] { "id",
				targetFldRefType.getMasteridPropName(), "enable" }, ",");

		QFilter masteridFilter = new QFilter(targetFldRefType.getMasteridPropName(), "in",
				nofindFromCacheMasterIds.toArray());
		QFilter[] filters = new QFilter[] { masteridFilter };
		String filterStr = qFilterToString(filters);
		// queryBaseData applies the org restriction, and the master id filter limits rows to the
		// uncached ids. If several rows share a master id, the last usable one wins.
		DynamicObjectCollection dynamicObjects = BaseDataServiceHelper.queryBaseData(
				targetFldRefType.getName(), useOrgid, masteridFilter, fields);
		for (DynamicObject dynamicObject : dynamicObjects) {
			Object id = dynamicObject.get("id");
			Object masterid = dynamicObject.get(targetFldRefType.getMasteridPropName());
			Object enable = dynamicObject.get("enable");
			// Disabled rows are skipped, so a master id whose only record in the org is disabled
			// stays unresolved.
			if (!validateBasedataEnable(targetFieldKey, enable)) {
				continue;
			}
			masteridToIds.put(masterid, id);
		}
		// Only resolved master ids are cached, so unresolved ones are queried again on the next
		// call in the same thread.
		for (Object masterId : nofindFromCacheMasterIds) {
			if (masteridToIds.containsKey(masterId)) {
				String key = String.format("%s,%s",
						new Object[] { masterId, Long.valueOf(useOrgid) });
				cacheMasteridToIds.put(key, masteridToIds.get(masterId));
			}
		}
		// only the first master id that could not be resolved is logged
		for (Object masterId : nofindFromCacheMasterIds) {
			if (!masteridToIds.containsKey(masterId)) {
				String logMsg = String.format(
						"source :%s, target: %s, bdtype: %s, masterid: %s, orgid: %s, filter : %s",
						new Object[] { this.ctSaveContext.getCtSaveArgs().getsEntityKey(),
								this.ctSaveContext.getTargetMainType().getName(),
								targetFldRefType.getName(), masterId, Long.valueOf(useOrgid),
								filterStr });
				log.info(logMsg);
				break;
			}
		}
		return true;
	}

	/**
	 * A row is usable unless the text of enable equals "0", ignoring case. A null enable counts as
	 * usable. isValidateBasedataEnable always returns true, so this check always applies.
	 */
	private boolean validateBasedataEnable(String targetFieldKey, Object enable) {
		if (isValidateBasedataEnable(targetFieldKey)) {
			return (enable == null) || !"0".equalsIgnoreCase(enable.toString());
		}
		return true;
	}

	private boolean isValidateBasedataEnable( String targetFieldKey) {
		return true;
	}

	/**
	 * Returns the basedata use filter for a type and org, cached per thread under a key built from
	 * prefix, type name and org. A null filter is stored as a BotpNullQFilter so the cache holds a
	 * value for it, and it is turned back into null before returning.
	 */
	private QFilter loadBaseQFilter(final BasedataEntityType targetFldRefType, final long useOrgid) {
		String threadCacheKey = String.format("%s_%s_%s", new Object[] {
			THREAD_CACHE_KEY_BASEDATA_USE_FILTER, targetFldRefType.getName(),
				Long.valueOf(useOrgid) });

		QFilter orgFilter = (QFilter) ThreadCache.get(threadCacheKey, new CacheLoader<QFilter>() {
			public QFilter load() {
				QFilter cacheFilter = BaseDataServiceHelper
						.getBaseDataFilter(targetFldRefType.getName(), useOrgid);
				if (cacheFilter == null) {
					cacheFilter = new BotpNullQFilter(
							"botp_basedata_use_filter", "=", "");
				}
				return cacheFilter;
			}
		});
		if ((orgFilter instanceof BotpNullQFilter)) {
			orgFilter = null;
		}
		return orgFilter;
	}

	/**
	 * Writes each request's source reference unchanged as its target and applies it with setValue.
	 */
	private void setSrcFieldValue(List<CtSaveOrgSeprFieldSetValueRequest> requests) {
		for (CtSaveOrgSeprFieldSetValueRequest request : requests) {
			request.setTargetRefId(request.getSourceRefId());
			request.setValue();
		}
	}

	/**
	 * Uses the field's own org property when set, otherwise the bill's main org. Null means the
	 * field has no use org, and callers then write source ids directly.
	 */
	private String getUseOrgFieldKey(BasedataProp targetFieldProp) {
		if (StringUtils.isNotBlank(targetFieldProp.getOrgProp())) {
			return targetFieldProp.getOrgProp();
		}
		if (StringUtils.isNotBlank(this.targetMainType.getMainOrg())) {
			return this.targetMainType.getMainOrg();
		}
		return null;
	}

	/**
	 * Loads the record for id from cache and returns its display value for the property. A null id
	 * gives null, and a record that is not found gives the id as text.
	 */
	private String getBDDisplayValue(BasedataProp bdProp, Object id) {
		if (id == null) {
			return null;
		}
		DynamicObjectType bdType = bdProp.getDynamicComplexPropertyType();
		Map<Object, DynamicObject> objs = BusinessDataReader
				.loadFromCache(new Object[] { id }, bdType);
		if ((objs.isEmpty()) || (!objs.containsKey(id))) {
			return String.valueOf(id);
		}
		return bdProp.getDisplayValue(objs.get(id));
	}

	/**
	 * Builds the failure text for a master id with no record in the org, then marks the target
	 * bill as failed. When the source field references a different basedata type than the target,
	 * the message asks for a change to the field's value mapping. Otherwise it says the value is
	 * not assigned to the target org.
	 */
	private void addErrorMessage(CtOrgSeprFieldGroupKey fldGroupKey,
			String useOrgPropName, Long useOrgId, CtSaveOrgSeprFieldSetValueRequest request) {
		String bdDisplayValue = "";
		bdDisplayValue = getBDDisplayValue(request.getTargetFieldProp(),
				request.getSourceRefId());
		// The use-org property is looked up on the main type and cast to OrgProp. A property of
		// another type throws ClassCastException.
		OrgProp useOrgProp = (OrgProp) this.targetMainType.findProperty(useOrgPropName);
		String orgDisplayValue = getBDDisplayValue(useOrgProp, useOrgId);
		String failMessage = null;
		BasedataEntityType srcFldRefType = getSrcFldRefType(fldGroupKey,
				request.getCtDataEntityField().getBaseDataNumber());
		if ((srcFldRefType != null) && (!StringUtils.equals(srcFldRefType.getName(),
				fldGroupKey.getTargetFieldRefType().getName()))) {
			failMessage = String.format(ResManager.loadKDString(
					"请修改“%1$s”字段的取值映射，%2$s“%3$s”不能直接赋值给%4$s",
					"BatchOrgSeprFieldSetValue_4", "bos-mservice-botp", new Object[0]),
					new Object[] { request.getTargetFieldProp().getName(),
							srcFldRefType.getDisplayName().toString(), bdDisplayValue,
							request.getTargetFieldProp().getName() });
		} else {
			failMessage = String.format(ResManager.loadKDString("%1$s“%2$s”未分配给目标组织“%3$s”使用",
					"BatchOrgSeprFieldSetValue_5", "bos-mservice-botp", new Object[0]),
					new Object[] { request.getTargetFieldProp().getName(), bdDisplayValue,
							orgDisplayValue });
		}
		this.ctSaveResultManager.getTargetReporter().addFailId(request.getTargetBillId(),
				failMessage);
	}

	/**
	 * Prefers the base entity number carried in the request's base data info, falling back to the
	 * target field's base entity id. The base data info must not be null.
	 */
	private String getBaseDataNumber(CtSaveOrgSeprFieldSetValueRequest ctSaveOrgSeprFieldSetValueRequest) {
		if (StringUtils.isNotBlank(ctSaveOrgSeprFieldSetValueRequest.getBaseDataInfo().getBaseEntityNumber())) {
			return ctSaveOrgSeprFieldSetValueRequest.getBaseDataInfo().getBaseEntityNumber();
		}
		String sourceBaseDataNumber = ctSaveOrgSeprFieldSetValueRequest
				.getTargetFieldProp().getBaseEntityId();
		return sourceBaseDataNumber;
	}

	/**
	 * Joins non-null filters with " and ", and the result is used only in the log line. index
	 * counts only appended filters, so a leading null adds no separator. Null or empty input gives
	 * an empty string.
	 */
	private String qFilterToString(QFilter[] qFilters) {
		if ((qFilters == null) || (qFilters.length == 0)) {
			return "";
		}
		StringBuilder filter = new StringBuilder();
		int index = 0;
		for (QFilter qFilter : qFilters) {
			if (qFilter == null) {
				continue;
			}
			if (index > 0) {
				filter.append(" and ").append(qFilter.toString());
			} else {
				filter.append(qFilter.toString());
			}
			index++;
		}
		return filter.toString();
	}

	/**
	 * Marker subclass stored in the thread cache in place of a missing filter. It is recognised by
	 * its type and replaced by null before any caller sees it.
	 */
	static class BotpNullQFilter extends QFilter {
		private static final long serialVersionUID = 970425729450374761L;

		public BotpNullQFilter(String property, String cp, Object value) {
			super(property, cp, value);
		}
	}
}
