/*
 * Drives cross-table link tracking and source-bill write-back around a bill save operation. The
 * constructor decides once whether tracking applies: the bill type must have a non-string primary
 * key, the operation type must be known, and the link set must name both a tracker table and a
 * snapshot table. When it applies, the constructor builds the context, result and database service
 * that every later step passes along; otherwise needLink stays false and each save-lifecycle step
 * returns at once. Callers run preparePropertys, then execute with the bills, then the save hooks
 * in transaction order, ending with rollbackSave or saveFinally and then release. Source-bill data
 * locks are freed after rollback, after finally, or on release when no transaction step has run.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeSaveTransEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtFinishWriteBackEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtRollbackSaveEventArgs;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtTrackerTypes;
import kd.bos.service.ctbotp.track.helper.ICtSaveTracker;
import kd.bos.service.ctbotp.track.opcontroller.ICtOpController;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

public class CtBFTrackerEngine {
    private static final String BFTRACKER_ENGINE_PREPARE_PROPERTYS = "BFTrackerEngine.preparePropertys(billids, fieldKeys)";
    private static final String BFTRACKER_ENGINE_EXECUTE = "BFTrackerEngine.execute(dataEntities)";
    private CtBFTrackerContext trackerContext;
    private CtBFTrackerResult trackerResult;
    private CtBFTrackerDbService dbService;

    /**
     * True only once the constructor has finished every setup step; preparePropertys(billIds,
     * fieldKeys) can turn it off again, which silences execute and all save hooks for the rest of
     * this engine's life.
     */
    boolean needLink = false;
    /**
     * Set by saveBeginTrans or saveTrans; once set, release leaves the source-bill locks to
     * rollbackSave or saveFinally.
     */
    private boolean enterTrans = false;

    public CtBFTrackerEngine() {
    }

    /**
     * Delegates with a freshly created default OperateOption.
     */
    @Deprecated
    public CtBFTrackerEngine(IDataEntityType entityType, BFTrackerOpType opType,
                             Map<String, Object> opMeta, OperationContext opContext) {
        this(entityType, opType, opMeta, opContext, OperateOption.create());
    }

    /**
     * The first three early returns leave trackerContext, trackerResult and dbService null and
     * needLink false, so every later lifecycle step becomes a no-op.
     */
    public CtBFTrackerEngine(IDataEntityType entityType, BFTrackerOpType opType,
                             Map<String, Object> opMeta, OperationContext opContext, OperateOption option) {
        needLink = false;
        BillEntityType mainType = null;
        if (entityType instanceof BillEntityType) {
            mainType = (BillEntityType) entityType;
        }
        if (mainType == null) {
            return;
        }
        // Bills keyed by a VarcharProp are not tracked; bill ids are handled as Long values
        // further on.
        if (mainType.getPrimaryKey() instanceof VarcharProp) {
            return;
        }
        if (opType == BFTrackerOpType.Unknown) {
            return;
        }

        // The context is created before validation, so the link set is stored on it even when it
        // turns out to be invalid.
        trackerContext = new CtBFTrackerContext(mainType, opType, opMeta, opContext, option);
        trackerResult = new CtBFTrackerResult();
        CtLinkSetElement linkSet = loadLinkSet(mainType);
        trackerContext.setLinkSet(linkSet);
        // A link set is usable only if it is non-null, has at least one item, and names both a
        // tracker table and a write-back snapshot table.
        if (!isValidLinkSet(linkSet)) {
            getOperateLog().info("BFTrackerEngine(), return because of !isValidLinkSet");
            return;
        }

        // The plug-in proxy is built only for a valid link set; saveBeforeTrans, rollbackSave and
        // saveFinally fire events on it.
        trackerContext.createPlugInProxy();

        String statusFldKey = loadStatusFldKey(mainType, opType, opMeta);
        trackerContext.setStatusFldKey(statusFldKey);

        // Must precede createDbService, which reads the tracker types back from the context.
        CtTrackerTypes trackerTypes = buildTrackerTypes(trackerContext.getTargetMainType(), linkSet);
        trackerContext.setTrackerTypes(trackerTypes);

        dbService = createDbService();
        trackerContext.setDbService(dbService);

        needLink = true;
    }


    /**
     * 日志输出
     */
    public OperateLog getOperateLog() {
        // Before a context exists, a fallback logger is returned instead.
        if (trackerContext != null) {
            return trackerContext.getOperateLog();
        }
        return OperateLog.get(false);
    }

    public void setOperateLog(OperateLog operateLog) {
        trackerContext.setOperateLog(operateLog);
    }

    /**
     * 根据fieldKeys准备缺失的属性
     */
    public void preparePropertys(List<String> fieldKeys) {
        if (!needLink) {
            return;
        }
        getOperateLog().info("BFTrackerEngine.preparePropertys(fieldKeys)");
        trackerContext.preparePropertys(fieldKeys);
    }


    /**
     * 单据存在快照时根据fieldKeys准备属性，否则不再记录关联关系
     */
    public void preparePropertys(Object[] billIds, List<String> fieldKeys) {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed(BFTRACKER_ENGINE_PREPARE_PROPERTYS, null);
        // Normalises ids to Long: nulls are skipped, a blank String becomes 0, a non-blank String
        // is parsed (non-numeric text throws NumberFormatException), and Integer is widened. Any
        // other type is dropped; for example {"12", 5, null, 7L} yields [12, 5, 7].
        List<Long> ids = new ArrayList<>(billIds.length);
        for (Object billId : billIds) {
            if (billId == null) {
                continue;
            }

            Long id = null;
            if (billId.getClass() == String.class) {
                id = StringUtils.isBlank(billId) ? 0L : Long.parseLong((String) billId);
            } else if (billId.getClass() == Integer.class) {
                id = Long.parseLong(String.valueOf(billId));
            } else if (billId.getClass() == Long.class) {
                id = (Long) billId;
            }
            if (id != null) {
                ids.add(id);
            }

        }

        // With no usable id, or no snapshot in the database for these ids, tracking is switched
        // off instead of preparing properties.
        if (ids.isEmpty() || !trackerContext.getDbService().existSnapshot(ids.toArray(new Long[0]))) {
            needLink = false;
            getOperateLog().endMothed(BFTRACKER_ENGINE_PREPARE_PROPERTYS, "BFTrackerEngine.preparePropertys(billids, fieldKeys), return false because of !existSnapshot");
            return;
        }

        trackerContext.preparePropertys(fieldKeys);

        getOperateLog().endMothed(BFTRACKER_ENGINE_PREPARE_PROPERTYS, null);
    }


    /**
     * 在保存事务前，记录关联关系及反写源单
     */
    public void execute(DynamicObject[] dataEntities) {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed(BFTRACKER_ENGINE_EXECUTE, BFTRACKER_ENGINE_EXECUTE);
        trackerContext.setProgressTip(ResManager.loadKDString("开始记录关联关系与反写源单", "BFTrackerEngine_0", "bos-mservice-botp"));

        // All primary keys are recorded before trackers are built, so the trackers and the
        // sharding hint see the full target set.
        for (DynamicObject obj : dataEntities) {
            trackerContext.getTargetBillIds().add(obj.getPkValue());
        }

        Map<CtBFTracker, DynamicObject[]> trackers = this.createBFTrackers(dataEntities);
        // 分表
        ShardingHintContext ctx = null;
        // The hint is derived from the first entity's type and active only while trackers run; the
        // finally block closes it even if a tracker throws. An empty array gets no hint and a
        // do-nothing tracker.
        if (dataEntities.length != 0) {
            IDataEntityType dt = dataEntities[0].getDataEntityType();
            if (ShardingHinter.isSharding(dt.getAlias())) {
                ctx = ShardingHinter.tryHint(dt, trackerContext.getTargetBillIds().toArray());
                if (ctx != null) {
                    ctx.set();
                }
            }
        }
        try {
            // Trackers sit in a HashMap, so status groups run in no fixed order.
            for (Map.Entry<CtBFTracker, DynamicObject[]> item : trackers.entrySet()) {
                CtBFTracker tracker = item.getKey();

                tracker.execute(item.getValue());
            }
        } finally {
            if (ctx != null) {
                // 释放分表提示
                ctx.close();
            }
        }
        getOperateLog().endMothed(BFTRACKER_ENGINE_EXECUTE, null);
    }


    /**
     * 在保存事务前执行
     */
    public void saveBeforeTrans() {
        if (!needLink) {
            return;
        }

        getOperateLog().beginMothed("BFTrackerEngine.saveBeforeTrans()", null);
        // The plug-in hears the event before the save tracker does its pre-transaction work.
        CtBeforeSaveTransEventArgs eventArgs = new CtBeforeSaveTransEventArgs();
        trackerContext.getPlugInProxy().fireBeforeSaveTrans(eventArgs);
        ICtSaveTracker.get().saveBeforeTrans(trackerContext, trackerResult, dbService);

        getOperateLog().endMothed("BFTrackerEngine.saveBeforeTrans()", null);
    }


    /**
     * 保存事务开始后执行
     */
    public void saveBeginTrans() {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed("BFTrackerEngine.saveBeginTrans()", null);

        // Marks that the transaction has begun, which stops release from freeing locks.
        this.enterTrans = true;
        ICtSaveTracker.get().saveBeginTrans(trackerContext, trackerResult, dbService);

        getOperateLog().endMothed("BFTrackerEngine.saveBeginTrans()", null);
    }

    /**
     * 在保存事务中执行
     */
    public void saveTrans() {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed("BFTrackerEngine.saveTrans()", null);
        // Also marks the transaction as entered, because retry reaches saveTrans without
        // saveBeginTrans.
        this.enterTrans = true;
        ICtSaveTracker.get().saveTrans(trackerContext, trackerResult, dbService);

        getOperateLog().endMothed("BFTrackerEngine.saveTrans()", null);
    }


    public void saveAfterTrans() {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed("BFTrackerEngine.saveAfterTrans()", null);
        ICtSaveTracker.get().saveAfterTrans(trackerContext, trackerResult, dbService);

        getOperateLog().endMothed("BFTrackerEngine.saveAfterTrans()", null);
    }

    public void rollbackSave() {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed("BFTrackerEngine.rollbackSave()", null);
        // Locks are freed after the save tracker has rolled back and before plug-ins are told of
        // the rollback.
        ICtSaveTracker.get().rollbackSave(trackerContext, trackerResult, dbService);
        this.releaseWriteBackDataMutex();
        // 回滚保存事务之后可以处理的插件事件
        CtRollbackSaveEventArgs eventArgs = new CtRollbackSaveEventArgs();
        trackerContext.getPlugInProxy().fireRollbackSave(eventArgs);
        getOperateLog().endMothed("BFTrackerEngine.rollbackSave()", null);
    }

    public void saveFinally() {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed("BFTrackerEngine.saveFinally()", null);
        // Locks are freed after final save work, then plug-ins learn that write-back has finished.
        ICtSaveTracker.get().saveFinally(trackerContext, trackerResult, dbService);
        this.releaseWriteBackDataMutex();
        // 完成反写处理插件事件
        CtFinishWriteBackEventArgs eventArgs = new CtFinishWriteBackEventArgs();
        trackerContext.getPlugInProxy().fireFinishWriteBack(eventArgs);
        getOperateLog().endMothed("BFTrackerEngine.saveFinally()", null);
    }


    public void release() {
        if (!needLink) {
            return;
        }
        getOperateLog().beginMothed("BFTrackerEngine.release()", null);

        // Covers a save that fails before any transaction step, when neither rollbackSave nor
        // saveFinally will free the locks.
        if (!this.enterTrans) {
            // 如果trans已经被调用，就不要release锁
            this.releaseWriteBackDataMutex();
        }

        getOperateLog().endMothed("BFTrackerEngine.release()", null);
    }

    /**
     * 重试
     */
    public OperationResult retry(CtBOTPLog[] wbLogs) {
        // Skips the needLink check and uses trackerContext directly, so it requires an engine
        // whose constructor built the context. The target sub type is reset to the main type
        // because no data entities are supplied to provide one.
        ICtOpController opController = ICtOpController.create(trackerContext.getOpType());
        CtWriteBackRetryer writebacker = new CtWriteBackRetryer(trackerContext, trackerResult, opController, dbService);

        trackerContext.setTargetSubMainType(trackerContext.getTargetMainType());

        writebacker.retry(wbLogs);

        // Replays the normal persistence path; each of these three steps still returns early if
        // needLink is false.
        this.saveTrans();

        this.saveAfterTrans();

        this.saveFinally();

        // 不在失败日志中的，表示成功
        for (CtBOTPLog wbLog : wbLogs) {
            if (writebacker.getFailWbLogIds().contains(wbLog.getId())) {
                continue;
            }
            writebacker.getOpResult().getSuccessPkIds().add(Long.valueOf(wbLog.getId()));
        }

        return writebacker.getOpResult();
    }

    /**
     * Starts from the bill's own status field. For Draft, Save, Audit or UnAudit with metadata, a
     * non-blank statusProp parameter on the operation overrides it. In every other case, a blank
     * bill status field falls back to the save operation's statusProp.
     */
    private String loadStatusFldKey(BillEntityType mainType, BFTrackerOpType opType, Map<String, Object> opMeta) {
        String statusFldKey = mainType.getBillStatus();

        if (opMeta != null && (opType == BFTrackerOpType.Draft || opType == BFTrackerOpType.Save
                || opType == BFTrackerOpType.Audit || opType == BFTrackerOpType.UnAudit)) {
            String opStatusFldKey = getOpStatusFldKey(opMeta);
            if (StringUtils.isNotBlank(opStatusFldKey)) {
                statusFldKey = opStatusFldKey;
            }
        } else if (StringUtils.isBlank(statusFldKey)) {
            Map<String, Object> saveOpMeta = EntityMetadataCache.getDataEntityOperate(mainType.getName(), "save");
            String opStatusFldKey = getOpStatusFldKey(saveOpMeta);
            if (StringUtils.isNotBlank(opStatusFldKey)) {
                statusFldKey = opStatusFldKey;
            }
        }

        return statusFldKey;
    }

    /**
     * Defaults to the name of BillStatus.C, replaced by the audit operation's "value" parameter
     * when the bill defines an audit operation and that value is non-blank.
     */
    private String getAuditStatus(BillEntityType mainType) {
        String auditStatus = BillStatus.C.name();
        String audit = EntityMetadataCache.getDataEntityOperations(mainType.getName()).getAudit();
        if (StringUtils.isNotBlank(audit)) {
            Map<String, Object> auditOpMeta = EntityMetadataCache.getDataEntityOperate(mainType.getName(), audit);
            if (auditOpMeta != null) {
                Map<String, Object> opParameter = (Map<String, Object>) auditOpMeta.get("parameter");
                if (opParameter != null) {
                    String statusValue = (String) opParameter.get("value");
                    if (StringUtils.isNotBlank(statusValue)) {
                        auditStatus = statusValue;
                    }
                }
            }
        }

        return auditStatus;
    }

    /**
     * Returns "" when there is no metadata or parameter map, and null when the map lacks
     * statusProp; callers test the result with isNotBlank.
     */
    private String getOpStatusFldKey(Map<String, Object> opMeta) {
        String statusFldKey = "";
        if (opMeta != null) {
            Map<String, Object> opParameter = (Map<String, Object>) opMeta.get("parameter");
            if (opParameter != null) {
                statusFldKey = (String) opParameter.get("statusProp");
            }
        }

        return statusFldKey;
    }

    private CtLinkSetElement loadLinkSet(BillEntityType mainType) {
        return CtConvertMetaServiceHelper.loadCtLinkSet(mainType.getName());
    }

    private boolean isValidLinkSet(CtLinkSetElement linkSet) {
        return linkSet != null && !linkSet.getItems().isEmpty() && StringUtils.isNotBlank(linkSet.getCtTrackerTable())
                && StringUtils.isNotBlank(linkSet.getCtWbSnapTable());
    }

    /**
     * Rebinds the snapshot and entry-tracker types to the tracker table, and the write-back entry
     * and item types to the write-back snapshot table. All four get the target bill's DB route
     * key.
     */
    private CtTrackerTypes buildTrackerTypes(BillEntityType mainType, CtLinkSetElement linkSet) {
        BillEntityType snapshotType = (BillEntityType) EntityMetadataCache.getDataEntityTypeNoCache("ctbotp_snapshot");
        snapshotType.setAlias(linkSet.getCtTrackerTable());
        snapshotType.setDBRouteKey(mainType.getDBRouteKey());

        EntryType wbEntryType = (EntryType) ((EntryProp) snapshotType.findProperty("ctwbsnapentity")).getItemType();
        wbEntryType.setAlias(linkSet.getCtWbSnapTable());
        wbEntryType.setDBRouteKey(mainType.getDBRouteKey());

        BillEntityType entryTrackerType = (BillEntityType) EntityMetadataCache.getDataEntityTypeNoCache("ctbotp_snapshot_tc");
        entryTrackerType.setAlias(linkSet.getCtTrackerTable());
        entryTrackerType.setDBRouteKey(mainType.getDBRouteKey());

        BillEntityType wbItemType = (BillEntityType) EntityMetadataCache.getDataEntityTypeNoCache("ctbotp_snapshot_wb");
        wbItemType.setAlias(linkSet.getCtWbSnapTable());
        wbItemType.setDBRouteKey(mainType.getDBRouteKey());

        return new CtTrackerTypes(snapshotType, entryTrackerType, wbItemType);
    }

    private CtBFTrackerDbService createDbService() {
        CtBFTrackerDbService db = new CtBFTrackerDbService();
        db.setCtTrackerTypes(trackerContext.getTrackerTypes());
        db.setTargetSubMainType(trackerContext.getTargetMainType());
        return db;
    }

    /**
     * The guard also covers an empty array, which gets a do-nothing tracker so that execute's loop
     * still runs safely.
     */
    private Map<CtBFTracker, DynamicObject[]> createBFTrackers(DynamicObject[] dataEntities) {
        BFTrackerOpType opType = trackerContext.getOpType();

        Map<CtBFTracker, DynamicObject[]> mapTrackers = new HashMap<>();

        if (!needLink || dataEntities.length == 0 || opType == BFTrackerOpType.Unknown) {
            CtBFTracker donothing = new CtBFTrackerDoNothing();
            mapTrackers.put(donothing, dataEntities);
            return mapTrackers;
        }

        // The first entity's type is taken as the sub type for the whole batch.
        BillEntityType subMainType = (BillEntityType) dataEntities[0].getDataEntityType();
        trackerContext.setTargetSubMainType(subMainType); // 设置为当前操作默认执行的子类单据

        // Draft, Save and UnCancel are split by bill status; any other operation gets a single
        // write-backer driven by its own controller.
        if (opType == BFTrackerOpType.Draft || opType == BFTrackerOpType.Save
                || opType == BFTrackerOpType.UnCancel) {
            mapTrackers = this.createBFTrackersByStatus(dataEntities);
        } else {
            ICtOpController opController = ICtOpController.create(opType);
            CtBFTracker writebacker = new CtWriteBacker(trackerContext, trackerResult, opController, dbService);
            mapTrackers.put(writebacker, dataEntities);
        }

        return mapTrackers;
    }

    private Map<CtBFTracker, DynamicObject[]> createBFTrackersByStatus(DynamicObject[] dataEntities) {
        BillEntityType subMainType = trackerContext.getTargetSubMainType();
        String statusFldKey = trackerContext.getStatusFldKey();

        IDataEntityProperty statusProp = null;
        if (StringUtils.isNotBlank(statusFldKey)) {
            statusProp = subMainType.findProperty(statusFldKey);
        }

        Map<CtBFTracker, DynamicObject[]> mapTrackers = new HashMap<>();
        // Without a resolvable status property, every bill is handled as a plain save.
        if (statusProp == null) {
            ICtOpController opController = ICtOpController.create(BFTrackerOpType.Save);
            CtWriteBacker tracker = new CtWriteBacker(trackerContext, trackerResult, opController, dbService);
            mapTrackers.put(tracker, dataEntities);
            return mapTrackers;
        }

        Map<String, List<DynamicObject>> dataMap = new HashMap<>();
        // Groups bills by status, treating a blank status as BillStatus.Z. If the audit status is
        // C, then bills with statuses A, C and blank form groups A (Save), C (Audit) and Z (Save).
        for (DynamicObject dataEntity : dataEntities) {
            String status = (String) statusProp.getValueFast(dataEntity);
            if (StringUtils.isBlank(status)) {
                status = BillStatus.Z.name();
            }
            if (!dataMap.containsKey(status)) {
                dataMap.put(status, new ArrayList<>());
            }

            dataMap.get(status).add(dataEntity);
        }

        for (Map.Entry<String, List<DynamicObject>> statusItem : dataMap.entrySet()) {
            String status = statusItem.getKey();
            // The comparison ignores case, and the audit status is looked up from the main type,
            // not the sub type.
            if (status.equalsIgnoreCase(getAuditStatus(trackerContext.getTargetMainType()))) {
                ICtOpController opController = ICtOpController.create(BFTrackerOpType.Audit);
                CtWriteBacker writebacker = new CtWriteBacker(trackerContext, trackerResult, opController, dbService);
                mapTrackers.put(writebacker, statusItem.getValue().toArray(new DynamicObject[0]));
            } else {
                ICtOpController opController = ICtOpController.create(BFTrackerOpType.Save);
                CtWriteBacker writebacker = new CtWriteBacker(trackerContext, trackerResult, opController, dbService);
                mapTrackers.put(writebacker, statusItem.getValue().toArray(new DynamicObject[0]));
            }
        }

        return mapTrackers;
    }

    /**
     * Does nothing when no source bills were collected.
     */
    private void releaseWriteBackDataMutex() {
        if (trackerResult == null || trackerResult.getSrcBillInfos() == null) {
            return;
        }
        // Runs outside the current transaction so lock release does not depend on its outcome;
        // bills saved by a new thread are skipped because that thread holds their lock.
        try (TXHandle h = TX.notSupported()) {
            StringBuilder errMsg = new StringBuilder();
            for (CtSourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
                // 判断占用锁的线程是否自己
                if (!sourceBillInfo.isSaveByNewThread()) {
                    sourceBillInfo.releaseDataMutex(errMsg);
                }
            }
        }
    }
}
