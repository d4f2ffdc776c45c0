/*
 * Single-push engine: every sync log is inserted, every bill link is kept, and each successful log
 * is marked with the success status.
 */
package kd.bos.service.ctbotp.sync;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 同步文件引擎实现类
 **/
public class CtSyncEngineImpl extends AbstractCtSyncEngine {

    /**
     * Unused by the methods shown; no logging happens in this class.
     */
    private static final Log log = LogFactory.getLog(CtSyncEngineImpl.class);

    @Override
    public List<SyncLog> beforeAddGSyncLog(CtSyncArgs args) {
        return  args.getsSyncLogs();
    }

    /**
     * Passes the links through unfiltered, since a single push has no batch boundaries.
     */
    public List<CtBillLk> beforeAddBillLks(List<CtBillLk> ctBillLks) {

        return ctBillLks;
    }

    @Override
    public void updateSucccessStatus(SyncLog gSyncLog,DynamicObject obj) {
        obj.set("status", SyncStatusEnum.S.getStatus());
    }


}
