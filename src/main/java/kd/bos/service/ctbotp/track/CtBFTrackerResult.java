/*
 * Collects in memory what one tracking run will write: bill links to add or delete, entry tracker
 * and write-back snapshot rows, the source bills touched by write-back, and the logs. The getters
 * return the backing collections themselves, and the add methods append to them. Callers and
 * savers therefore share these lists rather than copies.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.service.ctbotp.track.bizentity.CtSourceBillInfo;
import kd.bos.service.ctbotp.track.helper.CtSaveBotpLinkLog;

/**
 * What a tracking run produces before it is saved: new and deleted bill links, entry tracker rows
 * and write-back snapshot rows, the source bills changed by write-back (by source bill key), and the
 * write-back logs. The lists are live; the savers clear them once written.
 */
public class CtBFTrackerResult {

    /**
     * Public and mutable, so callers can read it or replace it directly without a getter.
     */
    public CtSaveBotpLinkLog saveBotpLinkLog = new CtSaveBotpLinkLog();

    /**
     * Insertion order is kept, so source bills are visited in the order they were first added.
     */
    private final Map<String, CtSourceBillInfo> srcBillInfos = new LinkedHashMap<>();

    private final CtBFTrackerLog trackerLog = new CtBFTrackerLog();

    private final List<CtBillLk> newBillTrackers = new ArrayList<>();

    private final List<Long> delBillTrackerIds = new ArrayList<>();

    private final List<DynamicObject> newEntryTrackers = new ArrayList<>();

    private final List<Long> delEntryTrackerIds = new ArrayList<>();

    /**
     * Entry trackers to delete are kept both as ids and as whole rows in separate lists, filled by
     * separate methods, so nothing here keeps the two in step.
     */
    private final List<DynamicObject> delEntryTrackers = new ArrayList<>();

    private final List<DynamicObject> newWBSnaps = new ArrayList<>();

    private final List<Long> delWBSnapIds = new ArrayList<>();

    public Map<String, CtSourceBillInfo> getSrcBillInfos() {
        return srcBillInfos;
    }

    public CtBFTrackerLog getTrackerLog() {
        return trackerLog;
    }

    public List<CtBillLk> getNewBillTrackers() {
        return newBillTrackers;
    }

    public List<Long> getDelBillTrackerIds() {
        return delBillTrackerIds;
    }

    public List<DynamicObject> getNewEntryTrackers() {
        return newEntryTrackers;
    }

    /**
     * Appends all given rows without removing duplicates; a null list throws a
     * NullPointerException from addAll.
     */
    public void addNewEntryTrackers(List<DynamicObject> rows) {
        newEntryTrackers.addAll(rows);
    }

    public List<Long> getDelEntryTrackerIds() {
        return delEntryTrackerIds;
    }

    public void addDelEntryTrackerIds(List<Long> ids) {
        delEntryTrackerIds.addAll(ids);
    }

    public List<DynamicObject> getDelEntryTrackers() {
        return delEntryTrackers;
    }

    public void addDelEntryTrackers(List<DynamicObject> rows) {
        delEntryTrackers.addAll(rows);
    }

    public List<DynamicObject> getNewWBSnaps() {
        return newWBSnaps;
    }

    public void addNewWBSnaps(List<DynamicObject> rows) {
        newWBSnaps.addAll(rows);
    }

    public List<Long> getDelWBSnapIds() {
        return delWBSnapIds;
    }

    public void addDelWBSnapIds(List<Long> ids) {
        delWBSnapIds.addAll(ids);
    }
}
