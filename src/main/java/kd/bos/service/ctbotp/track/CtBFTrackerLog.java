/*
 * Builds the BOTP tracking logs for one tracking run: entry-tracker logs (type T), write-back logs
 * (W), write-finish logs (F) and write-value logs (V), all stamped with the task id, start time
 * and user captured at construction. Callers feed each batch result through addWriteBackLogs,
 * retried write-backs through addRetryWriteBackLogs and single value writes through addWriteValue.
 * T and W logs collect in toTargetLogs; F and V logs are kept per source table and read back
 * through getToSourceLogs. Bill numbers are batch-queried into allBillNos and only read from that
 * map when a log is created or refreshed. Three botp_log parameters turn logging off, turn value
 * logs on and keep write-back logs for same-database pairs; each is read once per instance.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.entity.ctbotp.log.CtTCLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtTCLogRow;
import kd.bos.entity.ctbotp.log.CtWBLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtWBLogRow;
import kd.bos.entity.ctbotp.log.CtWFLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtWVLogDetailInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowLinkId;
import kd.bos.service.ctbotp.track.bizentity.CtSheet;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * One instance collects the logs of one run; the public mutators are synchronized, so batches may
 * report from several threads into the same collector.
 */
public class CtBFTrackerLog {

	private static final Log LOG = LogFactory.getLog(CtBFTrackerLog.class);
	/**
	 * Resource project name passed to ResManager.loadKDString for the retry remark.
	 */
	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";
	
	/**
	 * Form id whose bill parameters hold the three logging switches read by isCloseLog,
	 * isWriteValueLog and isKeepWriteBackLog.
	 */
	private static final String FORMID_BOTP_LOG = "botp_log";
	
	/* 是否关闭日志 */
	private static final String KEY_CLOSE_LOG = "closelog";
	/**
	 * 是否记录写值日志
	 */
	private static final String KEY_WRITEVALUE_LOG = "writevaluelog";
	/**
	 * 源单与目标单同库时是否保留反写日志
	 */
	private static final String KEY_KEEP_WRITEBACK_LOG = "writebacklog";
	
	/**
	 * Field keys read from newly created entry-tracker objects in buildTcRow(Long, DynamicObject);
	 * the table ids they hold are converted to main table ids before they are used as log keys.
	 */
	private static final String KEY_ENTRY_TRACKER_SBILLID = "sbillid";
	private static final String KEY_ENTRY_TRACKER_STABLEID = "stableid";
	private static final String KEY_ENTRY_TRACKER_SID = "sid";
	private static final String KEY_ENTRY_TRACKER_TTABLEID = "ttableid";
	private static final String KEY_ENTRY_TRACKER_TID = "tid";
	
	/**
	 * Key of the entry-tracker id that a new write-back item belongs to; buildWbLogs uses it to
	 * find the tracker's bill pair.
	 */
	private static final String KEY_WRITE_FID = "fid";
	/**
	 * Rule and source fields copied from a new write-back item into its log row by
	 * buildWbRow(Long, Long, Long, DynamicObject).
	 */
	private static final String KEY_WRITE_RULEVER = "ruleverid";
	private static final String KEY_WRITE_RULEITEM = "ruleitemid";
	private static final String KEY_WRITE_SBILLID = "wb_sbillid";
	private static final String KEY_WRITE_STABLEID = "wb_stableid";
	private static final String KEY_WRITE_SID = "wb_sid";
	private static final String KEY_WRITE_VALUE = "wb_value";
	
	/**
	 * Generated once per instance, so every log built here, including the F logs of retries,
	 * shares this task id.
	 */
	public long taskId;
	/**
	 * Start time and user are taken once at construction and copied into every log, so all logs of
	 * the run show the same values.
	 */
	private Date startTime;
	private long userId;
	
	/**
	 * T and W logs that passed the filtering in addWriteBackLogs, in insertion order: the W logs
	 * of one tracker pair come before that pair's T log.
	 */
	private List<CtBOTPLog> toTargetLogs;
	/**
	 * F logs grouped by source main table id; filled by both addWriteBackLogs and
	 * addRetryWriteBackLogs and read by getToSourceLogs.
	 */
	private Map<Long, List<CtBOTPLog>> toSourceLogs;
	/**
	 * One V log per source-bill/target-bill pair; unlike the three maps below it is never cleared,
	 * so value writes from several batches merge into it.
	 */
	private Map<CtRowLinkId, CtBOTPLog> wvLogs;
	/**
	 * Per-batch lookups, cleared at the end of addWriteBackLogs: tracker id to bill pair,
	 * write-back id to bill pair, and write-back id to tracker id.
	 */
	private Map<Long, CtRowLinkId> tcId2RowLinks;
	private Map<Long, CtRowLinkId> wbId2RowLinks;
	private Map<Long, Long> wbId2TcIds;
	
	/**
	 * Metadata caches: table defines by entity number and by entry table id, and database route
	 * keys by table id. A null define is cached too, so a missing table is not looked up again.
	 */
	private Map<String, TableDefine> mainTableDefines;
	private Map<Long, TableDefine> entryTableDefines;
	private Map<Long, String> dbRouteKeys;
	/**
	 * Entity number to bill id to bill number; merged across batches and retries, and the only
	 * source of bill numbers used by getBillNo.
	 */
	public Map<String, Map<Object, String>> allBillNos;
	
	/**
	 * Tri-state switches: null means the parameter has not been read yet.
	 */
	private Boolean closeLog = null;
	private Boolean writeValueLog = null;
	private Boolean keepWriteBackLog = null;
	
	/**
	 * Maps operation-dictionary type strings to one-letter op codes; getOpType checks this first,
	 * before the controller's op type.
	 */
	public static final Map<String, String> OPTYPES = new HashMap<>();
	
	static {
		OPTYPES.put("save", "S");
		OPTYPES.put("delete", "D");
		OPTYPES.put("submit", "B");
		OPTYPES.put("unsubmit", "C");
		OPTYPES.put("audit", "A");
		OPTYPES.put("unaudit", "U");
		OPTYPES.put("invalid", "I");
		OPTYPES.put("valid", "V");
	}
	
	public CtBFTrackerLog() {
		super();
		
		// Identity fields are fixed here, so the user must be known in the RequestContext when the
		// collector is created.
		this.taskId = DB.genGlobalLongId();
		this.startTime = TimeServiceHelper.now();
		this.userId = RequestContext.get().getCurrUserId();
		
		this.toTargetLogs = new ArrayList<>();
		// The collections start empty; each is filled as batches, retries and value writes arrive.
		this.toSourceLogs = new HashMap<>(1);
		this.wvLogs = new HashMap<>();
		this.tcId2RowLinks = new HashMap<>();
		this.wbId2RowLinks = new HashMap<>();
		this.wbId2TcIds = new HashMap<>();
		
		this.mainTableDefines = new HashMap<>();
		this.entryTableDefines = new HashMap<>();
		this.dbRouteKeys = new HashMap<>();
		this.allBillNos = new HashMap<>();
	}
	
