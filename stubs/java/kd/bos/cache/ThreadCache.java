// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the current thread, loaded once per key. */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, CacheLoader<T> loader) {
        Map<String, Object> map = VALUES.get();
        if (!map.containsKey(key)) {
            map.put(key, loader.load());
        }
        return (T) map.get(key);
    }

    /** Drops the current thread's values (the host calls it when a request ends). */
    public static void clear() {
        VALUES.remove();
    }
}
