/*
 * Write-back mutex for source bills, kept in a distributed cache. For each source bill id the
 * cache holds the text "threadId,timestamp" under a type name built from the account id, a fixed
 * cache type and the source entity number. The static methods set and clear entries. An instance
 * polls one entry and remembers the last holder, the count of repeat sightings and the lock time,
 * which isOverMaxTime checks against the limit.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.servicehelper.TimeServiceHelper;

// 源单写回互斥锁信息：锁值（线程标识,时间戳）保存在分布式缓存中
class CtSourceBillMutexInfo {
	
	public CtSourceBillMutexInfo() {
		this.last_mutex_time = TimeServiceHelper.getTimeStamp();
	}

	private String last_thread_mutex_id = null;
	
	private long last_mutex_time = 0;
	
	private int same_thread_mutex_count = 0;
	
	private static final String CACHE_DISTRIBUTE_WRITE_BACK_MUTEX = "BOS_WriteBack_Mutex";
	private static final String CACHE_TYPE = "BOS_WriteBack_Mutex";
	/**
	 * 600,000, which is ten minutes if the timestamps are in milliseconds.
	 */
	private static final long MAX_MUTEX_TIME = 10 * 60 * 1000;


	private static DistributeSessionlessCache getDistributeCache() {
		DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_DISTRIBUTE_WRITE_BACK_MUTEX, new DistributeCacheHAPolicy(true, true));
		return distributeSessionlessCache;
	}

	private static String buildTypeName(String sourceEntityNumber) {
		String type = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), CACHE_TYPE, sourceEntityNumber);
		return type;
	}
	
	/**
	 * All ids get the same thread id and one timestamp and are written in a single put; an empty
	 * array writes an empty map.
	 */
	public static void putSourceBillMutexCache(String thread_mutex_id, String sourceEntityNumber, String[] sourceBillIds) {
		Map<String, String> cacheValues = new HashMap<String, String>(sourceBillIds.length);
		long time = TimeServiceHelper.getTimeStamp();
		for(String sourceBillId : sourceBillIds) {
			String val = String.format("%s,%s", thread_mutex_id, time);
			cacheValues.put(sourceBillId, val);
		}
		
		String typeName = buildTypeName(sourceEntityNumber);
		getDistributeCache().put(typeName, cacheValues);
	}
	
	public static void removeSourceBillMutexCache(String sourceEntityNumber, String[] sourceBillIds) {
		String typeName = buildTypeName(sourceEntityNumber);
        getDistributeCache().remove(typeName, sourceBillIds);
	}
	
	public String getSourceBillMutexCache(String sourceEntityNumber, String sourceBillId) {
		String typeName = buildTypeName(sourceEntityNumber);
		
		String cacheValue = (String)getDistributeCache().get(typeName, sourceBillId);
		
		// This branch is taken when the read value differs from the remembered id and not both are
		// blank; otherwise the poll counts as a repeat of the same holder.
		if (!StringUtils.equals(cacheValue, this.last_thread_mutex_id) && (!StringUtils.isBlank(cacheValue) || !StringUtils.isBlank(this.last_thread_mutex_id))) {
			this.last_mutex_time = TimeServiceHelper.getTimeStamp();
			if (StringUtils.isBlank(cacheValue)) {
				this.same_thread_mutex_count = 0;
				this.last_thread_mutex_id = null;
			} else {
				try {
					// The first part is the holder id and the second the lock time; any parse
					// error is ignored, keeping the values set so far.
					String[] vals = cacheValue.split(",");
					if (StringUtils.equals(this.last_thread_mutex_id, vals[0])) {
						this.same_thread_mutex_count++;
					} else {
						this.same_thread_mutex_count = 0;
					}
					this.last_thread_mutex_id = vals[0];
					
					if ((vals.length > 1) && (StringUtils.isNumeric(vals[1]))) {
						this.last_mutex_time = Long.parseLong(vals[1]);
					}
				} catch (Throwable e) {
				}
			}
		} else {
			this.same_thread_mutex_count++;
		}
		 
		return cacheValue;
	}

	public String getLastThreadMutexId() {
		return this.last_thread_mutex_id;
	}
	
	
	public int getSameCount() {
		return this.same_thread_mutex_count;
	}
	
	public boolean isOverMaxTime() {
		// A time of 0 means none was recorded, which never counts as expired.
		if (Long.compare(this.last_mutex_time, 0) == 0)
			return false;
		
		long currTime = TimeServiceHelper.getTimeStamp();
		
		// Example: a lock time of 1,000,000 and a current time of 1,700,000 give 700,000, which is
		// above 600,000, so the result is true.
		if (Long.compare(currTime - this.last_mutex_time, MAX_MUTEX_TIME) > 0) {
			return true;
		}
		return false;
	}
}
