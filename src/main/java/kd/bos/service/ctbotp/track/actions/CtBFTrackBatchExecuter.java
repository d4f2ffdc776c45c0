/*
 * Runs one batch of a trace as a Callable. The constructor builds a fixed, ordered list of action
 * steps. call() runs those steps against one new batch result, either on the caller's thread or on
 * a worker thread that first installs a copy of the request context. A step can set the batch
 * result's skip flag to stop the remaining steps of this batch. Any exception sets the
 * operation-wide skip flag, so every later batch's actions skip their work. When operate logging
 * is on, begin and end entries bracket the run.
 */
package kd.bos.service.ctbotp.track.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.track.CtBFTrackerBatchContext;
import kd.bos.service.ctbotp.track.CtBFTrackerBatchResult;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;

public class CtBFTrackBatchExecuter implements Callable<CtBFTrackerBatchResult>
{
	/**
	 * Captured at construction and copied onto the executing thread in asynchronous mode.
	 */
	private RequestContext rc;
	private static Log log = LogFactory.getLog(CtBFTrackBatchExecuter.class);
	private CtBFTrackerContext trackerContext;//运行时跟踪上下文
	private CtBFTrackerOpContext trackerOpContext;//跟操作相关的上下文数据
	private CtLinkItemContext linkItemContext;//单据内置上下文
	private CtBillTrackerBuilder billTrackerHelper;//单据级追溯处理器
	private CtBFTrackerResult trackerResult;//跟当前上下文相关的结果集
	private CtBFTrackerBatchContext batchContext;//内部批操作上下文
	/**
	 * Filled once by the constructor, so every run of this executor uses the same action
	 * instances.
	 */
	private List<AbstractCtTrackAction> actions = new ArrayList<>(0);//批追溯运行时执行序列
	/**
	 * With the default false, call() installs a copy of rc on its thread. Set it to true before
	 * call() when running on the thread that already holds the context.
	 */
	private boolean syncExecute = false;//是否同步方式执行，否则就是异步模式

	public boolean isSyncExecute() {
		return syncExecute;
	}


	public void setSyncExecute(boolean syncExecute) {
		this.syncExecute = syncExecute;
	}

	/**
	 * contructor
	 * @param rc
	 * @param trackerContext
	 * @param trackerOpContext
	 * @param linkItemContext
	 * @param batchContext
	 * @param trackerResult
	 * @param billTrackerHelper
	 */
	public CtBFTrackBatchExecuter(RequestContext rc,CtBFTrackerContext trackerContext,CtBFTrackerOpContext trackerOpContext
			,CtLinkItemContext linkItemContext,CtBFTrackerBatchContext batchContext,CtBFTrackerResult trackerResult,CtBillTrackerBuilder billTrackerHelper){
		this.rc = rc;
		this.trackerContext = trackerContext;
		this.trackerOpContext = trackerOpContext;
		this.linkItemContext = linkItemContext;
		this.batchContext = batchContext;
		this.trackerResult = trackerResult;
		this.billTrackerHelper = billTrackerHelper;
		// Must stay after all the assignments above, because each action's constructor receives
		// these fields. Built earlier, every action would get nulls and fail when reading the
		// controller from a null operation context.
		this.actions =createActions();
	}

	@Override
	public CtBFTrackerBatchResult call() throws Exception {
		// Installs a copy of the captured request context on the current thread, so the actions
		// see the caller's context when run from a pool.
		if (!isSyncExecute()) {//异步模式需要复制到子线程、同步方式就不需要设置了
			RequestContext.copyAndSet(rc);
		}	
		
		// Created before the try so that a thrown exception still has a result object to carry it.
		// On success this object is replaced by the one doActions() returns.
		CtBFTrackerBatchResult batchResult = new CtBFTrackerBatchResult();//注意有了异常，结果就不是null了
		try
		{
			batchResult =  this.doActions();//执行批操作
		}
		catch(KDBizException ex)
		{
			// Business exceptions are recorded without logging; all other throwables are recorded
			// and also logged below. Setting skipNextBatch makes AbstractCtTrackAction.action()
			// skip doAction() in every batch that runs afterwards for this operation.
			batchResult.setException(ex);
			trackerOpContext.setSkipNextBatch(true);//出现异常了，跳过剩余批次
		}
		catch(Throwable ex)
		{
			batchResult.setException(ex);
			trackerOpContext.setSkipNextBatch(true);//出现异常了，跳过剩余批次
			log.error(ex);
		}
		return batchResult;
	}
	
	/**
	 * 批定义的执行序列操作定义
	 */
	public CtBFTrackerBatchResult doActions()
	{
		// The message records the entity key, the batch index, and the counts (not the ids) of
		// current-page entry ids and entry oids. When the batch has no entry ids of its own, the
		// last count is 0.
		if(trackerContext.getOperateLog().isWriteLog())
		{
			String logMsg = String.format("BFTrackBatchExecuter.doActions() begin: entity = %s, batch = %s, entryIds = %s, entryOids = %s,  other page entryIds count = %s",
					linkItemContext.getLinkSetItem().getCtParentEntityKey()
					,batchContext.getBatchIndex()
					,linkItemContext.getCurrPageEntryIds().size()
					,linkItemContext.getCurrPageEntryOids().size()
					,batchContext.getEntryIds()==null? 0:batchContext.getEntryIds().size()
					);
	        this.trackerContext.getOperateLog().beginMothed("BFTrackBatchExecuter.doActions()",logMsg);
		}
		
		//单次批处理的结果
		CtBFTrackerBatchResult batchResult = new CtBFTrackerBatchResult();
		// Actions run in list order on the same batchResult. Once a step sets skipNextAction, each
		// later step returns without work.
		for(AbstractCtTrackAction action:this.actions)
		{
			action.action(batchContext,batchResult);
		}
		
		// Reached only when no step threw, and set to true even when steps were skipped. The
		// exception path in call() keeps the result created there instead.
		batchResult.setSuccess(true);

		batchResult.clearMemory();
		if(trackerContext.getOperateLog().isWriteLog()){
	        trackerContext.getOperateLog().endMothed("BFTrackBatchExecuter.doActions()", null);
		}

		return batchResult;
	}
	
	//批行为定义
	private List<AbstractCtTrackAction> createActions()
	{
		// Order matters. Sheets are built first, and the bill tracker step reads them. The link-up
		// nodes step reads the batch's AED rows and stores the nodes that CtBuildWRulesAction
		// reads. Real amounts are calculated after the rule-version and write-rule steps, and the
		// write logic and snapshot log steps come last.
		List<AbstractCtTrackAction> list = new ArrayList<AbstractCtTrackAction>();
		list.add(new CtBuildSheetAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));
		list.add(new CtBuildCurrBillTrackerAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));

		list.add(new CtSyncEntryTrackerAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));
		
		list.add(new CtBuildLinkUpNodesAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));

		list.add(new CtLoadCurrRuleVersAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));
		list.add(new CtBuildWRulesAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));
		list.add(new CtLoadSnapRuleVersAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));
		list.add(new CtCalcRealAmountAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));
		
		list.add(new CtExecuteWriteLogicAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));
		
		list.add(new CtOutputSnapshotLogAction(this.trackerContext,this.trackerOpContext,this.linkItemContext,this.trackerResult,this.billTrackerHelper));

		return list;
	}
}