	public List<CtBOTPLog> getToTargetLogs() {
		return this.toTargetLogs;
	}
	
	/**
	 * Resolves the entity number to its main table id (0 when no table define exists) and returns
	 * a new list with the matching V logs first and then the F logs stored for that table. For
	 * example, with V logs for tables 10 and 20 and F logs under 10, asking for the entity of
	 * table 10 returns the V log of 10 followed by its F logs.
	 */
	public List<CtBOTPLog> getToSourceLogs(String srcEntityNumber) {
		Long sTableId = this.loadMainTableId(srcEntityNumber);
		List<CtBOTPLog> logs = new ArrayList<>();
		// 写值日志
		for (Entry<CtRowLinkId, CtBOTPLog> entry : wvLogs.entrySet()) {
			if (Long.compare(entry.getKey().getSTableId(), sTableId) == 0) {
				logs.add(entry.getValue());
			}
		}
		// 完成反写日志
		List<CtBOTPLog> wfLogs = this.toSourceLogs.get(sTableId);
		if (wfLogs != null) {
			logs.addAll(wfLogs);
		}
		return logs;
	}

	/**
	 * Turns one batch result into log entries. A W log is kept only when this batch added or
	 * deleted write-back items under it and it has a matching F log; a T log is kept only when at
	 * least one of its W logs was kept. Kept F logs go to toSourceLogs, while T and W logs go to
	 * toTargetLogs.
	 */
	public synchronized void addWriteBackLogs(CtLinkItemContext ctLinkItemContext
			, CtBFTrackerBatchContext batchContext
			, CtBFTrackerBatchResult batchResult) {
		if (this.isCloseLog()) {
			return;
		}
		
		// Order matters below. Bill numbers are loaded first because createBlankBotpLog only reads
		// them from allBillNos and never queries. buildTcLogs must run before buildWbLogs, since
		// it fills histWRuleLogRows, tcId2RowLinks and, through buildWbRow, wbId2RowLinks and
		// wbId2TcIds, which the write-back step looks up. allBillNos is merged, not replaced, so
		// numbers cached earlier by previous batches and addRetryWriteBackLogs are kept.
		try {
			// True means the batch has no deleted or new trackers and no deleted or new write-back
			// items, so batches that only update existing rows produce no T, W or F logs.
			if (this.createBlankEntryTrackerLog(ctLinkItemContext, batchContext, batchResult)) {
				return;
			}
			
			// 加载单据号
			this.batchLoadBillNos(ctLinkItemContext, batchResult.getSnapshot(), batchResult.getSheets())
					.forEach((k, v) -> this.allBillNos.computeIfAbsent(k, s -> new HashMap<>()).putAll(v));
			
			// 变动的写回需求
			List<CtWBLogRow> histWRuleLogRows = new ArrayList<>();
			// 变动的写回关系
			Map<CtRowLinkId, CtBOTPLog> tcLogs = this.buildTcLogs(ctLinkItemContext
					, batchContext
					, batchResult
					, histWRuleLogRows);
			
			// 变动的写回结果
			Map<Long, CtBOTPLog> wfLogs = new HashMap<>(1);
			// 变动的写回需求
			Map<CtRowLinkId, Map<CtRowLinkId, CtBOTPLog>> wbLogsByTc = this.buildWbLogs(ctLinkItemContext, batchContext, batchResult, histWRuleLogRows, tcLogs, wfLogs);
			
			// 设置单据号
			for (CtBOTPLog log : this.wvLogs.values()) {
				// Write-value logs may have been created before this batch's bill numbers were
				// loaded, so their numbers are refreshed from the merged map.
				this.fillBillNo(log);
			}
			
			// The flag is reset for each tracker pair, so a pair is logged only on the strength of
			// its own W logs.
			boolean existWBLog = false;
			// 组织写回日志
			for (Entry<CtRowLinkId, Map<CtRowLinkId, CtBOTPLog>> entry1 : wbLogsByTc.entrySet()) {
				CtBOTPLog tcLog = tcLogs.get(entry1.getKey());
				// W logs whose tracker pair has no T log in this batch are dropped together with
				// their F logs.
				if (tcLog == null) {
					continue;
				}
				
				existWBLog = false;
				for (Entry<CtRowLinkId, CtBOTPLog> entry2 : entry1.getValue().entrySet()) {
					CtBOTPLog wbLog = entry2.getValue();
					CtWBLogDetailInfo wbLogDetailInfo = (CtWBLogDetailInfo) wbLog.getDetailInfo();
					// A W log that carries only history rows records no change, so it is skipped.
					if (wbLogDetailInfo.getAddWBs().isEmpty()
								&& wbLogDetailInfo.getDelWbIds().isEmpty()) {
						continue;
					}
					
					// 完成日志
					CtBOTPLog wfLog = wfLogs.get(wbLog.getId());
					if (wfLog != null) {
						this.toTargetLogs.add(wbLog);
						this.toSourceLogs.computeIfAbsent(wfLog.getSTableId(), s -> new ArrayList<>()).add(wfLog);
						
						existWBLog = true;
						continue;
					}
					LOG.info(String.format("反写日志，反写需求日志[%s]没有找到对应的反写结果日志", wbLog.getId()));
				}
				
				// The T log is added after its W logs, and only when at least one of them was
				// kept.
				if (existWBLog) {
					this.toTargetLogs.add(tcLog);
				}
			}
			// The id-to-pair maps hold only this batch's ids. Clearing them keeps later batches
			// from matching stale tracker or write-back ids, while V logs and allBillNos are kept.
			this.tcId2RowLinks.clear();
			this.wbId2RowLinks.clear();
			this.wbId2TcIds.clear();
		} catch (Throwable exp) {
			// Any failure while building logs is only logged, so the tracked operation itself is
			// never interrupted by logging.
			LOG.error(exp);
		}
	}

