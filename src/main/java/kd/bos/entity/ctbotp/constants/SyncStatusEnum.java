package kd.bos.entity.ctbotp.constants;

/**
 * Sync status of a sync log: A = sent and waiting, S = succeeded, F = failed.
 */
public enum SyncStatusEnum {
    A("A"),
    S("S"),
    F("F");

    private final String status;

    SyncStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
