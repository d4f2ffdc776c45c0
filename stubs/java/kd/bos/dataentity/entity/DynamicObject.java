// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;

/**
 * A data entity of a DynamicObjectType: its values by property name, its owner row (for entry rows)
 * and its state. A new object starts with each property's default value; an entry property starts
 * with an empty collection whose rows get this object as parent.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, Object pkValue) {
        if (type == null) {
            throw new IllegalArgumentException("DynamicObject needs a type");
        }
        this.dynamicObjectType = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), ((DynamicProperty) property).createDefaultValue(this));
        }
        if (pkValue != null && type.getPrimaryKey() != null) {
            type.getPrimaryKey().setValueFast(this, pkValue);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The values by property name (for the property classes and the storage). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = dynamicObjectType.getPrimaryKey();
        return pk == null ? null : pk.getValueFast(this);
    }

    public void setPkValue(Object pkValue) {
        ISimpleProperty pk = dynamicObjectType.getPrimaryKey();
        if (pk != null) {
            pk.setValueFast(this, pkValue);
        }
    }

    /** The owner: the head or entry row an entry row belongs to. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitialized() {
        return !initializing;
    }

    public boolean containsProperty(String name) {
        return dynamicObjectType.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + dynamicObjectType.getName() + " has no property " + name);
        }
        return property;
    }

    /** A property value; a dotted name ("bizcloud.number") reads through referenced objects. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && dynamicObjectType.getProperty(name) == null) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        return property(name).getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public Object get(int index) {
        return dynamicObjectType.getProperties().get(index).getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    public void set(int index, Object value) {
        dynamicObjectType.getProperties().get(index).setValue(this, value);
    }

    public String getString(String name) {
        return toStringValue(get(name));
    }

    public String getString(IDataEntityProperty property) {
        return toStringValue(get(property));
    }

    private static String toStringValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return toLong(get(property));
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Long l = ValueConverter.toLong(value);
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty property) {
        return (int) toLong(get(property));
    }

    public boolean getBoolean(String name) {
        Boolean b = ValueConverter.toBoolean(get(name));
        return b != null && b;
    }

    public boolean getBoolean(IDataEntityProperty property) {
        Boolean b = ValueConverter.toBoolean(get(property));
        return b != null && b;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = ValueConverter.toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        BigDecimal value = ValueConverter.toBigDecimal(get(property));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return ValueConverter.toDate(get(name));
    }

    public Date getDate(IDataEntityProperty property) {
        return ValueConverter.toDate(get(property));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }
}
