/*
 * Base class for one step of a batch trace. The constructor keeps the shared tracker, operation
 * and link-item contexts, the result and the bill tracker builder. action() stores the batch
 * context and batch result for the current batch, then calls doAction(). Every step of a batch
 * gets the same batch result object, so each step reads what the earlier steps wrote to it.
 */
package kd.bos.service.ctbotp.track.actions;

import kd.bos.service.ctbotp.track.CtBFTrackerBatchContext;
import kd.bos.service.ctbotp.track.CtBFTrackerBatchResult;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerOpContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;
import kd.bos.service.ctbotp.track.opcontroller.ICtOpController;

/**
 * 完结关闭功能引擎抽象操作定义
 *
 */
public abstract class AbstractCtTrackAction
{
	protected CtBFTrackerContext trackerContext;//运行时上下文
	protected CtBFTrackerOpContext trackerOpContext;//跟操作相关的上下文数据
	protected ICtOpController opController;//主控制器实例
	protected CtLinkItemContext linkItemContext;//单据内置上下文
	protected CtBillTrackerBuilder billTrackerHelper;//单据级追溯处理器
	protected CtBFTrackerResult trackerResult;//跟当前上下文相关的结果集
	protected CtBFTrackerBatchContext batchContext;//内部批操作上下文
	protected CtBFTrackerBatchResult batchResult;//内部批操作结果

	
	public AbstractCtTrackAction(CtBFTrackerContext trackerContext,CtBFTrackerOpContext trackerOpContext
			,CtLinkItemContext linkItemContext,CtBFTrackerResult trackerResult,CtBillTrackerBuilder billTrackerHelper){
		this.trackerContext =trackerContext;
		this.trackerOpContext = trackerOpContext;
		this.linkItemContext = linkItemContext;
		// The controller comes from the operation context, so trackerOpContext must be non-null
		// when any action is constructed.
		this.opController = this.trackerOpContext.getOpController();
		this.trackerResult = trackerResult;
		this.billTrackerHelper = billTrackerHelper;
	}
	
	/**
	 * batchContext and batchResult are overwritten on every call, so one instance can be reused
	 * from batch to batch. A concurrent call on the same instance would overwrite the fields of a
	 * run still in progress.
	 */
	public void action(CtBFTrackerBatchContext batchContext,CtBFTrackerBatchResult batchResult){
		this.batchContext = batchContext;
		this.batchResult = batchResult;
		//skipNextAction跳过本批次的后续action,skipNextBatch跳过剩余批次
		if(this.batchResult.isSkipNextAction()==false && !this.trackerOpContext.isSkipNextBatch()){
			doAction();
		}
	}
	
	/**
	 * Runs only when neither skip flag is set. Implementations work on this.batchContext and
	 * this.batchResult, which are assigned just before the call.
	 */
	protected abstract void doAction();

	
}