	/**
	 * For each retried W log, builds a new F log whose parent is that W log, adds the retry remark
	 * and files it under the source table. The bill numbers carried by the W log are cached so V
	 * logs can be refreshed. Unlike addWriteBackLogs, this path does not check the close-log
	 * switch.
	 */
	public synchronized void addRetryWriteBackLogs(CtLinkItemContext ctLinkItemContext, CtSheets snapshots
			, CtSheets sheets, CtBOTPLog[] wbLogs) {
		try {
			for (CtBOTPLog wbLog : wbLogs) {
				// The bill pair is rebuilt from the ids stored on the W log itself, so no batch
				// lookup maps are needed here.
				CtRowLinkId rowLinkId_wb = new CtRowLinkId(wbLog.getSTableId(), wbLog.getSBillId(), wbLog.getTTableId(), wbLog.getTBillId());
				CtBOTPLog wfLog = this.createWriteFinishLog(ctLinkItemContext, rowLinkId_wb, wbLog);
				wfLog.setRemark(ResManager.loadKDString("重试反写", "BFTrackerLog_6", BOS_MSERVICE_OPERATION));
				
				this.toSourceLogs.computeIfAbsent(wfLog.getSTableId(), s -> new ArrayList<>()).add(wfLog);
				
				// A number is cached only when both the entity number and the bill number are
				// non-blank, so an empty value never replaces a known number.
				if (StringUtils.isNotBlank(wbLog.getSentityNumber()) && StringUtils.isNotBlank(wbLog.getSBillno())) {
					// 缓存单据号
					this.allBillNos.computeIfAbsent(wbLog.getSentityNumber(), s -> new HashMap<>()).put(wbLog.getSBillId(), wbLog.getSBillno());
				}
				
				if (StringUtils.isNotBlank(wbLog.getTentityNumber()) && StringUtils.isNotBlank(wbLog.getTBillno())) {
					// 缓存单据号
					this.allBillNos.computeIfAbsent(wbLog.getTentityNumber(), s -> new HashMap<>()).put(wbLog.getTBillId(), wbLog.getTBillno());
				}
			}

			// Existing V logs are refreshed so that they pick up numbers that only became known
			// through this retry.
			for (CtBOTPLog log : this.wvLogs.values()) {
				this.fillBillNo(log);
			}
		} catch (Throwable exp) {
			LOG.error(exp);
		}
	}
	
	/**
	 * Records one value write in the V log of its source/target bill pair and creates that log on
	 * first use. It does nothing when logging is closed or value logging is not enabled. Failures
	 * are logged and swallowed.
	 */
	public synchronized void addWriteValue(CtWriteBackContext writebackContextCt
			, CtWSRow wsRow
			, String srcFld
			, Object oldValue
			, String op
			, Object writeVal
			, Object newValue) {
		if (this.isCloseLog() || !this.isWriteValueLog()) {
			return;
		}
		
		try {
			Long sMainTableId = wsRow.getSId().getMainTableId();
			Long sBillId = wsRow.getSId().getBillId();
			Long sEntryId = wsRow.getSId().getEntryId();
			String sEntityKey = writebackContextCt.getSrcMainType().getName();
			// The entity key is the active source row's entity when that row is loaded, for
			// example an entry entity, and the source main type otherwise.
			if (wsRow.getSrcActiveRow() != null) {
				sEntityKey = wsRow.getSrcActiveRow().getDataEntityType().getName();
			}
			
			// The target bill is reached through wsRow's parent (the rule) and that parent's
			// parent (the tracker row).
			Long tMainTableId = wsRow.getParent().getParent().getId().getMainTableId();
			Long tBillId = wsRow.getParent().getParent().getId().getBillId();
			CtRowLinkId rowLinkId = new CtRowLinkId(sMainTableId, sBillId, tMainTableId, tBillId);
			CtBOTPLog log = this.wvLogs.get(rowLinkId);
			if (log == null) {
				log = this.createWriteValueLog(writebackContextCt.getCtLinkItemContext(), rowLinkId);
				this.wvLogs.put(rowLinkId, log);
			}
			
			// With rule version 1, rule item 2, target entry 3, old value 10, op "+", write value
			// 5 and new value 15, the text is "[rv=1, ri=2, id=3] 10 + 5 = 15".
			String desc = String.format("[rv=%s, ri=%s, id=%s] %s %s %s = %s"
					, wsRow.getParent().getRuleVerId()
					, wsRow.getParent().getRuleItemId()
					, wsRow.getParent().getParent().getId().getEntryId()
					, oldValue
					, op
					, writeVal
					, newValue);
			CtWVLogDetailInfo wvLogDetailInfo = (CtWVLogDetailInfo) log.getDetailInfo();
			wvLogDetailInfo.addWriteValue(sEntityKey, sEntryId, srcFld, oldValue, newValue, desc);
		} catch (Throwable exp) {
			LOG.error(exp);
		}
	}
	
	/**
	 * Builds T logs keyed by source/target bill pair in three passes: snapshot rows become history
	 * rows, deleted tracker ids are attached as deletions, and new tracker objects become added
	 * rows. It also fills histWbRows and the tracker-id map that buildWbLogs needs.
	 */
	private Map<CtRowLinkId, CtBOTPLog> buildTcLogs(CtLinkItemContext ctLinkItemContext
			, CtBFTrackerBatchContext batchContext, CtBFTrackerBatchResult batchResult
			, List<CtWBLogRow> histWbRows) {
		// 变动的写回关系
		Map<CtRowLinkId, CtBOTPLog> tcLogs = new HashMap<>(1);
		
		CtSheets snapshots = batchResult.getSnapshot();
		// 更新的关系
		for (CtSheet sheet : snapshots.values()) {
			
			for (CtRow row : sheet.getCtRows().values()) {
				// Keys use main table ids and bill ids, so all entry rows linking the same two
				// bills share one T log.
				CtRowLinkId rowLinkId = new CtRowLinkId(row.getSId().getMainTableId(), row.getSId().getBillId()
						, row.getId().getMainTableId(), row.getId().getBillId());
				CtBOTPLog tcLog = tcLogs.get(rowLinkId);
				if (tcLog == null) {
					tcLog = this.createEntryTrackerLog(ctLinkItemContext, rowLinkId);
					tcLogs.put(rowLinkId, tcLog);
				}
				
				// buildTcRow also appends the row's history write-back rows to histWbRows and
				// registers their write-back ids.
				CtTCLogRow tcRow = this.buildTcRow(row, histWbRows);
				// Registering the tracker id lets the deletion pass below and buildWbLogs find the
				// bill pair.
				this.tcId2RowLinks.put(tcRow.getId(), rowLinkId);
				
				CtTCLogDetailInfo tcLogDetailInfo = (CtTCLogDetailInfo) tcLog.getDetailInfo();
				tcLogDetailInfo.getHistRows().add(tcRow);
			}
		}
		
		// 删除的关系
		for (Long tcId : batchResult.getDelEntryTrackerIds()) {
			// Only deleted trackers whose rows appeared in this batch's snapshot are mapped, so
			// others are not logged.
			CtRowLinkId rowLinkId = this.tcId2RowLinks.get(tcId);
			if (rowLinkId == null) {
				continue;
			}
			CtBOTPLog log = tcLogs.get(rowLinkId);
			if (log == null || log.getDetailInfo() == null) {
				continue;
			}
			CtTCLogDetailInfo tcLogDetailInfo = (CtTCLogDetailInfo) log.getDetailInfo();
			tcLogDetailInfo.getDelTcIds().add(tcId);
		}
		
		// 新增的关系
		for (DynamicObject entryTrackerObj : batchResult.getNewEntryTrackers()) {
			// The target bill id comes from the object's tbillid field, while the table ids from
			// stableid and ttableid are converted to main table ids so that the key matches the
			// snapshot pass.
			Long tBillId = entryTrackerObj.getLong("tbillid");
			CtTCLogRow tcRow = this.buildTcRow(tBillId, entryTrackerObj);
			
			CtRowLinkId rowLinkId = new CtRowLinkId(this.loadMainTableId(tcRow.getSt()), tcRow.getSb(), this.loadMainTableId(tcRow.getTt()), tcRow.getTb());
			this.tcId2RowLinks.put(tcRow.getId(), rowLinkId);
			
			CtBOTPLog log = tcLogs.get(rowLinkId);
			if (log == null) {
				log = this.createEntryTrackerLog(ctLinkItemContext, rowLinkId);
				tcLogs.put(rowLinkId, log);
			}
			CtTCLogDetailInfo tcLogDetailInfo = (CtTCLogDetailInfo) log.getDetailInfo();
			tcLogDetailInfo.getAddRows().add(tcRow);
		}
		return tcLogs;
	}

