/*
 * Collects the outcome of one batch: the target entity set to save, a flag to skip the next
 * action, the source row group root, any exception, the ids that saved or failed with their
 * messages, plus report, link, sync log and bill number data. Each field is mutable and
 * unsynchronized. Success and failure are tracked in separate collections, and nothing here
 * removes an id from one when it is added to the other.
 */
package kd.bos.service.ctbotp.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;

/**
 * 批次级别：以单据为 批次单位 一个单据一个批次，直接导航到分录上，每个批次对象，有N个分录行，按单据区分
 * 
 */
public class CtSingleBatchResultManager {

	/**
	 * 要保存的结果对象
	 */
	private CtExtendedDataEntitySet targetExtendedDataEntities;
	
	/**
	 * Defaults to false until setSkipNextAction is called.
	 */
	private boolean skipNextAction = false;

	private CtSourceRowsGroup sourceRowsGroupRoot;

	/**
	 * Null until setException is called.
	 */
	private Throwable exception;

	// 单据保存成功、失败的单据id
	private Set<Long> successIds = new HashSet<>(0);

	/**
	 * Maps a bill id to its error text; calling addFailId again for the same id replaces the
	 * earlier message.
	 */
	private Map<Long, String> failIds = new HashMap<>(0);

	// 单据下推过程生成的报表数据
	private CtReportManager reporter = new CtReportManager();

	// 一个批次处理N条单据记录,N个数据包产生N条主子链路数据;
	private List<CtBillLk> ctBillLks = new ArrayList<CtBillLk>(16);
	/**
	 * Starts null, unlike ctBillLks, so getsSyncLogs can return null.
	 */
	private List<SyncLog> sSyncLogs;
	// 转换返回的目标编号，源单id的单据编号和id的map关系
	private Map<Long,String> tBillNoMap = new HashMap<Long,String>(16);

	public List<SyncLog> getsSyncLogs() {
		return sSyncLogs;
	}

	public void setsSyncLogs(List<SyncLog> sSyncLogs) {
		this.sSyncLogs = sSyncLogs;
	}

	public List<CtBillLk> getCtBillLks() {
		return ctBillLks;
	}

	public void setCtBillLks(List<CtBillLk> ctBillLks) {
		this.ctBillLks = ctBillLks;
	}

	public CtReportManager getReporter() {
		return reporter;
	}

	public void setReporter(CtReportManager reporter) {
		this.reporter = reporter;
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

	public CtSourceRowsGroup getSourceRowsGroupRoot() {
		return sourceRowsGroupRoot;
	}

	public void setSourceRowsGroupRoot(CtSourceRowsGroup sourceRowsGroupRoot) {
		this.sourceRowsGroupRoot = sourceRowsGroupRoot;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public Set<Long> getSuccessIds() {
		return successIds;
	}

	/**
	 * Adds to the existing set rather than replacing it; ids already present are not duplicated.
	 */
	public void addSuccessIds(Collection<Long> billIds) {
		this.successIds.addAll(billIds);
	}

	public Map<Long, String> getFailIds() {
		return failIds;
	}

	/**
	 * Unlike successIds, failures carry a message, and they are added one at a time.
	 */
	public void addFailId(Long billId, String errMessage) {
		this.failIds.put(billId, errMessage);
	}

	public Map<Long, String> gettBillNoMap() {
		return tBillNoMap;
	}

	public void settBillNoMap(Map<Long, String> tBillNoMap) {
		this.tBillNoMap = tBillNoMap;
	}
}
