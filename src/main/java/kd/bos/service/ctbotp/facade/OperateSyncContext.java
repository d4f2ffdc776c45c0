/*
 * Mutable holder for the state of one operation sync: entity key and main entity type, operate
 * option, tracker types, operation type code, database service, main table id, the data entities
 * and their bill ids, the cross-tenant link lists, and two flags. It has no logic of its own.
 * Every getter returns the stored reference itself, so a caller that adds to a returned list or
 * set changes the context's own collection. One stage can fill values that a later stage reads.
 */
package kd.bos.service.ctbotp.facade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillTcLk;
import kd.bos.service.ctbotp.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.helper.CtTrackerTypes;

public class OperateSyncContext {
    private CtTrackerTypes trackerTypes;
    private String entityKey;
    private OperateOption operateOption;
    private List<CtBillLk> ctBillLks;
    private List<CtBillTcLk> ctBillTcLks;
    /**
     * Both flags start false, so a context whose setters were never called reports neither
     * cross-tenant handling nor continued execution.
     */
    private boolean isCtBotp = false;
    private DynamicObject[] objs;
    /**
     * Starts as an empty set rather than null, so getBillIds can be iterated or added to without a
     * null check until setBillIds replaces it.
     */
    private Set<Long> billIds = new HashSet<>(16);
    private boolean isContinueExecution = false;

    private MainEntityType mainEntityType;
    /**
     * Public as well as exposed through getOpType and setOpType, so direct field writes and setter
     * calls change the same value.
     */
    public int opType;
    private CtBFTrackerDbService dbService;
    private Long mainTableId;

    public Long getMainTableId() {
        return mainTableId;
    }

    public void setMainTableId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public void setObjs(DynamicObject[] objs) {
        this.objs = objs;
    }

    public boolean isCtBotp() {
        return isCtBotp;
    }

    public void setCtBotp(boolean ctBotp) {
        isCtBotp = ctBotp;
    }

    public List<CtBillLk> getCtBillLks() {
        return ctBillLks;
    }

    public void setCtBillLks(List<CtBillLk> ctBillLks) {
        this.ctBillLks = ctBillLks;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public OperateOption getOperateOption() {
        return operateOption;
    }

    public void setOperateOption(OperateOption operateOption) {
        this.operateOption = operateOption;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public CtTrackerTypes getTrackerTypes() {
        return trackerTypes;
    }

    public void setTrackerTypes(CtTrackerTypes trackerTypes) {
        this.trackerTypes = trackerTypes;
    }

    public List<CtBillTcLk> getCtBillTcLks() {
        return ctBillTcLks;
    }

    public void setCtBillTcLks(List<CtBillTcLk> ctBillTcLks) {
        this.ctBillTcLks = ctBillTcLks;
    }

    public boolean isContinueExecution() {
        return isContinueExecution;
    }

    public void setContinueExecution(boolean continueExecution) {
        isContinueExecution = continueExecution;
    }

    public CtBFTrackerDbService getDbService() {
        return dbService;
    }

    public void setDbService(CtBFTrackerDbService dbService) {
        this.dbService = dbService;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public DynamicObject[] getObjs() {
        return objs;
    }
}
