package kd.bos.ctbotp.sync;

import kd.bos.entity.ctbotp.constants.CtSyncLogConst;

/**
 * Sync logs kept by the group tenant of a cross-tenant push.
 */
public class GSyncLogService extends AbstractSyncLogService {

    public static GSyncLogService create() {
        return new GSyncLogService();
    }

    @Override
    protected String getFormId() {
        return CtSyncLogConst.SYNC_FORMID_G;
    }
}
