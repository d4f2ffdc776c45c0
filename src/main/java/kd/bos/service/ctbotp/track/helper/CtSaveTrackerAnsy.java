/*
 * Runs the phases of saving link trackers around a transaction. At the start of the transaction it
 * reads the link-log switch and deletes entry trackers. Inside the transaction it saves entry
 * trackers, then bill trackers and source bills whose database route key matches the entry
 * trackers' route. After the transaction it saves the parts on other routes through
 * CtSaveTrackerRunnable tasks. A system property read at class load decides whether those tasks
 * run on the calling thread or on a fixed thread pool. The bill-tracker task is always waited on
 * and its error rethrown, while the source-bill task does not report back to the caller.
 */
package kd.bos.service.ctbotp.track.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class CtSaveTrackerAnsy implements ICtSaveTracker {
   /**
    * Read once when the class loads; a missing value or any value other than "true" leaves async
    * mode off.
    */
   private static Boolean isSaveTrackerAnsy = Boolean.valueOf(System.getProperty("botp_save_tracker_ansy_model", String.valueOf(Boolean.FALSE)));
   /**
    * The pool size defaults to 16. A non-numeric value makes class initialization fail.
    */
   private static Integer trackerPoolNum = Integer.parseInt(System.getProperty("botp_save_tracker_pool_num", "16"));
   /**
    * The pool exists only in async mode; each use below is guarded by the same flag, so the null
    * is never used.
    */
   private static ThreadPool threadPool = (isSaveTrackerAnsy ? ThreadPools.newFixedThreadPool("SaveTrackerAnsy", trackerPoolNum) : null);

   /**
    * Route keys are compared ignoring case.
    */
   private boolean equalsDatabase(String dbRouteKey1, String dbRouteKey2) {
      return StringUtils.equalsIgnoreCase(dbRouteKey1, dbRouteKey2);
   }

   @Override
   public void saveBeforeTrans(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
         CtBFTrackerDbService dbService) {

   }

   @Override
   public void saveBeginTrans(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
         CtBFTrackerDbService dbService) {
      // The link-log switch is stored in the context before entry trackers are deleted, so later
      // steps see it.
      trackerContext.setBotpLinkLog(trackerResult.saveBotpLinkLog.isBotpLinkLogOpen());
      ICtSaveTracker.deleteEntryTrackers(trackerContext, trackerResult, dbService);
   }

   @Override
   public void saveTrans(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
         CtBFTrackerDbService dbService) {
      // The entry-tracker route key is the reference route: every other save in this transaction
      // is compared against it.
      String dbRouteKey = trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();

      ICtSaveTracker.saveEntryTrackers(trackerContext, trackerResult, dbService);
      String dbRouteBillTracker = trackerContext.getTrackerTypes().getBillTrackerType().getDBRouteKey();
      if (equalsDatabase(dbRouteKey, dbRouteBillTracker)) {
         ICtSaveTracker.saveBillTrackers(trackerContext, trackerResult, dbService);
      }

      // 同一个业务实体类型，前面已经获取到日志
      Set<String> srcEntityNumbers = new HashSet<>(trackerResult.getSrcBillInfos().size());
      for (CtSourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
         if (!srcEntityNumbers.contains(sourceBillInfo.getMainType().getName())) {
            srcEntityNumbers.add(sourceBillInfo.getMainType().getName());
            List<CtBOTPLog> toSourceLogs = trackerResult.getTrackerLog().getToSourceLogs(sourceBillInfo.getMainType().getName());
            // Clearing and then adding replaces the list's contents in place instead of swapping
            // in a new list.
            sourceBillInfo.getWbLogs().clear();
            sourceBillInfo.getWbLogs().addAll(toSourceLogs);
         }
         BillEntityType srcMainType = sourceBillInfo.getSubMainType();
         // On the same route, the source bill, its write-back logs and their finish status are
         // saved in that order inside the transaction. A different route is deferred to
         // saveAfterTrans unless saveInTransDiffDB returns true.
         if (equalsDatabase(dbRouteKey, srcMainType.getDBRouteKey())) {
            ICtSaveTracker.saveSourceBill(trackerContext, sourceBillInfo);
            ICtSaveTracker.saveWriteBackLogs(trackerContext, sourceBillInfo);
            ICtSaveTracker.updateWBLogFinishStatus(trackerContext, sourceBillInfo);
         } else if (saveInTransDiffDB()) {
            saveSourceBillDiffDB(trackerContext, trackerResult, sourceBillInfo, dbService);
         }
      }
   }

   @Override
   public void saveAfterTrans(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
         CtBFTrackerDbService dbService) {
      String dbRouteKey = trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();
      String dbRouteBillTracker = trackerContext.getTrackerTypes().getBillTrackerType().getDBRouteKey();
      // This is the reverse of the check in saveTrans, so bill trackers are saved after the
      // transaction only when they were not saved inside it.
      if (!equalsDatabase(dbRouteKey, dbRouteBillTracker)) {
         saveBillTrackerDiffDB(trackerContext, trackerResult, dbService);
      }
      for (CtSourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
         BillEntityType srcMainType = sourceBillInfo.getSubMainType();
         if (!equalsDatabase(dbRouteKey, srcMainType.getDBRouteKey())) {
            // This mirrors the branch in saveTrans, so a source bill on another route is saved
            // either inside or after the transaction, never both.
            if (!saveInTransDiffDB()) {
               saveSourceBillDiffDB(trackerContext, trackerResult, sourceBillInfo, dbService);
            }
         }
      }
   }

   @Override
   public void saveFinally(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
                           CtBFTrackerDbService dbService) {

   }

   /**
    * Subclasses can return true to save source bills on other routes inside the transaction; here
    * it returns false.
    */
   protected boolean saveInTransDiffDB() {
      return false;
   }

   protected void saveBillTrackerDiffDB(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
         CtBFTrackerDbService dbService) {
      // Skips the task when there are no bill trackers to add and none to delete.
      if (trackerResult.getNewBillTrackers().isEmpty() && trackerResult.getDelBillTrackerIds().isEmpty()) {
         return;
      }
      CtSaveTrackerRunnable task = new CtSaveTrackerRunnable();
      // The current RequestContext and trace id are handed to the task, which may run on a pool
      // thread.
      task.saveBillTracker(RequestContext.get(), trackerContext, trackerResult.getNewBillTrackers(),
            trackerResult.getDelBillTrackerIds(), trackerResult, dbService,
            RequestContext.get().getTraceId());
      CtSaveTrackerAnsyResult saveResult = null;

      try {
         if (isSaveTrackerAnsy) {
            // Even in async mode the caller blocks on get(), so the save finishes before this
            // method returns.
            Future<CtSaveTrackerAnsyResult> ansyResult = threadPool.submit(task);
            saveResult = ansyResult.get();
         } else {
            saveResult = task.call();
         }
      } catch (Exception e) {
         // Failures from submit, get or call are wrapped in a result, so a single path below
         // handles them.
         saveResult = new CtSaveTrackerAnsyResult();
         saveResult.setException(e);
      }
      // A business exception is rethrown with only its message. Any other exception is wrapped in
      // a KDException with the error code "saveBillTrackerDiffDB".
      if (saveResult.getException() instanceof KDBizException) {
         throw new KDBizException(saveResult.getException().getMessage());
      }
      if (saveResult.getException() != null) {
         throw new KDException(saveResult.getException(), new ErrorCode("saveBillTrackerDiffDB", "%s"),
               new Object[]{saveResult.getException().getMessage()});
      }
   }

   protected void saveSourceBillDiffDB(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
         CtSourceBillInfo sourceBillInfo, CtBFTrackerDbService dbService) {
      // The flag is set on the shared source bill info before the task is built.
      sourceBillInfo.setSaveByNewThread(true);
      CtSaveTrackerRunnable task = new CtSaveTrackerRunnable();
      task.setSourceBillInfo(sourceBillInfo);

      // Entry rows are deserialized first, then each entity type's row map is copied into an array
      // for the task.
      sourceBillInfo.deserEntryRows();
      DynamicObject[] srcBillObjs = sourceBillInfo.getHeadObjs();
      Map<EntityType, DynamicObject[]> srcEntryRows = new HashMap<>(sourceBillInfo.getEntryRowObjs().size());
      for (Map.Entry<EntityType, Map<Long, DynamicObject>> entry : sourceBillInfo.getEntryRowObjs().entrySet()) {
         srcEntryRows.put(entry.getKey(), entry.getValue().values().toArray(new DynamicObject[0]));
      }
      task.saveSrcBill(RequestContext.get(), trackerContext, sourceBillInfo.getSubMainType(), srcBillObjs,
            srcEntryRows, sourceBillInfo.getCtBillCloseItems());

      // In async mode the method returns without waiting for the task, unlike
      // saveBillTrackerDiffDB.
      if (isSaveTrackerAnsy) {
         threadPool.execute(task);
      } else {
         task.run();
      }
   }
}
