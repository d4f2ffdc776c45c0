// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A property holding a DynamicObjectCollection of rows of its item type (entries and relation rows). */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        this.propertyType = DynamicObjectCollection.class;
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        this();
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    /** Replaces the rows with the given ones (the collection object stays). */
    @Override
    public void setValueFast(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject && value instanceof java.util.Collection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) getValueFast(dataEntity);
            if (rows != value) {
                java.util.List<Object> items = new java.util.ArrayList<>((java.util.Collection<?>) value);
                rows.clear();
                for (Object item : items) {
                    rows.add((DynamicObject) item);
                }
            }
            return;
        }
        super.setValueFast(dataEntity, value);
    }
}
