// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores flex data as a row of bd_flexauxprop whose "value" is the JSON map flexfield -&gt; value
 * (the id of a basedata dimension, the text of a hand-typed one). The same values give the same row.
 */
public class FlexService {

    private static final String FLEX_DATA_ENTITY = "bd_flexauxprop";

    public static long saveFlexData(FlexEntityType type, FlexEntireData data) {
        DynamicObject flexData = data.getFlexData();
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey() || isRefIdProp(type, prop)) {
                continue;
            }
            Object value = prop.getValue(flexData);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null && !"".equals(value)) {
                values.put(prop.getName(), value);
            }
        }
        String json = JSON.toJSONString(values);
        DynamicObjectCollection rows = QueryServiceHelper.query(FLEX_DATA_ENTITY, "id",
                new QFilter[]{new QFilter("value", "=", json)});
        if (!rows.isEmpty()) {
            return rows.get(0).getLong("id");
        }
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(FLEX_DATA_ENTITY));
        long id = DB.genGlobalLongId();
        row.set("id", id);
        row.set("value", json);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return id;
    }

    private static boolean isRefIdProp(FlexEntityType type, IDataEntityProperty prop) {
        for (IDataEntityProperty other : type.getProperties()) {
            if (other instanceof DynamicComplexProperty && ((DynamicComplexProperty) other).getRefIdProp() == prop) {
                return true;
            }
        }
        return false;
    }
}
