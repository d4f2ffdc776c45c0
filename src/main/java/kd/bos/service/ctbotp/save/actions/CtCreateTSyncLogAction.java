/*
 * Records the sync logs that come with the save arguments. It stamps each log with a description,
 * persists the logs through TSyncLogService, and then places the same list in the shared context
 * for later steps.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.List;

import kd.bos.ctbotp.sync.TSyncLogService;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.utils.CtDescUtils;

public class CtCreateTSyncLogAction extends AbstractCtSaveAction{

    public CtCreateTSyncLogAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // The description is stamped on each log before addSyncLogs is called, so the persisted
        // entries carry it.
        addTSyncLog(this.context.getCtSaveArgs().getsSyncLogs());
        this.context.settSyncLogs(this.context.getCtSaveArgs().getsSyncLogs());
    }

    private void addTSyncLog(List<SyncLog> tSyncLogs){
        for (SyncLog syncLog : tSyncLogs){
            syncLog.setDesc(CtDescUtils.getDesc());
        }
        TSyncLogService.create().addSyncLogs(tSyncLogs);
    }

}
