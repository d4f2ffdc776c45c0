/*
 * Marks every target sync log carried in the context with status S, through a single batch update
 * on the target log service.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.TSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.constants.CtSyncLogConst;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;

/**
 * @ClassName：CtUpdateTSyncLogAction
 * @Description: 更新目标日志
 */
public class CtUpdateTSyncLogAction extends AbstractCtSaveAction{

    public CtUpdateTSyncLogAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager){
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        updateTSyncLog(context.gettSyncLogs(), context);
    }

    /**
     * Builds a fresh object of the target sync log entity for each log, setting only id, tenant,
     * account, status and update time, so each row is addressed by its id. Tenant and account come
     * from the current request context rather than from the log. An empty list still results in
     * one update call with no objects.
     */
    private void updateTSyncLog(List<SyncLog> tSyncLogs, CtSaveContext context) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(CtSyncLogConst.SYNC_FORMID_T);
        List<DynamicObject> dynamicObjects = new ArrayList<>(tSyncLogs.size());
        for (SyncLog tSyncLog : tSyncLogs) {
            DynamicObject obj = new DynamicObject(mainType);
            obj.set("id", tSyncLog.getId());
            obj.set("ttenantcode", RequestContext.get().getTenantId());
            obj.set("tAccountId", RequestContext.get().getAccountId());
            obj.set("status", SyncStatusEnum.S.getStatus());
            obj.set("updatetime", new Date());
            dynamicObjects.add(obj);
        }
        TSyncLogService.create().update(dynamicObjects);
    }
}
