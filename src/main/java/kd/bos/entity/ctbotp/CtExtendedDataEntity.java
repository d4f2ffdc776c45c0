/*
 * Wraps a CtDataEntity or a DynamicObject together with its position and a map of working values.
 * Each public constructor sets one of the two and leaves the other null. The wrapped row and its
 * position are final, so only id and the values map change after construction.
 */
package kd.bos.entity.ctbotp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;
import lombok.Setter;

/**
 * A target row during conversion: the row, its place (bill index, row index, sub-row index)
 * and working values attached to it by the actions (e.g. "ConvertSource", "isNewEntity").
 */
@Getter
public class CtExtendedDataEntity {
    private final CtDataEntity ctDataEntity;
    private final DynamicObject dataEntity;
    /**
     * This is an Integer, so callers may pass null where a row has no bill index.
     */
    private final Integer dataEntityIndex;
    private final int rowIndex;
    private final int subRowIndex;
    private final String entityKey;
    @Setter
    private Long id;
    /**
     * The map is a HashMap, so a later set replaces the earlier value under the same key, and
     * getValue returns null both for a missing key and for a stored null.
     */
    private final Map<String, Object> values = new HashMap<>();

    public CtExtendedDataEntity(CtDataEntity ctDataEntity, Integer dataEntityIndex, int rowIndex) {
        // This builds a head row: the sub-row index is 0 and there is no entity key.
        this(ctDataEntity, null, dataEntityIndex, rowIndex, 0, null);
    }

    public CtExtendedDataEntity(CtDataEntity ctDataEntity, Integer dataEntityIndex, int rowIndex, int subRowIndex,
                                String entityKey) {
        this(ctDataEntity, null, dataEntityIndex, rowIndex, subRowIndex, entityKey);
    }

    public CtExtendedDataEntity(DynamicObject dataEntity, Integer dataEntityIndex, int rowIndex, int subRowIndex,
                                String entityKey) {
        this(null, dataEntity, dataEntityIndex, rowIndex, subRowIndex, entityKey);
    }

    private CtExtendedDataEntity(CtDataEntity ctDataEntity, DynamicObject dataEntity, Integer dataEntityIndex,
                                 int rowIndex, int subRowIndex, String entityKey) {
        this.ctDataEntity = ctDataEntity;
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.subRowIndex = subRowIndex;
        this.entityKey = entityKey;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * This has the same effect as setValue, since both write into the one map.
     */
    public void setValueExt(String key, Object value) {
        values.put(key, value);
    }
}
