package kd.bos.entity.ctbotp.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Description of a field: key, caption, property class, owning entity, column and whether batch
 * matching applies.
 */
@Getter
@Setter
public class DynamicPropertyDto {

    private String fieldName;
    private String displayName;
    private String className;
    private String parentName;
    private Object alias;
    private Boolean supportAutoBatch;
}