	/**
	 * Builds W logs grouped first by tracker bill pair and then by write-back bill pair, in three
	 * passes: history rows, deleted write-back ids and new write-back items. It also fills wfLogs
	 * with one F log per W log through createOrGetWriteBackLog.
	 */
	private Map<CtRowLinkId, Map<CtRowLinkId, CtBOTPLog>> buildWbLogs(CtLinkItemContext ctLinkItemContext
			, CtBFTrackerBatchContext batchContext, CtBFTrackerBatchResult batchResult
			, List<CtWBLogRow> histWbRows
			, Map<CtRowLinkId, CtBOTPLog> tcLogs
			, Map<Long, CtBOTPLog> wfLogs) {
		// 变动的写回需求
		Map<CtRowLinkId, Map<CtRowLinkId, CtBOTPLog>> wbLogsByTc = new HashMap<>(1);
		
		// 更新的写回需求
		for (CtWBLogRow wRuleLogRow : histWbRows) {
			// Null means the write-back id has no bill pair, or the pair was skipped because
			// source and target share a database.
			CtBOTPLog wbLog = this.createOrGetWriteBackLog(ctLinkItemContext, tcLogs, wbLogsByTc, wfLogs, wRuleLogRow);
			if (wbLog != null) {
				CtWBLogDetailInfo wbLogDetailInfo = (CtWBLogDetailInfo) wbLog.getDetailInfo();
				wbLogDetailInfo.getHistWBs().add(wRuleLogRow);
			}
		}
		// 删除的写回需求
		for (Long wbId : batchResult.getDelWBIds()) {
			// Deletions are matched only against W logs that already exist at this point, that is,
			// those created by the history pass, because new items are handled after this loop.
			Long tcId = this.wbId2TcIds.get(wbId);
			
			CtRowLinkId rowLinkId_wb = this.wbId2RowLinks.get(wbId);
			CtRowLinkId rowLinkId_tc = this.tcId2RowLinks.get(tcId);
			
			Map<CtRowLinkId, CtBOTPLog> wbLogsByWb = wbLogsByTc.get(rowLinkId_tc);
			if (wbLogsByWb == null) {
				continue;
			}
			
			CtBOTPLog wbLog = wbLogsByWb.get(rowLinkId_wb);
			if (wbLog == null) {
				continue;
			}
			
			CtWBLogDetailInfo wbLogDetailInfo = (CtWBLogDetailInfo) wbLog.getDetailInfo();
			wbLogDetailInfo.getDelWbIds().add(wbId);
		}
		// 新增的写回需求
		for (DynamicObject wbItemObj : batchResult.getNewWBItems()) {
			
			Long tcId = wbItemObj.getLong(KEY_WRITE_FID);
			// The tracker id is expected to be registered by buildTcLogs in this batch; the target
			// bill is then taken from that tracker's pair.
			CtRowLinkId rowLinkId_tc = this.tcId2RowLinks.get(tcId);
			
			// The target main table comes from the link context rather than from the tracker pair.
			Long tMainTableId = ctLinkItemContext.getMainTableId();
			Long tBillId = rowLinkId_tc.getTEntryId();
			CtWBLogRow wbLogRow = this.buildWbRow(tMainTableId, tBillId, tcId, wbItemObj);
			CtBOTPLog wbLog = this.createOrGetWriteBackLog(ctLinkItemContext, tcLogs, wbLogsByTc, wfLogs, wbLogRow);
			if (wbLog != null) {
				CtWBLogDetailInfo wbLogDetailInfo = (CtWBLogDetailInfo) wbLog.getDetailInfo();
				wbLogDetailInfo.getAddWBs().add(wbLogRow);
			}
		}
		return wbLogsByTc;
	}
	
