// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return DataEntityType.getDataEntityType(type);
    }

    /**
     * A deep copy of a data entity: simple values copied, entry rows copied, referenced (basedata)
     * objects shared. With onlyDbProperty, properties not stored in the database are left at their
     * defaults; with clearPrimaryKeyValue, the primary keys of the copy and its rows are reset.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (onlyDbProperty && property.isDbIgnore()) {
                continue;
            }
            Object value = property.getValueFast(source);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) property.getValueFast(copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (property instanceof DynamicComplexProperty) {
                copy.getDataStorage().put(property.getName(), value);
            } else if (value instanceof java.util.Map) {
                java.util.Map<?, ?> map = (java.util.Map<?, ?>) value;
                Object mapCopy = property.createDefaultValue(copy);
                if (mapCopy instanceof java.util.Map) {
                    ((java.util.Map) mapCopy).putAll(map);
                    copy.getDataStorage().put(property.getName(), mapCopy);
                } else {
                    copy.getDataStorage().put(property.getName(), value);
                }
            } else {
                copy.getDataStorage().put(property.getName(), value);
            }
        }
        if (clearPrimaryKeyValue && source.getDynamicObjectType().getPrimaryKey() != null) {
            DynamicSimpleProperty pk = (DynamicSimpleProperty) source.getDynamicObjectType().getPrimaryKey();
            copy.getDataStorage().put(pk.getName(), pk.createDefaultValue(copy));
        } else {
            copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        }
        return copy;
    }
}
