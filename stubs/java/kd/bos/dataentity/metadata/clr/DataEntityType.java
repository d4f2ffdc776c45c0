// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata.clr;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a plain Java class, read from its annotations: @DataEntityTypeAttribute(tableName,
 * dbRouteKey) on the class, @SimplePropertyAttribute(name, alias, dbType, isPrimaryKey) on getters.
 * Its values are read and written through the getters and setters.
 */
public class DataEntityType extends DynamicObjectType {

    private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

    private final Class<?> javaType;

    private DataEntityType(Class<?> javaType) {
        this.javaType = javaType;
        DataEntityTypeAttribute typeAttr = javaType.getAnnotation(DataEntityTypeAttribute.class);
        this.name = typeAttr != null && !typeAttr.name().isEmpty() ? typeAttr.name() : javaType.getSimpleName();
        if (typeAttr != null) {
            this.alias = typeAttr.tableName().isEmpty() ? null : typeAttr.tableName();
            this.dbRouteKey = typeAttr.dbRouteKey().isEmpty() ? null : typeAttr.dbRouteKey();
        }
        for (Method getter : javaType.getMethods()) {
            SimplePropertyAttribute attr = getter.getAnnotation(SimplePropertyAttribute.class);
            if (attr == null || getter.getParameterCount() != 0) {
                continue;
            }
            String method = getter.getName();
            String javaName = Introspector.decapitalize(method.substring(method.startsWith("is") ? 2 : 3));
            Method setter = findSetter(javaType, method.substring(method.startsWith("is") ? 2 : 3), getter.getReturnType());
            SimpleProperty property = new SimpleProperty(attr.name().isEmpty() ? javaName : attr.name(), getter, setter);
            property.setAlias(attr.alias().isEmpty() ? null : attr.alias());
            if (attr.dbType() != java.sql.Types.OTHER) {
                property.setDbType(attr.dbType());
            }
            property.setPrimaryKey(attr.isPrimaryKey());
            registerSimpleProperty(property);
        }
    }

    private static Method findSetter(Class<?> type, String suffix, Class<?> valueType) {
        try {
            return type.getMethod("set" + suffix, valueType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return TYPES.computeIfAbsent(type, DataEntityType::new);
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** A new object of the Java class. */
    public Object newInstance() {
        try {
            return javaType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + javaType.getName(), e);
        }
    }
}