	/**
	 * Returns true, meaning there is nothing to log, only when all four change collections of the
	 * batch are empty.
	 */
	private boolean createBlankEntryTrackerLog(CtLinkItemContext ctLinkItemContext
			, CtBFTrackerBatchContext batchContext, CtBFTrackerBatchResult batchResult) {
		if (!batchResult.getDelEntryTrackerIds().isEmpty()
				|| !batchResult.getDelWBIds().isEmpty()
				|| !batchResult.getNewEntryTrackers().isEmpty()
				|| !batchResult.getNewWBItems().isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Fills the fields shared by every log type. The CtRowLinkId entry-id getters supply the bill
	 * ids here. Entity numbers and bill numbers are filled only for non-null, non-zero table ids.
	 * Bill numbers come only from allBillNos, so they are null unless they were loaded beforehand.
	 */
	private CtBOTPLog createBlankBotpLog(CtLinkItemContext ctLinkItemContext, CtRowLinkId rowLinkId) {
		CtBOTPLog log = new CtBOTPLog();
		log.setId(DB.genGlobalLongId());
		log.setTaskId(this.taskId);
		log.setSTableId(rowLinkId.getSTableId());
		log.setSBillId(rowLinkId.getSEntryId());
		log.setTTableId(rowLinkId.getTTableId());
		log.setTBillId(rowLinkId.getTEntryId());
		if (rowLinkId.getSTableId() != null && Long.compare(0, rowLinkId.getSTableId()) != 0) {
			log.setSentityNumber(this.loadEntityNumber(rowLinkId.getSTableId()));
			log.setSBillno(this.getBillNo(rowLinkId.getSTableId(), rowLinkId.getSEntryId()));
		}
		if (rowLinkId.getTTableId() != null && Long.compare(0, rowLinkId.getTTableId()) != 0) {
			log.setTentityNumber(this.loadEntityNumber(rowLinkId.getTTableId()));
			log.setTBillno(this.getBillNo(rowLinkId.getTTableId(), rowLinkId.getTEntryId()));
		}
		log.setUserId(this.userId);
		log.setOpType(this.getOpType(ctLinkItemContext.getTrackerOpContext()));
		log.setStartTime(this.startTime);
		return log;
	}
	
	private CtBOTPLog createEntryTrackerLog(CtLinkItemContext ctLinkItemContext, CtRowLinkId rowLinkId) {
		CtBOTPLog log = this.createBlankBotpLog(ctLinkItemContext, rowLinkId);
		// Marks the log as an entry-tracker log with status "1"; the detail holds the link set's
		// parent and link entity keys.
		log.setStatus("1");
		log.setLogType("T");
		
		CtTCLogDetailInfo tcLogDetailInfo = new CtTCLogDetailInfo();
		tcLogDetailInfo.setEntityKey(ctLinkItemContext.getLinkSetItem().getCtParentEntityKey());
		tcLogDetailInfo.setLinkEntryKey(ctLinkItemContext.getLinkSetItem().getCtLinkEntityKey());
		log.setDetailInfo(tcLogDetailInfo);
		return log;
	}
	
	private CtBOTPLog createWriteBackLog(CtLinkItemContext ctLinkItemContext, CtRowLinkId rowLinkId) {
		CtBOTPLog log = this.createBlankBotpLog(ctLinkItemContext, rowLinkId);
		// W logs start with status "0", unlike the other log types, which use "1".
		log.setStatus("0");
		log.setLogType("W");
		
		CtWBLogDetailInfo wbLogDetailInfo = new CtWBLogDetailInfo();
		String opKey = null;
		// The op key is taken from the operation metadata "key" when metadata is present, and
		// stays null otherwise.
		if (ctLinkItemContext.getTrackerContext().getOpMeta() != null) {
			opKey = (String) ctLinkItemContext.getTrackerContext().getOpMeta().get("key");
		}
		wbLogDetailInfo.setOpKey(opKey);
		wbLogDetailInfo.setOpType(ctLinkItemContext.getTrackerOpContext().getOpController().getOpType());
		wbLogDetailInfo.setEntityKey(ctLinkItemContext.getLinkSetItem().getCtParentEntityKey());
		wbLogDetailInfo.setLinkEntryKey(ctLinkItemContext.getLinkSetItem().getCtLinkEntityKey());
		// The source database route key is cached by table id in dbRouteKeys.
		wbLogDetailInfo.setSdbRouteKey(this.loadDBRouteKey(log.getSTableId()));
		log.setDetailInfo(wbLogDetailInfo);
		return log;
	}
	
	/**
	 * Builds an F log whose parent is the W log. Its entity numbers and bill numbers are copied
	 * from the W log and overwrite those looked up in createBlankBotpLog, so a retry keeps the
	 * numbers stored on the original log.
	 */
	private CtBOTPLog createWriteFinishLog(CtLinkItemContext ctLinkItemContext, CtRowLinkId rowLinkId, CtBOTPLog wbLog) {
		CtBOTPLog log = this.createBlankBotpLog(ctLinkItemContext, rowLinkId);
		log.setParentId(wbLog.getId());
		log.setTaskId(this.taskId);
		log.setSentityNumber(wbLog.getSentityNumber());
		log.setSBillno(wbLog.getSBillno());
		log.setTentityNumber(wbLog.getTentityNumber());
		log.setTBillno(wbLog.getTBillno());
		log.setStatus("1");
		log.setLogType("F");
		
		CtWFLogDetailInfo wfLogDetailInfo = new CtWFLogDetailInfo();
		// The target route key and entity name come from the tracker context's target main type.
		wfLogDetailInfo.setTdbRouteKey(ctLinkItemContext.getTrackerContext().getTargetMainType().getDBRouteKey());
		wfLogDetailInfo.setTNumber(ctLinkItemContext.getTrackerContext().getTargetMainType().getName());
		wfLogDetailInfo.setEntityKey(ctLinkItemContext.getLinkSetItem().getCtParentEntityKey());
		wfLogDetailInfo.setLinkEntryKey(ctLinkItemContext.getLinkSetItem().getCtLinkEntityKey());
		log.setDetailInfo(wfLogDetailInfo);
		return log;
	}
	
	/**
	 * V logs store the target route key and target name so the values can be traced back to the
	 * target database.
	 */
	private CtBOTPLog createWriteValueLog(CtLinkItemContext ctLinkItemContext, CtRowLinkId rowLinkId) {
		CtBOTPLog log = this.createBlankBotpLog(ctLinkItemContext, rowLinkId);
		log.setStatus("1");
		log.setLogType("V");
		
		CtWVLogDetailInfo wvLogDetailInfo = new CtWVLogDetailInfo();
		wvLogDetailInfo.setTdbRouteKey(ctLinkItemContext.getTrackerContext().getTargetMainType().getDBRouteKey());
		wvLogDetailInfo.setTNumber(ctLinkItemContext.getTrackerContext().getTargetMainType().getName());
		log.setDetailInfo(wvLogDetailInfo);
		return log;
	}
	
	/**
	 * Finds or creates the W log for a write-back row under its tracker pair and makes sure it has
	 * exactly one F log in wfLogs. The parent link to the T log is set only when the W log is
	 * first created.
	 */
	private CtBOTPLog createOrGetWriteBackLog(CtLinkItemContext ctLinkItemContext
			, Map<CtRowLinkId, CtBOTPLog> tcLogs
			, Map<CtRowLinkId, Map<CtRowLinkId, CtBOTPLog>> wbLogsByTc
			, Map<Long, CtBOTPLog> wfLogs
			, CtWBLogRow wbLogRow) {
		Long wbId = wbLogRow.getId();
		Long tcId = wbLogRow.getTc();
		
		CtRowLinkId rowLinkId_wb = this.wbId2RowLinks.get(wbId);
		CtRowLinkId rowLinkId_tc = this.tcId2RowLinks.get(tcId);
		// Rows that were never registered in wbId2RowLinks, such as history rows with a null or
		// zero write-back entry id, get no log.
		if (rowLinkId_wb == null) {
			return null;
		}
		
		// 目标库为源库，不需要记录日志
		if (!this.isKeepWriteBackLog()) {
			String sDbRouteKey = this.loadDBRouteKey(rowLinkId_wb.getSTableId());
			if (this.equalsDatabase(ctLinkItemContext.getTrackerContext().getTargetMainType().getDBRouteKey(), sDbRouteKey)) {
				return null;
			}
		}
		
		// The tracker pair may be null here; HashMap accepts a null key, so such rows are grouped
		// under null and later dropped because no T log matches.
		Map<CtRowLinkId, CtBOTPLog> wbLogsByWb = wbLogsByTc.computeIfAbsent(rowLinkId_tc, s -> new HashMap<>());
		CtBOTPLog wbLog = wbLogsByWb.get(rowLinkId_wb);
		if (wbLog == null) {
			wbLog = this.createWriteBackLog(ctLinkItemContext, rowLinkId_wb);
			wbLogsByWb.put(rowLinkId_wb, wbLog);
			
			CtBOTPLog tcLog = tcLogs.get(rowLinkId_tc);
			if (tcLog != null) {
				wbLog.setParentId(tcLog.getId());
			}
		}
		
		// The F log is keyed by the W log id, so repeated calls for the same W log reuse it.
		CtBOTPLog wfLog = wfLogs.get(wbLog.getId());
		if (wfLog == null) {
			wfLog = this.createWriteFinishLog(ctLinkItemContext, rowLinkId_wb, wbLog);
			wfLogs.put(wbLog.getId(), wfLog);
		}
		return wbLog;
	}
	
	/**
	 * Copies the tracker row's source and target ids, which use entry table ids rather than main
	 * table ids. It also turns every history source row of every rule into a write-back row
	 * appended to histWbRows.
	 */
	private CtTCLogRow buildTcRow(CtRow row, List<CtWBLogRow> histWbRows) {
		CtTCLogRow entryTrackeLogRow = new CtTCLogRow();
		entryTrackeLogRow.setId(row.getEntryTrackerId());
		
		entryTrackeLogRow.setSb(row.getSId().getBillId());
		entryTrackeLogRow.setSt(row.getSId().getTableId());
		entryTrackeLogRow.setSi(row.getSId().getEntryId());
		entryTrackeLogRow.setTb(row.getId().getBillId());
		entryTrackeLogRow.setTt(row.getId().getTableId());
		entryTrackeLogRow.setTi(row.getId().getEntryId());
		
		// 记录写回关系
		for (CtWRule wRule : row.getWrules().values()) {
			for (CtWSRow wsRow : wRule.getHistorySourceRows().values()) {
				CtWBLogRow wbRow = this.buildWbRow(row, wRule, wsRow);
				histWbRows.add(wbRow);
			}
		}
		return entryTrackeLogRow;
	}
	
	private CtTCLogRow buildTcRow(Long tBillId, DynamicObject entryTrackerObj) {
		CtTCLogRow entryTrackeLogRow = new CtTCLogRow();
		// The primary key is cast to Long, so trackers are expected to have long ids.
		Long tcId = (Long) entryTrackerObj.getPkValue();
		entryTrackeLogRow.setId(tcId);
		
		entryTrackeLogRow.setSb(entryTrackerObj.getLong(KEY_ENTRY_TRACKER_SBILLID));
		entryTrackeLogRow.setSt(entryTrackerObj.getLong(KEY_ENTRY_TRACKER_STABLEID));
		entryTrackeLogRow.setSi(entryTrackerObj.getLong(KEY_ENTRY_TRACKER_SID));
		entryTrackeLogRow.setTb(tBillId);
		entryTrackeLogRow.setTt(entryTrackerObj.getLong(KEY_ENTRY_TRACKER_TTABLEID));
		entryTrackeLogRow.setTi(entryTrackerObj.getLong(KEY_ENTRY_TRACKER_TID));
		return entryTrackeLogRow;
	}
	
	private CtWBLogRow buildWbRow(CtRow row, CtWRule wRule, CtWSRow wsRow) {
		CtWBLogRow wbLogRow = new CtWBLogRow();
		wbLogRow.setTc(row.getEntryTrackerId());
		wbLogRow.setId(wsRow.getWBEntryId());
		
		// Only rows with a non-null, non-zero write-back entry id are registered; the rest are
		// later dropped by createOrGetWriteBackLog.
		if (wsRow.getWBEntryId() != null && Long.compare(0, wsRow.getWBEntryId()) != 0) {
			// The source side uses the source row's main table and bill, and the target side uses
			// the tracker row's main table and bill.
			CtRowLinkId rowLinkId = new CtRowLinkId(wsRow.getSId().getMainTableId(), wsRow.getSId().getBillId()
					, row.getId().getMainTableId(), row.getId().getBillId());
			
			this.wbId2RowLinks.put(wbLogRow.getId(), rowLinkId);
			this.wbId2TcIds.put(wbLogRow.getId(), wbLogRow.getTc());
		}
		
		wbLogRow.setRv(wRule.getRuleVerId());
		wbLogRow.setRi(wRule.getRuleItemId());
		wbLogRow.setSb(wsRow.getSId().getBillId());
		wbLogRow.setSt(wsRow.getSId().getTableId());
		wbLogRow.setSi(wsRow.getSId().getEntryId());
		wbLogRow.setV(wsRow.getVal());
		
		return wbLogRow;
	}
	
	/**
	 * Builds a row for a newly created write-back item and registers its id against the bill pair
	 * and tracker. The source main table is resolved from the item's source entry table id.
	 */
	private CtWBLogRow buildWbRow(Long tMainTableId, Long tBillId, Long tcId, DynamicObject wbItemObj) {
		CtWBLogRow wbLogRow = new CtWBLogRow();
		Long wbId = (Long) wbItemObj.getPkValue();
		wbLogRow.setTc(tcId);
		wbLogRow.setId((Long) wbItemObj.getPkValue());
		wbLogRow.setRv(wbItemObj.getLong(KEY_WRITE_RULEVER));
		wbLogRow.setRi(wbItemObj.getLong(KEY_WRITE_RULEITEM));
		
		wbLogRow.setSb(wbItemObj.getLong(KEY_WRITE_SBILLID));
		wbLogRow.setSt(wbItemObj.getLong(KEY_WRITE_STABLEID));
		wbLogRow.setSi(wbItemObj.getLong(KEY_WRITE_SID));
		wbLogRow.setV(wbItemObj.getBigDecimal(KEY_WRITE_VALUE));
		
		Long sMainTableId = this.loadMainTableId(wbLogRow.getSt());
		CtRowLinkId rowLinkId = new CtRowLinkId(sMainTableId, wbLogRow.getSb(), tMainTableId, tBillId);
		
		this.wbId2RowLinks.put(wbId, rowLinkId);
		this.wbId2TcIds.put(wbId, tcId);
		
		return wbLogRow;
	}
	
	/**
	 * Resolves an entity number to its main table id with caching, passing the number as both the
	 * entity and table key. When no define exists, it returns 0, which createBlankBotpLog and
	 * fillBillNo treat as having no table.
	 */
	private Long loadMainTableId(String entityNumber) {
		TableDefine tableDefine = this.mainTableDefines.get(entityNumber);
		if (tableDefine == null) {
			tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);
			this.mainTableDefines.put(entityNumber, tableDefine);
		}
		if (tableDefine == null) {
			return 0L;
		}
		return tableDefine.getTableId();
	}
	
	/**
	 * Goes from entry table id to entity number to main table id through two cache levels, and
	 * returns 0 when the entry table is unknown.
	 */
	private Long loadMainTableId(Long entryTableId) {
		TableDefine tableDefine = this.entryTableDefines.get(entryTableId);
		if (tableDefine == null) {
			tableDefine = EntityMetadataCache.loadTableDefine(entryTableId);
			this.entryTableDefines.put(entryTableId, tableDefine);
		}
		if (tableDefine == null) {
			return 0L;
		}
		return this.loadMainTableId(tableDefine.getEntityNumber());
	}
	
	/**
	 * Not cached here; returns an empty string when the table id has no define.
	 */
	private String loadEntityNumber(Long tableId) {
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId); 
		if (tableDefine == null) {
			return "";
		}
		return tableDefine.getEntityNumber();
	}
	
