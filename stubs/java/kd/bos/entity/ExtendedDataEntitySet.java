// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** The heads and entry rows of some bills, found by entity key. */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> rows = new LinkedHashMap<>();

    /** Adds the bills (under the head's name) and all their entry and sub-entry rows (under the entry keys). */
    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        for (int i = 0; i < dataEntities.length; i++) {
            add(type.getName(), dataEntities[i], i, 0);
        }
    }

    private void add(String key, DynamicObject row, int billIndex, int rowIndex) {
        rows.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(row, billIndex, rowIndex));
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection entryRows = (DynamicObjectCollection) property.getValueFast(row);
                for (int r = 0; r < entryRows.size(); r++) {
                    add(property.getName(), entryRows.get(r), billIndex, r);
                }
            }
        }
    }

    public void AddExtendedDataEntities(String key, List<ExtendedDataEntity> entities) {
        rows.computeIfAbsent(key, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        List<ExtendedDataEntity> found = rows.get(key);
        return found == null ? new ExtendedDataEntity[0] : found.toArray(new ExtendedDataEntity[0]);
    }
}
