// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A shared cache of string values, grouped by type: an in-process map here. */
public class DistributeSessionlessCache {

    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

    private Map<String, String> type(String type) {
        return types.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    public Object get(String type, String key) {
        Map<String, String> map = types.get(type);
        return map == null || key == null ? null : map.get(key);
    }

    public void put(String type, String key, String value) {
        if (value == null) {
            remove(type, key);
        } else {
            type(type).put(key, value);
        }
    }

    public void put(String type, Map<String, String> values) {
        values.forEach((k, v) -> put(type, k, v));
    }

    public void remove(String type, String key) {
        Map<String, String> map = types.get(type);
        if (map != null && key != null) {
            map.remove(key);
        }
    }

    public void remove(String type, String[] keys) {
        for (String key : keys) {
            remove(type, key);
        }
    }
}
