// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.validate.IValidatorHanlder;

/**
 * A property of a DynamicObjectType. A DynamicObject keeps its values by property name; a plain
 * Java object (types read by OrmUtils) is read and written through its getters and setters.
 */
public class DynamicProperty implements IDataEntityProperty, IFieldHandle, IValidatorHanlder, Cloneable {

    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected int ordinal;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;
    protected boolean mustInput;
    protected boolean convertTote = true;
    protected boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        if (propertyType != null) {
            this.propertyType = propertyType;
        }
        this.defaultValue = defaultValue;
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
        return alias == null ? name : alias;
    }

    public void setAlias(Object alias) {
        this.alias = alias == null ? null : alias.toString();
    }

    @Override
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
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public boolean isConvertTote() {
        return convertTote;
    }

    public void setConvertTote(boolean convertTote) {
        this.convertTote = convertTote;
    }

    /** The value a new data entity starts with. */
    public Object createDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return getValueFast(dataEntity);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        if (dataEntity instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) dataEntity;
            Map<String, Object> values = obj.getDataStorage();
            if (!values.containsKey(name)) {
                values.put(name, createDefaultValue(obj));
            }
            return values.get(name);
        }
        try {
            return PropertyUtils.getProperty(dataEntity, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + name + " of " + dataEntity, e);
        }
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            ((DynamicObject) dataEntity).getDataStorage().put(name, value);
            return;
        }
        try {
            PropertyUtils.setProperty(dataEntity, name, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot write " + name + " of " + dataEntity, e);
        }
    }

    /** True when the value is the property's empty value (null, 0, blank). */
    @Override
    public ValueComparator getValueComparator() {
        return value -> value == null || (value instanceof Number && ((Number) value).longValue() == 0
                && !(value instanceof java.math.BigDecimal && ((java.math.BigDecimal) value).signum() != 0))
                || (value instanceof String && ((String) value).trim().isEmpty());
    }

    public String toPlainString() {
        return getClass().getSimpleName() + "{name=" + name + ", alias=" + getAlias() + ", type=" + propertyType.getName() + "}";
    }

    /** A copy without owner, to register on another type. */
    public DynamicProperty copy() {
        try {
            DynamicProperty copy = (DynamicProperty) super.clone();
            copy.parent = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
