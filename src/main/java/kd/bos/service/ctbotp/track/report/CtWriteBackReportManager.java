/*
 * Carries the data for one write-back report: its list of grouped items, the task id, the source
 * and target bill ids, numbers and table ids, the write-back rule id, a sub-module count, titles,
 * an order number and a queued flag. Every value is a plain field read and written through a
 * paired accessor, with no validation, defaults or derived values, so anything never set reads as
 * null.
 */
package kd.bos.service.ctbotp.track.report;

import java.util.List;

/**
 * 回写报告模板
 */
public class CtWriteBackReportManager {
    /**
     * 回写报告模板明细
     */
    private List<CtWriteBackReportItem> ctWriteBackReportItems;

    /**
     * 任务标识
     */
    private Long taskId;

    /**
     * 源单id,当为单据时为单据ID
     */
    private Long sBillId;

    /**
     * 源单单据编号
     */
    private String sBillNo;

    /**
     * 源单表id
     */
    private Long sTableId;


    /**
     * 目标单id,当为单据时为单据FID
     */
    private Long tBillId;

    /**
     * 目标单据编号
     */
    private String tBillNo;

    /**
     * 目标单表id
     */
    private Long tTableId;

    /**
     * 回写模型标识
     */
    private Long writeBackRuleId;

    /**
     * 回写子模块数量
     */
    private Integer moudleCount;


    /**
     * 总的报告标题
     */
    private String reportTitle;


    /**
     * 分组标题
     */
    private String partTitle;


    /**
     * 顺序号
     */
    private Integer order;


    /**
     * 是否放入了队列
     */
    private Boolean isPutQueue;


    /**
     * The flag uses the Boolean wrapper, so an unset value is null rather than false, and unboxing
     * it in a condition without a null check throws NullPointerException.
     */
    public Boolean getPutQueue() {
        return isPutQueue;
    }

    public void setPutQueue(Boolean putQueue) {
        isPutQueue = putQueue;
    }

    /**
     * Accessor names keep the field's lowercase first letter (getsBillNo, gettBillId, gettTableId
     * and so on), so any lookup by property name must use that exact spelling.
     */
    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public void settTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public Long getWriteBackRuleId() {
        return writeBackRuleId;
    }

    public void setWriteBackRuleId(Long writeBackRuleId) {
        this.writeBackRuleId = writeBackRuleId;
    }

    public List<CtWriteBackReportItem> getCtWriteBackReportItems() {
        return ctWriteBackReportItems;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show up
     * in the stored items.
     */
    public void setCtWriteBackReportItems(List<CtWriteBackReportItem> ctWriteBackReportItems) {
        this.ctWriteBackReportItems = ctWriteBackReportItems;
    }

    public Integer getMoudleCount() {
        return moudleCount;
    }

    public void setMoudleCount(Integer moudleCount) {
        this.moudleCount = moudleCount;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getPartTitle() {
        return partTitle;
    }

    public void setPartTitle(String partTitle) {
        this.partTitle = partTitle;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public void setsTableId(Long sTableId) {
        this.sTableId = sTableId;
    }
}
