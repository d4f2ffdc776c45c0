// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A type built at run time: a name, a table (alias), properties and a primary key. */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    protected String name;
    protected String alias;
    protected String dbRouteKey;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected Map<String, DynamicProperty> propertyIndex = new HashMap<>();
    protected ISimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(Object alias) {
        this.alias = alias == null ? null : alias.toString();
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The property of that name (case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty property = propertyIndex.get(name.toLowerCase());
        if (property == null && propertyIndex.size() != properties.size()) {
            property = (DynamicProperty) properties.get(name);
        }
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        registerProperty(property);
        // the first key registered stays the key (a query row of head and entry fields is keyed by the head id)
        if (property.isPrimaryKey() && (primaryKey == null || primaryKey.getName().equalsIgnoreCase(property.getName()))) {
            primaryKey = property;
        }
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        return registerProperty(property);
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        return registerProperty(property);
    }

    /** Adds a property (replacing one of the same name) and makes this type its owner. */
    public <T extends DynamicProperty> T registerProperty(T property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        propertyIndex.put(property.getName().toLowerCase(), property);
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            if (itemType != null && itemType.getParent() == null) {
                itemType.setParent(this);
            }
        }
        return property;
    }

    /** A shallow copy (it shares the property objects and collections with this type). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /**
     * A copy of this type with copies of its properties (collection item types copied too), so the
     * copy can be changed without touching this one.
     */
    public DynamicObjectType copyType(java.util.function.Predicate<DynamicProperty> keep) {
        DynamicObjectType copy;
        try {
            copy = (DynamicObjectType) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.properties = new DataEntityPropertyCollection();
        copy.propertyIndex = new HashMap<>();
        copy.primaryKey = null;
        for (IDataEntityProperty p : properties) {
            DynamicProperty property = (DynamicProperty) p;
            if (property == primaryKey || keep == null || keep.test(property)) {
                DynamicProperty propertyCopy = property.copy();
                if (propertyCopy instanceof DynamicCollectionProperty) {
                    DynamicObjectType itemType = ((DynamicCollectionProperty) propertyCopy).getDynamicCollectionItemPropertyType();
                    if (itemType != null) {
                        DynamicObjectType itemCopy = itemType.copyType(keep);
                        itemCopy.setParent(copy);
                        ((DynamicCollectionProperty) propertyCopy).setItemType(itemCopy);
                    }
                }
                copy.registerProperty(propertyCopy);
                if (property == primaryKey) {
                    copy.primaryKey = (ISimpleProperty) propertyCopy;
                }
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
