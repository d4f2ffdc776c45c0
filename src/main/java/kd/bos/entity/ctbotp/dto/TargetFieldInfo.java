package kd.bos.entity.ctbotp.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A convertible field of the target bill.
 */
@Getter
@Setter
public class TargetFieldInfo {

    private String targetFieldKey;
    private String targetFieldName;
    private String targetFieldType;
    private String targetEntityKeys;
    private String targetBaseDataNumber;
}