	/**
	 * Caches route keys by table id; the entity type found for the table is expected to exist.
	 */
	private String loadDBRouteKey(Long tableId) {
		String dbRouteKey = this.dbRouteKeys.get(tableId);
		if (dbRouteKey != null) {
			return dbRouteKey;
		}
		
		String entityNumber = this.loadEntityNumber(tableId);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		dbRouteKey = mainType.getDBRouteKey();
		this.dbRouteKeys.put(tableId, dbRouteKey);
		return dbRouteKey;
	}
	
	/**
	 * Reads the parameter on the first call only. A missing value or a failed read counts as
	 * FALSE, and the result is cached for the life of this instance.
	 */
	private Boolean isCloseLog() {
		if (this.closeLog != null) {
			return this.closeLog;
		}
		
		try {
			Object optionValue = SystemParamServiceHelper.getBillParameter(FORMID_BOTP_LOG, KEY_CLOSE_LOG);
			if (optionValue == null) {
				this.closeLog = Boolean.FALSE;
			} else {
				this.closeLog = (Boolean) optionValue;
			}
		} catch (Throwable exp) {
			LOG.error(exp);
			this.closeLog = Boolean.FALSE;
		}
		return this.closeLog;
	}
	
	/**
	 * Same caching rule as isCloseLog; value logging stays off unless the parameter is set.
	 */
	private Boolean isWriteValueLog() {
		if (this.writeValueLog != null) {
			return this.writeValueLog;
		}
		
		try {
			Object optionValue = SystemParamServiceHelper.getBillParameter(FORMID_BOTP_LOG, KEY_WRITEVALUE_LOG);
			if (optionValue == null) {
				this.writeValueLog = Boolean.FALSE;
			} else {
				this.writeValueLog = (Boolean) optionValue;
			}
		} catch (Throwable exp) {
			LOG.error(exp);
			this.writeValueLog = Boolean.FALSE;
		}
		return this.writeValueLog;
	}
	
