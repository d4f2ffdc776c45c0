/*
 * Persists the results of a contract write-back tracking run: entry trackers and write-back
 * snapshots, bill trackers, and the changed source bills with their entry rows and close status.
 * ICtSaveTracker defines the save phases an implementation carries out, of which only
 * saveBeforeTrans and saveTrans must be supplied. get hands out a fresh CtSaveTrackerAnsy. The
 * static helpers take the tracker context, the computed CtBFTrackerResult and a
 * CtBFTrackerDbService, and write through the db service or BusinessDataWriter. Entry-tracker and
 * source-row writes run under a sharding hint that is closed in a finally block, and source-bill
 * saving is bracketed by plug-in events fired through the context's plug-in proxy.
 */
package kd.bos.service.ctbotp.track.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.plugin.tracker.CtBillCloseType;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterSaveSourceBillEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.service.ctbotp.track.bizentity.CtBillCloseItem;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;
import kd.bos.xdb.hint.ShardingHintContext;

public interface ICtSaveTracker {

    /**
     * Interface fields are implicitly static and final, so this one logger is shared by every
     * implementation.
     */
    public static final Log log=  LogFactory.getLog(ICtSaveTracker.class);

    /**
     * Creates a new CtSaveTrackerAnsy on each call; no instance is cached or reused between
     * callers.
     */
    public static ICtSaveTracker get() {
        return new CtSaveTrackerAnsy();
    }

    void saveBeforeTrans(final CtBFTrackerContext trackerContext,
                         final CtBFTrackerResult trackerResult,
                         final CtBFTrackerDbService dbService);

    /**
     * The phase hooks with default bodies do nothing unless overridden, so an implementation
     * overrides only the ones it needs, while saveBeforeTrans and saveTrans have no default and
     * must be implemented.
     */
    default void saveBeginTrans(final CtBFTrackerContext trackerContext,
                                final CtBFTrackerResult trackerResult,
                                final CtBFTrackerDbService dbService) {
    }

    void saveTrans(final CtBFTrackerContext trackerContext,
                   final CtBFTrackerResult trackerResult,
                   final CtBFTrackerDbService dbService);

    default void saveAfterTrans(final CtBFTrackerContext trackerContext,
                                final CtBFTrackerResult trackerResult,
                                final CtBFTrackerDbService dbService) {
    }

    default void rollbackSave(final CtBFTrackerContext trackerContext,
                              final CtBFTrackerResult trackerResult,
                              final CtBFTrackerDbService dbService) {
    }

    default void saveFinally(final CtBFTrackerContext trackerContext,
                             final CtBFTrackerResult trackerResult,
                             final CtBFTrackerDbService dbService) {
    }


