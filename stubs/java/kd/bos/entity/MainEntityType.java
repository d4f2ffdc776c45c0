// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** The head entity of a form: its entries, sub-entries, app and operations. */
public class MainEntityType extends EntityType {

    protected String appId;
    protected String bizAppNumber;
    protected List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Head and every entry and sub-entry by entity key (the head under its own name). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    collect((EntityType) itemType, entities);
                }
            }
        }
    }

    /** Every field of the head, entries and sub-entries by name (the first one of a name wins). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> field : type.getFields().entrySet()) {
                fields.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    /** A property of the head, else a field or entry of an entry or sub-entry; "entry.field" names the entity. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot > 0) {
            String owner = name.substring(0, dot);
            EntityType entity = getAllEntities().get(owner.substring(owner.lastIndexOf('.') + 1));
            return entity == null ? null : entity.getProperty(name.substring(dot + 1));
        }
        IDataEntityProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (EntityType type : getAllEntities().values()) {
            if (type != this) {
                property = type.getProperty(name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    @Override
    public MainEntityType getSubEntityType(Collection<String> fieldNames) {
        return (MainEntityType) super.getSubEntityType(fieldNames);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber == null ? appId : bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** The operations of the entity as the metadata gives them (key, type, name, ...). */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }
}
