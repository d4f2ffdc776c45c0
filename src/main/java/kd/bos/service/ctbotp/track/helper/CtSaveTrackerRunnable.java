/*
 * Runs one of two deferred save jobs, chosen by whichever configuration overload was called last:
 * saving source bills with their entry rows, close status and write-back logs, or saving and
 * deleting bill link records. Callers fill the fields through a saveSrcBill or saveBillTracker
 * overload, then execute it with run or call, which first copy the captured request context onto
 * the current thread. Each job runs in its own new transaction that rolls back on any throwable.
 * Afterwards the source bill data mutex is released when a source save had a sourceBillInfo, and
 * run rethrows failures while call returns them inside the result.
 */
package kd.bos.service.ctbotp.track.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.bizentity.CtBillCloseItem;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 反写引擎，异步保存单据关闭（目标单回写源单数据、状态等），关联关系
 */
public class CtSaveTrackerRunnable implements Runnable, Callable<CtSaveTrackerAnsyResult> {
	private static final Log log = LogFactory.getLog(CtSaveTrackerRunnable.class);

	/**
	 * 异步线程保存源单，输入变量
	 */
	private RequestContext rc;
	/**
	 * The configuration overloads write these names into opName, and isSaveBillTracker and
	 * isSaveSrcBill compare against them; if no overload was called, opName stays null and save
	 * runs neither branch but still reports success.
	 */
	private static final String OPNAME_SAVEBILLTRACKER = "billtracker";
	private static final String OPNAME_SAVESRCBILL = "srcbill";
	private String opName;
	private CtBFTrackerContext trackerContext;
	private List<CtBillLk> saveBillTrackers;
	private List<Long> delBillTrackerIds;
	private CtSourceBillInfo sourceBillInfo;
	private BillEntityType srcSubMainType;
	/**
	 * Main source bills are saved as a batch of srcSubMainType, while srcEntryRows holds entry
	 * rows keyed by their own entity type so each group is saved with its matching type.
	 */
	private DynamicObject[] srcDataEntities;
	private Map<EntityType, DynamicObject[]> srcEntryRows;
	private Set<CtBillCloseItem> billCloseItems;
	private CtBFTrackerResult bfTrackerResult;
	private CtBFTrackerDbService dbService;
	private String sTraceId;

	/**
	 * Sets the link-save mode; source-bill fields from an earlier call are not cleared, so only
	 * opName decides which branch save takes.
	 */
	public void saveBillTracker(RequestContext rc, CtBFTrackerContext trackerContext,
			List<CtBillLk> saveBillTrackers, List<Long> delBillTrackerIds) {
		this.rc = rc;
		this.opName = OPNAME_SAVEBILLTRACKER;
		this.trackerContext = trackerContext;
		this.saveBillTrackers = saveBillTrackers;
		this.delBillTrackerIds = delBillTrackerIds;
	}

	/**
	 * Delegates to the four-argument form first so opName and the link lists are set, then adds
	 * the result, db service and trace id.
	 */
	public void saveBillTracker(RequestContext rc, CtBFTrackerContext trackerContext,
			List<CtBillLk> saveBillTrackers, List<Long> delBillTrackerIds,
			CtBFTrackerResult bfTrackerResult, CtBFTrackerDbService dbService,
			String sTraceId) {
		this.saveBillTracker(rc, trackerContext, saveBillTrackers, delBillTrackerIds);
		this.bfTrackerResult = bfTrackerResult;
		this.dbService = dbService;
		this.sTraceId = sTraceId;
	}

	/**
	 * Leaves srcEntryRows unchanged, so entry rows are saved only if another overload set them on
	 * this instance.
	 */
	public void saveSrcBill(RequestContext rc, CtBFTrackerContext trackerContext,
			BillEntityType srcSubMainType, DynamicObject[] srcDataEntities,
			Set<CtBillCloseItem> billCloseItems) {
		this.rc = rc;
		this.opName = OPNAME_SAVESRCBILL;
		this.trackerContext = trackerContext;
		this.srcSubMainType = srcSubMainType;
		this.srcDataEntities = srcDataEntities;
		this.billCloseItems = billCloseItems;
	}

