/*
 * Mutable detail bean holding tNumber, tdbRouteKey and a growing list of write-value maps that
 * addWriteValue appends to.
 */
package kd.bos.entity.ctbotp.log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Detail of a values-written log: one item per source field written.
 */
public class CtWVLogDetailInfo {

    private String tNumber;
    @Getter @Setter private String tdbRouteKey;
    /**
     * Starts empty rather than null, so addWriteValue can append at once.
     */
    @Getter @Setter private List<Map<String, Object>> writeValues = new ArrayList<>();

    public String getTNumber() {
        return tNumber;
    }

    public void setTNumber(String tNumber) {
        this.tNumber = tNumber;
    }

    /**
     * Each call appends one new map with six keys in insertion order; null arguments are stored as
     * null values, and repeated calls are never merged. A capacity of 8 with the default 0.75 load
     * factor holds all six entries without a resize.
     */
    public void addWriteValue(String entityKey, Long entryId, String fieldKey, Object oldValue, Object newValue, String desc) {
        Map<String, Object> item = new LinkedHashMap<>(8);
        item.put("entityKey", entityKey);
        item.put("entryId", entryId);
        item.put("fieldKey", fieldKey);
        item.put("oldValue", oldValue);
        item.put("newValue", newValue);
        item.put("desc", desc);
        this.writeValues.add(item);
    }
}
