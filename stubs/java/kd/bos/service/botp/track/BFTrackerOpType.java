// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.service.botp.track;

/** Kind of an operation as the write-back tracker sees it. */
public enum BFTrackerOpType {
    Unknown(0), Save(1), Audit(2), UnAudit(3), Delete(4), Cancel(5), UnCancel(6), Draft(7);

    private final int value;

    BFTrackerOpType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BFTrackerOpType valueOf(int value) {
        for (BFTrackerOpType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return Unknown;
    }
}
