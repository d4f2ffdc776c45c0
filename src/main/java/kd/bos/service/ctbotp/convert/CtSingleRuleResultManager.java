/*
 * Keeps the per-rule state of a conversion run: the target entity set, a skip flag that
 * AbstractCtConvertAction reads to stop later actions, the ids of target bills and of failed
 * bills, and JSON snapshots of target bill heads keyed by bill id. putTargetBillHeads strips each
 * head's child entities, serializes it and stores the string. isTargetBillSaved and
 * getTargetBillHead later look that string up by id, and getTargetBillHead rebuilds a new
 * CtDataEntity from it. Methods on the failed ids and the heads are synchronized on this object;
 * the target id set and skip flag accessors are not.
 */
package kd.bos.service.ctbotp.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 单个规则的转换结果管理器
 */
public class CtSingleRuleResultManager{

	/**
	 * 单据整体的结果管理器
	 */
	private CtConvertResultManager convertResultManager;
	
	/**
	 * 目标的商务对象
	 */
	private CtExtendedDataEntitySet targetExtendedDataEntities;
	
	
	/**
	 * When true, isSkipNextAction in AbstractCtConvertAction returns true for actions using this
	 * manager, so their action() calls do nothing.
	 */
	private boolean skipNextAction = false;
	/**
	 * 存放目标单号
	 */
	private Set<Long> targetBillIds = new HashSet<>(0);
	/**
	 * 失败的目标单号
	 */
	private Set<Long> failBillIds =  new HashSet<>(0);
	
	/**
	 * 目标单据头的JSON序列化结果，按单据ID存放
	 */
	private Map<Long,String> targetBillHeads = new HashMap<>(0);
	
	private DataEntitySerializerOption serializerOption; 
	
	private IRefrencedataProvider refrencedataProvider;

	/**
	 * Replaced wholesale by setExistNextSyncLogs; the getter hands out this map itself, not a
	 * copy.
	 */
	private Map<String, SyncLog> existNextSyncLogs = new HashMap<>(16);

	public Map<String, SyncLog> getExistNextSyncLogs() {
		return existNextSyncLogs;
	}

	public void setExistNextSyncLogs(Map<String, SyncLog> existNextSyncLogs) {
		this.existNextSyncLogs = existNextSyncLogs;
	}

	public CtConvertResultManager getConvertResultManager() {
		return convertResultManager;
	}

	public void setConvertResultManager(CtConvertResultManager convertResultManager) {
		this.convertResultManager = convertResultManager;
	}

	public CtExtendedDataEntitySet getTargetExtendedDataEntities() {
		return targetExtendedDataEntities;
	}

	public void setTargetExtendedDataEntities(CtExtendedDataEntitySet targetExtendedDataEntities) {
		this.targetExtendedDataEntities = targetExtendedDataEntities;
	}

	public boolean isSkipNextAction() {
		return skipNextAction;
	}

	public void setSkipNextAction(boolean skipNextAction) {
		this.skipNextAction = skipNextAction;
	}

	public Set<Long> getTargetBillIds() {
		return targetBillIds;
	}

	/**
	 * Adds into the existing set, so ids from several calls accumulate and repeats collapse; a
	 * null argument makes addAll throw.
	 */
	public void addTargetBillIds(Set<Long> billIds) {
		this.targetBillIds.addAll(billIds);
	}
	
	public synchronized Set<Long> getFailBillIds() {
		// Returns the internal set itself, so a caller's later reads or writes on it happen
		// outside this lock.
		return failBillIds;
	}

	public synchronized boolean isFail(Long billId) {
		return failBillIds.contains(billId);
	}
	
	public synchronized void addFailBillIds(Set<Long> billIds) {
		this.failBillIds.addAll(billIds);
	}

	public synchronized void putTargetBillHeads(List<CtDataEntity> ctDataEntities) {
		for (CtDataEntity obj : ctDataEntities) {
			// Runs before serializing and empties obj's child-entity map in place, so the caller's
			// object loses its children too and the stored JSON holds only the head.
			clearEntryPKSnapshot(obj);
			
			String objStr = SerializationUtils.toJsonString(obj);

			// A second call with the same id overwrites the earlier snapshot.
			this.targetBillHeads.put(obj.getId(), objStr);
		}
	}
	
	public synchronized boolean isTargetBillSaved(Object pkId) {
		// Keys are Long, so pkId must be a Long to match; an Integer 5 is not equal to a Long 5
		// and gives false.
		return this.targetBillHeads.containsKey(pkId);
	}

	public synchronized CtDataEntity getTargetBillHead(Object billId) {
		String ctDataStr = this.targetBillHeads.get(billId);
		// An id that was never stored, or that maps to a blank string, gives null instead of an
		// object.
		if (StringUtils.isBlank(ctDataStr)){
			return null;
		}

		// Each call builds a new object from the JSON, so edits to the returned head do not change
		// the stored snapshot.
		CtDataEntity ctDataEntity = (CtDataEntity)SerializationUtils.  fromJsonString(ctDataStr, CtDataEntity.class);

		return ctDataEntity;
	}

	/**
	 * 序列化前移除全部子实体数据
	 */
	private void clearEntryPKSnapshot(CtDataEntity billObj) {
		// Returns early for a null bill or a null or empty child map, so callers need not check.
		if (null == billObj || MapUtils.isEmpty(billObj.getChildEntitys())){return;}
		Iterator<Map.Entry<String, List<CtDataEntity>>> it = billObj.getChildEntitys().entrySet().iterator();

		while (it.hasNext()){
			Map.Entry<String, List<CtDataEntity>> entry = it.next();
			// Removing through the iterator empties the map during iteration without a
			// ConcurrentModificationException.
			it.remove();
		}
	}
	
	private String serDynamicObject(CtDataEntity obj) {
		return DataEntitySerializer.serializerToString(obj, getSerializerOption());
	}
	
	private DynamicObject deserDynamicObject(BillEntityType mainType,String dataStr) {
		return (DynamicObject)DataEntitySerializer.deSerializerFromString(dataStr, mainType);
	}
	
	 private DataEntitySerializerOption getSerializerOption() {
	        // Built once on first use and then reused; it keeps entity state but leaves out
	        // complex properties, collection properties and type information.
	        if(serializerOption == null) {
	        	serializerOption = new DataEntitySerializerOption();
	        	serializerOption.setIncludeDataEntityState(true);
	        	serializerOption.setIncludeComplexProperty(false);
	        	serializerOption.setIncludeCollectionProperty(false);
	        	serializerOption.setIncludeType(false);
	        }
	        return serializerOption;
	    }
	 
	 private IRefrencedataProvider getRefrencedataProvider() {
	        if(refrencedataProvider==null) {
	        	// Created once on first use; it passes the entities and their type to
	        	// BusinessDataServiceHelper.loadRefence.
	        	refrencedataProvider = new IRefrencedataProvider() {

					@Override
					public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
						BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
					}
	        	};
	        }
	        return refrencedataProvider;
	    }

	
}
