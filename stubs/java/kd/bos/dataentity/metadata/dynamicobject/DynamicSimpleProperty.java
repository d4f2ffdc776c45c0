// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** A property holding a plain value stored in one column; values set are converted to the property type. */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    protected boolean primaryKey;
    protected int dbType = Integer.MIN_VALUE;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Object primaryKey) {
        this.primaryKey = primaryKey instanceof Boolean ? (Boolean) primaryKey : Boolean.parseBoolean(String.valueOf(primaryKey));
    }

    /** java.sql.Types code; when not set, derived from the property type. */
    @Override
    public int getDbType() {
        if (dbType != Integer.MIN_VALUE) {
            return dbType;
        }
        Class<?> type = getPropertyType();
        if (type == Long.class || type == long.class) {
            return Types.BIGINT;
        } else if (type == Integer.class || type == int.class) {
            return Types.INTEGER;
        } else if (type == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (type == Boolean.class || type == boolean.class) {
            return Types.BOOLEAN;
        } else if (Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        }
        return Types.VARCHAR;
    }

    public void setDbType(Object dbType) {
        this.dbType = dbType instanceof Number ? ((Number) dbType).intValue() : Integer.parseInt(String.valueOf(dbType));
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        if (defaultValue != null) {
            return defaultValue;
        }
        Class<?> type = getPropertyType();
        if (type == long.class) {
            return 0L;
        } else if (type == int.class) {
            return 0;
        } else if (type == boolean.class) {
            return false;
        }
        return null;
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        super.setValueFast(dataEntity, convert(value));
    }

    /** Converts a value to the property type where a plain conversion exists. */
    public Object convert(Object value) {
        return ValueConverter.convert(value, getPropertyType());
    }
}
