package kd.bos.entity.ctbotp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A basedata value sent to the target: its id, number and master id in the source tenant,
 * and, before it is resolved, the entity, key property and key value to look it up by.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class CtDataBaseDataValue {
    private String id;
    private String number;
    private String masterId;
    private String baseEntityNumber;
    private String baseDataPkProp;
    private String baseDataPkVal;

    public CtDataBaseDataValue(String baseEntityNumber, String baseDataPkProp, String baseDataPkVal) {
        this.baseEntityNumber = baseEntityNumber;
        this.baseDataPkProp = baseDataPkProp;
        this.baseDataPkVal = baseDataPkVal;
    }

    public static CtDataBaseDataValue create(String id, String number, String masterId) {
        CtDataBaseDataValue value = new CtDataBaseDataValue();
        value.setId(id);
        value.setNumber(number);
        value.setMasterId(masterId);
        return value;
    }
}
