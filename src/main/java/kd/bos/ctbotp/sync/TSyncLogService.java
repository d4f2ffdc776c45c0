package kd.bos.ctbotp.sync;

import kd.bos.entity.ctbotp.constants.CtSyncLogConst;

/**
 * Sync logs kept by the target tenant of a cross-tenant push.
 */
public class TSyncLogService extends AbstractSyncLogService {

    public static TSyncLogService create() {
        return new TSyncLogService();
    }

    @Override
    protected String getFormId() {
        return CtSyncLogConst.SYNC_FORMID_T;
    }
}
