/*
 * Holds the mutable state of one cross-tenant save: save args, target bill type, conversion rule,
 * plugin proxy, sync logs, id maps, data-mutex keys and bill ids, and two control flags. It is
 * plain getters and setters with no logic. Every collection field except tSyncLogs starts as an
 * empty instance. Getters return the live collection, so callers fill it in place. Setters replace
 * the reference, and can also set it to null.
 */
package kd.bos.service.ctbotp.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.plugin.save.CtSavePlugInProxy;
import kd.bos.entity.ctbotp.runtime.CtSaveArgs;
import kd.bos.entity.ctbotp.save.CtSaveBacthContext;
import kd.bos.entity.ctbotp.sync.SyncLog;

public class CtSaveContext {
    private CtSaveArgs ctSaveArgs;
    private BillEntityType targetMainType;
    /**
     * Maps one Long id to one Long id. billIdMaps below maps one id to a set of ids.
     */
    private Map<Long, Long> billMaps = new HashMap<>(16);
    private CtConvertRuleElement rule;
    private CtSavePlugInProxy plugInProxy;
    /**
     * Stays null until settSyncLogs is called, unlike the other collections.
     */
    private List<SyncLog> tSyncLogs;
    private List<Long> dataMutexBillids = new ArrayList<>(16);
    /**
     * Mutex keys are kept in a set, so a duplicate key is stored once. The bill ids in the list
     * above may repeat.
     */
    private Set<String> dataMutexKeys = new HashSet<>(16);
    private List<Long> noPushSrcIds = new ArrayList<>(16);
    private Map<Long, Set<Long>> billIdMaps = new HashMap<>(16);
    /**
     * Public and also exposed through getter and setter. Both paths read and write the same
     * reference.
     */
    public CtSaveBacthContext ctSaveBacthContext;

    public Set<String> getDataMutexKeys() {
        return dataMutexKeys;
    }

    /**
     * Keys are plain Object, so lookups depend on the key's own equals; a Long key and a String
     * key of the same digits differ.
     */
    private Map<Object, String> billNoMap = new HashMap<>(16);
    private List<Long> coverTBillIds = new ArrayList<>(8);

    /**
     * Defaults to false until setCheckPushAgain is called.
     */
    private boolean isCheckPushAgain;

    /**
     * Public and exposed through accessors too. It defaults to false.
     */
    public boolean isSkipNextAction;

    public List<Long> getCoverTBillIds() {
        return coverTBillIds;
    }

    public void setCoverTBillIds(List<Long> coverTBillIds) {
        // Replaces the list the context held, so code that kept the previous list no longer
        // changes the context.
        this.coverTBillIds = coverTBillIds;
    }

    public CtSaveBacthContext getCtSaveBacthContext() {
        return ctSaveBacthContext;
    }

    public Map<Long, Set<Long>> getBillIdMaps() {
        return billIdMaps;
    }

    public void setBillIdMaps(Map<Long, Set<Long>> billIdMaps) {
        this.billIdMaps = billIdMaps;
    }

    public void setCtSaveBacthContext(CtSaveBacthContext ctSaveBacthContext) {
        this.ctSaveBacthContext = ctSaveBacthContext;
    }

    public Map<Object, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<Object, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public boolean isCheckPushAgain() {
        return isCheckPushAgain;
    }

    public void setCheckPushAgain(boolean checkPushAgain) {
        isCheckPushAgain = checkPushAgain;
    }

    public void setDataMutexKeys(Set<String> dataMutexKeys) {
        this.dataMutexKeys = dataMutexKeys;
    }

    public List<Long> getNoPushSrcIds() {
        return noPushSrcIds;
    }

    public void setNoPushSrcIds(List<Long> noPushSrcIds) {
        this.noPushSrcIds = noPushSrcIds;
    }

    public boolean isSkipNextAction() {
        return isSkipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        isSkipNextAction = skipNextAction;
    }

    public List<Long> getDataMutexBillids() {
        return dataMutexBillids;
    }

    public void setDataMutexBillids(List<Long> dataMutexBillids) {
        this.dataMutexBillids = dataMutexBillids;
    }

    public List<SyncLog> gettSyncLogs() {
        return tSyncLogs;
    }

    public void settSyncLogs(List<SyncLog> tSyncLogs) {
        this.tSyncLogs = tSyncLogs;
    }

    public CtSavePlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    public void setPlugInProxy(CtSavePlugInProxy plugInProxy) {
        this.plugInProxy = plugInProxy;
    }

    public CtConvertRuleElement getRule() {
        return rule;
    }

    public void setRule(CtConvertRuleElement rule) {
        this.rule = rule;
    }

    public Map<Long, Long> getBillMaps() {
        return billMaps;
    }

    public void setBillMaps(Map<Long, Long> billMaps) {
        this.billMaps = billMaps;
    }

    public CtSaveArgs getCtSaveArgs() {
        return ctSaveArgs;
    }

    public void setCtSaveArgs(CtSaveArgs ctSaveArgs) {
        this.ctSaveArgs = ctSaveArgs;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public void setTargetMainType(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }

}
