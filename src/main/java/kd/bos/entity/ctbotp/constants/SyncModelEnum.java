package kd.bos.entity.ctbotp.constants;

/**
 * Sync model of a bill link: normal, or mirror (the target bill follows the source bill).
 */
public enum SyncModelEnum {
    NORMAL("0"),
    MIRROR("1");

    private final String value;

    SyncModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
