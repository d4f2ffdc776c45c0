// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;

/** A property of a plain Java class: read and written through its getter and setter. */
public class SimpleProperty extends DynamicSimpleProperty {

    private final Method getter;
    private final Method setter;

    public SimpleProperty(String name, Method getter, Method setter) {
        super(name, box(getter.getReturnType()), null);
        this.getter = getter;
        this.setter = setter;
    }

    private static Class<?> box(Class<?> type) {
        if (type == long.class) {
            return Long.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        if (dataEntity instanceof DynamicObject) {
            return super.getValueFast(dataEntity);
        }
        try {
            return getter.invoke(dataEntity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            super.setValueFast(dataEntity, value);
            return;
        }
        if (setter == null) {
            return;
        }
        Object converted = ValueConverter.convert(value, setter.getParameterTypes()[0]);
        if (converted == null && setter.getParameterTypes()[0].isPrimitive()) {
            return;
        }
        try {
            setter.invoke(dataEntity, converted);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot write " + name, e);
        }
    }
}
