/*
 * Removes cross-tenant TC tracker rows and unique records that point at bills or entry rows a
 * delete has removed. deleteTc puts the operation's bill ids into the shared context and asks the
 * database which of those bills still exist. It deletes the unique records of the missing bills
 * and loads TC rows as bill id → table id → (TC row id → recorded entry id). All TC rows of
 * missing bills are deleted. For the bills that remain, TC rows on entry tables are checked
 * against the entry ids those tables still hold, and rows whose entry is gone are deleted too. The
 * helpers fill maps and sets passed in by deleteTc, so their order matters.
 */
package kd.bos.service.ctbotp.facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctbotp.CtBotpUniqueService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 删除时，对TC表操作
 **/
public class CtTcSevice {

    /**
     * 删除tc表数据
     */
    public static void deleteTc(Map<String, Object> params, OperateSyncContext context) {
        if (!context.isContinueExecution()) {
            return;
        }
        // Must run first, because every later step reads context.getBillIds().
        collectBillIds(params, context);
        // 查询单据id: of all the operation's bills, since the write-back tracker (CtOperateBfFacade)
        // may already have deleted the TC rows of a deleted bill in the transaction
        Set<Long> billIdExist = context.getDbService().readBillIds(context.getMainEntityType(), new ArrayList<>(context.getBillIds()));
        // 待删除单id
        Set<Long> delBillIds = context.getBillIds().stream().filter(billId -> !billIdExist.contains(billId)).collect(Collectors.toSet());
        // Unique records are removed only for bills no longer in the database.
        deleteUnique(delBillIds, context);
        // Loads the TC rows of all the operation's bills, both removed and remaining. When there
        // are none, the method stops before any entry lookup.
        Map<Long, Map<Long, Map<Long, Long>>> tcMap = context.getDbService().readTcRows(context.getBillIds().toArray(new Long[0]));
        if (MapUtils.isEmpty(tcMap)) {
            return;
        }
        // 1.记录单据级删除时，tc行id
        // 2.只有分录级删除时，需确认分录行是否存在，不在tc中
        Set<Long> delTcIds = new HashSet<>();
        // Besides collecting ids, this removes the removed bills from tcMap, so the entry-level
        // steps below see only remaining bills. For example, tcMap {10: {T1: {100: 55}}, 11:
        // {...}} with removed bill 10 adds 100 to delTcIds and leaves only bill 11.
        collectTcForBillDelete(delBillIds, delTcIds, tcMap);
        // 取分录对应的所有分录id
        Map<Long, List<Long>> entityMap = new HashMap<>();
        Map<Long,Map<Long,Long>> tcIdMap = new HashMap<>();
        collectEntityAndTcInfo(tcMap,entityMap,tcIdMap,context);
        // 查询现存分录id
        Map<Long, Set<Long>> existEntryIdMap = new HashMap<>();
        collectEntryIdExist(entityMap,context,billIdExist,existEntryIdMap);
        // 确定分录级删除的
        collectDelTcForEntry(tcIdMap,delTcIds,existEntryIdMap);
        // 删除tc
        if (CollectionUtils.isNotEmpty(delTcIds)) {
            // TC rows from both the bill-level and entry-level passes go out in one delete call;
            // when none were collected, no delete is issued.
            DeleteServiceHelper.delete(context.getTrackerTypes().getEntryTrackerType(), delTcIds.toArray(new Long[0]));
        }
    }

    /**
     * Passes the main entity's route key and name along with the ids; an empty set returns at
     * once.
     */
    private static void deleteUnique(Set<Long> delBillIds, OperateSyncContext context) {
        if(CollectionUtils.isEmpty(delBillIds)){
            return;
        }
        if (CollectionUtils.isNotEmpty(delBillIds)) {
            CtBotpUniqueService.delete(context.getMainEntityType().getDBRouteKey(), delBillIds.toArray(new Long[0]),
                    context.getMainEntityType().getName());
        }

    }

    /**
     * 记录单据id
     */
    private static void collectBillIds(Map<String, Object> params, OperateSyncContext context) {
        DynamicObject[] objs =
                params.get("objs") != null ? (DynamicObject[]) params.get("objs") : null;
        // A null objs leaves the bill id set unchanged. A primary key that is not a Long is
        // skipped, so that bill gets no TC or unique cleanup.
        if(objs==null){
            return;
        }
        for (DynamicObject obj : objs) {
            if (obj.getPkValue() instanceof Long) {
                context.getBillIds().add((Long) obj.getPkValue());
            }
        }
    }

