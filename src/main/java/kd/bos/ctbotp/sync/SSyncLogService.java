package kd.bos.ctbotp.sync;

import kd.bos.entity.ctbotp.constants.CtSyncLogConst;

/**
 * Sync logs kept by the source tenant of a cross-tenant push.
 */
public class SSyncLogService extends AbstractSyncLogService {

    public static SSyncLogService create() {
        return new SSyncLogService();
    }

    @Override
    protected String getFormId() {
        return CtSyncLogConst.SYNC_FORMID_S;
    }
}
