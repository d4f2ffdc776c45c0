/*
 * Mutable record of one log entry. It holds parent and task ids, type, operation, status, remark,
 * user and start time, then entity number, table id, bill id and bill number for both the s side
 * and the t side. Lombok generates accessors for most fields, while the s/t table, bill and
 * bill-number fields have hand-written ones. detailInfo is typed Object, so callers choose the
 * class to cast to, and nothing here ties that choice to logType.
 */
package kd.bos.entity.ctbotp.log;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A write-back log between a source bill and a target bill. logType: T = tracker rows
 * (CtTCLogDetailInfo), W = write-back (CtWBLogDetailInfo), F = write-back finished
 * (CtWFLogDetailInfo), V = values written (CtWVLogDetailInfo).
 */
public class CtBOTPLog {

    @Getter @Setter private Long id;
    @Getter @Setter private Long parentId;
    @Getter @Setter private Long taskId;
    @Getter @Setter private String logType;
    @Getter @Setter private String opType;
    @Getter @Setter private String status;
    @Getter @Setter private String remark;
    @Getter @Setter private Long userId;
    @Getter @Setter private Date startTime;
    @Getter @Setter private String sentityNumber;
    private Long sTableId;
    private Long sBillId;
    private String sBillno;
    @Getter @Setter private String tentityNumber;
    private Long tTableId;
    private Long tBillId;
    private String tBillno;
    /**
     * Holds any object; a wrong cast on read fails only at the reader, not when the value is set.
     */
    @Getter @Setter private Object detailInfo;

    /**
     * Named in the same form Lombok produces for sTableId; JavaBeans introspection derives the
     * property name STableId from it, not sTableId.
     */
    public Long getSTableId() {
        return sTableId;
    }

    public void setSTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public Long getSBillId() {
        return sBillId;
    }

    public void setSBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getSBillno() {
        return sBillno;
    }

    public void setSBillno(String sBillno) {
        this.sBillno = sBillno;
    }

    public Long getTTableId() {
        return tTableId;
    }

    public void setTTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public Long getTBillId() {
        return tBillId;
    }

    public void setTBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String getTBillno() {
        return tBillno;
    }

    public void setTBillno(String tBillno) {
        this.tBillno = tBillno;
    }
}
