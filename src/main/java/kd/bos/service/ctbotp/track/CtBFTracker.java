/*
 * Runs the write-back tracking for a set of target bills. execute records the bills' ids on the
 * shared op context. For each link set item it builds a CtLinkItemContext, points the plug-in
 * proxy at that item and runs executeLinkItem, which pages the entities and runs one
 * CtBFTrackBatchExecuter per page on the calling thread. Every executer shares the same op
 * context, result and billTrackerHelper, so their effects build up across items and pages.
 * Afterwards stored tracker rows may be read back into the helper before its sync result goes to
 * applyBillTracker.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.CtLinkSetItemElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.ctbotp.track.actions.CtBFTrackBatchExecuter;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtBillTrackerBuilder;
import kd.bos.service.ctbotp.track.opcontroller.ICtOpController;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class CtBFTracker {
  private static final String BFTRACKER_EXECUTE_LINK_ITEM = "BFTracker.executeLinkItem(linkItemContext)";
  protected CtBFTrackerContext trackerContext;
  protected CtBFTrackerOpContext trackerOpContext;
  protected String targetEntityNumber;
  protected CtBFTrackerResult trackerResult;
  protected CtBFTrackerDbService dbService;
  protected CtBillTrackerBuilder billTrackerHelper;
  /**
   * getCustomParamAppendEntryRow uses the same key as a literal, so a rename must change both
   * places.
   */
  private static final String CUSTOM_PARAM_KEY_APPEND_ENTRYROW = "botpAppendEntryRowCtr";
  /**
   * Static, so all instances share these 32 threads; batchExecuteAnsy submits its batches here.
   */
  private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BFTracker", 32);

  /**
   * The op context is always created, but the controller setup, target entity number and tracker
   * builder need context, controller and db service all non-null; otherwise they stay unset, and
   * execute relies on them.
   */
  public CtBFTracker(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult, ICtOpController opController, CtBFTrackerDbService dbService)
  {
    this.trackerContext = trackerContext;
    this.trackerResult = trackerResult;
    this.dbService = dbService;
    this.trackerOpContext = new CtBFTrackerOpContext(trackerContext, opController);

    if ((this.trackerContext == null) || (opController == null) || (this.dbService == null))
      return;
    // The controller gets the context and db service before any link item runs.
    this.trackerOpContext.getOpController().setContext(this.trackerContext, this.dbService);
    this.targetEntityNumber = this.trackerContext.getTargetMainType().getName();
    this.billTrackerHelper = new CtBillTrackerBuilder(this.dbService);
  }

  public void execute(DynamicObject[] dataEntities)
  {
    this.trackerContext.getOperateLog().beginMothed("BFTracker.execute(dataEntities)", null);
    // billIds follows the order of dataEntities, e.g. entities with keys 101 and 102 give {101,
    // 102}; each primary key must be a Long or the cast fails.
    Long[] billIds = new Long[dataEntities.length];
    int i = 0; for (DynamicObject dataEntity : dataEntities) {
      billIds[i] = ((Long)dataEntity.getPkValue());
      ++i;
    }
    this.trackerOpContext.setBillIds(billIds);
    this.trackerOpContext.setDataEntities(dataEntities);
    // Cleared on each call so a value left from an earlier call cannot trigger the history read
    // below.
    this.trackerOpContext.setHasSnapshot(false);
    for (CtLinkSetItemElement linkSetItem : this.trackerContext.getLinkSet().getItems()) {
      CtLinkItemContext ctLinkItemContext = CtLinkItemContext.create(this.trackerContext, this.trackerOpContext, linkSetItem);
      // Reset before each item so plug-ins see the item currently being written back.
      this.trackerContext.getPlugInProxy().setContext(this.trackerContext.getTargetSubMainType(), this.trackerContext.getOpType().name(), linkSetItem);
      executeLinkItem(ctLinkItemContext);
    }

    // History is read when a snapshot was taken, or when the custom parameter and the save option
    // both allow appending entry rows; the parameter defaults to true when unset, so then the
    // option alone decides.
    if ((this.trackerOpContext.isHasSnapshot()) || ((getCustomParamAppendEntryRow()) && (isAppendEntryRow())))
    {
      TableDefine mainTableDefine = CtConvertMetaServiceHelper.loadTableDefine(this.targetEntityNumber, this.targetEntityNumber);
      Long mainTableId = mainTableDefine.getTableId();
      Set<Long> sMainTableIds = new HashSet<>(this.trackerOpContext.getHistSrcMainTableIds());
      Set<Long> sBillIds = new HashSet<>(this.trackerOpContext.getHistSrcBillIds());
      List<Object> histBillTrackerObjs = this.dbService.readBillTracker(sMainTableIds, sBillIds, mainTableId, billIds);
      this.billTrackerHelper.buildHistBillTracker(histBillTrackerObjs);
    }
    // sync runs only after every link item and the optional history load, so its result reflects
    // both.
    CtAED<CtBillLk> aedBillTracker = this.billTrackerHelper.sync();
    applyBillTracker(aedBillTracker);
    this.trackerContext.getOperateLog().endMothed("BFTracker.execute(dataEntities)", null);
  }

  public void retry(CtBOTPLog[] wbLogs)
  {
  }

  private void executeLinkItem(CtLinkItemContext ctLinkItemContext)
  {
    // The message is built only when logging is on; it names the controller, the item's parent
    // entity key, the bill count and the first bill id.
    if (this.trackerContext.getOperateLog().isWriteLog()) {
      String msg = String.format("BFTracker.executeLinkItem(linkItemContext): opControler =%s, linkSetItem = %s, billids(%s) = %s", new Object[] { this.trackerOpContext.getOpController().getClass().getSimpleName(), ctLinkItemContext.getLinkSetItem().getCtParentEntityKey(), Integer.valueOf(this.trackerOpContext.getBillIds().length), this.trackerOpContext.getBillIds()[0] });

      msg = msg + ((this.trackerOpContext.getBillIds().length > 0) ? "..." : "");

      this.trackerContext.getOperateLog().beginMothed("BFTracker.executeLinkItem(linkItemContext)", msg);
    }
    // Paging must happen before the empty check and before batchExecuteSync asks for further
    // pages.
    ctLinkItemContext.splitPage(this.trackerOpContext.getDataEntities());
    if (ctLinkItemContext.isEmpty()) {
      this.trackerContext.getOperateLog().endMothed("BFTracker.executeLinkItem(linkItemContext)", "BFTracker.executeLinkItem(linkItemContext) return beacuse of entityIds is empty");

      return;
    }

    batchExecuteSync(ctLinkItemContext);

    this.trackerContext.getOperateLog().endMothed("BFTracker.executeLinkItem(linkItemContext)", null);
  }

  /**
   * Builds all executers first and runs them afterwards, so batchCount is already the total when
   * progress is reported. The first batch carries no entry ids of its own; each later batch takes
   * one page from getNextPageEntryIds, and paging stops at the first empty set.
   */
  private void batchExecuteSync(CtLinkItemContext ctLinkItemContext) {
    List<CtBFTrackBatchExecuter> executers = new ArrayList<>(2);
    int batchCount = 1;
    CtBFTrackerBatchContext batchContext1 = new CtBFTrackerBatchContext(batchCount, null);
    CtBFTrackBatchExecuter batchExecuter1 = new CtBFTrackBatchExecuter(RequestContext.get(), this.trackerContext, this.trackerOpContext, ctLinkItemContext, batchContext1, this.trackerResult, this.billTrackerHelper);

    batchExecuter1.setSyncExecute(true);
    executers.add(batchExecuter1);

    for (Set<Long> entryIds = ctLinkItemContext.getNextPageEntryIds(); !entryIds.isEmpty(); entryIds = ctLinkItemContext.getNextPageEntryIds()) {
      ++batchCount;
      CtBFTrackerBatchContext batchContext2 = new CtBFTrackerBatchContext(batchCount, entryIds);
      CtBFTrackBatchExecuter batchExecuter2 = new CtBFTrackBatchExecuter(RequestContext.get(), this.trackerContext, this.trackerOpContext, ctLinkItemContext, batchContext2, this.trackerResult, this.billTrackerHelper);

      batchExecuter2.setSyncExecute(true);
      executers.add(batchExecuter2);
    }

    int finishBatchCount = 0;
    for (CtBFTrackBatchExecuter executer: executers) {
      // Batches run one after another on this thread; an exception from doActions stops the
      // remaining batches. With two extra pages the counts shown go from 1/3 to 3/3.
      executer.doActions();
      finishBatchCount++;
      this.trackerContext.setProgressTip(String.format(ResManager.loadKDString("分批反写，已完成第 %1$s/%2$s 批", "BFTracker_0", "bos-mservice-botp", new Object[0]), new Object[] { Integer.valueOf(finishBatchCount), Integer.valueOf(batchCount) }));
    }
  }

  /**
   * Runs the same batches on the shared pool, without marking them for sync execution. It waits
   * for each future in submit order and only after all have finished rethrows the first failure in
   * batch order.
   */
  private void batchExecuteAnsy(CtLinkItemContext ctLinkItemContext)
  {
    List<Future<CtBFTrackerBatchResult>> results = new ArrayList<>(10);
    int batchCount = 1;
    CtBFTrackerBatchContext batchContext1 = new CtBFTrackerBatchContext(batchCount, null);
    CtBFTrackBatchExecuter batchExecuter1 = new CtBFTrackBatchExecuter(RequestContext.get(), this.trackerContext, this.trackerOpContext, ctLinkItemContext, batchContext1, this.trackerResult, this.billTrackerHelper);

    Future<CtBFTrackerBatchResult> ret1 = threadPool.submit(batchExecuter1);
    results.add(ret1);

    for (Set<Long> entryIds = ctLinkItemContext.getNextPageEntryIds(); !entryIds.isEmpty(); entryIds = ctLinkItemContext.getNextPageEntryIds()) {
      ++batchCount;
      CtBFTrackerBatchContext batchContext2 = new CtBFTrackerBatchContext(batchCount, entryIds);
      CtBFTrackBatchExecuter batchExecuter2 = new CtBFTrackBatchExecuter(RequestContext.get(), this.trackerContext, this.trackerOpContext, ctLinkItemContext, batchContext2, this.trackerResult, this.billTrackerHelper);

      Future<CtBFTrackerBatchResult> ret2 = threadPool.submit(batchExecuter2);
      results.add(ret2);
    }

    int finishBatchCount = 0;
    List<CtBFTrackerBatchResult> realResults = new ArrayList<>(results.size());
    for (Future<CtBFTrackerBatchResult> result : results) {
      CtBFTrackerBatchResult batchResult = null;
      try {
        batchResult = result.get();
      } catch (InterruptedException ex) {
        // Errors are kept rather than thrown so waiting continues for the remaining futures.
        batchResult = new CtBFTrackerBatchResult();
        batchResult.setException(ex);
      }
      catch (Throwable ex) {
        batchResult = new CtBFTrackerBatchResult();
        batchResult.setException(ex);
      }

      realResults.add(batchResult);

      finishBatchCount++;
      this.trackerContext.setProgressTip(String.format(ResManager.loadKDString("分批反写，已完成第 %1$s/%2$s 批", "BFTracker_0", "bos-mservice-botp", new Object[0]), new Object[] { Integer.valueOf(finishBatchCount), Integer.valueOf(batchCount) }));
    }

    for (CtBFTrackerBatchResult realResult : realResults) {
      // A business exception is rethrown with its message only; any other failure is wrapped as an
      // executeBatch error.
      if (realResult.getException() instanceof KDBizException)
        throw new KDBizException(realResult.getException().getMessage());
      if (realResult.getException() != null)
        throw new KDException(realResult.getException(), BosErrorCode.executeBatch, new Object[] { realResult.getException().getMessage() });
    }
  }

  private void applyBillTracker(CtAED<CtBillLk> aed)
  {
  }

  /**
   * Reads the save option's bos_save_appendentryrows variable; a missing option or variable, or
   * any text other than true in any case, gives false.
   */
  private boolean isAppendEntryRow()
  {
    boolean appendEntryRow = false;
    if (this.trackerContext.getOption() != null) {
      appendEntryRow = Boolean.parseBoolean(this.trackerContext.getOption().getVariableValue("bos_save_appendentryrows", String.valueOf(false)));
    }
    return appendEntryRow;
  }

  /**
   * Reads the custom parameter from cache; unlike the save option it defaults to true when the map
   * or key is missing.
   */
  private boolean getCustomParamAppendEntryRow()
  {
    boolean checkParamFlag = true;
    ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
    Set<String> set = new HashSet<>(1);
    set.add("botpAppendEntryRowCtr");
    CustomParam customParam = new CustomParam(set);
    Map<String, String> map = service.loadCustomParameterFromCache(customParam);
    if ((map != null) && (map.get("botpAppendEntryRowCtr") != null)) {
      checkParamFlag = Boolean.parseBoolean(map.get("botpAppendEntryRowCtr"));
    }

    return checkParamFlag;
  }
}
