package kd.bos.entity.ctbotp;

import lombok.NoArgsConstructor;

/**
 * Bill type of the source bill and the target bill type the rule mapped it to.
 */
@NoArgsConstructor
public class CtBillTypeInfo {
    private Long sBillTypeId;
    private Long tBillTypeId;

    public CtBillTypeInfo(Long sBillTypeId, Long tBillTypeId) {
        this.sBillTypeId = sBillTypeId;
        this.tBillTypeId = tBillTypeId;
    }

    public Long getsBillTypeId() {
        return sBillTypeId;
    }

    public void setsBillTypeId(Long sBillTypeId) {
        this.sBillTypeId = sBillTypeId;
    }

    public Long gettBillTypeId() {
        return tBillTypeId;
    }

    public void settBillTypeId(Long tBillTypeId) {
        this.tBillTypeId = tBillTypeId;
    }
}
