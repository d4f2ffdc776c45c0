/*
 * Handles data pushed in several batches. beforeAddGSyncLog records the target entities that start
 * in this batch (firstMap) and those that end in it (lastMap). Logs are inserted only for
 * first-batch entities, and success is written only for last-batch ones, so a middle batch leaves
 * the status untouched. Both maps live on the instance, so beforeAddGSyncLog must run first on the
 * same object before updateSucccessStatus or beforeAddBillLks can see them.
 */
package kd.bos.service.ctbotp.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.runtime.CtSyncArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.utils.CtDescUtils;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 批量同步文件实现类
 **/
public class CtSyncEngineBatchImpl extends AbstractCtSyncEngine {

    private static final Log log = LogFactory.getLog(CtSyncEngineBatchImpl.class);

    /**
     * Keyed by target entity id; the value holds the source bill ids read from its billhead_lk
     * links.
     */
    private Map<Long,List<Long>> firstMap= new HashMap<>();
    private Map<Long,List<Long>> lastMap= new HashMap<>();


    @Override
    public List<SyncLog>  beforeAddGSyncLog(CtSyncArgs args) {
        List<CtDataEntity> ctDataEntities = args.getData();
        for (CtDataEntity ctDataEntity : ctDataEntities) {
            // An entity goes into both maps when its first batch is also its last.
            if(ctDataEntity.isFirstBatch()){
                firstMap.put(ctDataEntity.getId(),setSBillId(ctDataEntity));
            }
            if(!ctDataEntity.isExistNextBatch()){
                lastMap.put(ctDataEntity.getId(),setSBillId(ctDataEntity));
            }
        }

        List<SyncLog> gSyncLogs = args.getsSyncLogs();
        List<SyncLog> filterGSyncLogs = new ArrayList<>(16);
        for (SyncLog syncLog : gSyncLogs) {
            // The description is set on every log, including those filtered out below.
            syncLog.setDesc(CtDescUtils.getDesc());
            // A log survives only if its target bill id was seen in a first batch, so logs of
            // later batches are not inserted again.
            if(MapUtils.isNotEmpty(firstMap) && firstMap.containsKey(syncLog.getTbillId())){
                filterGSyncLogs.add(syncLog);
            }
        }
        return filterGSyncLogs;
    }

    /**
     * Gathers every sBillId field value from the billhead_lk child entities, skipping links with
     * no fields; a non-numeric value makes Long.valueOf throw.
     */
    private List<Long> setSBillId(CtDataEntity ctDataEntity) {
        List<CtDataEntity> ctDataEntities = ctDataEntity.getChildEntity("billhead_lk");
        List<Long> billIds = new ArrayList<>();
        for (CtDataEntity ctLink : ctDataEntities) {
            if(CollectionUtils.isEmpty(ctLink.getFields())){
                continue;
            }
            for (CtDataEntityField ctDataEntityField : ctLink.getFields()) {
                if("sBillId".equals(ctDataEntityField.getName())){
                    Long sBillId = Long.valueOf(ctDataEntityField.getValue().getValue());
                    billIds.add(sBillId);
                }
            }
        }
        return  billIds;
    }

    /**
     * Keeps only links whose target bill id is a key of lastMap. If lastMap is empty, the result
     * is empty.
     */
    public List<CtBillLk> beforeAddBillLks(List<CtBillLk> ctBillLks) {
        List<CtBillLk> filterCtBillLks = new ArrayList<>(16);
        for (CtBillLk ctBillLk : ctBillLks) {
            if(MapUtils.isNotEmpty(lastMap) && lastMap.containsKey(ctBillLk.getTBillId())){
                    filterCtBillLks.add(ctBillLk);
            }
        }
        return filterCtBillLks;
    }

    @Override
    public void updateSucccessStatus(SyncLog gSyncLog, DynamicObject obj) {
        // If the target bill is not ending in this batch, no status is written, so the row is not
        // marked successful yet.
        if(MapUtils.isNotEmpty(lastMap) && lastMap.containsKey(gSyncLog.getTbillId())){
            obj.set("status",SyncStatusEnum.S.getStatus());
        }
      
    }


}