	/**
	 * Same caching rule; when FALSE, createOrGetWriteBackLog skips pairs whose source and target
	 * share a database.
	 */
	private Boolean isKeepWriteBackLog() {
		if (this.keepWriteBackLog != null) {
			return this.keepWriteBackLog;
		}
		
		try {
			Object optionValue = SystemParamServiceHelper.getBillParameter(FORMID_BOTP_LOG, KEY_KEEP_WRITEBACK_LOG);
			if (optionValue == null) {
				this.keepWriteBackLog = Boolean.FALSE;
			} else {
				this.keepWriteBackLog = (Boolean) optionValue;
			}
		} catch (Throwable exp) {
			LOG.error(exp);
			this.keepWriteBackLog = Boolean.FALSE;
		}
		return this.keepWriteBackLog;
	}
	
	private boolean equalsDatabase(String dbRouteKey1, String dbRouteKey2) {
		return StringUtils.equalsIgnoreCase(dbRouteKey1, dbRouteKey2);
	}
	
	/**
	 * S	保存
	 * D	删除
	 * B	提交
	 * C	撤销
	 * A	审核
	 * U	反审核
	 * I	作废
	 * V	反作废
	 */
	private String getOpType(CtBFTrackerOpContext opContext) {
		// The operation-dictionary type wins when it is non-blank and present in OPTYPES.
		// Otherwise the controller op type is mapped: Draft counts as save, and any op type not
		// listed gives an empty string.
		String opType = "";
		
		// 优先取操作字典设置
		String opMetaType = null;
		if (opContext.getTrackerContext().getOpMeta() != null) {
			opMetaType = (String) opContext.getTrackerContext().getOpMeta().get("type");
		}
		if (StringUtils.isNotBlank(opMetaType) && OPTYPES.containsKey(opMetaType)) {
			return OPTYPES.get(opMetaType);
		}
		
		switch (opContext.getOpController().getOpType()) {
		case Save:
			opType = "S";
			break;
		case Draft:
			opType = "S";
			break;
		case Delete:
			opType = "D";
			break;
		case Audit:
			opType = "A";
			break;
		case UnAudit:
			opType = "U";
			break;
		case UnCancel:
			opType = "V";
			break;
		case Cancel:
			opType = "I";
			break;
		default:
			break;
		}
		return opType;
	}
	
