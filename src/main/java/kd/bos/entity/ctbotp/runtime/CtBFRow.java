package kd.bos.entity.ctbotp.runtime;

import lombok.Getter;
import lombok.Setter;

/**
 * One link of the business flow: the row (id) and the source row it was made from (sId).
 */
@Getter
@Setter
public class CtBFRow {
    private CtBFRowId id;
    private CtBFRowId sId;

    public CtBFRowId getSId() {
        return sId;
    }

    public void setSId(CtBFRowId sId) {
        this.sId = sId;
    }
}