	public void saveSrcBill(RequestContext rc, CtBFTrackerContext trackerContext,
			BillEntityType srcSubMainType, DynamicObject[] srcDataEntities,
			Map<EntityType, DynamicObject[]> srcEntryRows, Set<CtBillCloseItem> billCloseItems) {
		this.rc = rc;
		this.opName = OPNAME_SAVESRCBILL;
		this.trackerContext = trackerContext;
		this.srcSubMainType = srcSubMainType;
		this.srcDataEntities = srcDataEntities;
		this.srcEntryRows = srcEntryRows;
		this.billCloseItems = billCloseItems;
	}
	/**
	 * Delegates to the six-argument form so the mode and source data are set before the result and
	 * db service are attached.
	 */
	public void saveSrcBill(RequestContext rc, CtBFTrackerContext trackerContext,
			BillEntityType srcSubMainType, DynamicObject[] srcDataEntities,
			Map<EntityType, DynamicObject[]> srcEntryRows, Set<CtBillCloseItem> billCloseItems,
			CtBFTrackerResult bfTrackerResult, CtBFTrackerDbService dbService) {
		this.saveSrcBill(rc, trackerContext, srcSubMainType, srcDataEntities, srcEntryRows,
				billCloseItems);
		this.bfTrackerResult = bfTrackerResult;
		this.dbService = dbService;
	}

	public CtSourceBillInfo getSourceBillInfo() {
		return sourceBillInfo;
	}

	public void setSourceBillInfo(CtSourceBillInfo sourceBillInfo) {
		this.sourceBillInfo = sourceBillInfo;
	}

	public boolean isSaveBillTracker() {
		return StringUtils.equals(opName, OPNAME_SAVEBILLTRACKER);
	}

	public boolean isSaveSrcBill() {
		return StringUtils.equals(opName, OPNAME_SAVESRCBILL);
	}

	/**
	 * Logs, then rethrows so the executor running this Runnable sees the failure; the finally
	 * block still frees the lock on failure.
	 */
	@Override
	public void run() {
		try {
			this.save();
		} catch (Throwable ex) {
			log.error(ex);
			this.writeBOTPErrorLog(ex);
			throw ex;
		} finally {
			// The lock is released only in source-bill mode and only when setSourceBillInfo
			// supplied an info object; the message buffer passed in is never read here.
			if (this.sourceBillInfo != null && this.isSaveSrcBill())
				// 释放源单云锁
				this.sourceBillInfo.releaseDataMutex(new StringBuilder());
		}
	}

	@Override
	public CtSaveTrackerAnsyResult call() throws Exception {
		CtSaveTrackerAnsyResult saveResult = new CtSaveTrackerAnsyResult();
		// saveResult is created before the try so the catch block can attach the exception when
		// save throws before returning; in that case the success flag is never set.
		try {
			saveResult = this.save();
		} catch (Throwable ex) {
			saveResult.setException(ex);
			log.error(ex);
			this.writeBOTPErrorLog(ex);
			return saveResult;
		} finally {
			if (this.sourceBillInfo != null && this.isSaveSrcBill())
				// 释放源单云锁
				this.sourceBillInfo.releaseDataMutex(new StringBuilder());
		}

		return saveResult;
	}

	/**
	 * 异步保存
	 */
	private CtSaveTrackerAnsyResult save() {
		// 复制上下文
		RequestContext.copyAndSet(this.rc);

		// 异步保存反写日志、源单、关联关系
		if (this.isSaveSrcBill()) {
			// Source-bill mode takes precedence; the two modes are exclusive because opName holds
			// a single value.
			this.saveSrcBill();
		} else if (this.isSaveBillTracker()) {
			this.saveBillTracker();
		}

		CtSaveTrackerAnsyResult saveResult = new CtSaveTrackerAnsyResult();
		saveResult.setSuccess(true);
		return saveResult;
	}

