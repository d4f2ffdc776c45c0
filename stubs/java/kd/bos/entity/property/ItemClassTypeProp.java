// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

/** The type field of an item-class field: its value names the basedata entity the item class field refers to. */
public class ItemClassTypeProp extends DynamicSimpleProperty {

    private String baseEntityIds;
    private List<ValueMapItem> comboItems = new ArrayList<>();
    private Map<String, String> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }

    /** Comma separated basedata entity numbers. */
    public String getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(Object baseEntityIds) {
        this.baseEntityIds = baseEntityIds == null ? null : baseEntityIds.toString();
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** Combo value -> basedata entity number. */
    public Map<String, String> getItemTypes() {
        return itemTypes;
    }
}
