package kd.bos.entity.ctbotp.constants;

/**
 * Direction of a sync: forward from source to target bills, or reverse back to the bills a
 * target bill came from.
 */
public enum SyncTypeEnum {
    FORWARD("0"),
    REVERSE("1");

    private final String value;

    SyncTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