    /**
     * Writes the pending entry-tracker changes from the result in a fixed order: insert new
     * trackers, delete removed tracker ids, delete removed write-back snapshots, insert new
     * snapshots. When ShardingHinter yields a context for the target main type and target bill
     * ids, the four calls run with that hint set so they are routed by those bills, and the hint
     * is closed even if a call throws; with no hint the same four calls run without routing.
     */
    static void saveEntryTrackers(final CtBFTrackerContext trackerContext,
                                  final CtBFTrackerResult trackerResult,
                                  final CtBFTrackerDbService dbService) {
        // The counts are formatted only when the operate log has writing enabled, so no message is
        // built otherwise.
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format("saveEntryTrackers(add %s row, del %s row, del %s wb_row, add %s wb_row", trackerResult.getNewEntryTrackers().size(), trackerResult.getDelEntryTrackerIds().size(), trackerResult.getDelWBSnapIds().size(), trackerResult.getNewWBSnaps().size()));
        }
        // A null return means no hint applies; the else branch then issues the same four calls
        // without one.
        ShardingHintContext ctx = ShardingHinter.tryHint(trackerContext.getTargetMainType(), trackerContext.getTargetBillIds().toArray());
        if (ctx != null) {
            try {
                ctx.set();
                dbService.saveEntryTrackers(trackerResult.getNewEntryTrackers());
                dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
                dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
                dbService.saveWBSnap(trackerResult.getNewWBSnaps());
            } finally {
                ctx.close();
            }
        } else {
            dbService.saveEntryTrackers(trackerResult.getNewEntryTrackers());
            dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
            dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
            dbService.saveWBSnap(trackerResult.getNewWBSnaps());
        }

        if(!trackerResult.getTrackerLog().getToTargetLogs().isEmpty()) {
            trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();
        }
    }

    /**
     * Deletes only the pending removals, tracker ids and write-back snapshot ids, under the same
     * target-bill sharding hint as saveEntryTrackers. In both branches it then clears the two
     * deleted-id collections and the deleted-tracker list on the result; if a delete throws, the
     * clears are not reached and the collections keep their contents.
     */
    static void deleteEntryTrackers(final CtBFTrackerContext trackerContext,
                                    final CtBFTrackerResult trackerResult,
                                    final CtBFTrackerDbService dbService) {
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format("deleteEntryTrackers(del %s row, del %s wb_row", trackerResult.getDelEntryTrackerIds().size(), trackerResult.getDelWBSnapIds().size()));
        }
        ShardingHintContext ctx = ShardingHinter.tryHint(trackerContext.getTargetMainType(), trackerContext.getTargetBillIds().toArray());
        if (ctx != null) {
            try {
                ctx.set();
                dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
                dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
                trackerResult.getDelWBSnapIds().clear();
                trackerResult.getDelEntryTrackerIds().clear();
                trackerResult.getDelEntryTrackers().clear();
            } finally {
                ctx.close();
            }
        } else {
            dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
            dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
            trackerResult.getDelWBSnapIds().clear();
            trackerResult.getDelEntryTrackerIds().clear();
            trackerResult.getDelEntryTrackers().clear();
        }
    }



    /**
     * Inserts new bill trackers, then deletes removed bill tracker ids, with no sharding hint set
     * around either call.
     */
    static void saveBillTrackers(final CtBFTrackerContext trackerContext,
                                 final CtBFTrackerResult trackerResult,
                                 final CtBFTrackerDbService dbService) {
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format("saveBillTrackers(add %s bill, del %s bill",
                    trackerResult.getNewBillTrackers().size(), trackerResult.getDelBillTrackerIds().size()));
        }

        dbService.saveBillTrackers(trackerResult.getNewBillTrackers());
        dbService.deleteBillTrackers(trackerResult.getDelBillTrackerIds());
        // The completion message is written at important level whether or not the write-log flag
        // is on.
        trackerContext.getOperateLog().important(ResManager.loadKDString("反写引擎，同步保存关联关系完毕", "ISaveTracker_0", "bos-mservice-botp", new Object[0]));
    }


    /**
     * Performs the same inserts, deletes and completion message as the three-argument overload.
     */
    static void saveBillTrackers(final CtBFTrackerContext trackerContext,
                                 final CtBFTrackerResult trackerResult,
                                 final CtBFTrackerDbService dbService, String sTraceId) {
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format("saveBillTrackers(add %s bill, del %s bill",
                    trackerResult.getNewBillTrackers().size(), trackerResult.getDelBillTrackerIds().size()));
        }

        dbService.saveBillTrackers(trackerResult.getNewBillTrackers());
        dbService.deleteBillTrackers(trackerResult.getDelBillTrackerIds());
        trackerContext.getOperateLog().important(ResManager.loadKDString("反写引擎，同步保存关联关系完毕", "ISaveTracker_0", "bos-mservice-botp", new Object[0]));
    }


    /**
     * Saves one source bill batch in a fixed sequence: fire the before-save plug-in event, save
     * the head objects, save the entry rows page by page, recompute close status (which saves the
     * heads again when close items exist), fire the after-save event, then log. The before event
     * runs ahead of the first write, so plug-ins see the objects before they are persisted.
     */
    static void saveSourceBill(final CtBFTrackerContext trackerContext, CtSourceBillInfo sourceBillInfo) {
        BillEntityType srcMainType = sourceBillInfo.getSubMainType();
        DynamicObject[] srcBillObjs = sourceBillInfo.getHeadObjs();
        // The debug line is skipped for a missing type or an empty batch, and it uses only the
        // first bill's primary key as a sample.
        if (trackerContext.getOperateLog().isWriteLog() && srcMainType != null && srcBillObjs != null && srcBillObjs.length > 0) {
            trackerContext.getOperateLog().info(String.format("saveSourceBill(%s, %s, %s)", srcMainType.getName(), srcBillObjs.length, srcBillObjs[0].getPkValue()));
        }
        fireBeforeSaveSourceBill(trackerContext, srcMainType, srcBillObjs);
        BusinessDataWriter.save(srcMainType, srcBillObjs);

        ShardingHintContext ctx = null;
        // Entry rows get a hint only when the source type's alias is sharded; the hint is built
        // from every head object's primary key, so the rows of all bills in the batch are written
        // under one hint context.
        if (srcBillObjs != null && srcMainType != null && ShardingHinter.isSharding(srcMainType.getAlias())) {
            Object[] pks = new Object[srcBillObjs.length];
            for (int i = 0; i < srcBillObjs.length; i++) {
                pks[i] = srcBillObjs[i].getPkValue();
            }
            ctx = ShardingHinter.tryHint(srcMainType, pks);
            if (ctx != null) {
                ctx.set();
            }
        }

        try {
            int rowCount = 0;
            // nextPageEntryRowObjs returns one page keyed by entity type and null once the pages
            // are exhausted; each type's row list is saved against its own entity type.
            for (Map<EntityType, List<DynamicObject>> entryRows = sourceBillInfo.nextPageEntryRowObjs(); entryRows != null; entryRows = sourceBillInfo.nextPageEntryRowObjs()) {
                for (Map.Entry<EntityType, List<DynamicObject>> entry : entryRows.entrySet()) {
                    DynamicObject[] rows = entry.getValue().toArray(new DynamicObject[0]);
                    rowCount += rows.length;
                    BusinessDataWriter.save(entry.getKey(), rows);
                }
            }
        } finally {
            // The hint is closed even when a row save throws, and the close-status update below
            // runs outside it.
            if (ctx != null) {
                ctx.close();
            }
        }

        updateBillCloseStatus(trackerContext, srcMainType, srcBillObjs, sourceBillInfo.getCtBillCloseItems());
        fireAfterSaveSourceBill(trackerContext, srcMainType, srcBillObjs);
        // The completion message names the first bill's key and the batch size, and is skipped for
        // a missing type or empty batch.
        if (srcMainType != null && srcBillObjs != null && srcBillObjs.length > 0) {
            String msg = String.format(ResManager.loadKDString("反写引擎，同步保存源单完毕：%1$s, %2$s(%3$s bills)", "ISaveTracker_1", "bos-mservice-botp", new Object[0]), srcMainType.getName(), srcBillObjs[0].getPkValue(), srcBillObjs.length);
            trackerContext.getOperateLog().important(msg);
        }
    }

    //更新单据状态
    static void updateBillCloseStatus(CtBFTrackerContext trackerContext, MainEntityType srcSubMainType, DynamicObject[] srcBillObjs, Set<CtBillCloseItem> billCloseItems) {
        // Sets each source bill's head close field from the state of its entry rows. With no close
        // items there is nothing to evaluate, and no extra save happens.
        if (billCloseItems.isEmpty()) {
            return;
        }
        // Items are grouped by head close field, and each group is then evaluated with the
        // settings of its first item (entry field, close type, success and fail values), so items
        // sharing a head field are expected to share those settings.
        Map<String, List<CtBillCloseItem>> closeFldGroup = new HashMap<>();
        for (CtBillCloseItem item : billCloseItems) {
            if (!closeFldGroup.containsKey(item.getBillCloseField())) {
                closeFldGroup.put(item.getBillCloseField(), new ArrayList<CtBillCloseItem>());
            }
            closeFldGroup.get(item.getBillCloseField()).add(item);
        }

        Set<Long> closeBillIds = new HashSet<>();
        for (Map.Entry<String, List<CtBillCloseItem>> entry : closeFldGroup.entrySet()) {
            CtBillCloseItem billCloseItem = entry.getValue().get(0);
            Set<Long> allBillIds = new HashSet<>(entry.getValue().size());
            for (CtBillCloseItem item : entry.getValue()) {
                allBillIds.add(item.getBillId());
            }
            QFilter qFilter = new QFilter("id", "in", allBillIds.toArray());
            // The entry field name is turned into a query path: a subentry field becomes
            // entry.subentry.field, an entry field becomes entry.field, and a head field keeps its
            // bare name.
            IDataEntityProperty prop = srcSubMainType.findProperty(billCloseItem.getEntryCloseField());
            String propName = prop.getName();
            if (prop.getParent() instanceof SubEntryType) {
                propName = prop.getParent().getParent().getName() + "." + prop.getParent().getName() + "." + prop.getName();
            } else if (prop.getParent() instanceof EntryType) {
                propName = prop.getParent().getName() + "." + prop.getName();
            }
            // For OneRowClosed a bill closes when at least one row holds the success value, so the
            // query finds those bills and adds them. Otherwise a bill closes only when all rows
            // hold it: every bill id is added first, the query finds bills with any differing row,
            // and those are removed. Example: ids 1, 2, 3 with bill 2 holding one differing row
            // leaves bills 1 and 3 closed.
            if (billCloseItem.getBillCloseType() == CtBillCloseType.OneRowClosed) {
                qFilter.and(new QFilter(propName, "=", billCloseItem.getEntryCloseSuccesStatus()));
            } else {
                qFilter.and(new QFilter(propName, "!=", billCloseItem.getEntryCloseSuccesStatus()));
                closeBillIds.addAll(allBillIds);
            }
            ORM orm = ORM.create();
            try (DataSet ds = orm.queryDataSet("ISaveTracker", srcSubMainType.getName(), "id", new QFilter[]{qFilter})) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long id = row.getLong("id");
                    if (billCloseItem.getBillCloseType() == CtBillCloseType.OneRowClosed) {
                        closeBillIds.add(id);
                    } else {
                        closeBillIds.remove(id);
                    }
                }
            }

            // Every object in srcBillObjs is assigned either the success or the fail value, so a
            // head object whose id is not among this group's items gets the fail value.
            for(DynamicObject srcBillObj: srcBillObjs) {
                Long id =  srcBillObj.getLong("id");
                if(closeBillIds.contains(id)) {
                    srcBillObj.set(billCloseItem.getBillCloseField(), billCloseItem.getBillCloseSuccesStatus());
                } else {
                    srcBillObj.set(billCloseItem.getBillCloseField(), billCloseItem.getBillCloseFailStatus());
                }
            }

            //更新关闭状态
            BusinessDataWriter.save(srcSubMainType, srcBillObjs);
            // The set is reset so one group's closed ids do not carry into the next group; the
            // head objects are saved once per group.
            closeBillIds.clear();
        }
    }

    static void saveWriteBackLogs(final CtBFTrackerContext trackerContext, CtSourceBillInfo sourceBillInfo) {

    }

    static void updateWBLogFinishStatus(final CtBFTrackerContext trackerContext, CtSourceBillInfo sourceBillInfo) {

    }


    /**
     * Wraps the source type and objects in event args, dispatches them to the plug-ins through the
     * context's proxy, and returns the args so callers can read anything the plug-ins set on them.
     */
    static CtBeforeSaveSourceBillEventArgs fireBeforeSaveSourceBill(final CtBFTrackerContext trackerContext, BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        CtBeforeSaveSourceBillEventArgs eventArgs = new CtBeforeSaveSourceBillEventArgs(srcSubMainType, srcDataEntities);
        trackerContext.getPlugInProxy().fireBeforeSaveSourceBill( eventArgs);
        return eventArgs;
    }

    /**
     * After-save counterpart of fireBeforeSaveSourceBill; saveSourceBill fires it only after the
     * heads, rows and close status are saved.
     */
    static CtAfterSaveSourceBillEventArgs fireAfterSaveSourceBill(final CtBFTrackerContext trackerContext, BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        CtAfterSaveSourceBillEventArgs eventArgs = new CtAfterSaveSourceBillEventArgs( srcSubMainType, srcDataEntities);
        trackerContext.getPlugInProxy().fireAfterSaveSourceBill( eventArgs);
        return eventArgs;
    }

    /**
     * Same as fireBeforeSaveSourceBill except that the args carry setNewThread(true) before
     * dispatch, so plug-ins can check that flag.
     */
    static CtBeforeSaveSourceBillEventArgs ansyFireBeforeSaveSourceBill(final CtBFTrackerContext trackerContext, BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        CtBeforeSaveSourceBillEventArgs eventArgs = new CtBeforeSaveSourceBillEventArgs(srcSubMainType, srcDataEntities);
        eventArgs.setNewThread(true);
        trackerContext.getPlugInProxy().fireBeforeSaveSourceBill(eventArgs);
        return eventArgs;
    }


    /**
     * After-save counterpart of ansyFireBeforeSaveSourceBill, flagged with setNewThread(true) in
     * the same way.
     */
    static CtAfterSaveSourceBillEventArgs ansyFireAfterSaveSourceBill(final CtBFTrackerContext trackerContext, BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        CtAfterSaveSourceBillEventArgs eventArgs = new CtAfterSaveSourceBillEventArgs( srcSubMainType, srcDataEntities);
        eventArgs.setNewThread(true);
        trackerContext.getPlugInProxy().fireAfterSaveSourceBill( eventArgs);
        return eventArgs;
    }


}