	private void saveSrcBill() {
		// requiresNew gives a transaction separate from the caller's, so steps 9.1 to 9.5 commit
		// or roll back together.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				/*
				 * 9.事务内保存源单、反写日志
				 */
				/*
				 * 9.1. 【事件】API触发”源单保存前“
				 */
				ICtSaveTracker.ansyFireBeforeSaveSourceBill(trackerContext, srcSubMainType,
						srcDataEntities);
				/*
				 * 9.2. 事务内更新源单数据
				 */
				if (srcDataEntities != null) {
					// Skipped when srcDataEntities is null, though the before-save event above has
					// already fired.
					SaveServiceHelper.save(srcSubMainType, srcDataEntities);
				}
				if (srcEntryRows != null) {
					ShardingHintContext ctx = null;
					// For a sharded main type, a hint is built from the main bills' primary keys
					// so entry row saves reach the same shards; for example three bills give a
					// three-element key array.
					if (this.srcDataEntities!=null&&this.srcSubMainType!=null&& ShardingHinter.isSharding(this.srcSubMainType.getAlias())) {
						Object[] pks=new Object[srcDataEntities.length];
						for (int i = 0; i < this.srcDataEntities.length; i++) {
							pks[i] =this.srcDataEntities[i].getPkValue();
						}

						ctx=ShardingHinter.tryHint(this.srcSubMainType,pks);
						ctx.set();
					}
					try{

						for (Map.Entry<EntityType, DynamicObject[]> entry : srcEntryRows.entrySet()) {
							SaveServiceHelper.save(entry.getKey(), entry.getValue());
						}
					}finally {
						// Closing the hint in finally keeps it from applying to later statements
						// on this thread, even when an entry save throws.
						if(ctx!=null)
							ctx.close();
					}
				}
				/*
				 * 9.3. 事务内更新源单关闭状态
				 */
				ICtSaveTracker.updateBillCloseStatus(trackerContext, srcSubMainType, srcDataEntities,
						billCloseItems);
				/*
				 * 9.4. 事务内回调”源单保存后“
				 */
				ICtSaveTracker.ansyFireAfterSaveSourceBill(trackerContext, srcSubMainType,
						srcDataEntities);
				/*
				 * 9.5. 事务内插入反写日志
				 */
				ICtSaveTracker.saveWriteBackLogs(trackerContext, sourceBillInfo);
			} catch (Throwable exp) {
				// Marking rollback before rethrowing makes the closing try-with-resources end the
				// transaction without committing.
				txHandle.markRollback();
				throw exp;
			}
		}
		// 事务结束后更新日志状态
		ICtSaveTracker.updateWBLogFinishStatus(trackerContext, sourceBillInfo);
		// The finish status above is written after the transaction has closed. The completion
		// message needs at least one bill and reports the first bill's key and the count, e.g.
		// three bills log the first id and 3 bills.
		if (this.srcSubMainType != null && this.srcDataEntities!=null&& this.srcDataEntities.length>0) {
			String msg = String.format(ResManager.loadKDString("反写引擎，异步保存源单完毕：%1$s, %2$s(%3$s bills)",
							"SaveTrackerRunnable_0", "bos-mservice-botp",
					new Object[0]), this.srcSubMainType.getName(),this.srcDataEntities[0].getPkValue(),this.srcDataEntities.length);
			log.info(msg);
		}
	}

	private void saveBillTracker() {
		// The same link metadata serves both the save and the delete below.
		IDataEntityType billTrackerType = OrmUtils.getDataEntityType(CtBillLk.class);
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// Saves run before deletes inside one transaction; null or empty lists are
				// skipped.
				if (saveBillTrackers != null && !saveBillTrackers.isEmpty())
					/*
					 * 10.1. 保存BOTP关联关系
					 */
					SaveServiceHelper.save(billTrackerType, saveBillTrackers.toArray());
				/*
				 * 10.2. 删除BOTP关联关系
				 */
				if (delBillTrackerIds != null && !delBillTrackerIds.isEmpty())
					DeleteServiceHelper.delete(billTrackerType, delBillTrackerIds.toArray());
			} catch (Throwable exp) {
				txHandle.markRollback();
				throw exp;
			}
		}
		// Reached only when the transaction finished without an exception.
		log.info("反写引擎，异步保存关联关系完毕");
	}

	private void writeBOTPErrorLog(Throwable exp) {
	}

	/**
	 * 填充日志ID
	 */
	private void fillErrLogId(List<CtBOTPLog> errLogs) {
		// Obtains one global id per log entry in a single call; entry i receives ids[i].
		long[] ids = DB.genGlobalLongIds(errLogs.size());
		for (int i = 0; i < errLogs.size(); i++) {
			errLogs.get(i).setId(ids[i]);
		}
	}
}
