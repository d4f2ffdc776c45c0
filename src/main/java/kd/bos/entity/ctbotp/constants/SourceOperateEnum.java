package kd.bos.entity.ctbotp.constants;

/**
 * What started a push: a business event (it keeps the root job id it came with) or anything else.
 */
public enum SourceOperateEnum {
    OTHER("0"),
    EVENT("1");

    private final String value;

    SourceOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
