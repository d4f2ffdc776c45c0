/*
 * Drives one sync call: it picks the batch or single engine from the args, inserts the sync logs,
 * saves the target bills, then updates the logs in a new transaction and returns the save result.
 */
package kd.bos.service.ctbotp.sync;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 同步文件引擎类
 **/
public  class CtSyncEngine {

    private static final Log log = LogFactory.getLog(CtSyncEngine.class);


    public  CtSaveOperationResult ctSync(CtSyncArgs args){

        ICtSyncEngineService ctSyncEngineService = getCtSyncEngineService(args.isBatchPush());
        ctSyncEngineService.addGSyncLog(args);
        CtSaveOperationResult ctSaveOperationResult = ctSyncEngineService.save(args);
        //在独立事务中更新G记录
        try (TXHandle h = TX.requiresNew()) {
            try {
                ctSyncEngineService.updateGSyncLog(ctSaveOperationResult, args);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return ctSaveOperationResult;
    }

    /**
     * A new engine is made per call, so the batch engine's maps hold only this run's data.
     */
    private ICtSyncEngineService  getCtSyncEngineService(boolean isBatchPush) {
        ICtSyncEngineService ctSyncEngineService=null;
        if(isBatchPush){
            ctSyncEngineService = new CtSyncEngineBatchImpl();
        }else {
            ctSyncEngineService = new CtSyncEngineImpl();
        }
        return ctSyncEngineService;
    }
}