	/**
	 * Returns bill numbers by entity number. Target numbers are read from each sheet's loaded
	 * entity row. Source numbers are taken from loaded active rows when possible; the rest are
	 * queried with one IN query per source entity that is a bill type with a bill-number field.
	 */
	public Map<String, Map<Object, String>> batchLoadBillNos(CtLinkItemContext ctLinkItemContext
			, CtSheets snapshots, CtSheets sheets) {
		
		Map<String, Map<Object, String>> billNos = new HashMap<>();
		// The target map is created even when no sheet yields a number, so callers merging the
		// result always get an entry for the target entity.
		Map<Object, String> tBillNos = billNos.computeIfAbsent(ctLinkItemContext.getTrackerContext().getTargetMainType().getName(), s -> new HashMap<>());
		for (CtSheet sheet : sheets.values()) {
			if (sheet.getCtRows().isEmpty()) {
				continue;
			}
			
			// Only the first row of a sheet is read, because the number belongs to the sheet's
			// bill.
			CtRow row = sheet.getCtRows().entrySet().iterator().next().getValue();
			String tbillNo = this.getBillNo(row.getEntityRow());
			if (tbillNo != null) {
				tBillNos.put(sheet.getBillId(), tbillNo);
				continue;
			}
		}
		
		Map<Long, Set<Long>> billIds = new HashMap<>();
		// Ids are gathered from both the current sheets and the snapshots, so bills that appear
		// only in the snapshot also get numbers.
		this.getSBillIdInSheets(sheets, billNos, billIds);
		this.getSBillIdInSheets(snapshots, billNos, billIds);
		
		for (Entry<Long, Set<Long>> entry : billIds.entrySet()) {
			// Keys of billIds are main table ids; each is mapped back to its entity number to
			// select the map being filled.
			String sEntityNumber = this.loadEntityNumber(entry.getKey());
			Map<Object, String> sBillNos = billNos.computeIfAbsent(sEntityNumber, s -> new HashMap<>());
			
			Set<Long> sBillIds = entry.getValue();
			List<Long> ids = new ArrayList<>(sBillIds.size());
			for (Long sBillId : sBillIds) {
				// Ids whose numbers are already known from active rows or target rows are not
				// queried again.
				if (!sBillNos.containsKey(sBillId)) {
					ids.add(sBillId);
				}
			}
			if (ids.isEmpty()) {
				continue;
			}
			
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(sEntityNumber);
			// Entities that are not bill types have no bill-number field and are skipped.
			if (!(mainType instanceof BillEntityType)) {
				continue;
			}
			
			String key = ((BillEntityType) mainType).getBillNo();
			if (StringUtils.isBlank(key)) {
				continue;
			}
			
			QFilter[] qFilters = new QFilter[1];
			// One query per source entity, filtering the primary key with an IN list of all
			// missing ids.
			qFilters[0] = new QFilter(mainType.getPrimaryKey().getName(), "in", ids);
			String selectFields = mainType.getPrimaryKey().getName() + "," + key;
			
			// try-with-resources closes the DataSet even when reading a row fails.
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".batchLoadBillNos", sEntityNumber, selectFields, qFilters, null)) {
				while(ds.hasNext()) {
					Row row = ds.next();
					// Columns are read by position: the primary key first and the bill number
					// second, matching selectFields.
					Long sBillId = row.getLong(0);
					String sBillNo = row.getString(1);
					
					sBillNos.put(sBillId, sBillNo);
				}
			}
		}
		return billNos;
	}

	/**
	 * Collects, by main table id, the bill ids whose numbers must be looked up. Executing source
	 * rows with a loaded active row put their number straight into billNos instead.
	 */
	private void getSBillIdInSheets(CtSheets sheets, Map<String, Map<Object, String>> billNos, Map<Long, Set<Long>> billIds) {
		for (CtSheet sheet : sheets.values()) {
			for (CtRow row : sheet.getCtRows().values()) {
				
				// Target and source bills of each tracker row are always queued; batchLoadBillNos
				// later drops those already known.
				billIds.computeIfAbsent(row.getId().getMainTableId(), s -> new HashSet<>()).add(row.getId().getBillId());
				billIds.computeIfAbsent(row.getSId().getMainTableId(), s -> new HashSet<>()).add(row.getSId().getBillId());
				
				for (CtWRule wRule : row.getWrules().values()) {
					
					// History source rows have no active row, so their bills are always queued.
					for (CtWSRow wsRow :wRule.getHistorySourceRows().values()) {
						billIds.computeIfAbsent(wsRow.getSId().getMainTableId(), s -> new HashSet<>()).add(wsRow.getSId().getBillId());
					}
					for (CtWSRow wsRow :wRule.getExecuteSourceRows().values()) {
						
						String sBillNo = this.getBillNo(wsRow.getSrcActiveRow());
						if (sBillNo != null) {
							Map<Object, String> sBillNos = billNos.computeIfAbsent(this.loadEntityNumber(wsRow.getSId().getMainTableId()), s -> new HashMap<>());
							sBillNos.put(wsRow.getSId().getBillId(), sBillNo);
							continue;
						}
						
						Set<Long> sBillIds = billIds.computeIfAbsent(wsRow.getSId().getMainTableId(), s -> new HashSet<>());
						sBillIds.add(wsRow.getSId().getBillId());
					}
				}
			}
		}
	}
	
	/**
	 * Refreshes entity numbers and bill numbers for non-zero table ids. A bill missing from
	 * allBillNos sets the number to null, so it can overwrite an earlier value.
	 */
	private void fillBillNo(CtBOTPLog log) {
		if (Long.compare(0, log.getSTableId()) != 0) {
			log.setSentityNumber(this.loadEntityNumber(log.getSTableId()));
			log.setSBillno(this.getBillNo(log.getSTableId(), log.getSBillId()));
		}
		if (Long.compare(0, log.getTTableId()) != 0) {
			log.setTentityNumber(this.loadEntityNumber(log.getTTableId()));
			log.setTBillno(this.getBillNo(log.getTTableId(), log.getTBillId()));
		}
	}
	
	/**
	 * Climbs the parent chain to the first main-entity object. A number is returned only when that
	 * head is a bill type whose bill-number property exists; otherwise it returns null.
	 */
	private String getBillNo(DynamicObject activeRow) {
		if (activeRow == null) {
			return null;
		}
		
		DynamicObject head = null;
		if (!(activeRow.getDataEntityType() instanceof MainEntityType)) {
			DynamicObject parent = (DynamicObject) activeRow.getParent();
			while (parent != null) {
				if (parent.getDataEntityType() instanceof MainEntityType) {
					head = parent;
					break;
				}
				parent = (DynamicObject) parent.getParent();
			}
		} else {
			head = activeRow;
		}
		
		if (head == null) {
			return null;
		}
		
		if (head.getDataEntityType() instanceof BillEntityType) {
			BillEntityType mainType = (BillEntityType) head.getDataEntityType();
			String key = mainType.getBillNo();
			if (key == null || !mainType.getProperties().containsKey(key)) {
				return null;
			}
			return head.getString(key);
		}
		return null;
	}
	
	/**
	 * Maps the table to its entity number and reads only the cache; it never queries.
	 */
	public String getBillNo(Long tableId, Long billId) {
		String entityNumber = this.loadEntityNumber(tableId);
		return this.getBillNo(entityNumber, billId);
	}
	
	/**
	 * Returns null when the entity or the bill id is not in allBillNos.
	 */
	public String getBillNo(String entityNumber, Long billId) {
		Map<Object, String> sBillNos = this.allBillNos.get(entityNumber);
		if (sBillNos == null) {
			return null;
		}
		return sBillNos.get(billId);
	}
}
