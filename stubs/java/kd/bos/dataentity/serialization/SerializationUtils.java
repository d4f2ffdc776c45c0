// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

/** JSON through fastjson; a DynamicObject (or an array of them) is written with its entity number. */
public class SerializationUtils {

    static {
        DataEntitySerializer.init();
    }

    public static String toJsonString(Object value) {
        if (value instanceof DynamicObject) {
            return DataEntitySerializer.serializerToString(value, new DataEntitySerializerOption());
        } else if (value instanceof DynamicObject[]) {
            JSONArray array = new JSONArray();
            for (DynamicObject obj : (DynamicObject[]) value) {
                array.add(DataEntitySerializer.toJson(obj, new DataEntitySerializerOption()));
            }
            return JSON.toJSONString(array, SerializerFeature.DisableCircularReferenceDetect);
        }
        // map keys that are numbers (ids) are written as strings, so the text stays plain JSON
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (type == DynamicObject.class) {
            return (T) DataEntitySerializer.deSerializerFromString(json, null);
        }
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null ? null : JSON.parseArray(json, type);
    }
}
