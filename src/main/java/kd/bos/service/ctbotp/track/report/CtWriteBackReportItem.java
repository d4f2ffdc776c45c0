/*
 * Holds one group of a write-back report: the report content template, the group's title and the
 * key that identifies the group. Values are only stored and returned through paired accessors,
 * with no checks or defaults, so any value never set reads as null.
 */
package kd.bos.service.ctbotp.track.report;

import kd.bos.entity.report.ReportCotentTemplate;

/**
 * 回写报告明细
 */
public class CtWriteBackReportItem {

    /**
     * 回写报告模板
     */
    private ReportCotentTemplate reportCotentTemplate;


    /**
     * 分组标题
     */
    private String partTitle;

    /**
     * 当前分组的key值
     */
    private String key;

    public ReportCotentTemplate getReportCotentTemplate() {
        return reportCotentTemplate;
    }

    public void setReportCotentTemplate(ReportCotentTemplate reportCotentTemplate) {
        this.reportCotentTemplate = reportCotentTemplate;
    }

    public String getPartTitle() {
        return partTitle;
    }

    public void setPartTitle(String partTitle) {
        this.partTitle = partTitle;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
