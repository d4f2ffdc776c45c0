package kd.bos.entity.ctbotp.constants;

/**
 * Sync status of the links of a sync log: A = waiting, S = written, F = failed.
 */
public enum LkSyncStatusEnum {
    A("A"),
    S("S"),
    F("F");

    private final String status;

    LkSyncStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
