package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A bill as text for display in another tenant: its fields and its entry rows by entry key.
 */
@Data
public class CtTrackDataEntity {
    private String entityKey;
    private Object entityName;
    private List<CtTrackEntityField> fieldList = new ArrayList<>();
    private Map<String, List<CtTrackDataEntity>> entityEntrys = new LinkedHashMap<>();
}
