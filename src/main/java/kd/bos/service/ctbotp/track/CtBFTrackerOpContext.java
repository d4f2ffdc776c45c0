package kd.bos.service.ctbotp.track;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleCache;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;
import kd.bos.service.ctbotp.track.opcontroller.ICtOpController;

/**
 * What one tracking run of an operation shares between its link-set items and batches: the bills
 * operated on, the operation's controller, the write-back rule versions met so far (current and
 * historical, by version id and by source entity), and the source bills met in snapshots.
 */
public class CtBFTrackerOpContext {

    private final CtBFTrackerContext trackerContext;

    private final ICtOpController opController;

    private Long[] billIds = new Long[0];

    private DynamicObject[] dataEntities = new DynamicObject[0];

    private boolean hasSnapshot;

    private boolean skipNextBatch;

    private final Map<Long, CtWRuleCompiler> currRuleVers = new HashMap<>();

    private final Map<Long, CtWRuleCompiler> allRuleVers = new HashMap<>();

    private final Map<String, Map<Long, CtWRuleCompiler>> ruleBySrcBill = new HashMap<>();

    private final Set<Long> histSrcMainTableIds = new HashSet<>();

    private final Set<Long> histSrcBillIds = new HashSet<>();

    public CtBFTrackerOpContext(CtBFTrackerContext trackerContext, ICtOpController opController) {
        this.trackerContext = trackerContext;
        this.opController = opController;
    }

    public CtBFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public ICtOpController getOpController() {
        return opController;
    }

    public Long[] getBillIds() {
        return billIds;
    }

    public void setBillIds(Long[] billIds) {
        this.billIds = billIds;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * The operated bill with the given id, or null.
     */
    public DynamicObject getHeadObj(Long billId) {
        for (DynamicObject dataEntity : dataEntities) {
            if (billId != null && billId.equals(dataEntity.getPkValue())) {
                return dataEntity;
            }
        }
        return null;
    }

    /**
     * Bill number of the operated bill with the given id; blank when the bill type has no number
     * field or the bill is not among those operated on.
     */
    public String getBillNo(Long billId) {
        DynamicObject headObj = getHeadObj(billId);
        BillEntityType mainType = trackerContext.getTargetMainType();
        if (headObj == null || mainType == null || StringUtils.isBlank(mainType.getBillNo())) {
            return "";
        }
        return headObj.getString(mainType.getBillNo());
    }

    public boolean isHasSnapshot() {
        return hasSnapshot;
    }

    public void setHasSnapshot(boolean hasSnapshot) {
        this.hasSnapshot = hasSnapshot;
    }

    public boolean isSkipNextBatch() {
        return skipNextBatch;
    }

    public void setSkipNextBatch(boolean skipNextBatch) {
        this.skipNextBatch = skipNextBatch;
    }

    public Map<Long, CtWRuleCompiler> getCurrRuleVers() {
        return currRuleVers;
    }

    public Map<Long, CtWRuleCompiler> getAllRuleVers() {
        return allRuleVers;
    }

    public Map<String, Map<Long, CtWRuleCompiler>> getRuleBySrcBill() {
        return ruleBySrcBill;
    }

    public Set<Long> getHistSrcMainTableIds() {
        return histSrcMainTableIds;
    }

    public Set<Long> getHistSrcBillIds() {
        return histSrcBillIds;
    }

    /**
     * Makes a rule version used by snapshot rows available: loaded and compiled once, then kept with
     * all rule versions and under its source entity. A version that cannot be found is skipped.
     */
    public void addSnapRuleVer(Long verId) {
        if (verId == null || allRuleVers.containsKey(verId)) {
            return;
        }
        CtWriteBackRuleElement rule = CtWriteBackRuleCache.loadRuleVer(verId);
        if (rule == null) {
            return;
        }
        CtWRuleCompiler ruleCompiler = new CtWRuleCompiler(trackerContext, verId, rule);
        allRuleVers.put(verId, ruleCompiler);
        ruleBySrcBill.computeIfAbsent(rule.getSourceEntityNumber(), key -> new HashMap<>()).put(verId, ruleCompiler);
    }
}
