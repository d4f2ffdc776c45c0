package kd.bos.entity.ctbotp.constants;

/**
 * Which field of a referenced basedata a query reads; the value is appended to the field name to
 * make the column alias.
 */
public enum CtBaseDataFieldTypeEnum {
    NUMBER("_number");

    private final String value;

    CtBaseDataFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
