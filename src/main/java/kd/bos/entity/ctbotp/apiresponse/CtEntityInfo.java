package kd.bos.entity.ctbotp.apiresponse;

import lombok.Getter;
import lombok.Setter;

/**
 * An entity and its display name.
 */
@Getter
@Setter
public class CtEntityInfo {

    private String entityNumber;
    private String entityName;
}
