// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson2.writer.ObjectWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Writes a DynamicObject as JSON: {"_entity": number, "<property>": value, ...}; entries as arrays
 * of rows, referenced objects as nested objects (their ids are in the ref id columns anyway),
 * "_fromDatabase" for the state. Other objects are written as plain JSON beans.
 */
public class DataEntitySerializer {

    static final String TYPE_KEY = "_entity";
    static final String STATE_KEY = "_fromDatabase";

    static {
        // a DynamicObject met inside another object is written the same way
        ObjectWriter<DynamicObject> writer = (jsonWriter, obj, fieldName, fieldType, features) -> {
            if (obj == null) {
                jsonWriter.writeNull();
            } else {
                jsonWriter.writeAny(toJson((DynamicObject) obj, new DataEntitySerializerOption()));
            }
        };
        com.alibaba.fastjson2.JSON.register(DynamicObject.class, writer);
        com.alibaba.fastjson.serializer.SerializeConfig.DEFAULT_PROVIDER.register(DynamicObject.class, writer);
    }

    /** Makes sure the JSON writer of DynamicObject is registered. */
    static void init() {
    }

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        if (dataEntity instanceof DynamicObject) {
            return JSON.toJSONString(toJson((DynamicObject) dataEntity, option == null ? new DataEntitySerializerOption() : option),
                    SerializerFeature.DisableCircularReferenceDetect);
        }
        return JSON.toJSONString(dataEntity, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Reads a DynamicObject of the given type (or, without one, of the entity named in the JSON). */
    public static Object deSerializerFromString(String json, IDataEntityType type) {
        if (json == null) {
            return null;
        }
        JSONObject object = JSON.parseObject(json);
        return fromJson(object, (DynamicObjectType) type);
    }

    static JSONObject toJson(DynamicObject obj, DataEntitySerializerOption option) {
        JSONObject json = new JSONObject(true);
        if (option.isIncludeType()) {
            json.put(TYPE_KEY, obj.getDynamicObjectType().getName());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            Object value = property.getValueFast(obj);
            if (property instanceof DynamicCollectionProperty) {
                if (option.isIncludeCollectionProperty() && value != null) {
                    JSONArray rows = new JSONArray();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(toJson(row, option));
                    }
                    json.put(property.getName(), rows);
                }
            } else if (property instanceof DynamicComplexProperty) {
                if (option.isIncludeComplexProperty() && value instanceof DynamicObject) {
                    json.put(property.getName(), toJson((DynamicObject) value, option));
                }
            } else {
                json.put(property.getName(), value);
            }
        }
        if (option.isIncludeDataEntityState()) {
            json.put(STATE_KEY, obj.getDataEntityState().getFromDatabase());
        }
        return json;
    }

    static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        if (type == null) {
            type = EntityMetadataCache.getDataEntityType(json.getString(TYPE_KEY));
        }
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (!json.containsKey(property.getName()) || property instanceof DynamicComplexProperty) {
                continue;
            }
            Object value = json.get(property.getName());
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) property.getValueFast(obj);
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        rows.add(fromJson((JSONObject) row, itemType));
                    }
                }
            } else if (value instanceof Map && ILocaleString.class.isAssignableFrom(property.getPropertyType())) {
                OrmLocaleValue text = new OrmLocaleValue();
                ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
                property.setValueFast(obj, text);
            } else {
                property.setValueFast(obj, value);
            }
        }
        // referenced objects last, so that their ids agree with the ref id columns
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicComplexProperty && json.get(p.getName()) instanceof JSONObject) {
                DynamicComplexProperty property = (DynamicComplexProperty) p;
                IDataEntityType refType = property.getComplexType();
                JSONObject value = json.getJSONObject(property.getName());
                property.setValueFast(obj, fromJson(value, refType instanceof DynamicObjectType ? (DynamicObjectType) refType : null));
            }
        }
        if (json.containsKey(STATE_KEY)) {
            obj.getDataEntityState().setFromDatabase(json.getBooleanValue(STATE_KEY));
        }
        return obj;
    }
}
