package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * Number and master-id property names of a basedata field, read along with the field.
 */
@Data
public class BaseDataPropInfo {
    private String number;
    private String masterId;
}