    /**
     * 删除单据的处理
     */
    private static void collectTcForBillDelete(Set<Long> delBillIds, Set<Long> delTcIds, Map<Long, Map<Long, Map<Long, Long>>> tcMap) {
        // An explicit iterator is used so that it.remove can drop an entry while the map is being
        // walked, without a ConcurrentModificationException.
        Iterator<Map.Entry<Long, Map<Long, Map<Long, Long>>>> it = tcMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Long, Map<Long, Map<Long, Long>>> entry = it.next();
            if (delBillIds.contains(entry.getKey())) {
                for (Map.Entry<Long, Map<Long, Long>> mapEntry : entry.getValue().entrySet()) {
                    for (Map.Entry<Long, Long> item : mapEntry.getValue().entrySet()) {
                        delTcIds.add(item.getKey());
                    }
                }
                it.remove();
            }
        }
    }

    /**
     * 为明细类的处理准备数据，收集分录tableid和id，取待删除的分录id
     */
    private static void collectEntityAndTcInfo(Map<Long, Map<Long, Map<Long, Long>>> tcMap, Map<Long, List<Long>> entityMap, Map<Long, Map<Long, Long>> tcIdMap, OperateSyncContext context) {
        for (Map.Entry<Long, Map<Long, Map<Long, Long>>> entry : tcMap.entrySet()) {
            for (Map.Entry<Long, Map<Long, Long>> mapEntry : entry.getValue().entrySet()) {
                // Long.compareTo compares values, whereas == on two boxed Long objects compares
                // references. Rows on the main table are head-level and are left out of the entry
                // check.
                if (mapEntry.getKey().compareTo(context.getMainTableId()) == 0) {
                    continue;
                }
                // Entries of the same table from different bills are merged: entityMap collects
                // the recorded entry ids and tcIdMap the TC id → entry id pairs.
                if (entityMap.containsKey(mapEntry.getKey())) {
                    List<Long> entityIds = entityMap.get(mapEntry.getKey());
                    entityIds.addAll(new ArrayList<>(mapEntry.getValue().values()));
                } else {
                    entityMap.put(mapEntry.getKey(), new ArrayList<>(mapEntry.getValue().values()));
                }
                if (tcIdMap.containsKey(mapEntry.getKey())) {
                    Map<Long, Long> tcId = tcIdMap.get(mapEntry.getKey());
                    tcId.putAll(mapEntry.getValue());
                } else {
                    tcIdMap.put(mapEntry.getKey(), mapEntry.getValue());
                }
            }
        }
    }

    /**
     *  查询有效分录id
     */
    private static void collectEntryIdExist(Map<Long, List<Long>> entityMap, OperateSyncContext context, Set<Long> billIdExist, Map<Long, Set<Long>> existEntryIdMap) {
        for (Map.Entry<Long, List<Long>> entry : entityMap.entrySet()) {
            TableDefine tableDefine = context.getDbService().loadTableDefine(entry.getKey());
            // A table gets an existing-id set only when its definition loads, it belongs to an
            // entity other than the main one, and that entity is an EntryType. Any other table has
            // no entry in existEntryIdMap.
            if (tableDefine != null && !tableDefine.getEntityKey().equals(context.getMainEntityType().getName())) {
                String entityKey = tableDefine.getEntityKey();
                Map<String, EntityType> entityTypeMap = context.getMainEntityType().getAllEntities();
                EntityType entityType = entityTypeMap.get(entityKey);
                if(entityType instanceof EntryType){
                    // Entry ids are read across all remaining bills, not only those that have TC
                    // rows on this table.
                    Set<Long> entryIds = context.getDbService().readEntryIds(billIdExist.toArray(new Long[0]), (EntryType) entityType);
                    existEntryIdMap.put(entry.getKey(), entryIds);
                }
            }
        }
    }

    /**
     * 找去不存在分录的tc行处理
     */
    private static void collectDelTcForEntry(Map<Long, Map<Long, Long>> tcIdMap, Set<Long> delTcIds, Map<Long, Set<Long>> existEntryIdMap) {
        for (Map.Entry<Long, Map<Long, Long>> entry : tcIdMap.entrySet()) {
            // With no existing-id set at all, every entry-level TC row left in tcIdMap is deleted.
            // A table missing from a non-empty map is handled the same way through the null check
            // below.
            if(MapUtils.isEmpty(existEntryIdMap)){
                for (Map.Entry<Long, Long> item : entry.getValue().entrySet()) {
                    delTcIds.add(item.getKey());
                }
                continue;
            }
            Set<Long> existEntryIds = existEntryIdMap.get(entry.getKey());
            for (Map.Entry<Long, Long> item : entry.getValue().entrySet()) {
                // Otherwise a TC row is deleted when its recorded entry id is not among the
                // existing ones. For example, rows {200 → 55, 201 → 56} checked against existing
                // {55} delete 201.
                if (existEntryIds == null || !existEntryIds.contains(item.getValue())) {
                    delTcIds.add(item.getKey());
                }
            }
        }
    }
}
