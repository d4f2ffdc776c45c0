package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that expression functions of one rule run keep between rows.
 */
public class CtCRExpressionLocalCache {
    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
