package kd.bos.entity.ctbotp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An item class value: the basedata entity chosen by the type field, and the item in it.
 */
@Getter
@Setter
@NoArgsConstructor
public class CtDataItemClassValue {
    private String baseEntityNumber;
    private String baseDataPkProp;
    private Object baseDataPkVal;
    private String baseDataNumberProp;
    private String baseDataNumberVal;

    public CtDataItemClassValue(String baseEntityNumber, String baseDataPkProp, String baseDataPkVal,
                                String baseDataNumberProp, String baseDataNumberVal) {
        this.baseEntityNumber = baseEntityNumber;
        this.baseDataPkProp = baseDataPkProp;
        this.baseDataPkVal = baseDataPkVal;
        this.baseDataNumberProp = baseDataNumberProp;
        this.baseDataNumberVal = baseDataNumberVal;
    }

    /** A whole number read back from JSON is kept as a Long, like the ids it stands for. */
    public void setBaseDataPkVal(Object baseDataPkVal) {
        this.baseDataPkVal = baseDataPkVal instanceof Integer ? Long.valueOf((Integer) baseDataPkVal) : baseDataPkVal;
    }
}
