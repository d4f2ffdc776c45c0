package kd.bos.entity.ctbotp.apiparam;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of buildF7Pram: a filter field of a bill, the referenced basedata, the filter rows and the
 * row in question.
 */
@Getter
@Setter
public class TenantF7Param {

    private String entityNumber;
    private String fieldName;
    private String entityId;
    private String compareTypeId;
    private List<Map<String, Object>> postData;
    private int rowIndex;
}
