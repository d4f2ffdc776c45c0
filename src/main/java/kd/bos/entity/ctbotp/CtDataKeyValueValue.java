package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * One key-value pair of a field value, e.g. a text in one language.
 */
@Data
public class CtDataKeyValueValue {
    private String key;
    private String value;
}
