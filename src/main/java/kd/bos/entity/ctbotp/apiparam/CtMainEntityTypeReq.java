package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of getMainEntityInfo: the bill to describe, whether it is the target bill of a rule
 * (then its convertible fields are listed) and the language.
 */
public class CtMainEntityTypeReq {

    @Getter @Setter private String entityNumber;
    private boolean targetBill;
    @Getter @Setter private Boolean mirrorSync;
    @Getter @Setter private String localId;
    @Getter @Setter private List<String> sourceFieldKeys;

    public CtMainEntityTypeReq() {
    }

    public CtMainEntityTypeReq(String entityNumber, boolean targetBill, boolean mirrorSync, String localId) {
        this.entityNumber = entityNumber;
        this.targetBill = targetBill;
        this.mirrorSync = mirrorSync;
        this.localId = localId;
    }

    public boolean getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(boolean targetBill) {
        this.targetBill = targetBill;
    }
}
