/*
 * Gathers one push's outcome, including flags, message, timings, reports, target bills and sync
 * logs, in fields that the code producing the result fills through setters.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.sync.SyncLog;
import lombok.Getter;
import lombok.Setter;

/**
 * Result of a push, returned as JSON by ICtConvertService.ctPush.
 */
@Getter
@Setter
public class CtConvertOperationResult {
    private boolean success;
    private boolean exception;
    private String message;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String targetTenantCode;
    private String targetAccountId;
    private Date startTime;
    private Date finishedTime;
    /**
     * Starts non-null, as the collections below do, so callers can add to it without first
     * checking for null.
     */
    private CtReportManager reporter = new CtReportManager();
    private List<CtSourceBillReport> billReports = new ArrayList<>();
    /**
     * Each target bill id is kept once, in the order it was added.
     */
    private Set<Long> targetBillIds = new LinkedHashSet<>();
    private List<CtDataEntity> targetCtDataObjects = new ArrayList<>();
    private List<SyncLog> sSyncLogs = new ArrayList<>();

    /**
     * Spelled with a lower-case s after get and set; callers must use these exact names.
     */
    public List<SyncLog> getsSyncLogs() {
        return sSyncLogs;
    }

    public void setsSyncLogs(List<SyncLog> sSyncLogs) {
        this.sSyncLogs = sSyncLogs;
    }
}
