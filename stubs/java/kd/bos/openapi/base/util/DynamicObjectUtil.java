// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Data entities as maps by property name: plain values as they are, a referenced object as its
 * primary key, entry rows as lists of maps.
 */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    public static Map<String, Object> serializeToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            Object value = prop.getValueFast(obj);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Collection) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (Collection<?>) value) {
                    rows.add(row instanceof DynamicObject ? serializeToMap((DynamicObject) row) : row);
                }
                value = rows;
            }
            map.put(prop.getName(), value);
        }
        return map;
    }

    public static List<Map<String, Object>> serializeToListMap(DynamicObject[] objs) {
        List<Map<String, Object>> list = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            list.add(serializeToMap(obj));
        }
        return list;
    }
}
