package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The target rows of a conversion, by entity key.
 */
public class CtExtendedDataEntitySet {
    private final Map<String, List<CtExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<CtExtendedDataEntity> rows) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(rows);
    }

    /** The rows of an entity; an empty array when there are none. */
    public CtExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<CtExtendedDataEntity> rows = entities.get(entityKey);
        return rows == null ? new CtExtendedDataEntity[0] : rows.toArray(new CtExtendedDataEntity[0]);
    }
}
