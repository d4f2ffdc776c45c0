/*
 * Mutable holder for one link between a row on the s side and a row on the t side. The s side has
 * sBillId, sId, sLkEntityKey and sLkTableId, and the t side has tBillId, tId and tLkTableId.
 * Accessors are plain get/set pairs with no validation.
 */
package kd.bos.entity.ctbotp.link;

/**
 * One entry link to add: source bill and row, target bill and row, and their tables.
 */
public class CtLinkItem {

    private Long sBillId;
    /**
     * Kept apart from sBillId, so several items can share one bill and still name different rows.
     */
    private Long sId;
    private String sLkEntityKey;
    private Long sLkTableId;
    /**
     * Only the s side carries an entity key; the t side is described by ids and a table id alone.
     */
    private Long tBillId;
    private Long tId;
    private Long tLkTableId;

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public Long getsId() {
        return sId;
    }

    public void setsId(Long sId) {
        this.sId = sId;
    }

    public String getsLkEntityKey() {
        return sLkEntityKey;
    }

    public void setsLkEntityKey(String sLkEntityKey) {
        this.sLkEntityKey = sLkEntityKey;
    }

    public Long getsLkTableId() {
        return sLkTableId;
    }

    public void setsLkTableId(Long sLkTableId) {
        this.sLkTableId = sLkTableId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public Long gettId() {
        return tId;
    }

    public void settId(Long tId) {
        this.tId = tId;
    }

    public Long gettLkTableId() {
        return tLkTableId;
    }

    public void settLkTableId(Long tLkTableId) {
        this.tLkTableId = tLkTableId;
    }
}
