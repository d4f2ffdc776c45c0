/*
 * Writes target-side sync log records during a batch save. The target logs are taken directly from
 * the source logs in the save arguments. Only the logs whose target bill id is a first-batch
 * entity id are stamped with a description and persisted through TSyncLogService. It depends on
 * the first map that the init action puts into the batch context.
 */
package kd.bos.service.ctbotp.save.batchactions;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctbotp.sync.TSyncLogService;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.actions.AbstractCtSaveAction;
import kd.bos.service.ctbotp.utils.CtDescUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Description 保存时新增目标端数据列表
 *
 */
public class CtBatchCreateTSyncLogAction extends AbstractCtSaveAction {

    public CtBatchCreateTSyncLogAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction(){
        super.doAction();

        // 目标端同步日志取源端同步日志
        context.settSyncLogs(context.getCtSaveArgs().getsSyncLogs());

        // No first-batch bill means there are no new target records to add, but the target logs
        // set above are still kept on the context.
        if(MapUtils.isEmpty(context.getCtSaveBacthContext().getFirstMap())){
            return;
        }
        // 获取首批的同步记录，用来新增目标数据列表
        Set<Long> firstSet = context.getCtSaveBacthContext().getFirstMap().keySet();
        List<SyncLog> firstSyncLogs = context.getCtSaveArgs().getsSyncLogs().stream()
                .filter(syncLog -> firstSet.contains(syncLog.getTbillId()))
                .collect(Collectors.toList());
        addTSyncLog(firstSyncLogs);
    }

    /**
     * 新增目标单据同步列表
     */
    private void addTSyncLog(List<SyncLog> tSyncLogs) {

        // 新增同步记录
        for(SyncLog syncLog : tSyncLogs){
            syncLog.setDesc(CtDescUtils.getDesc());
        }
        TSyncLogService.create().addSyncLogs(tSyncLogs);
    }
}
