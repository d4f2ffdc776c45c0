package kd.bos.entity.ctbotp.link;

/**
 * A source bill id paired with the target bill id made from it.
 */
public class CtBillIdLink {

    private Long sBillId;
    private Long tBillId;

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }
}
