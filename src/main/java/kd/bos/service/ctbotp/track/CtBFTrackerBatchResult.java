/*
 * Carries the intermediate and final state of one write-back tracking batch. It holds the current
 * sheets and a snapshot of them, the rows grouped as added, edited or deleted, the tracker entries
 * and write-back items to insert or delete, the link-up nodes by row id and the rules used. The
 * list getters return the live lists, so callers fill them in place rather than through setters.
 * The outcome is kept in the success flag, the exception and the flag that tells later steps to
 * stop after write-back.
 */
package kd.bos.service.ctbotp.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;

/**
 * 处理中间计算结果
 */
public class CtBFTrackerBatchResult {
    private CtSheets sheets;
    private CtSheets snapshot;
    private CtAED<CtRow> aedRows;
    /**
     * These four lists are created empty and never replaced, so their getters never return null;
     * the other reference fields stay null until set.
     */
    private List<DynamicObject> newEntryTrackers = new ArrayList<>();
    private List<Long> delEntryTrackerIds = new ArrayList<>();
    //回写项处理
    private List<DynamicObject> newWBItems = new ArrayList<>();
    private List<Long> delWBIds = new ArrayList<>();

    //连联区域
    private Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes;
    //回写规则
    private List<CtWRule> wrules;
    private boolean skipNextAction = false;//调用回写后，跳过后续逻辑

    private Throwable exception;
    private boolean success;

    public CtSheets getSheets() {
        return sheets;
    }

    public void setSheets(CtSheets sheets) {
        this.sheets = sheets;
    }

    public CtSheets getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(CtSheets snapshot) {
        this.snapshot = snapshot;
    }

    public CtAED<CtRow> getAEDRows() {
        return aedRows;
    }

    public void setAEDRows(CtAED<CtRow> aedRows) {
        this.aedRows = aedRows;
    }

    public List<DynamicObject> getNewEntryTrackers() {
        return newEntryTrackers;
    }

    public List<Long> getDelEntryTrackerIds() {
        return delEntryTrackerIds;
    }

    public List<DynamicObject> getNewWBItems() {
        return newWBItems;
    }

    public List<Long> getDelWBIds() {
        return delWBIds;
    }

    public Map<CtRowId, CtBFRowLinkUpNode> getRowLinkUpNodes() {
        return rowLinkUpNodes;
    }

    public void setRowLinkUpNodes(Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes) {
        this.rowLinkUpNodes = rowLinkUpNodes;
    }

    public List<CtWRule> getWRules() {
        return wrules;
    }

    public void setWRules(List<CtWRule> wrules) {
        this.wrules = wrules;
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Drops only the bulky computed structures (sheets, snapshot, row sets, link-up nodes, rules).
     * The four lists of entries and items to insert or delete, the skip flag and the outcome stay
     * readable after this call.
     */
    public void clearMemory() {
        this.rowLinkUpNodes = null;
        this.wrules = null;
        this.aedRows = null;
        this.sheets = null;
        this.snapshot = null;
    }
}
