// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** An entity of a form (head, entry or sub-entry): a DynamicObjectType with fields. */
public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity by name: not its entries, primary key or the id properties of references. */
    public Map<String, IDataEntityProperty> getFields() {
        Set<IDataEntityProperty> refIds = new HashSet<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof DynamicComplexProperty) {
                refIds.add(((DynamicComplexProperty) property).getRefIdProp());
            }
        }
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp) && property != getPrimaryKey() && !refIds.contains(property)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    public IModifierProperty getModifierProperty() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof IModifierProperty) {
                return (IModifierProperty) property;
            }
        }
        return null;
    }

    public IModifyTimeProperty getModifyTimeProperty() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof IModifyTimeProperty) {
                return (IModifyTimeProperty) property;
            }
        }
        return null;
    }

    /**
     * A copy of this entity with only the named fields (names of fields of this entity or of its
     * entries and sub-entries, or paths of them; an entry name keeps the whole entry). Primary keys, the id columns of
     * kept basedata fields and the entries that hold kept fields are kept too.
     */
    public EntityType getSubEntityType(Collection<String> fieldNames) {
        Set<String> names = new HashSet<>();
        for (String name : fieldNames) {
            if (name != null) {
                // a path "a.b" keeps a and b
                for (String part : name.trim().toLowerCase().split("\\.")) {
                    names.add(part);
                }
            }
        }
        return (EntityType) copyType(property -> keep(property, names));
    }

    private static boolean keep(DynamicProperty property, Set<String> names) {
        if (!(property.getParent() instanceof EntityType)) {
            return true;
        }
        String name = property.getName().toLowerCase();
        if (names.contains(name) || (!(property.getParent() instanceof MainEntityType)
                && names.contains(property.getParent().getName().toLowerCase()))) {
            return true;
        }
        if (property instanceof EntryProp) {
            return hasKeptField(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), names);
        }
        // the id column of a kept basedata field
        for (IDataEntityProperty other : property.getParent().getProperties()) {
            if (other instanceof DynamicComplexProperty && names.contains(other.getName().toLowerCase())
                    && property == ((DynamicComplexProperty) other).getRefIdProp()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasKeptField(DynamicObjectType type, Set<String> names) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (names.contains(property.getName().toLowerCase())) {
                return true;
            }
            if (property instanceof EntryProp
                    && hasKeptField(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), names)) {
                return true;
            }
        }
        return false;
    }
}
